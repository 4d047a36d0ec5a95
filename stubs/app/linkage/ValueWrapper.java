package app.linkage;

/** Stand-in for the loader's living-entity render event, sent before the entity is drawn at x, y, z. */
public class ValueWrapper extends ValueHolder3 {
    private final Entity entity;
    private final double x, y, z;

    public ValueWrapper(Entity entity, double x, double y, double z) {
        this.entity = entity;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Entity getEntity() {
        return entity;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
