package app.linkage;

import org.lwjgl.opengl.GL11;

/** Stand-in for the game's GL state manager: binds 2D textures and sets the polygon offset. */
public final class TextureBinder {
    private TextureBinder() {
    }

    public static void bind(int texture) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    /** Draws what follows pulled in front of what is already at the same depth. */
    public static void enable() {
        GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
        GL11.glPolygonOffset(1.0F, -1000000.0F);
    }

    public static void disable() {
        GL11.glPolygonOffset(1.0F, 1000000.0F);
        GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
    }
}
