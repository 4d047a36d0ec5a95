package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

/** The saved session entries, kept as they were loaded and written back with the config. */
public class SessionStore {
    private JsonArray entries = new JsonArray();

    public JsonElement toJson() {
        return entries.deepCopy();
    }

    public void loadJson(JsonArray array) {
        entries = array.deepCopy();
    }
}
