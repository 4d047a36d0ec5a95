package app.linkage;

/** The outer class of ScoreComparator4, which orders the indices of held modules by the modules' magnitude. */
class MapView {
}
