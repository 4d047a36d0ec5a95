/*
 * addVertex fills data, upload copies data into the direct buffer and flips it, and draw then
 * renders it. init must run before any vertex is added, because it allocates data and the buffer
 * for count vertices of three floats each.
 */
package app.linkage;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Collects vertex coordinates in a float array and draws them with client-side vertex arrays.
 */
public class VertexBatch {

    private float[] data;
    private FloatBuffer buffer;
    private int index;
    private int size = 2;
    private int vertexCount;
    private int mode = GL11.GL_QUADS;

    {
        index = 0;
    }

    public void draw() {
        GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);

        // init forces size to 3, which matches the three floats each addVertex overload writes.
        GL11.glVertexPointer(size, 0, buffer);
        GL11.glDrawArrays(mode, 0, vertexCount);
        GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
        // Resetting index lets the next batch overwrite data from the start without reallocating
        // it.
        index = 0;
    }

    public void upload() {
        buffer.put(data);
        buffer.flip();

        draw();
    }

    public void addVertex(double x, double y, double z) {
        this.data[index++] = (float) x;
        this.data[index++] = (float) y;
        this.data[index++] = (float) z;
    }

    public void addVertex(float x, float y) {
        this.data[index++] = x;
        this.data[index++] = y;
        this.data[index++] = 0.0F;
    }

    public void reset() {
        index = 0;
        data = new float[vertexCount * size];
        buffer.clear();
    }

    public void initCount(int count) {
        init(count, GL11.GL_QUADS);
    }

    public void init(int count, int mode) {
        this.vertexCount = count;
        this.mode = mode;
        size = 3;
        data = new float[count * size];
        buffer = BufferUtils.createFloatBuffer(count * size);
    }
}
