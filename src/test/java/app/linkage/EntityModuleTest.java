package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EntityModuleTest {
    @Test
    void aClickOnTheEntryOpensItsWindowInFrontAndAnotherClosesIt() throws Exception {
        ClientCore core = GlContext.start();
        BaseView window = new BaseView("window", false);
        window.setX(-300.0);
        EntityModule entry = new EntityModule(window);
        ClickGui gui = core.getModules().get(ClickGui.class);
        gui.getComponents().add(window);
        gui.getComponents().add(new BaseView("other", false));

        GlContext.mouseAt(entry.getX() + 2.0, entry.getY() + 2.0);
        entry.mouseClicked((int) entry.getX() + 2, (int) entry.getY() + 2, 0);
        entry.update();

        assertTrue(entry.isOpen());
        assertTrue(window.isVisible());
        assertEquals(50.0, window.getX());
        assertSame(window, core.getViewManager().getViews().get(0));
        assertSame(window, gui.getComponents().get(gui.getComponents().size() - 1));
        assertSame(window, gui.getPendingClickTarget());

        entry.mouseClicked((int) entry.getX() + 2, (int) entry.getY() + 2, 0);
        entry.update();
        assertFalse(window.isVisible());
        gui.getComponents().clear();
        core.getViewManager().getViews().clear();
    }
}
