/*
 * Color picker slider built in two layers. An outer element holds a text label and an inner
 * ColorSlider. The inner slider draws a hue, brightness or saturation gradient with a knob and
 * edits that channel of its ColorSetting. On the inner slider, mode picks the channel that
 * getValue, setValue and the gradient use, and shift-click cycles it.
 */
package app.linkage;

import java.awt.Color;
import java.awt.Insets;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

public class ColorSlider extends Slider {

    /**
     * Selected channel: 0 hue, 1 brightness, 2 saturation; any other value falls back to the plain
     * Slider value.
     */
    private int mode = 0;
    /**
     * Time of the last plain click on the inner slider, compared with the next click to detect a
     * double click within 300 ms.
     */
    private long lastClickTime = 0;
    private boolean dragging2 = false;

    public ColorSlider(double min, double max, String name, String suffix, String parentName) {
        super(max, min, name, suffix, parentName);

        drawable = false;

        // A null or empty parentName makes a plain inner bar with no label or mirror. The nested
        // mirror below is built this way, which stops the recursion.
        if (parentName == null || parentName.isEmpty()) {
            return;
        }

        // Drops whatever children the superclass added, so the outer element holds only the label
        // and the inner slider.
        getItems().clear();

        this.hasMirror = true;
        this.label = new TextLabel2(parentName, StateCodes.STATE_1, 0.75, false);
        this.label.setWidth(getFont().measureString(parentName) * 0.75);
        this.mirror = new ColorSlider(min, max, name, suffix, null);

        setBorder(new Border(0.0, 0.0, 2, 1, new Insets(0, 0, 0, 0)));

        add(label);
        add(mirror);
    }

    public boolean isRainbow() {
        if (hasMirror) {
            return ((ColorSlider) mirror).isRainbow();
        }
        return ((ColorSetting) getSetting()).isRainbow();
    }

    @Override
    public Double getValue() {
        if (mode == 0) {
            return ((ColorSetting) getSetting()).getHueSetting().getValue();
        }
        if (mode == 1) {
            return ((ColorSetting) getSetting()).getBrightnessSetting().getValue();
        }
        if (mode == 2) {
            return ((ColorSetting) getSetting()).getSaturationSetting().getValue();
        }
        return super.getValue();
    }

    public Color getColor() {
        // Hue is the hue setting's value scaled by max, whichever channel the slider shows. For
        // example, a value of 180 with a max of 360 gives hue 0.5.
        return new Color(Color.HSBtoRGB(((ColorSetting) getSetting()).getHueSetting().getValue().floatValue() / (float) max, ((ColorSetting) getSetting()).getSaturation(), ((ColorSetting) getSetting()).getBrightness()));
    }

    @Override
    public void render(boolean mouseOver) {
        super.render(mouseOver);
        if (hasMirror) {
            this.label.setWidth(getFont().measureString(parentName) + 2.0);
        }

        // Only the inner slider paints the gradient and knob; the outer element just resizes its
        // label above.
        if (isVisible() && !hasMirror) {
            // Turns blending on and culling and texturing off for flat colored quads; the end of
            // this block restores them.
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_TEXTURE_2D);

            RenderUtil.drawBackground(this.isEnabled() ? getAccentColor().darker().darker().darker() : getBackgroundColor(), this.getKnobSize(), this, 4);

            float sliderWidth = this.getSliderWidth();
            ColorSetting setting = (ColorSetting) getSetting();

            final double startX1 = this.getX() + this.getKnobSize() + 0.1;
            final double startY1 = this.getY() + this.getHeight() - this.getKnobSize();
            final double startX2 = this.getX() + this.getKnobSize();
            final double startY2 = this.getY() + this.getHeight() - this.getKnobSize();
            final double endX2 = this.getX() + this.getKnobSize();
            final double endY2 = this.getY() + this.getKnobSize();
            final double endX1 = this.getX() + this.getKnobSize() + 0.1;
            final double endY1 = this.getY() + this.getKnobSize();

            // Gradient of the channel selected by the current mode
            for (float x = 0; x < sliderWidth; x += 0.1) {
                Color c = Color.WHITE;
                if (mode == 0) {
                    c = new Color(Color.HSBtoRGB(x / sliderWidth, setting.getSaturation(), setting.getBrightness()));
                } else if (mode == 1) {
                    c = new Color(Color.HSBtoRGB(setting.getHue(), setting.getSaturation(), x / sliderWidth));
                } else if (mode == 2) {
                    c = new Color(Color.HSBtoRGB(setting.getHue(), x / sliderWidth, setting.getBrightness()));
                }

                RenderUtil.drawQuad(c, startX1 + x, startY1, startX2 + x, startY2, endX2 + x, endY2, endX1 + x, endY1);
            }

            GL11.glEnable(GL11.GL_BLEND);

            // Each branch computes rightOffset from the initial -2.5 before overwriting
            // leftOffset, so the knob stays 1.5 wide and only shifts left as position grows:
            // position 0.5 gives 0 to 1.5, position 4 gives -1 to 0.5, past 7 the defaults -2.5 to
            // -1 apply.
            double leftOffset = -2.5, rightOffset = -1.0F;
            if (getSliderPosition() <= 1.0D) {
                rightOffset = -leftOffset - 1;
                leftOffset = 0.0D;
            } else if (getSliderPosition() >= 1.0D && getSliderPosition() <= 3.0D) {
                rightOffset = -leftOffset - 1.5;
                leftOffset = -0.5D;
            } else if (getSliderPosition() >= 3.0D && getSliderPosition() <= 5.0D) {
                rightOffset = -leftOffset - 2.0D;
                leftOffset = -1.0D;
            } else if (getSliderPosition() >= 5.0D && getSliderPosition() <= 7.0D) {
                rightOffset = -leftOffset - 2.5;
                leftOffset = -1.5D;
            }

            RenderUtil.drawQuad(getAccentColor().darker().darker().darker(), getX() + getSliderPosition() + getKnobSize() + leftOffset, getY() + getKnobSize() + getInnerWidth(), getX() + getSliderPosition() + getKnobSize() + rightOffset, getY() + getKnobSize() + getInnerWidth(), getX() + getSliderPosition() + getKnobSize() + rightOffset, getY() + getKnobSize(), getX() + getSliderPosition() + getKnobSize() + leftOffset, getY() + getKnobSize());

            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glEnable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_BLEND);
        }
    }

    @Override
    public boolean mouseClicked(int mouseX, int mouseY, int mouseButton) {
        if (!hasMirror) {
            if (isHovered()) {
                // Shift-click cycles through hue, brightness and saturation
                if (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)) {
                    // Post-increment compares the old mode, so 0 becomes 1, 1 becomes 2, and 2
                    // becomes 3, which wraps to 0.
                    if (mode++ > 1) mode = 0;
                    // Loads the newly selected channel's stored value into the base slider so the
                    // knob moves there; the click is consumed.
                    setValue(getValue());
                    return true;
                } else {
                    // Double click toggles rainbow
                    if (System.currentTimeMillis() - lastClickTime < 300) {
                        setRainbow(!isRainbow());
                    }
                    // Recorded on every plain click, including one that toggled rainbow, so a
                    // third quick click toggles again.
                    lastClickTime = System.currentTimeMillis();
                }
            }
        }

        return super.mouseClicked(mouseX, mouseY, mouseButton);
    }

    public float getSliderWidth() {
        return (float)(getWidth() - this.getKnobSize() * 2.0);
    }

    public int getMode() {
        return this.mode;
    }

    @Override
    public void setValue(double value) {
        // Writes to the channel setting chosen by mode before updating the base slider; an unknown
        // mode updates only the base.
        if (mode == 0) {
            ((ColorSetting) getSetting()).getHueSetting().setValue(value);
        } else if (mode == 1) {
            ((ColorSetting) getSetting()).getBrightnessSetting().setValue(value);
        } else if (mode == 2) {
            ((ColorSetting) getSetting()).getSaturationSetting().setValue(value);
        }
        super.setValue(value);
    }

    public void setRainbow(boolean rainbow) {
        ((ColorSetting) getSetting()).setRainbow(rainbow);
    }
}
