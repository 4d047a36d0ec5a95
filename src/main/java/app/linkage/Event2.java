package app.linkage;

/**
 * Base of the mod's own events. An event that has listeners posts itself to the bus for its class
 * before the base fire, which hands back whether a listener cancelled it.
 */
public class Event2 {
    private boolean canceled;

    public boolean fire() {
        return canceled;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
