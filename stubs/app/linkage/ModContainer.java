package app.linkage;

/** Stand-in for the loader's record of one loaded mod: its name and version. */
public class ModContainer {
    private static final ModContainer ACTIVE = new ModContainer("linkage", "1.0");

    private final String name;
    private final String version;

    public ModContainer(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    /** The record of the mod being loaded: this one, with the name and version its build gives it. */
    public static ModContainer active() {
        return ACTIVE;
    }
}
