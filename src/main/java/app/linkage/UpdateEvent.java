package app.linkage;

/** Sent each tick for every living entity that updates; handlers check whose update it is. */
public class UpdateEvent extends Event2 {
    private final Entity player;

    public UpdateEvent(Entity player) {
        this.player = player;
    }

    public Entity getPlayer() {
        return player;
    }

    @Override
    public boolean fire() {
        ClientCore.instance.getEventBus().getHandlers(getClass()).post(this);
        return super.fire();
    }
}
