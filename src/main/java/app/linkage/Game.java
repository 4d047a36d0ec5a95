package app.linkage;

/** The combat module: while it is enabled its target is the living entity nearest the local player, or none. */
public class Game extends Module {
    private Object target;

    public Game() {
        super(Game.class.getSimpleName(), 0, Category.none);
    }

    /** The game's entity that is the target, or null. */
    public Object getTarget() {
        return target;
    }

    public void onUpdate(UpdateEvent event) {
        Entity player = event.getPlayer();
        if (!player.hasBinding(Binding.SELF))
            return;
        Object nearest = null;
        float best = Float.MAX_VALUE;
        for (Object handle : player.getWorld().getLoadedEntities()) {
            Entity entity = new Entity(handle);
            if (entity.hasBinding(Binding.LIVING) && !entity.equals(player) && player.getDistanceTo(entity) < best) {
                best = player.getDistanceTo(entity);
                nearest = handle;
            }
        }
        target = nearest;
    }

    @Override
    public void onDisable() {
        target = null;
    }
}
