package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

class TextureTest {
    @Test
    void aPngBecomesATextureWithItsPixels() throws Exception {
        GlContext.start();
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 0xFFFF0000);
        image.setRGB(1, 0, 0x800000FF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        Texture texture = new Texture(new ByteArrayInputStream(png.toByteArray()));

        assertEquals(2, texture.width);
        assertEquals(1, texture.height);
        assertEquals(texture.textureId, GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D));
        ByteBuffer pixels = BufferUtils.createByteBuffer(8);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        assertEquals(0xFF, pixels.get(0) & 0xFF);
        assertEquals(0xFF, pixels.get(3) & 0xFF);
        assertEquals(0xFF, pixels.get(6) & 0xFF);
        assertEquals(0x80, pixels.get(7) & 0xFF);
    }
}
