package app.linkage;

import java.awt.Insets;

/**
 * A setting's frame in the click GUI: a title that opens and closes it. Its controls sit in a view
 * of their own, which the settings pop-out (ListSelector) shows beside the frame while it is open.
 */
public class Frame2 extends GuiElement {
    private final TextLabel2 label;
    private final Row view = new Row(false);
    private ListProperty property;
    private boolean open;

    public Frame2(String label) {
        this.label = new TextLabel2(label, StateCodes.STATE_0, 1.0);
        setWidth(this.label.getTextWidth() + 6.0);
        setHeight(12.0);
        setClickHandler((x, y, button) -> setOpen(!open));
    }

    public void setSpacing(double spacing) {
        view.setBorder(new Border(0.0, spacing, 5000, 1, new Insets(0, 0, 0, 0)));
    }

    public void setProperty(ListProperty property) {
        this.property = property;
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

    /** Opening the frame shows its view in the settings pop-out. */
    public void setOpen(boolean open) {
        this.open = open;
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
        super.update();
        label.setX(getX());
        label.setY(getY());
        label.setWidth(getWidth());
        label.setHeight(getHeight());
    }

    @Override
    public void render(boolean flag) {
        if (!isVisible())
            return;
        super.render(flag);
        label.render(flag);
    }
}
