package app.linkage;

import java.util.Comparator;

class ItemComparator implements Comparator {

    final Trail owner;

    private ItemComparator(final Trail owner) {
        this.owner = owner;
    }

    @Override
    public int compare(final Object first, final Object second) {
        final Entity player = Client.getPlayer();
        // Ascending by the current player's score. Both arguments must be Entities.
        return Float.compare(player.getDistanceTo((Entity)first), player.getDistanceTo((Entity)second));
    }
}
