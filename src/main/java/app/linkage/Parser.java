package app.linkage;

// Marker parameter type of StringScanner's package constructor; it carries nothing.
final class Parser {
}
