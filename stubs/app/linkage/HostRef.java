package app.linkage;

/**
 * Stand-in for the mod's reflective view of a game object. A view made from another view or from
 * the object itself reads and writes that object; views of one object are equal. The stand-in
 * game objects are their own host objects.
 */
public class HostRef {
    private final Object handle;

    public HostRef(Object handle) {
        this.handle = handle instanceof HostRef ? ((HostRef) handle).handle : handle;
    }

    protected HostRef() {
        this.handle = this;
    }

    public Object getHandle() {
        return handle;
    }

    public boolean isNull() {
        return handle == null;
    }

    /** Whether the game object is of the game class behind the key. */
    public boolean hasBinding(Binding key) {
        return key.getType().isInstance(handle);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostRef && ((HostRef) other).handle == handle;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(handle);
    }
}
