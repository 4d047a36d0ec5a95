package app.linkage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.input.Mouse;

/**
 * A window of the click GUI, and the base of the HUD panels: a title bar that drags it, a
 * scrolling content group, a resize grip and a close box. A headerless view has no title bar.
 * Elements added to the view go into its content. A view is as high as what its content shows
 * until its grip resizes it; a view that shows nothing keeps the height it was given.
 */
public class BaseView extends GuiElement implements Toggleable2, Named {
    protected static final double HEADER_HEIGHT = 12.0;
    protected int alignment = StateCodes.STATE_1;
    private final String title;
    private final boolean headerless;
    private final Container content = new Container(true);
    private final Padding padding = new Padding(2.0, 2.0);
    private final List<GuiElement> settingList = new ArrayList<>();
    private boolean draggable;
    private boolean resizable = true;
    private boolean closable = true;
    private boolean dragging;
    private boolean resizing;
    private boolean sized;
    private boolean active;
    private double dragX;
    private double dragY;
    private double knobSize = 4.0;
    private Navigation navigation;

    public BaseView(String title, boolean headerless) {
        this.title = title;
        this.headerless = headerless;
        setBackgroundVisible(true);
        content.setBackgroundVisible(false);
        super.add(content);
        setWidth(100.0);
        setHeight(60.0);
    }

    @Override
    public String getName() {
        return title;
    }

    public Container getContent() {
        return content;
    }

    public void setContent(GuiElement element) {
        content.clearChildren();
        content.add(element);
    }

    @Override
    public <T extends GuiElement> T add(T child) {
        return content.add(child);
    }

    @Override
    public List<GuiElement> getItems() {
        return content.getItems();
    }

    public Padding getPadding() {
        return padding;
    }

    public List<GuiElement> getSettingList() {
        return settingList;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    public void setClosable(boolean closable) {
        this.closable = closable;
    }

    public void setScrollable(boolean scrollable) {
        content.setScrollable(scrollable);
    }

    /** A view that is not scalable keeps its size: its grip does not resize it. */
    public boolean isScalable() {
        return true;
    }

    public boolean isOpen() {
        return isVisible();
    }

    /** The active view is drawn with an accented title bar. */
    public void setActive(boolean active) {
        this.active = active;
    }

    /** Takes the accent colour, or gives it back for the default one when the accent is off. */
    public void applyColor(Color color, boolean enabled) {
        setColor(enabled ? color : Color.WHITE);
    }

    /** The view keeps itself on this screen from now on. */
    public void setNavigation(Navigation navigation) {
        this.navigation = navigation;
    }

    /** Moves the view back onto the screen; true when it had to move. */
    public boolean handleNavigation(Navigation navigation) {
        double x = MathUtil.clamp(getX(), 0.0, Math.max(0.0, navigation.getWidth() - getWidth()));
        double y = MathUtil.clamp(getY(), 0.0, Math.max(0.0, navigation.getHeight() - getHeight()));
        if (x == getX() && y == getY())
            return false;
        setX(x);
        setY(y);
        return true;
    }

    @Override
    public boolean isDragging() {
        return dragging;
    }

    /** Starting a drag keeps the mouse's offset from the view's corner. */
    @Override
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
        if (dragging) {
            IntPair mouse = RenderUtil.getMousePosition();
            dragX = mouse.column - getX();
            dragY = mouse.row - getY();
        }
    }

    @Override
    public double getKnobSize() {
        return knobSize;
    }

    @Override
    public void setKnobSize(double knobSize) {
        this.knobSize = knobSize;
    }

    private double headerHeight() {
        return headerless ? 0.0 : HEADER_HEIGHT;
    }

    @Override
    public void update() {
        if (navigation != null)
            handleNavigation(navigation);
        IntPair mouse = RenderUtil.getMousePosition();
        if (dragging || resizing) {
            if (!Mouse.isButtonDown(0)) {
                dragging = false;
                resizing = false;
            } else if (dragging) {
                setX(mouse.column - dragX);
                setY(mouse.row - dragY);
            } else {
                setWidth(Math.max(knobSize * 4.0, mouse.column - getX()));
                setHeight(Math.max(headerHeight() + knobSize, mouse.row - getY()));
            }
        }
        content.setX(getX() + padding.getHorizontal());
        content.setY(getY() + headerHeight() + padding.getVertical());
        content.setWidth(getWidth() - padding.getHorizontal() * 2.0);
        // the view's own height only: a subclass may size its parts from its height
        double shown = content.getContent().getHeight();
        if (!sized && shown > 0.0)
            super.setHeight(headerHeight() + padding.getVertical() * 2.0 + shown);
        content.setHeight(getHeight() - headerHeight() - padding.getVertical() * 2.0);
        super.update();
    }

    @Override
    public void render(boolean flag) {
        if (!isVisible())
            return;
        super.render(flag);
        if (!headerless) {
            Color bar = active ? getAccentColor() : getColor().darker().darker();
            RenderUtil.drawRect(getX(), getY(), getX() + getWidth(), getY() + HEADER_HEIGHT, bar);
            getFont().drawString(title, getX() + 2.0, getY() + 2.0, Color.WHITE);
            if (closable)
                RenderUtil.drawRect(getX() + getWidth() - HEADER_HEIGHT + 3.0, getY() + 3.0, getX() + getWidth() - 3.0, getY() + HEADER_HEIGHT - 3.0, new Color(200, 60, 60));
        }
        if (resizable && isScalable())
            RenderUtil.drawRect(getX() + getWidth() - knobSize, getY() + getHeight() - knobSize, getX() + getWidth(), getY() + getHeight(), getColor());
    }

    @Override
    public boolean mouseClicked(int mouseX, int mouseY, int button) {
        if (!isVisible() || !isHovered())
            return false;
        if (button == 0 && !headerless && mouseY <= getY() + HEADER_HEIGHT) {
            if (closable && mouseX >= getX() + getWidth() - HEADER_HEIGHT)
                setVisible(false);
            else if (draggable)
                setDragging(true);
            return true;
        }
        if (button == 0 && resizable && isScalable() && mouseX >= getX() + getWidth() - knobSize && mouseY >= getY() + getHeight() - knobSize) {
            resizing = true;
            sized = true;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
