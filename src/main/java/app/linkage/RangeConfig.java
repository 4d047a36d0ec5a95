package app.linkage;

import java.awt.Color;

import org.lwjgl.input.Mouse;

/**
 * A slider with two knobs that picks a range between its minimum and maximum in whole steps. A
 * left click takes the nearer knob, which cannot pass the other; letting go of it saves the setting
 * behind the control.
 */
public class RangeConfig extends GuiElement {
    private final double max;
    private final double min;
    private final double step;
    private final ValueFormatter formatter;
    private String label;
    private double scale;
    private double lowerValue;
    private double upperValue;
    private boolean draggingUpper;
    private boolean dragging;
    private Value setting;

    public RangeConfig(double max, double min, double step, String displayName, String description, String key) {
        this.max = max;
        this.min = min;
        this.step = step;
        this.label = displayName;
        this.formatter = new ValueFormatter(NumberSetting.pattern(step));
        setTooltip(description);
    }

    /** The height of the track; the knobs are as wide as it is high. */
    public void setScale(double scale) {
        this.scale = scale;
        setHeight(scale);
    }

    public Number getLowerValue() {
        return lowerValue;
    }

    public Number getUpperValue() {
        return upperValue;
    }

    public void setLowerValue(double value) {
        lowerValue = MathUtil.clamp(MathUtil.round(value, step), min, max);
    }

    public void setUpperValue(double value) {
        upperValue = MathUtil.clamp(MathUtil.round(value, step), min, max);
    }

    public void setSetting(Value setting) {
        this.setting = setting;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ValueFormatter getFormatter() {
        return formatter;
    }

    private double toX(double value) {
        return getX() + scale / 2.0 + (value - min) / (max - min) * (getWidth() - scale);
    }

    private double toValue(double x) {
        return min + (x - getX() - scale / 2.0) / (getWidth() - scale) * (max - min);
    }

    @Override
    public boolean mouseClicked(int mouseX, int mouseY, int button) {
        if (button != 0 || !isHovered())
            return super.mouseClicked(mouseX, mouseY, button);
        draggingUpper = Math.abs(mouseX - toX(upperValue)) < Math.abs(mouseX - toX(lowerValue));
        dragging = true;
        return true;
    }

    @Override
    public void update() {
        super.update();
        if (!dragging)
            return;
        if (!Mouse.isButtonDown(0)) {
            dragging = false;
            if (setting != null)
                setting.persist();
            return;
        }
        double value = toValue(RenderUtil.getMousePosition().column);
        if (draggingUpper)
            setUpperValue(Math.max(value, lowerValue));
        else
            setLowerValue(Math.min(value, upperValue));
    }

    @Override
    public void render(boolean flag) {
        if (!isVisible())
            return;
        super.render(flag);
        double top = getY() + getHeight() / 2.0 - 1.0;
        RenderUtil.drawRect(getX(), top, getX() + getWidth(), top + 2.0, getBackgroundColor());
        RenderUtil.drawRect(toX(lowerValue), top, toX(upperValue), top + 2.0, getAccentColor());
        for (double value : new double[]{lowerValue, upperValue}) {
            double x = toX(value);
            RenderUtil.drawRect(x - scale / 2.0, getY(), x + scale / 2.0, getY() + getHeight(), Color.WHITE);
        }
        FontRenderer font = getFont();
        font.drawStringShadow(label, getX(), getY() - font.getStringHeight(label), Color.WHITE);
        String upper = formatter.format(upperValue);
        font.drawStringShadow(formatter.format(lowerValue), toX(lowerValue) - scale / 2.0, getY() + getHeight() + 1.0, Color.WHITE);
        font.drawStringShadow(upper, toX(upperValue) + scale / 2.0 - font.measureString(upper), getY() + getHeight() + 1.0, Color.WHITE);
    }
}
