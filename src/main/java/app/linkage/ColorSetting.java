package app.linkage;

import java.awt.Color;

/**
 * A colour kept as hue, saturation and brightness, each from 0 to {@link #RANGE}, edited with a
 * colour slider that shows one of them at a time. A rainbow colour runs through the hues on its own.
 * It is saved as its RGB value.
 */
public class ColorSetting extends Value<Integer, ColorSlider> {
    private static final double RANGE = 360.0;
    private static final long RAINBOW_MILLIS = 5000L;

    private final NumberSetting hue;
    private final NumberSetting saturation;
    private final NumberSetting brightness;
    private boolean rainbow;

    public ColorSetting(Object owner, String name, ColorSlider slider) {
        super(owner, name, slider);
        hue = new NumberSetting(null, name, null);
        saturation = new NumberSetting(null, name, null);
        brightness = new NumberSetting(null, name, null);
    }

    public static ColorSetting create(Object owner, String name, Color color) {
        ColorSetting setting = new ColorSetting(owner, name, new ColorSlider(0.0, RANGE, "", "", name));
        setting.getOwner().setSetting(setting);
        setting.getOwner().addListener(element -> NumberSetting.follow(setting, setting.computeValue()));
        setting.applyValue(color.getRGB());
        return setting;
    }

    public NumberSetting getHueSetting() {
        return hue;
    }

    public NumberSetting getSaturationSetting() {
        return saturation;
    }

    public NumberSetting getBrightnessSetting() {
        return brightness;
    }

    public float getHue() {
        if (rainbow)
            return System.currentTimeMillis() % RAINBOW_MILLIS / (float) RAINBOW_MILLIS;
        return (float) (hue.getValue() / RANGE);
    }

    public float getSaturation() {
        return (float) (saturation.getValue() / RANGE);
    }

    public float getBrightness() {
        return (float) (brightness.getValue() / RANGE);
    }

    public boolean isRainbow() {
        return rainbow;
    }

    public void setRainbow(boolean rainbow) {
        this.rainbow = rainbow;
    }

    /** A colour that stays as it is set, rather than running through the hues. */
    public boolean isFixed() {
        return !rainbow;
    }

    public Color getColor() {
        return new Color(Color.HSBtoRGB(getHue(), getSaturation(), getBrightness()));
    }

    @Override
    public void applyText(String text) {
        applyValue(Integer.parseInt(text));
    }

    @Override
    public void applyValue(Integer rgb) {
        Color color = new Color(rgb);
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        hue.setValue(hsb[0] * RANGE);
        saturation.setValue(hsb[1] * RANGE);
        brightness.setValue(hsb[2] * RANGE);
        setValue(computeValue());
    }

    @Override
    public Integer computeValue() {
        return Color.HSBtoRGB((float) (hue.getValue() / RANGE), getSaturation(), getBrightness());
    }
}
