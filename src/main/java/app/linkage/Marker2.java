/*
 * Declares an empty package-private class with no members or behaviour.
 */
package app.linkage;

class Marker2 {}
