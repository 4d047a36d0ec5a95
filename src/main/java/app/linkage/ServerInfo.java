package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/** The saved config profiles (Ticker), in the order they were added. */
public class ServerInfo {
    private final List<Ticker> entries = new ArrayList<>();

    public void addEntry(Ticker ticker) {
        entries.add(ticker);
    }

    public List<Ticker> getEntries() {
        return entries;
    }

    public JsonElement toJson() {
        JsonArray array = new JsonArray();
        for (Ticker ticker : entries)
            array.add(ticker.toJson());
        return array;
    }

    public void loadJson(JsonArray array) {
        for (JsonElement element : array)
            new Ticker(null, null).fromJson(element.getAsJsonObject()).register();
    }
}
