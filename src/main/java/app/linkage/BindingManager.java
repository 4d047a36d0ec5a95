package app.linkage;

import java.util.ArrayList;
import java.util.List;

/** Holds the key macros; a key starts the macros bound to it. */
public class BindingManager {
    private final List<PlainBinding> bindings = new ArrayList<>();

    public void add(PlainBinding binding) {
        bindings.add(binding);
    }

    public List<PlainBinding> getAll() {
        return bindings;
    }

    public void onKey(int key) {
        for (PlainBinding binding : bindings) {
            if (binding.getKey() == key && key > 0)
                binding.enable();
        }
    }
}
