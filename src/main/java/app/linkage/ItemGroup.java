package app.linkage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Container for grouping UI elements together
 * Allows managing multiple related elements as a single unit
 */
public class ItemGroup {
    /** List of views contained in this group */
    private List<BaseView> items;
    
    /** Listener attached to this group */
    private Listener parent;

    /**
     * Creates an item group containing the specified views
     * @param elements Variable number of views to include in the group
     */
    public ItemGroup(BaseView... elements) {
        // Copies the views into a list the group owns. Changing the caller's array afterwards does
        // not affect the group.
        items = new ArrayList<>();
        items.addAll(Arrays.asList(elements));
    }

    /**
     * Creates an item group containing the specified list of views
     * @param elements List of views to include in the group
     */
    public ItemGroup(List<BaseView> elements) {
        // Copies the given list, so later changes to the caller's list are not seen here.
        items = new ArrayList<>();
        items.addAll(elements);
    }

    /**
     * Returns the live internal list. Changes made through it change the group.
     */
    public List<BaseView> getItems() {
        return items;
    }

    public Listener getParent() {
        return parent;
    }

    public void setParent(Listener parent) {
        this.parent = parent;
    }
}
