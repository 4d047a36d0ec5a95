package app.linkage;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

/** The GUI's text at one size, drawn through the game's font. */
public class FontRenderer {
    private final GameFont font;
    private final double size;

    public FontRenderer(GameFont font, double size) {
        this.font = font;
        this.size = size;
    }

    public double measureString(String text) {
        return font.getStringWidth(text) * size;
    }

    public double getStringHeight(String text) {
        return font.FONT_HEIGHT * size;
    }

    public void drawString(String text, double x, double y, int color) {
        draw(text, x, y, color, false);
    }

    public void drawString(String text, double x, double y, Color color) {
        draw(text, x, y, color.getRGB(), false);
    }

    public void drawStringShadow(String text, double x, double y, int color) {
        draw(text, x, y, color, true);
    }

    public void drawStringShadow(String text, double x, double y, Color color) {
        draw(text, x, y, color.getRGB(), true);
    }

    public void drawCenteredString(String text, double x, double y, Color color) {
        draw(text, x - measureString(text) / 2.0, y, color.getRGB(), false);
    }

    /** Draws the text centred on x, with a shadow. */
    public void drawStringColored(String text, double x, double y, Color color) {
        draw(text, x - measureString(text) / 2.0, y, color.getRGB(), true);
    }

    private void draw(String text, double x, double y, int color, boolean shadow) {
        GL11.glPushMatrix();
        GL11.glTranslated(x, y, 0.0);
        GL11.glScaled(size, size, 1.0);
        font.drawString(text, 0.0F, 0.0F, color, shadow);
        GL11.glPopMatrix();
    }
}
