package app.linkage;

/** A key macro: its key starts it, and it runs until it disables itself; while it runs its handlers are on the bus. */
public abstract class PlainBinding {
    private final String name;
    private int key;
    private boolean active;

    public PlainBinding(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public void enable() {
        if (active)
            return;
        active = true;
        ClientCore.instance.getEventBus().register(this);
        selectTarget();
    }

    public void disable() {
        if (!active)
            return;
        active = false;
        ClientCore.instance.getEventBus().unregister(this);
        reset();
    }

    public abstract void selectTarget();

    public abstract void reset();
}
