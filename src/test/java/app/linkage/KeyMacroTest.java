package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

import com.google.gson.JsonObject;

/** The config binds a macro's key by name; the key starts it, and it gets the updates until it disables itself. */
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
    void theConfigBindsTheMacroWhoseKeyStartsItAndItRunsOnUpdatesUntilItStops() {
        ClientCore core = ClientCore.init();
        Macro macro = new Macro();
        core.getBindingManager().add(macro);
        JsonObject keys = new JsonObject();
        keys.addProperty("MACRO", Keyboard.KEY_R);
        core.getInputHandler().loadJson(keys);
        assertEquals(Keyboard.KEY_R, core.getInputHandler().toJson().get("macro").getAsInt());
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
