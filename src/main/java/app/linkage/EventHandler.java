package app.linkage;

/** Sent before a player is drawn. */
public class EventHandler extends Event2 {
    private final Entity entityPlayer;

    public EventHandler(Entity entityPlayer) {
        this.entityPlayer = entityPlayer;
    }

    public Entity getEntityPlayer() {
        return entityPlayer;
    }

    @Override
    public boolean fire() {
        ClientCore.instance.getEventBus().getHandlers(getClass()).post(this);
        return super.fire();
    }
}
