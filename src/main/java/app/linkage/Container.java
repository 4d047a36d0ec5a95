package app.linkage;

import java.awt.Color;
import java.util.List;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * A scrolling list: its entries sit in a content group that is clipped to the container and,
 * while higher than the container, scrolled with the mouse wheel while hovered. A scroll bar shows
 * while the content is higher than the container, or always when it does not hide itself.
 */
public class Container extends GuiElement {
    private static final double BAR_WIDTH = 3.0;
    private final Row content = new Row(false);
    private boolean autoHide;
    private boolean scrollable = true;
    private double scroll;

    public Container(boolean autoHide) {
        this.autoHide = autoHide;
        content.setBackgroundVisible(false);
        super.add(content);
    }

    public Row getContent() {
        return content;
    }

    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
    }

    /** A container that does not scroll grows to its content instead. */
    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public <T extends GuiElement> T add(T child) {
        return content.add(child);
    }

    @Override
    public void remove(GuiElement child) {
        content.remove(child);
    }

    @Override
    public void clearChildren() {
        content.clearChildren();
    }

    @Override
    public List<GuiElement> getItems() {
        return content.getItems();
    }

    @Override
    public void setBorder(Border border) {
        content.setBorder(border);
    }

    /** True while the scroll bar shows. */
    @Override
    public boolean isEnabled() {
        return !autoHide || content.getHeight() > getHeight();
    }

    @Override
    public void update() {
        if (!scrollable)
            setHeight(content.getHeight());
        if (scrollable && isHovered() && content.getHeight() > getHeight())
            scroll -= Math.signum(Mouse.getDWheel()) * 10.0;
        scroll = MathUtil.clamp(scroll, 0.0, Math.max(0.0, content.getHeight() - getHeight()));
        content.setX(getX());
        content.setY(getY() - scroll);
        content.setWidth(getWidth() - (isEnabled() ? BAR_WIDTH + 2.0 : 0.0));
        super.update();
    }

    @Override
    public void render(boolean flag) {
        if (!isVisible())
            return;
        RenderUtil.scissor(getX(), getY(), getWidth(), getHeight());
        super.render(flag);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        if (isEnabled() && content.getHeight() > 0.0) {
            double barHeight = Math.min(getHeight(), getHeight() * getHeight() / content.getHeight());
            double barY = getY() + (getHeight() - barHeight) * (scroll / Math.max(1.0, content.getHeight() - getHeight()));
            RenderUtil.drawRect(getX() + getWidth() - BAR_WIDTH, barY, getX() + getWidth(), barY + barHeight, new Color(255, 255, 255, 90));
        }
    }

    @Override
    public boolean mouseClicked(int mouseX, int mouseY, int button) {
        return isHovered() && super.mouseClicked(mouseX, mouseY, button);
    }
}
