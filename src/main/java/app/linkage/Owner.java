package app.linkage;

/** The outer class of the comparators that order the inventory's slots worst first, by one measure or another. */
class Owner {
}
