package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

class VertexBatchTest {
    @Test
    void aBatchDrawsTheVerticesAddedAfterInit() throws Exception {
        GlContext.start();
        Client.getFramebuffer().bindFramebuffer();
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        GL11.glOrtho(0.0, GameHost.WIDTH, 0.0, GameHost.HEIGHT, -1.0, 1.0);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        GL11.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GL11.glColor4f(0.0F, 1.0F, 0.0F, 1.0F);

        VertexBatch batch = new VertexBatch();
        batch.initCount(4);
        batch.addVertex(10.0, 10.0, 0.0);
        batch.addVertex(30.0, 10.0, 0.0);
        batch.addVertex(30.0, 30.0, 0.0);
        batch.addVertex(10.0, 30.0, 0.0);
        batch.upload();

        assertEquals(255, green(20, 20));
        assertEquals(0, green(40, 40));

        VertexBatch flat = new VertexBatch();
        flat.initCount(4);
        flat.addVertex(50.0F, 50.0F);
        flat.addVertex(70.0F, 50.0F);
        flat.addVertex(70.0F, 70.0F);
        flat.addVertex(50.0F, 70.0F);
        flat.upload();
        assertEquals(255, green(60, 60));
    }

    private static int green(int x, int y) {
        ByteBuffer pixel = BufferUtils.createByteBuffer(4);
        GL11.glReadPixels(x, y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixel);
        return pixel.get(1) & 0xFF;
    }
}
