package app.linkage;

/**
 * Declares an empty package-private class with no fields or methods.
 */
class Marker
{
}
