package app.linkage;

/**
 * An entry of a list standing for another view: a title bar that is opened and closed by its
 * click listener. It is as wide as its title or the content it stands for.
 */
public class BaseView2 extends BaseView {
    private boolean open;

    public BaseView2(String title, GuiElement content) {
        super(title, false);
        setBackgroundVisible(false);
        setResizable(false);
        setWidth(Math.max(getFont().measureString(title) + HEADER_HEIGHT + 4.0, content.getWidth()));
        setHeight(HEADER_HEIGHT);
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    @Override
    public boolean mouseClicked(int mouseX, int mouseY, int button) {
        if (!isVisible() || !isHovered() || getListener() == null)
            return super.mouseClicked(mouseX, mouseY, button);
        getListener().onChange(mouseX, mouseY, button);
        return true;
    }
}
