package app.linkage;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11;

/** Stand-in for the game's player renderer: draws a player's model (a box) and then its layers. */
public class PlayerRenderer extends HostRef {
    private List<Object> layers = new ArrayList<>();

    public boolean isReady() {
        return true;
    }

    public List<Object> getEntries() {
        return layers;
    }

    public void setEntries(List<Object> layers) {
        this.layers = layers;
    }

    /** Draws the entity at x, y, z relative to the camera; the model render is where the mod's model hook runs. */
    public void renderEntity(Entity entity, double x, double y, double z, float yaw, float partialTicks) {
        new EntityEvent(entity).fire();
        Range box = entity.getBoundingBox();
        double r = (box.maxX - box.minX) / 2, h = box.maxY - box.minY;
        double[][] corners = { { -r, -r }, { r, -r }, { r, r }, { -r, r } };
        GL11.glPushMatrix();
        GL11.glTranslated(x, y, z);
        GL11.glRotatef(-yaw, 0.0F, 1.0F, 0.0F);
        GL11.glBegin(GL11.GL_QUADS);
        for (int i = 0; i < 4; i++) {
            double[] a = corners[i], b = corners[(i + 1) % 4];
            GL11.glVertex3d(a[0], 0, a[1]);
            GL11.glVertex3d(b[0], 0, b[1]);
            GL11.glVertex3d(b[0], h, b[1]);
            GL11.glVertex3d(a[0], h, a[1]);
        }
        GL11.glEnd();
        GL11.glPopMatrix();
    }
}
