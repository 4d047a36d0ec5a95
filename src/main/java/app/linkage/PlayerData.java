package app.linkage;

/** The values bound to the player rather than to a profile; kept and saved the way a profile keeps them. */
public class PlayerData extends Profile {
}
