package app.linkage;

/** The mod's fixed options and conversions. */
public final class Config {
    /** Whether block coordinates are taken as they are, rather than one lower. */
    public static boolean preciseCoords;

    private Config() {
    }

    /** A stack counts for its size. */
    public static double score(ReflectiveWrapper stack) {
        return stack.getCount();
    }

    public static double numericValue(Object value) {
        return ((Number) value).doubleValue();
    }

    /** Put before the messages the mod shows, such as the update check's; none is set. */
    public static String PREFIX = "";
}
