package app.linkage;

import java.util.Comparator;

class ItemComparator implements Comparator {

    final Trail owner;

    private ItemComparator(final Trail owner) {
        this.owner = owner;
    }

    @Override
    public int compare(final Object o, final Object o2) {
        final Evaluator client = Client.current();
        // Ascending by the current client's score. Both arguments must be Elements.
        return Float.compare(client.score((Element)o), client.score((Element)o2));
    }
}
