package app.linkage;

/** Something dragged by the mouse through a knob or grip. */
public interface Toggleable2 {
    boolean isDragging();

    void setDragging(boolean dragging);

    double getKnobSize();

    void setKnobSize(double knobSize);
}
