package app.linkage;

import java.awt.Color;

/**
 * A button: a background, a centred label and an optional tooltip. Clicks go to its click
 * listener; a selected button is drawn in the accent colour.
 */
public class Button extends GuiElement {
    private final TextLabel2 label;
    private boolean selected;

    public Button(String text, boolean themed) {
        label = new TextLabel2(text, StateCodes.STATE_1, 1.0, themed);
        setBackgroundVisible(true);
        setWidth(label.getTextWidth() + 6.0);
        setHeight(12.0);
    }

    public TextLabel2 getLabel() {
        return label;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void update() {
        super.update();
        label.setX(getX());
        label.setY(getY());
        label.setWidth(getWidth());
        label.setHeight(getHeight());
        label.setVisible(isVisible());
    }

    /** A disabled button takes no clicks. */
    @Override
    public boolean mouseClicked(int mouseX, int mouseY, int button) {
        return isEnabled() && super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void render(boolean flag) {
        if (!isVisible())
            return;
        super.render(flag);
        if (selected) {
            Color accent = getAccentColor();
            RenderUtil.drawRect(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 120), this);
        }
        if (isHovered() && isEnabled())
            RenderUtil.drawRect(new Color(255, 255, 255, 30), this);
        label.render(flag);
    }
}
