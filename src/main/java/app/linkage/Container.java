package app.linkage;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * A scrolling list: its entries sit in a content group that is clipped to the container and,
 * while higher than the container, scrolled with the mouse wheel while hovered. A scroll bar shows
 * while the content is higher than the container, or always when it does not hide itself. A
 * container inside another is clipped to both.
 */
public class Container extends GuiElement {
    private static final double BAR_WIDTH = 3.0;
    /** The clip boxes (left, top, right, bottom) of the containers being drawn, innermost first. */
    private static final Deque<double[]> CLIPS = new ArrayDeque<>();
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
        double[] outer = CLIPS.peek();
        double[] box = { getX(), getY(), getX() + getWidth(), getY() + getHeight() };
        if (outer != null)
            box = new double[] { Math.max(box[0], outer[0]), Math.max(box[1], outer[1]), Math.min(box[2], outer[2]), Math.min(box[3], outer[3]) };
        CLIPS.push(box);
        clip(box);
        try {
            super.render(flag);
        } finally {
            CLIPS.pop();
            if (outer == null)
                GL11.glDisable(GL11.GL_SCISSOR_TEST);
            else
                clip(outer);
        }
        if (isEnabled() && content.getHeight() > 0.0) {
            double barHeight = Math.min(getHeight(), getHeight() * getHeight() / content.getHeight());
            double barY = getY() + (getHeight() - barHeight) * (scroll / Math.max(1.0, content.getHeight() - getHeight()));
            RenderUtil.drawRect(getX() + getWidth() - BAR_WIDTH, barY, getX() + getWidth(), barY + barHeight, new Color(255, 255, 255, 90));
        }
    }

    private static void clip(double[] box) {
        RenderUtil.scissor(box[0], box[1], box[2] - box[0], box[3] - box[1]);
    }

    @Override
    public boolean mouseClicked(int mouseX, int mouseY, int button) {
        return isHovered() && super.mouseClicked(mouseX, mouseY, button);
    }
}
