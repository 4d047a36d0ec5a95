package app.linkage;

/** The debug log: lines the mod writes while it traces its own state. */
public final class DebugLog {

    private DebugLog() {
    }

    public static void log(String line) {
        System.err.println("debug: " + line);
    }
}
