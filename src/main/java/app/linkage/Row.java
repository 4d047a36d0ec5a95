package app.linkage;

import java.awt.Color;
import java.awt.Insets;

/**
 * A group of elements laid out by its border. It grows to the height of its cells. A titled row
 * shows a title bar that collapses and expands it when clicked.
 */
public class Row extends GuiElement {
    private static final double TITLE_HEIGHT = 11.0;
    private final boolean titled;
    private String title = "";
    private boolean collapsed;
    private int alignment = StateCodes.STATE_0;

    public Row(boolean titled) {
        this.titled = titled;
        setBackgroundVisible(true);
        setBorder(new Border(0.0, 0.0, 5000, 1, new Insets(0, 0, 0, 0)));
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public int getAlignment() {
        return alignment;
    }

    /** Where the cells sit across the row: StateCodes 0 left, 1 centre, 2 right. */
    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    private double titleHeight() {
        return titled ? TITLE_HEIGHT : 0.0;
    }

    @Override
    public void updateLayout(double scale) {
        if (getBorder() == null)
            return;
        double y = getY();
        setY(y + titleHeight());
        getBorder().layout(this, scale);
        setY(y);
    }

    @Override
    public void update() {
        super.update();
        if (getBorder() != null && !getItems().isEmpty())
            setHeight(titleHeight() + (collapsed ? 0.0 : getBorder().measureHeight(this)));
    }

    @Override
    public void render(boolean flag) {
        if (!isVisible())
            return;
        if (collapsed)
            RenderUtil.drawRect(getBackgroundColor(), this);
        else
            super.render(flag);
        if (titled)
            getFont().drawString(title, getX() + 2.0, getY() + 1.0, Color.WHITE);
    }

    @Override
    public boolean mouseClicked(int mouseX, int mouseY, int button) {
        if (titled && isVisible() && button == 0 && isHovered() && mouseY <= getY() + TITLE_HEIGHT) {
            collapsed = !collapsed;
            return true;
        }
        return !collapsed && super.mouseClicked(mouseX, mouseY, button);
    }
}
