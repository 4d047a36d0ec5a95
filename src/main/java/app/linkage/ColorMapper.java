package app.linkage;

import java.awt.Color;
import java.util.Set;

/** Picks the projectiles of the given game classes for tracers, in one colour. */
public class ColorMapper implements TargetFilter {
    private final Set<Binding> keys;
    private final Color color;

    public ColorMapper(Set<Binding> keys, Color color) {
        this.keys = keys;
        this.color = color;
    }

    @Override
    public boolean matches(Entity entity) {
        for (Binding key : keys) {
            if (entity.hasBinding(key))
                return true;
        }
        return false;
    }

    @Override
    public Color getColor(Object handle) {
        return color;
    }

    @Override
    public float getWidth() {
        return 0.25F;
    }

    @Override
    public float getHeight() {
        return 0.25F;
    }
}
