package app.linkage;

import java.awt.Insets;

/**
 * A setting's frame in the click GUI: a title that opens and closes it. Its controls sit in a view
 * of their own, which the settings pop-out (ListSelector) shows beside the frame while it is open.
 * A frame that is itself in the pop-out, as a list's frame in a module's settings is, shows its
 * view under its title instead.
 */
public class Frame2 extends GuiElement {
    private static final double TITLE_HEIGHT = 12.0;
    private final TextLabel2 label;
    private final Row view = new Row(false);
    private boolean open;

    public Frame2(String label) {
        this.label = new TextLabel2(label, StateCodes.STATE_0, 1.0);
        setWidth(this.label.getTextWidth() + 6.0);
        setHeight(TITLE_HEIGHT);
        setClickHandler((x, y, button) -> setOpen(!open));
    }

    public void setSpacing(double spacing) {
        view.setBorder(new Border(0.0, spacing, 5000, 1, new Insets(0, 0, 0, 0)));
    }

    /** The list the frame edits; the frame shows the list's controls and needs nothing else of it. */
    public void setProperty(ListProperty property) {
    }

    public void addControl(GuiElement control) {
        view.add(control);
    }

    public Row getView() {
        return view;
    }

    public boolean isOpen() {
        return open;
    }

    /** Opening the frame shows its view in the settings pop-out, or under its title when it is in the pop-out. */
    public void setOpen(boolean open) {
        this.open = open;
        if (getParentView() instanceof ListSelector) {
            if (open)
                add(view);
            else
                remove(view);
            return;
        }
        if (!open)
            return;
        for (BaseView view : ClientCore.instance.getViewManager().getViews()) {
            if (view instanceof ListSelector)
                ((ListSelector) view).setSelected(this);
        }
    }

    /** The window the frame sits in, or null. */
    public BaseView getParentView() {
        GuiElement element = getParent();
        while (element != null && !(element instanceof BaseView))
            element = element.getParent();
        return (BaseView) element;
    }

    @Override
    public void update() {
        boolean inPlace = view.getParent() == this;
        if (inPlace) {
            view.setX(getX());
            view.setY(getY() + TITLE_HEIGHT);
        }
        super.update();
        label.setX(getX());
        label.setY(getY());
        label.setWidth(getWidth());
        label.setHeight(TITLE_HEIGHT);
        setHeight(TITLE_HEIGHT + (inPlace ? view.getHeight() : 0.0));
    }

    @Override
    public void render(boolean flag) {
        if (!isVisible())
            return;
        super.render(flag);
        label.render(flag);
    }
}
