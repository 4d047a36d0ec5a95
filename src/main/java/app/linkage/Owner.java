package app.linkage;

import java.util.List;
import java.util.Map;

/** Orders the inventory's slots worst first, by one measure or another. */
class Owner {

    void sortByRank(List<ScoredItem> slots) {
        slots.sort(new RankComparator(this));
    }

    void sortByScore(List<ScoredItem> slots) {
        slots.sort(new ValueComparator(this));
    }

    void sortByCount(List<ScoredItem> slots) {
        slots.sort(new ValueComparator2(this));
    }

    void sortByValue(List<Map.Entry> entries) {
        entries.sort(new ValueComparator3(this));
    }
}
