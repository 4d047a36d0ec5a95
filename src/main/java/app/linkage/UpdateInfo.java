package app.linkage;

/** A found update: its version, where to get it, the server's message and how it is to be taken. */
public class UpdateInfo {
    private final String version;
    private final String url;
    private final String message;
    private final String kind;

    private UpdateInfo(String version, String url, String message, String kind) {
        this.version = version;
        this.url = url;
        this.message = message;
        this.kind = kind;
    }

    public static UpdateInfo create(String version, String url, String message, String kind) {
        return new UpdateInfo(version, url, message, kind);
    }

    public String getVersion() {
        return version;
    }
}
