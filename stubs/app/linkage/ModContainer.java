package app.linkage;

/** Stand-in for the loader's record of one loaded mod: its name and version. */
public class ModContainer {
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
}
