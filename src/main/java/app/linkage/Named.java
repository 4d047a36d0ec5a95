package app.linkage;

public interface Named {
    String getName();
}
