package app.linkage;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the game's item stack: a view over one stack, or the stack itself. */
public class ReflectiveWrapper extends HostRef {
    Response item;
    int count;
    int meta;
    final List<Sample> samples = new ArrayList<>();

    public ReflectiveWrapper(Object handle) {
        super(handle);
    }

    public ReflectiveWrapper(Response item, int count, int meta) {
        this.item = item;
        this.count = count;
        this.meta = meta;
    }

    ReflectiveWrapper host() {
        return (ReflectiveWrapper) getHandle();
    }

    public Response getItem() {
        return host().item;
    }

    public int getCount() {
        return host().count;
    }

    public int getMetadata() {
        return host().meta;
    }

    @Override
    public String toString() {
        ReflectiveWrapper stack = host();
        return stack == null ? "null" : stack.count + "x" + stack.item + "@" + stack.meta;
    }
}
