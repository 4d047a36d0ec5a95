package app.linkage;

import java.awt.Color;
import java.util.Collections;

/** Tracers for thrown potions. */
public class BlockTarget extends ColorMapper {

    public BlockTarget() {
        super(Collections.singleton(Binding.POTION), new Color(0x5555FF));
    }
}
