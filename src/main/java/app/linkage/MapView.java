package app.linkage;

import java.util.List;

/** Orders the indices of held modules by the modules' magnitude. */
class MapView {

    void sort(List<Integer> indices, List<ModuleHolder> holders) {
        indices.sort(new ScoreComparator4(this, holders));
    }
}
