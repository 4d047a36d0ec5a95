package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

class StencilStateTest {
    private final StencilState stencil = StencilState.getInstance();

    @BeforeEach
    void open() throws Exception {
        GlContext.start();
        Client.getFramebuffer().bindFramebuffer();
        StencilState.checkFramebuffer();
        stencil.reset();
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        GL11.glOrtho(0.0, GameHost.WIDTH, GameHost.HEIGHT, 0.0, -1.0, 1.0);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
    }

    @Test
    void theFramebufferCheckGivesTheGameFramebufferAStencil() {
        assertEquals(-1, Client.getFramebuffer().getDepthBuffer());
        assertEquals(8, stencil.getStencilBits());
        assertEquals(255, stencil.getMaxDepth());
    }

    @Test
    void drawingInsideAMaskOnlyReachesTheMask() {
        GL11.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        stencil.push();
        stencil.saveState();
        GL11.glColorMask(false, false, false, false);
        stencil.drawRect(0.0, 0.0, 100.0, 100.0);
        GL11.glColorMask(true, true, true, true);
        stencil.pushEqual();
        GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        stencil.drawRect(0.0, 0.0, GameHost.WIDTH, GameHost.HEIGHT);
        stencil.pop();
        assertEquals(255, red(50, GameHost.HEIGHT - 50));
        assertEquals(0, red(200, GameHost.HEIGHT - 200));
        assertTrue(!GL11.glIsEnabled(GL11.GL_STENCIL_TEST));
    }

    @Test
    void popDropsTheInnerLevelAndPutsTheOuterOneBack() {
        stencil.push();
        stencil.pushEqual();
        stencil.push();
        stencil.pushNotEqual();
        assertEquals(GL11.GL_NOTEQUAL, GL11.glGetInteger(GL11.GL_STENCIL_FUNC));
        stencil.pop();
        assertEquals(2, stencil.getDepth());
        assertEquals(GL11.GL_EQUAL, stencil.currentState().func);
        assertEquals(GL11.GL_EQUAL, GL11.glGetInteger(GL11.GL_STENCIL_FUNC));
        stencil.push();
        assertNull(stencil.currentState());
        stencil.pop();
        stencil.pop();
        assertEquals(1, stencil.getDepth());
    }

    private static int red(int x, int y) {
        ByteBuffer pixel = BufferUtils.createByteBuffer(4);
        GL11.glReadPixels(x, y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixel);
        return pixel.get(0) & 0xFF;
    }
}
