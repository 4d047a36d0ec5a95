package app.linkage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/** The key bindings of the modules and of the key macros, saved as name to key code. */
public class InputHandler {

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        for (Module module : ClientCore.instance.getModules().getAll())
            json.addProperty(module.getName(), module.getKey());
        for (PlainBinding macro : ClientCore.instance.getBindingManager().getAll())
            json.addProperty(macro.getName(), macro.getKey());
        return json;
    }

    public void loadJson(JsonObject json) {
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            Module module = ClientCore.instance.getModules().findModuleByName(entry.getKey());
            if (module != null)
                module.setKey(entry.getValue().getAsInt());
            for (PlainBinding macro : ClientCore.instance.getBindingManager().getAll()) {
                if (macro.getName().equalsIgnoreCase(entry.getKey()))
                    macro.setKey(entry.getValue().getAsInt());
            }
        }
    }
}
