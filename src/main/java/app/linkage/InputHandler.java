package app.linkage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/** The modules' key bindings, saved as module name to key code. */
public class InputHandler {

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        for (Module module : ClientCore.instance.getModules().getAll())
            json.addProperty(module.getName(), module.getKey());
        return json;
    }

    public void loadJson(JsonObject json) {
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            Module module = ClientCore.instance.getModules().findModuleByName(entry.getKey());
            if (module != null)
                module.setKey(entry.getValue().getAsInt());
        }
    }
}
