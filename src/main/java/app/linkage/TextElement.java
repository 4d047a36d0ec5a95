package app.linkage;

/** An element showing a text. */
public interface TextElement {
    String getText();

    void setText(String text);
}
