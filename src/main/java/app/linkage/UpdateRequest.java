package app.linkage;

/** The update check's request body: the name and version that are asked about. */
public class UpdateRequest {
    private final String name;
    private final String version;

    public UpdateRequest(String name, String version) {
        this.name = name;
        this.version = version;
    }
}
