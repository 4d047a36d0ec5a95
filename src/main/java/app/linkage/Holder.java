package app.linkage;

/** Element type of the accessors' static slot arrays, which nothing fills. */
public class Holder {
}
