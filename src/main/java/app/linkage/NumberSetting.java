package app.linkage;

import java.math.BigDecimal;

/**
 * A number between a minimum and a maximum, in whole steps, edited with a slider. The slider shows
 * the label, or the name when there is none, and the description as its tooltip.
 */
public class NumberSetting extends Value<Double, Slider> {

    public NumberSetting(Object owner, String name, Slider slider) {
        super(owner, name, slider);
    }

    public static NumberSetting create(Object owner, String name, String description, String suffix, double min, double value, double max) {
        return create(owner, name, description, suffix, min, value, max, 0.1D);
    }

    public static NumberSetting create(Object owner, String name, String description, String suffix, double min, double value, double max, double step) {
        return create(owner, name, description, suffix, min, value, max, step, name);
    }

    public static NumberSetting create(Object owner, String name, String description, String suffix, double min, double value, double max, String label) {
        return create(owner, name, description, suffix, min, value, max, 0.1D, label);
    }

    public static NumberSetting create(Object owner, String name, String description, String suffix, double min, double value, double max, double step, String label) {
        Slider slider = new Slider(max, min, step, pattern(step), suffix, label);
        slider.setTooltip(description);
        NumberSetting setting = new NumberSetting(owner, name, slider);
        slider.setSetting(setting);
        slider.addListener(element -> follow(setting, slider.getValue()));
        setting.applyValue(value);
        return setting;
    }

    /** The decimal pattern that shows a value in the given steps: as many decimals as the step has. */
    static String pattern(double step) {
        int decimals = Math.max(0, BigDecimal.valueOf(step).stripTrailingZeros().scale());
        return decimals == 0 ? "0" : "0." + "0".repeat(decimals);
    }

    /** Takes a changed value from the setting's slider once its knob is let go, and saves it. */
    static <K> void follow(Value<K, ? extends Slider> setting, K shown) {
        if (!setting.getOwner().mirror.isDragging() && !shown.equals(setting.getValue())) {
            setting.setValue(shown);
            setting.persist();
        }
    }

    @Override
    public void applyText(String text) {
        applyValue(Double.parseDouble(text));
    }

    @Override
    public void applyValue(Double value) {
        getOwner().setValue(value);
        setValue(getOwner().getValue());
    }

    @Override
    public Double computeValue() {
        return getValue();
    }
}
