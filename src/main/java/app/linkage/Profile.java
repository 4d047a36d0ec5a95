package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/** The values held outside the modules (HUD panels, the global settings), saved with a profile. */
public class Profile {
    private final List<Value> values = new ArrayList<>();

    public void register(Value value) {
        values.add(value);
    }

    public JsonElement toJson() {
        JsonArray array = new JsonArray();
        for (Value value : values)
            array.add(value.toJson());
        return array;
    }

    public void loadJson(JsonArray array) {
        for (JsonElement element : array)
            load(values, element);
    }

    /** Hands a saved value to the first of the values whose path it matches. */
    static void load(List<Value> values, JsonElement element) {
        for (Value value : values) {
            if (value.loadFromJson(element.getAsJsonObject()))
                return;
        }
    }
}
