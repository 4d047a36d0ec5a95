package app.linkage;

import java.util.Comparator;

class ValueComparator3 implements Comparator<MapEntry> {

    final Owner owner;

    ValueComparator3(final Owner owner) {
        this.owner = owner;
    }

    @Override
    public int compare(final MapEntry mapEntry, final MapEntry mapEntry2) {
        // Sorts in ascending order of the numeric value of each entry's value.
        return Double.compare(Config.numericValue(mapEntry.getValue()), Config.numericValue(mapEntry2.getValue()));
    }
}
