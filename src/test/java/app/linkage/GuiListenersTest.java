package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GuiListenersTest {
    private ClickGui gui;

    @BeforeEach
    void open() throws Exception {
        gui = GlContext.start().getModules().get(ClickGui.class);
    }

    @Test
    void aModuleButtonTogglesItsModuleAndTakesTheAccentWhileOnAndAnotherViewOfTheModuleCopiesIt() {
        Module module = new Module("module", 0, 0, null, "") {
        };
        EditorView view = new EditorView(module);
        module.attach(view);
        view.setWidth(60.0);
        view.setX(30.0);
        view.setY(40.0);
        view.update();
        assertEquals(Color.WHITE, view.getDisplay().getLabel().getColor());

        GlContext.mouseAt(view.getX() + 5.0, view.getY() + 5.0);
        view.mouseClicked((int) view.getX() + 5, (int) view.getY() + 5, 0);
        view.update();

        assertTrue(module.isEnabled());
        assertEquals(ColorUtils.adjust(view.getDisplay().getAccentColor(), 45, 240), view.getDisplay().getLabel().getColor());
        module.setEnabled(false);

        EditorView copy = new EditorView(module);
        gui.showHud.applyValue(true);
        view.update();
        copy.update();
        assertFalse(view.isReady());
        assertTrue(copy.isReady(), "in list mode another view of the module is usable");
        gui.showHud.applyValue(false);
        copy.update();
        assertFalse(copy.isReady());
    }

    @Test
    void theStatusButtonFollowsTheClickGuiScreen() {
        ButtonMenu menu = new ButtonMenu(new Button("status", true), gui);
        menu.update();
        assertFalse(menu.getStatusElement().isSelected());
        gui.setEnabled(true);
        menu.update();
        assertTrue(menu.getStatusElement().isSelected());
        gui.setEnabled(false);
    }

    @Test
    void anEmptyPickerStopsAtItsHiddenPlaceholder() {
        ItemOwner owner = new ItemOwner(new Button("pick", true), new TextLabel2("", StateCodes.STATE_0, 1.0));
        assertThrows(NoSuchMethodError.class, owner::update);
        assertTrue(ItemOwner.getControl(owner).isEnabled());
    }

    @Test
    void theSelectionMovesOneRowOfFourOn() {
        List<Button> entries = new ArrayList<>();
        for (int i = 0; i < 12; i++)
            entries.add(new Button(String.valueOf(i), true));
        entries.get(2).setSelected(true);
        AtomicInteger last = new AtomicInteger(2);
        new SelectionAdvancer(new BaseView("menu", false), last, entries).onChange(0, 0, 0);
        assertFalse(entries.get(2).isSelected());
        assertTrue(entries.get(6).isSelected());
        assertEquals(2, last.get());

        entries.get(6).setSelected(false);
        entries.get(9).setSelected(true);
        new SelectionAdvancer(new BaseView("menu", false), last, entries).onChange(0, 0, 0);
        assertTrue(entries.get(9).isSelected());
    }
}
