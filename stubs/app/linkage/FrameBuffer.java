package app.linkage;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.EXTFramebufferBlit;
import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.GL11;

/**
 * Stand-in for the game's framebuffer: an off-screen colour texture and depth renderbuffer the
 * game draws a frame into and then copies to the window.
 */
public class FrameBuffer {
    private static FrameBuffer main;
    private final int width;
    private final int height;
    private final boolean useDepth;
    private final int framebuffer;
    private final int colorTexture;
    private int depthBuffer = -1;

    public FrameBuffer(int width, int height, boolean useDepth) {
        this.width = width;
        this.height = height;
        this.useDepth = useDepth;
        framebuffer = EXTFramebufferObject.glGenFramebuffersEXT();
        colorTexture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, colorTexture);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        bindFramebuffer();
        EXTFramebufferObject.glFramebufferTexture2DEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, EXTFramebufferObject.GL_COLOR_ATTACHMENT0_EXT, GL11.GL_TEXTURE_2D, colorTexture, 0);
        if (useDepth) {
            depthBuffer = EXTFramebufferObject.glGenRenderbuffersEXT();
            EXTFramebufferObject.glBindRenderbufferEXT(EXTFramebufferObject.GL_RENDERBUFFER_EXT, depthBuffer);
            EXTFramebufferObject.glRenderbufferStorageEXT(EXTFramebufferObject.GL_RENDERBUFFER_EXT, GL11.GL_DEPTH_COMPONENT, width, height);
            EXTFramebufferObject.glFramebufferRenderbufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, EXTFramebufferObject.GL_DEPTH_ATTACHMENT_EXT, EXTFramebufferObject.GL_RENDERBUFFER_EXT, depthBuffer);
        }
    }

    /** The game's own framebuffer, the size of the window, made on first use. */
    public static FrameBuffer getMain() {
        if (main == null)
            main = new FrameBuffer(Display.getWidth(), Display.getHeight(), true);
        return main;
    }

    public void bindFramebuffer() {
        EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, framebuffer);
        GL11.glViewport(0, 0, width, height);
    }

    /** Copies the frame to the window and draws to the window again. */
    public void drawToScreen() {
        EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferBlit.GL_READ_FRAMEBUFFER_EXT, framebuffer);
        EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferBlit.GL_DRAW_FRAMEBUFFER_EXT, 0);
        EXTFramebufferBlit.glBlitFramebufferEXT(0, 0, width, height, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, 0);
    }

    public boolean hasDepth() {
        return useDepth;
    }

    public int getDepthBuffer() {
        return depthBuffer;
    }

    public void setDepthBuffer(int depthBuffer) {
        this.depthBuffer = depthBuffer;
    }
}
