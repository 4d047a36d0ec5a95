package app.linkage;

/** Stand-in for the loader's player render event, sent after a player is drawn. */
public class PlayerEventData extends ValueHolder3 {
    private final Entity entity;
    private final PlayerRenderer renderer;
    private final float partialTicks;

    public PlayerEventData(Entity entity, PlayerRenderer renderer, float partialTicks) {
        this.entity = entity;
        this.renderer = renderer;
        this.partialTicks = partialTicks;
    }

    public Entity getEntity() {
        return entity;
    }

    public PlayerRenderer getTarget() {
        return renderer;
    }

    public float getAction() {
        return partialTicks;
    }
}
