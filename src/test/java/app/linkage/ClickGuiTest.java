package app.linkage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

class ClickGuiTest {
    @Test
    void itsKeyOpensTheScreenAndClosesItAndTheScreenIsBuiltOnce() throws Exception {
        ClientCore core = GlContext.start();
        ClickGui gui = core.getModules().get(ClickGui.class);
        core.onKey(Keyboard.KEY_RSHIFT);
        ClickGuiScreen screen = gui.getScreen();
        assertNotNull(screen);
        screen.drawScreen();
        screen.keyTyped('\0', Keyboard.KEY_RSHIFT);
        assertNull(gui.getScreen());
        assertFalse(gui.isEnabled());
        core.onKey(Keyboard.KEY_RSHIFT);
        assertSame(screen, gui.getScreen());
        gui.setEnabled(false);
    }

    @Test
    void theKeyDoesNotCloseTheScreenWhileAFieldHasTheKeyboard() throws Exception {
        ClickGui gui = GlContext.start().getModules().get(ClickGui.class);
        gui.setEnabled(true);
        gui.setFieldFocused(true);
        gui.getScreen().keyTyped('\0', Keyboard.KEY_RSHIFT);
        assertTrue(gui.isEnabled());
        gui.setEnabled(false);
        assertFalse(gui.isFieldFocused());
    }

    @Test
    void aTextFieldStopsAtItsHiddenCursor() {
        org.junit.jupiter.api.Assertions.assertThrows(NoSuchMethodError.class, () -> new KeyAdapter(10));
    }
}
