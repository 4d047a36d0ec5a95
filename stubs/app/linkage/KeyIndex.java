package app.linkage;

import java.util.List;

/** Stand-in for the game's potion item reading the effects of a stack. */
public class KeyIndex {
    private static final int SPLASH = 16384;

    /** The effects are kept on the stack, so the item itself is not read. */
    public KeyIndex(Object item) {
    }

    /** Whether the stack is a splash potion. */
    public static boolean accepts(ReflectiveWrapper stack) {
        return (stack.getMetadata() & SPLASH) != 0;
    }

    public List<Sample> getSamples(ReflectiveWrapper stack) {
        return stack.host().samples;
    }
}
