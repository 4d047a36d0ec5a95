package app.linkage;

/** Stand-in for the game's chat formatting codes. */
public enum TextFormat {
    SEPARATOR
}
