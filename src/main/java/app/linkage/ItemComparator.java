package app.linkage;

import java.util.Comparator;

class ItemComparator implements Comparator {

    final Trail owner;

    private ItemComparator(final Trail owner) {
        this.owner = owner;
    }

    @Override
    public int compare(final Object o, final Object o2) {
        final Entity client = Client.getPlayer();
        // Ascending by the current client's score. Both arguments must be Entities.
        return Float.compare(client.getDistanceTo((Entity)o), client.getDistanceTo((Entity)o2));
    }
}
