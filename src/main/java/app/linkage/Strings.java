package app.linkage;

/**
 * The string table that the classes read their hidden names and texts from. It ships without its
 * table, so every lookup fails the way the in-class helpers do, naming the id that was asked for.
 */
public final class Strings {

    private Strings() {
    }

    public static String get(int id) {
        throw new NoSuchMethodError("hidden string " + id);
    }
}
