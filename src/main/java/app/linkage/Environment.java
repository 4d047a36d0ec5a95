package app.linkage;

/** The environment the mod runs in, as the accessors need to know it. */
public class Environment {
    public static final Environment instance = new Environment();

    public static Environment getInstance() {
        return instance;
    }

    /** Whether the game is of the newer line (minor version past 13) that the accessors tell apart. */
    public boolean target() {
        return Build.getVersion() > 13;
    }

    /** The game's default block state, air's. */
    public PermissionGate getState() {
        return PermissionGate.AIR;
    }
}
