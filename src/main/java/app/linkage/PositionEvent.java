package app.linkage;

/** Sent before a living entity is drawn at x, y, z; cancelling it skips the entity. */
public class PositionEvent extends Event2 {
    private final Entity entity;
    private final double x, y, z;

    public PositionEvent(Entity entity, double x, double y, double z) {
        this.entity = entity;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Entity getEntity() {
        return entity;
    }

    @Override
    public boolean fire() {
        ClientCore.instance.getEventBus().getHandlers(getClass()).post(this);
        return super.fire();
    }
}
