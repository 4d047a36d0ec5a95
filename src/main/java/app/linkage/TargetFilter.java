package app.linkage;

import java.awt.Color;

/** Which projectiles a tracer draws, in which colour, and the box that stands for them. */
public interface TargetFilter {

    boolean matches(Entity entity);

    Color getColor(Object handle);

    float getWidth();

    float getHeight();
}
