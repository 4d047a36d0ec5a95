package app.linkage;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

/** Opens one GL window for the tests that draw, and starts the core once. */
final class GlContext {
    private GlContext() {
    }

    static synchronized ClientCore start() throws Exception {
        if (!Display.isCreated()) {
            Display.setDisplayMode(new DisplayMode(GameHost.WIDTH, GameHost.HEIGHT));
            Display.create();
        }
        if (ClientCore.instance == null)
            ClientCore.init();
        return ClientCore.instance;
    }

    /** Puts the mouse at a point in GUI units. */
    static void mouseAt(double x, double y) {
        Navigation navigation = new Navigation();
        int scale = navigation.getScale();
        Mouse.setCursorPosition((int) Math.round(x * scale), (int) Math.round((navigation.getHeight() - y - 1.0) * scale));
    }
}
