package app.linkage;

/** The outer class of ItemComparator, which orders entities nearest to the local player first. */
class Trail {
}
