package app.linkage;

/** Sent after a player is drawn, with the renderer that drew it and the frame's partial tick. */
public class EventListener extends Event2 {
    private final Entity entityPlayer;
    private final Object renderer;
    private final float partialTicks;

    public EventListener(Object entityPlayer, Object renderer, float partialTicks) {
        this.entityPlayer = new Entity(entityPlayer);
        this.renderer = renderer;
        this.partialTicks = partialTicks;
    }

    public Entity getEntityPlayer() {
        return entityPlayer;
    }

    public PlayerRenderer getRenderer() {
        return (PlayerRenderer) renderer;
    }

    public float getPartialTicks() {
        return partialTicks;
    }

    @Override
    public boolean fire() {
        ClientCore.instance.getEventBus().getHandlers(getClass()).post(this);
        return super.fire();
    }
}
