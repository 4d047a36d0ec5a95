package app.linkage;

/** The game build the mod runs in. */
public final class Build {

    private Build() {
    }

    /** The game's minor version, e.g. 8 for 1.8.9. */
    public static int getVersion() {
        return Integer.parseInt(GameClient.VERSION.split("\\.")[1]);
    }
}
