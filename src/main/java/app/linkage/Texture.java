/*
 * Loads a PNG stream into an OpenGL texture and draws it as screen quads. The main constructor
 * decodes the image to RGBA bytes, creates and binds a texture name, sets filter and wrap
 * parameters, then uploads the pixels. The shorter constructors supply clamp-to-edge wrapping and
 * linear filtering. Both draw methods bind the texture, emit one quad whose width follows the
 * image's aspect ratio, and end in flat shading. The gradient variant colours the top and bottom
 * edges separately.
 */
package app.linkage;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import de.matthiasmann.twl.utils.PNGDecoder;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

public class Texture {

    /**
     * Texture target used by glEnable and by every glTexParameteri and glTexImage2D call in the
     * constructor.
     */
    public int target = GL11.GL_TEXTURE_2D;
    /**
     * Name returned by glGenTextures, handed to TextureBinder whenever bind is called.
     */
    public int textureId;
    /**
     * Pixel size read from the PNG header; the draw methods use the ratio of width to height.
     */
    public int width;
    public int height;
    public int minFilter = GL11.GL_LINEAR;
    public int magFilter = GL11.GL_NEAREST;
    public int clampWrap = GL11.GL_CLAMP;
    public int clampEdgeWrap = GL12.GL_CLAMP_TO_EDGE;
    public final int repeatWrap = GL11.GL_REPEAT;
    
    public Texture(final InputStream stream, final int filter, final int wrap) throws IOException {
        try {
            final PNGDecoder imageReader = new PNGDecoder(stream);
            width = imageReader.getWidth();
            height = imageReader.getHeight();
            // Four bytes per RGBA pixel, so a 16x8 image needs 512 bytes.
            final ByteBuffer byteBuffer = BufferUtils.createByteBuffer(4 * width * height);
            // Row stride is width times 4 bytes, with no padding between rows.
            imageReader.decode(byteBuffer, width * 4, PNGDecoder.Format.RGBA);
            // Flip sets the limit to the decoded length and rewinds to zero so the upload reads
            // from the start.
            byteBuffer.flip();
            GL11.glEnable(target);
            textureId = GL11.glGenTextures();
            bind();
            // Alignment 1 makes GL read rows tightly packed, matching the stride given to decode.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            // The same filter serves minification and magnification; only mip level 0 is uploaded,
            // so it must be a non-mipmap mode.
            GL11.glTexParameteri(target, GL11.GL_TEXTURE_MIN_FILTER, filter);
            GL11.glTexParameteri(target, GL11.GL_TEXTURE_MAG_FILTER, filter);
            GL11.glTexParameteri(target, GL11.GL_TEXTURE_WRAP_S, wrap);
            GL11.glTexParameteri(target, GL11.GL_TEXTURE_WRAP_T, wrap);
            GL11.glTexImage2D(target, 0, GL11.GL_RGBA, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, byteBuffer);
        }
        finally {
            // Runs whether decoding succeeds or throws; a failure while closing is swallowed so it
            // cannot replace an earlier exception.
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException ex) {}
            }
        }
    }
    
    public Texture(final InputStream stream, final int filter) throws IOException {
        // Defaults wrapping to clamp-to-edge.
        this(stream, filter, GL12.GL_CLAMP_TO_EDGE);
    }
    
    public Texture(final InputStream stream) throws IOException {
        // Defaults filtering to linear.
        this(stream, GL11.GL_LINEAR);
    }
    
    public static void drawGradient(final Texture texture, final float x, final float y, final float size, final float drawHeight, final Color color, final Color color2) {
        // width follows the texture's aspect ratio
        final float drawWidth = (float)texture.width / texture.height * size;
        // Example: a 64x32 texture with size 10 draws 20 wide; drawHeight sets the height on its
        // own, so the ratio is kept only when drawHeight equals size.
        final float topLeftX = x + 0.0f;
        final float topY = y + 0.0f;
        final float bottomRightX = x + drawWidth;
        final float topRightX = x + drawWidth;
        final float bottomRightY = y + drawHeight;
        final float bottomLeftX = x + 0.0f;
        final float bottomLeftY = y + drawHeight;
        // Binding comes before glBegin because GL state calls are not allowed between glBegin and
        // glEnd.
        texture.bind();
        // Smooth shading blends the top colour into the bottom colour across the quad.
        GL11.glShadeModel(GL11.GL_SMOOTH);
        GL11.glBegin(GL11.GL_QUADS);
        // Components are scaled from 0–255 to 0–1; this colour applies to the two top vertices.
        GL11.glColor4d(color.getRed() / 255.0, color.getGreen() / 255.0, color.getBlue() / 255.0, color.getAlpha() / 255.0);
        // Vertices run top-right, top-left, bottom-left, bottom-right, with texture v=0 at the top
        // edge.
        GL11.glTexCoord2f(1.0f, 0.0f);
        GL11.glVertex2f(topRightX, topY);
        GL11.glTexCoord2f(0.0f, 0.0f);
        GL11.glVertex2f(topLeftX, topY);
        // The second colour applies to the two bottom vertices.
        GL11.glColor4d(color2.getRed() / 255.0, color2.getGreen() / 255.0, color2.getBlue() / 255.0, color2.getAlpha() / 255.0);
        GL11.glTexCoord2f(0.0f, 1.0f);
        GL11.glVertex2f(bottomLeftX, bottomLeftY);
        GL11.glTexCoord2f(1.0f, 1.0f);
        GL11.glVertex2f(bottomRightX, bottomRightY);
        GL11.glEnd();
        // Ends in flat shading whatever mode was active before the call.
        GL11.glShadeModel(GL11.GL_FLAT);
    }
    
    /**
     * Same quad as drawGradient but sets no colour, so the current GL colour tints the texture.
     */
    public static void drawTextured(final Texture texture, final float x, final float y, final float size, final float drawHeight) {
        // width follows the texture's aspect ratio
        final float drawWidth = (float)texture.width / texture.height * size;
        final float topLeftX = x + 0.0f;
        final float topY = y + 0.0f;
        final float bottomRightX = x + drawWidth;
        final float topRightX = x + drawWidth;
        final float bottomRightY = y + drawHeight;
        final float bottomLeftX = x + 0.0f;
        final float bottomLeftY = y + drawHeight;
        texture.bind();
        GL11.glShadeModel(GL11.GL_SMOOTH);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glTexCoord2f(1.0f, 0.0f);
        GL11.glVertex2f(topRightX, topY);
        GL11.glTexCoord2f(0.0f, 0.0f);
        GL11.glVertex2f(topLeftX, topY);
        GL11.glTexCoord2f(0.0f, 1.0f);
        GL11.glVertex2f(bottomLeftX, bottomLeftY);
        GL11.glTexCoord2f(1.0f, 1.0f);
        GL11.glVertex2f(bottomRightX, bottomRightY);
        GL11.glEnd();
        GL11.glShadeModel(GL11.GL_FLAT);
    }
    
    public void bind() {
        TextureBinder.bind(textureId);
    }
}
