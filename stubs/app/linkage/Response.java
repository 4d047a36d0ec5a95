package app.linkage;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the game's item: a view over one item, or the item itself (id 0 is no item). */
public class Response extends HostRef {
    private int id;
    private String name;
    private int maxStackSize;

    public Response(int id, String name, int maxStackSize) {
        this.id = id;
        this.name = name;
        this.maxStackSize = maxStackSize;
        REGISTRY.put(name, this);
    }

    private Response host() {
        return (Response) getHandle();
    }

    public int getId() {
        return host().id;
    }

    public boolean isStackable() {
        return host().maxStackSize > 1;
    }

    public boolean isEmpty() {
        return host().id == 0;
    }

    @Override
    public String toString() {
        return host().name;
    }

    private static final Map<String, Response> REGISTRY = new HashMap<>();

    public static Response fromName(String name) {
        return REGISTRY.get(name);
    }

    /** The name the game shows for a stack of this item. */
    public String getName(ReflectiveWrapper stack) {
        return host().name;
    }

    public static class PotionItem extends Response {
        public PotionItem(int id, String name) {
            super(id, name, 1);
        }
    }

    public static class BlockItem extends Response {
        public BlockItem(int id, String name) {
            super(id, name, 64);
        }
    }
}
