package app.linkage;

import java.util.HashMap;
import java.util.Map;

/** Hands out the GUI's font at each size, one renderer per size. */
public class FontManager {
    public static final FontManager instance = new FontManager();
    private static final double TERTIARY_SIZE = 0.5;
    private final Map<Double, FontRenderer> caches = new HashMap<>();

    public FontRenderer getCache(double size) {
        return caches.computeIfAbsent(size, key -> new FontRenderer(GameFont.instance, key));
    }

    /** The smallest of the GUI's three text sizes (1, 0.75 and 0.5). */
    public FontRenderer getTertiaryCache() {
        return getCache(TERTIARY_SIZE);
    }
}
