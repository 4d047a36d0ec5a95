package app.linkage;

import java.util.List;

/** A setting holding a list of entries, edited in its frame. */
public abstract class ListProperty<T> extends Value<List<T>, Frame2> {
    public ListProperty(Object owner, String name, Frame2 frame) {
        super(owner, name, frame);
    }

    /** Adds the entry named by the text and key code from the frame's input, and returns it. */
    public abstract T createItem(String name, int code);

    /** Gives the list the container its entries are shown in. */
    public abstract void setContainer(Container container);

    public abstract void setItems(List<T> items);

    @Override
    public void applyValue(List<T> items) {
        setItems(items);
    }

    public void setDefaults(List<T> defaults) {
        setValue(defaults);
    }
}
