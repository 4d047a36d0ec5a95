package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Holds the modules that the core created, in the order they were added. */
public class ModuleManager {
    private final List<Module> modules = new ArrayList<>();

    public void add(Module module) {
        modules.add(module);
    }

    public <T> T getModule(Class<T> type) {
        for (Module module : modules) {
            if (type.isInstance(module))
                return type.cast(module);
        }
        return null;
    }

    public <T> T get(Class<T> type) {
        return getModule(type);
    }

    public Module findModuleByName(String name) {
        for (Module module : modules) {
            if (module.getName().equalsIgnoreCase(name))
                return module;
        }
        return null;
    }

    public List<Module> getAll() {
        return modules;
    }

    /** Each module's values, as an array that starts with the module's name. */
    public JsonElement toJson() {
        JsonArray array = new JsonArray();
        for (Module module : modules) {
            JsonArray entry = new JsonArray();
            entry.add(module.getName());
            for (Value value : module.getValues())
                entry.add(value.toJson());
            array.add(entry);
        }
        return array;
    }

    public void loadJson(JsonArray array) {
        for (JsonElement element : array) {
            JsonArray entry = element.getAsJsonArray();
            Module module = findModuleByName(entry.get(0).getAsString());
            if (module == null)
                continue;
            for (int i = 1; i < entry.size(); i++)
                Profile.load(module.getValues(), entry.get(i));
        }
    }

    /** Which modules are on, by name; applied only while a world is active. */
    public JsonObject exportExtras() {
        JsonObject json = new JsonObject();
        for (Module module : modules)
            json.addProperty(module.getName(), module.isEnabled());
        return json;
    }

    public void applyExtras(JsonObject json) {
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            Module module = findModuleByName(entry.getKey());
            if (module != null)
                module.setEnabled(entry.getValue().getAsBoolean());
        }
    }
}
