package app.linkage;

import java.util.List;

/** Orders entities nearest to the local player first. */
class Trail {

    @SuppressWarnings("unchecked")
    void sort(List<Entity> entities) {
        entities.sort(new ItemComparator(this));
    }
}
