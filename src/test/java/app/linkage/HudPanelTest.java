package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HudPanelTest {
    private ClientCore core;
    private HudPanel panel;

    @BeforeEach
    void open() throws Exception {
        core = GlContext.start();
        panel = new HudPanel("panel", 62.0, 16.0);
        core.getHudManager().add(panel);
    }

    @AfterEach
    void close() {
        core.getHudManager().getPanels().clear();
    }

    @Test
    void whileTheClickGuiIsOpenAClickNoWindowTakesDragsThePanelUntilTheButtonIsUp() {
        panel.setX(100.0);
        panel.setY(100.0);
        ClickGui gui = core.getModules().get(ClickGui.class);
        gui.setEnabled(true);
        GlContext.mouseAt(110.0, 105.0);
        gui.getScreen().mouseClicked(110, 105, 0);
        assertTrue(panel.isDragging());
        core.getHudManager().render();
        assertFalse(panel.isDragging());
        gui.setEnabled(false);
    }

    @Test
    void movesAreClampedToTheScreenWithAOneUnitMargin() {
        Navigation screen = new Navigation();
        panel.setX(-40.0);
        panel.setY(screen.getHeight() + 40.0);
        assertEquals(1.0, panel.getX());
        assertEquals(screen.getHeight() - 16.0 - 1.0, panel.getY());
    }

    @Test
    void aMoveOntoAnotherVisiblePanelIsDropped() {
        HudPanel other = new HudPanel("other", 62.0, 16.0);
        core.getHudManager().add(other);
        other.setX(200.0);
        other.setY(200.0);
        panel.setX(100.0);
        panel.setY(100.0);
        panel.setX(210.0);
        panel.setY(205.0);
        assertEquals(210.0, panel.getX());
        assertEquals(100.0, panel.getY());
        other.setVisible(false);
        panel.setY(205.0);
        assertEquals(205.0, panel.getY());
    }

    @Test
    void aMovePastTheEdgeIsDroppedWhenThePanelAtTheEdgeWouldBeOverlapped() {
        panel.setX(100.0);
        panel.setY(100.0);
        HudPanel other = new HudPanel("other", 62.0, 16.0);
        core.getHudManager().add(other);
        other.setX(100.0);
        other.setY(1.0);
        panel.setY(-40.0);
        assertEquals(100.0, panel.getY());
        panel.setY(20.0);
        panel.setX(1.0);
        other.setY(21.0);
        other.setX(-100.0);
        assertEquals(100.0, other.getX());
    }
}
