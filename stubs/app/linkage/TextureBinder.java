package app.linkage;

import org.lwjgl.opengl.GL11;

/** Stand-in for the game's GL state manager: binds 2D textures and turns the polygon offset on and off. */
public final class TextureBinder {
    private TextureBinder() {
    }

    public static void bind(int texture) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    public static void enable() {
        GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
    }

    public static void disable() {
        GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
    }
}
