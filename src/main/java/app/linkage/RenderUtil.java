package app.linkage;

import java.awt.Color;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

/** Flat drawing in GUI units: rectangles, quads, rounded backgrounds and outlines, clipping. */
public final class RenderUtil {
    private RenderUtil() {
    }

    /** The mouse in GUI units, measured from the top left. */
    public static IntPair getMousePosition() {
        Navigation navigation = Client.createNavigation();
        int x = (int) (Mouse.getX() * navigation.getWidth() / Display.getWidth());
        int y = (int) (navigation.getHeight() - Mouse.getY() * navigation.getHeight() / Display.getHeight() - 1.0);
        return new IntPair(x, y);
    }

    public static void setColor(Color color) {
        GL11.glColor4f(color.getRed() / 255.0F, color.getGreen() / 255.0F, color.getBlue() / 255.0F, color.getAlpha() / 255.0F);
    }

    public static void drawRect(double left, double top, double right, double bottom, int color) {
        drawRect(left, top, right, bottom, new Color(color, true));
    }

    public static void drawRect(double left, double top, double right, double bottom, Color color) {
        drawQuad(color, left, bottom, right, bottom, right, top, left, top);
    }

    public static void drawRect(Color color, GuiElement element) {
        drawRect(element.getX(), element.getY(), element.getX() + element.getWidth(), element.getY() + element.getHeight(), color);
    }

    /** A rectangle in colour channels from 0 to 1. */
    public static void fillRect(double left, double top, double right, double bottom, double red, double green, double blue, double alpha) {
        drawRect(left, top, right, bottom, new Color((float) red, (float) green, (float) blue, (float) alpha));
    }

    public static void drawQuad(Color color, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
        boolean texture = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        setColor(color);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2d(x1, y1);
        GL11.glVertex2d(x2, y2);
        GL11.glVertex2d(x3, y3);
        GL11.glVertex2d(x4, y4);
        GL11.glEnd();
        if (texture)
            GL11.glEnable(GL11.GL_TEXTURE_2D);
    }

    /** Fills the element's rectangle with corners rounded by the radius, in the given steps per corner. */
    public static void drawBackground(Color color, double radius, GuiElement element, int steps) {
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        setColor(color);
        GL11.glBegin(GL11.GL_POLYGON);
        roundedCorners(radius, element, steps);
        GL11.glEnd();
    }

    /** Outlines the element's rectangle with corners rounded by one unit, its colour faded by the opacity. */
    public static void drawOutline(Color color, double opacity, GuiElement element, Integer... steps) {
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), (int) (color.getAlpha() * MathUtil.clamp(opacity, 0.0, 1.0))));
        GL11.glBegin(GL11.GL_LINE_LOOP);
        roundedCorners(1.0, element, steps.length > 0 ? steps[0] : 1);
        GL11.glEnd();
    }

    private static void roundedCorners(double radius, GuiElement element, int steps) {
        double[][] centres = {
            { element.getX() + element.getWidth() - radius, element.getY() + radius },
            { element.getX() + element.getWidth() - radius, element.getY() + element.getHeight() - radius },
            { element.getX() + radius, element.getY() + element.getHeight() - radius },
            { element.getX() + radius, element.getY() + radius } };
        for (int corner = 0; corner < 4; corner++) {
            for (int i = 0; i <= steps; i++) {
                double angle = Math.PI / 2.0 * (corner - 1 + (double) i / Math.max(steps, 1));
                GL11.glVertex2d(centres[corner][0] + Math.cos(angle) * radius, centres[corner][1] + Math.sin(angle) * radius);
            }
        }
    }

    /** Clips drawing to a rectangle in GUI units until the scissor test is turned off. */
    public static void scissor(double x, double y, double width, double height) {
        Navigation navigation = Client.createNavigation();
        double scale = navigation.getScale();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor((int) (x * scale), (int) ((navigation.getHeight() - y - height) * scale), (int) Math.max(0.0, width * scale), (int) Math.max(0.0, height * scale));
    }
}
