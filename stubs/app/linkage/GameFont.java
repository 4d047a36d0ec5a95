package app.linkage;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Stand-in for the game's font renderer: a sheet of the first 256 characters drawn from a
 * monospaced system font, uploaded as a texture on first draw; text is drawn as one textured quad
 * per character, with an optional dark shadow one unit down and right.
 */
public class GameFont {
    public static final GameFont instance = new GameFont();
    private static final int CELL = 16;
    public final int FONT_HEIGHT;
    private final Font font = new Font(Font.MONOSPACED, Font.PLAIN, 10);
    private final int[] widths = new int[256];
    private final int ascent;
    private int texture = -1;

    private GameFont() {
        Graphics2D graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics metrics = graphics.getFontMetrics(font);
        for (int c = 0; c < 256; c++)
            widths[c] = metrics.charWidth((char) c);
        ascent = metrics.getAscent();
        FONT_HEIGHT = metrics.getHeight();
        graphics.dispose();
    }

    public int getStringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++)
            width += widths[text.charAt(i) & 0xFF];
        return width;
    }

    public void drawString(String text, float x, float y, int color, boolean shadow) {
        if (shadow)
            drawGlyphs(text, x + 1.0F, y + 1.0F, (color & 0xFCFCFC) >> 2 | color & 0xFF000000);
        drawGlyphs(text, x, y, color);
    }

    private void drawGlyphs(String text, float x, float y, int color) {
        if (texture == -1)
            upload();
        float alpha = (color >>> 24) / 255.0F;
        GL11.glColor4f((color >> 16 & 0xFF) / 255.0F, (color >> 8 & 0xFF) / 255.0F, (color & 0xFF) / 255.0F, alpha == 0.0F ? 1.0F : alpha);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glBegin(GL11.GL_QUADS);
        for (int i = 0; i < text.length(); i++) {
            int c = text.charAt(i) & 0xFF;
            float u = (c % 16) / 16.0F;
            float v = (c / 16) / 16.0F;
            float step = 1.0F / 16.0F;
            GL11.glTexCoord2f(u, v);
            GL11.glVertex2f(x, y);
            GL11.glTexCoord2f(u, v + step);
            GL11.glVertex2f(x, y + CELL);
            GL11.glTexCoord2f(u + step, v + step);
            GL11.glVertex2f(x + CELL, y + CELL);
            GL11.glTexCoord2f(u + step, v);
            GL11.glVertex2f(x + CELL, y);
            x += widths[c];
        }
        GL11.glEnd();
    }

    private void upload() {
        BufferedImage sheet = new BufferedImage(CELL * 16, CELL * 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = sheet.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        graphics.setFont(font);
        graphics.setColor(java.awt.Color.WHITE);
        for (int c = 32; c < 256; c++)
            graphics.drawString(String.valueOf((char) c), (c % 16) * CELL, (c / 16) * CELL + ascent);
        graphics.dispose();
        ByteBuffer pixels = BufferUtils.createByteBuffer(sheet.getWidth() * sheet.getHeight() * 4);
        for (int py = 0; py < sheet.getHeight(); py++) {
            for (int px = 0; px < sheet.getWidth(); px++) {
                int argb = sheet.getRGB(px, py);
                pixels.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
            }
        }
        pixels.flip();
        texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, sheet.getWidth(), sheet.getHeight(), 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
    }
}
