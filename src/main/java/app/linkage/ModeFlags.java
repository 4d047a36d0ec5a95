package app.linkage;

/** How a label draws its text: plain, or with a shadow. */
public final class ModeFlags {
    public static final int modeOff = 0;
    public static final int modeOn = 1;

    private ModeFlags() {
    }
}
