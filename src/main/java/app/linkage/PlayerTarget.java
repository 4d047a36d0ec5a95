package app.linkage;

import java.awt.Color;
import java.util.Collections;

/** Tracers for arrows. */
public class PlayerTarget extends ColorMapper {

    public PlayerTarget() {
        super(Collections.singleton(Binding.ARROW), new Color(0xFF5555));
    }
}
