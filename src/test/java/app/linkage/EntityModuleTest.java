package app.linkage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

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

        GlContext.mouseAt(window.getX() + window.getWidth() - 4.0, window.getY() + 4.0);
        window.mouseClicked((int) (window.getX() + window.getWidth()) - 4, (int) window.getY() + 4, 0);
        entry.update();
        assertFalse(entry.isOpen(), "the window's close box closed its entry");
        assertFalse(window.isVisible());

        GlContext.mouseAt(entry.getX() + 2.0, entry.getY() + 2.0);
        entry.mouseClicked((int) entry.getX() + 2, (int) entry.getY() + 2, 0);
        entry.update();
        assertTrue(window.isVisible());
        entry.mouseClicked((int) entry.getX() + 2, (int) entry.getY() + 2, 0);
        entry.update();
        assertFalse(window.isVisible());
        gui.getComponents().clear();
        core.getViewManager().getViews().clear();
    }

    @Test
    void aWindowIsAsHighAsItsContentAndGivesTheAccentBackWhenItIsOff() throws Exception {
        GlContext.start();
        BaseView window = new BaseView("window", false);
        window.add(new GuiElement()).setHeight(40.0);
        window.update();
        window.update();
        assertEquals(12.0 + 2 * 2.0 + 40.0, window.getHeight());

        window.applyColor(Color.RED, true);
        assertEquals(Color.RED, window.getColor());
        window.applyColor(Color.RED, false);
        assertEquals(Color.WHITE, window.getColor());
    }

    @Test
    void aListInsideAnotherIsClippedToBothAndTheOuterClipHoldsForWhatIsDrawnAfterIt() throws Exception {
        GlContext.start();
        List<int[]> clips = new ArrayList<>();
        Container outer = new Container(true);
        outer.setX(10.0);
        outer.setY(10.0);
        outer.setWidth(100.0);
        outer.setHeight(50.0);
        Container inner = outer.add(new Container(true));
        inner.setWidth(50.0);
        inner.setHeight(80.0);
        inner.add(probe(clips));
        outer.add(probe(clips));
        outer.update();
        outer.render(false);

        int scale = new Navigation().getScale();
        double top = new Navigation().getHeight() - 60.0;
        assertArrayEquals(new int[] { 10 * scale, (int) (top * scale), 50 * scale, 50 * scale }, clips.get(0));
        assertArrayEquals(new int[] { 10 * scale, (int) (top * scale), 100 * scale, 50 * scale }, clips.get(1));
        assertFalse(GL11.glIsEnabled(GL11.GL_SCISSOR_TEST));
    }

    /** An element that records the scissor box it is drawn in, or nothing when drawing is not clipped. */
    private static GuiElement probe(List<int[]> clips) {
        GuiElement probe = new GuiElement() {
            @Override
            public void render(boolean flag) {
                IntBuffer box = BufferUtils.createIntBuffer(16);
                GL11.glGetInteger(GL11.GL_SCISSOR_BOX, box);
                clips.add(GL11.glIsEnabled(GL11.GL_SCISSOR_TEST) ? new int[] { box.get(0), box.get(1), box.get(2), box.get(3) } : new int[0]);
            }
        };
        probe.setHeight(10.0);
        return probe;
    }
}
