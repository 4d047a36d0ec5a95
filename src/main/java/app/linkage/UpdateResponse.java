package app.linkage;

/** The update check's answer: an error, or a message and the latest version's data. */
public class UpdateResponse {
    private String error;
    private String message;
    private Data data;

    public String getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String version;
        private String url;
        private boolean forced;

        public String getVersion() {
            return version;
        }

        public String getUrl() {
            return url;
        }

        public boolean isForced() {
            return forced;
        }
    }
}
