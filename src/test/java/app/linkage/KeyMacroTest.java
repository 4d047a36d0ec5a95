package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

/** A key starts the macro bound to it; it gets the updates until it disables itself. */
class KeyMacroTest {

    static class Macro extends PlainBinding {
        int selected, ticks, resets;

        Macro() {
            super("macro");
        }

        @Override
        public void selectTarget() {
            selected++;
        }

        public void tick(UpdateEvent event) {
            if (++ticks == 2)
                disable();
        }

        @Override
        public void reset() {
            resets++;
        }
    }

    @Test
    void boundKeyStartsTheMacroWhichRunsOnUpdatesUntilItStops() {
        ClientCore core = ClientCore.init();
        Macro macro = new Macro();
        macro.setKey(Keyboard.KEY_R);
        core.getBindingManager().add(macro);
        Entity player = new Entity(new Entity.LocalPlayer());
        core.onKey(Keyboard.KEY_F);
        new UpdateEvent(player).fire();
        assertEquals(0, macro.selected + macro.ticks);
        core.onKey(Keyboard.KEY_R);
        for (int i = 0; i < 3; i++)
            new UpdateEvent(player).fire();
        assertEquals(1, macro.selected);
        assertEquals(2, macro.ticks);
        assertEquals(1, macro.resets);
    }
}
