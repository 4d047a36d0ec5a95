package app.linkage;

import java.awt.Color;

/**
 * A button shown as an icon (through TextRenderer2) that pulses: its size swings around the base
 * size by the range, at a speed scaled by the motion's factor.
 */
public class ParticleSprite extends Button {
    private final String icon;
    private final float size;
    private final float speed;
    private final float spread;
    private final boolean shadow;
    private final Motion settings = new Motion();
    private double range;

    public ParticleSprite(String icon, String tooltip, float size, float speed, float spread, boolean shadow) {
        super("", true);
        this.icon = icon;
        this.size = size;
        this.speed = speed;
        this.spread = spread;
        this.shadow = shadow;
        setTooltip(tooltip);
    }

    public Motion getSettings() {
        return settings;
    }

    /** The game resource the icon stands for; the sprite draws its icon by name and needs nothing of it. */
    public void setResource(Object resource) {
    }

    public void setRange(double range) {
        this.range = range;
    }

    @Override
    public void render(boolean flag) {
        super.render(flag);
        if (!isVisible())
            return;
        double phase = System.currentTimeMillis() / 1000.0 * speed * settings.factor;
        float scale = (float) (size + Math.sin(phase) * range / 100.0 * spread);
        TextRenderer2.drawScaledText(Color.WHITE, (float) getX(), (float) getY(), icon, scale, shadow);
    }

    /** How fast the sprite pulses. */
    public static class Motion {
        private double factor = 1.0;

        public void setFactor(double factor) {
            this.factor = factor;
        }
    }
}
