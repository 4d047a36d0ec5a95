package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/** Base of an item kept in sync with a server: the indices it holds and its priority, which is its id there. */
public abstract class SyncBase {
    private List<Integer> indices = new ArrayList<>();
    private int priority;

    public void setIndices(List<Integer> indices) {
        this.indices = indices;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getSyncId() {
        return priority;
    }

    public JsonElement getSyncData() {
        JsonArray array = new JsonArray();
        for (Integer index : indices)
            array.add(index);
        return array;
    }

    public void loadIndices(JsonArray array) {
        List<Integer> loaded = new ArrayList<>();
        for (JsonElement element : array)
            loaded.add(element.getAsInt());
        setIndices(loaded);
    }
}
