package app.linkage;

/**
 * A module's button in its category panel. A left click toggles the module (ToggleListener3), a
 * right click opens the module's settings frame, which sits hidden under the button and is shown
 * beside it by the settings pop-out; its label follows the module (SneakListener).
 * Another view of a module that has its button in a panel (the game screen's) copies that
 * button's state.
 */
public class EditorView extends GuiElement {
    private final Module module;
    private final Button display;
    private final Frame2 tools;
    private EditorView superPanel;
    private boolean dirty;
    private boolean ready;

    public EditorView(Module module) {
        this.module = module;
        display = add(new Button(module.getName(), true));
        display.setClickHandler(new ToggleListener3(this, module));
        display.addListener(null, (x, y, button) -> {
            if (button == 1)
                module.setOpen(!module.isOpen());
        });
        tools = add(new Frame2(module.getName()));
        tools.setVisible(false);
        addListener(new SneakListener(this, module, ClickGui.instance));
        setWidth(display.getWidth());
        setHeight(display.getHeight());
    }

    public Button getDisplay() {
        return display;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /** The module's place in the module list; the button needs nothing of it. */
    public void setPosition(int position) {
    }

    /** Sets the height of the label's text in GUI units. */
    public void setFontSize(double size) {
        display.getLabel().setFontSize(size / FontManager.instance.getCache(1.0).getStringHeight(module.getName()));
    }

    /** Puts a setting's control in the module's settings frame. */
    public void addTarget(GuiElement control) {
        tools.addControl(control);
    }

    @Override
    public void setWidth(double width) {
        super.setWidth(width);
        display.setWidth(width);
        tools.setWidth(width);
    }

    @Override
    public void update() {
        EditorView button = module.getView();
        superPanel = button == this ? null : button;
        if (superPanel == null)
            ready = module.isEnabled();
        if (tools.isOpen() != module.isOpen())
            tools.setOpen(module.isOpen());
        display.setX(getX());
        display.setY(getY());
        tools.setX(getX());
        tools.setY(getY());
        super.update();
    }

    static Frame2 getTools(EditorView view) {
        return view.tools;
    }

    static boolean isDirty(EditorView view) {
        return view.dirty;
    }

    static void setDirty(EditorView view, boolean dirty) {
        view.dirty = dirty;
    }

    static boolean isBaseActive(EditorView view) {
        return view.superPanel == null;
    }

    static boolean isParentActive(EditorView view) {
        return view.superPanel != null;
    }

    static EditorView getSuperPanel(EditorView view) {
        return view.superPanel;
    }
}
