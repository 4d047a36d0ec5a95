/*
 * Orders map entries ascending by the double that Config.numericValue derives from each value;
 * keys play no part in the order.
 */
package app.linkage;

import java.util.Comparator;
import java.util.Map;

class ValueComparator3 implements Comparator<Map.Entry> {

    final Owner owner;

    ValueComparator3(final Owner owner) {
        this.owner = owner;
    }

    @Override
    public int compare(final Map.Entry mapEntry, final Map.Entry mapEntry2) {
        return Double.compare(Config.numericValue(mapEntry.getValue()), Config.numericValue(mapEntry2.getValue()));
    }
}
