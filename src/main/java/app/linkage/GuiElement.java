package app.linkage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Base element of the GUI: a rectangle with children laid out by its border, update and click
 * listeners, colours, and mouse and key input passed on to its children.
 */
public class GuiElement implements Cloneable {
    protected Color backgroundColor = new Color(30, 30, 30, 200);
    private double x;
    private double y;
    private double width;
    private double height;
    private boolean visible = true;
    private boolean enabled = true;
    private boolean interactive = true;
    private boolean backgroundVisible;
    private String tooltip;
    private double opacity = 1.0;
    private Color color = Color.WHITE;
    private Color elementColor = Color.WHITE;
    private Color borderColor;
    private Border border;
    private GuiElement parent;
    private List<GuiElement> children = new ArrayList<>();
    private List<Callback2> listeners = new ArrayList<>();
    private List<ChangeListener> clickListeners = new ArrayList<>();

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** An element that is not interactive ignores the mouse. */
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public boolean isDisabled() {
        return !interactive;
    }

    /** True when the element has been placed in a parent. */
    public boolean isComplete() {
        return parent != null;
    }

    public boolean isHovered() {
        if (!visible || !interactive)
            return false;
        IntPair mouse = RenderUtil.getMousePosition();
        return mouse.column >= x && mouse.column <= x + width && mouse.row >= y && mouse.row <= y + height;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Color getElementColor() {
        return elementColor;
    }

    public void setElementColor(Color elementColor) {
        this.elementColor = elementColor;
    }

    public void setBackground(Color background) {
        this.backgroundColor = background;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundVisible(boolean backgroundVisible) {
        this.backgroundVisible = backgroundVisible;
    }

    public void setStyle(Style style) {
        setBackground(style.getBackground());
    }

    /** Text shown by the mouse while the element is hovered. */
    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public Color getBorderColor() {
        return borderColor;
    }

    public Color getDefaultBorderColor() {
        return Color.DARK_GRAY;
    }

    public Color getAccentColor() {
        return ClientCore.instance.getSettings().accentColor.getColor();
    }

    public double getOpacity() {
        return opacity;
    }

    public void setOpacity(double opacity) {
        this.opacity = opacity;
    }

    public FontRenderer getFont() {
        return FontManager.instance.getCache(1.0);
    }

    public Border getBorder() {
        return border;
    }

    public void setBorder(Border border) {
        this.border = border;
    }

    public GuiElement getParent() {
        return parent;
    }

    /** Adds a child and returns it; a child that was placed elsewhere moves here. */
    public <T extends GuiElement> T add(T child) {
        if (child.getParent() != null)
            child.getParent().remove(child);
        ((GuiElement) child).parent = this;
        children.add(child);
        return child;
    }

    public void remove(GuiElement child) {
        if (children.remove(child))
            child.parent = null;
    }

    public void clearChildren() {
        for (GuiElement child : children)
            child.parent = null;
        children.clear();
    }

    public List<GuiElement> getItems() {
        return children;
    }

    /** Callbacks run on every update. */
    public List<Callback2> getListeners() {
        return listeners;
    }

    public void addListener(Callback2 listener) {
        listeners.add(listener);
    }

    /** Adds an update callback, a click listener, or both (either may be null). */
    public void addListener(Callback2 listener, ChangeListener clickListener) {
        if (listener != null)
            listeners.add(listener);
        if (clickListener != null)
            clickListeners.add(clickListener);
    }

    /** Makes the given listener the element's only click listener. */
    public void setClickHandler(ChangeListener clickListener) {
        clickListeners.clear();
        clickListeners.add(clickListener);
    }

    public ChangeListener getListener() {
        return clickListeners.isEmpty() ? null : clickListeners.get(0);
    }

    /** Passes a style node on to the children. */
    public void applyStyle(Value style) {
        for (GuiElement child : children)
            child.applyStyle(style);
    }

    /** Lays the children out with the border at the given scale. */
    public void updateLayout(double scale) {
        if (border != null)
            border.layout(this, scale);
    }

    /** Gives every cell the given height. */
    public void resize(double cellSize) {
        for (GuiElement child : getItems())
            child.setHeight(cellSize);
    }

    /** Lays the children out now instead of on the next update. */
    public void refresh() {
        updateLayout(1.0);
    }

    public void update() {
        for (Callback2 listener : new ArrayList<>(listeners))
            listener.accept(this);
        updateLayout(1.0);
        for (GuiElement child : new ArrayList<>(children))
            child.update();
    }

    public void render(boolean flag) {
        if (!visible)
            return;
        if (backgroundVisible)
            RenderUtil.drawRect(backgroundColor, this);
        for (GuiElement child : new ArrayList<>(children))
            child.render(flag);
        if (tooltip != null && isHovered()) {
            IntPair mouse = RenderUtil.getMousePosition();
            getFont().drawStringShadow(tooltip, mouse.column + 6.0, mouse.row - 4.0, Color.WHITE);
        }
    }

    /** A click goes to the children first; a hovered element then tells its click listeners. */
    public boolean mouseClicked(int mouseX, int mouseY, int button) {
        if (!visible)
            return false;
        for (GuiElement child : new ArrayList<>(children)) {
            if (child.mouseClicked(mouseX, mouseY, button))
                return true;
        }
        if (!isHovered() || clickListeners.isEmpty())
            return false;
        for (ChangeListener listener : new ArrayList<>(clickListeners))
            listener.onChange(mouseX, mouseY, button);
        return true;
    }

    public boolean handleCharInput(char character, int keyCode) {
        if (!visible)
            return false;
        for (GuiElement child : new ArrayList<>(children)) {
            if (child.handleCharInput(character, keyCode))
                return true;
        }
        return false;
    }

    /** A copy with its own child and listener lists. */
    public GuiElement copy() {
        try {
            GuiElement copy = (GuiElement) super.clone();
            copy.parent = null;
            copy.children = new ArrayList<>(children);
            copy.listeners = new ArrayList<>(listeners);
            copy.clickListeners = new ArrayList<>(clickListeners);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
