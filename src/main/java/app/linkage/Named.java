package app.linkage;

/** Modules, settings and views: what the config and the GUI find by name. */
public interface Named {
    String getName();
}
