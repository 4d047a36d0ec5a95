package app.linkage;

import org.lwjgl.opengl.Display;

/**
 * Stand-in for the game's scaled resolution: the screen size in GUI units. The scale factor grows
 * while the window still fits 320 x 240 units at the next factor.
 */
public class Navigation {
    private final int scaleFactor;
    private final double width;
    private final double height;

    public Navigation() {
        int displayWidth = Display.getWidth();
        int displayHeight = Display.getHeight();
        int factor = 1;
        while (displayWidth / (factor + 1) >= 320 && displayHeight / (factor + 1) >= 240)
            factor++;
        scaleFactor = factor;
        width = Math.ceil((double) displayWidth / factor);
        height = Math.ceil((double) displayHeight / factor);
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public int getScale() {
        return scaleFactor;
    }
}
