package app.linkage;

/** What the mod knows of the game's world: its state, active while the host has a world loaded. */
public class WorldContext {
    public final State state = new State();

    public static class State {
        public boolean isActive() {
            return !Client.getWorld().isNull();
        }
    }
}
