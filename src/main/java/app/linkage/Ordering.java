package app.linkage;

/** The outer class of FloatComparator, which orders entities nearest to the local player first. */
class Ordering {
}
