package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ValueTest {

    @BeforeAll
    static void startCore() {
        if (ClientCore.instance == null)
            ClientCore.init();
    }

    @Test
    void loadedTextIsParsedIntoTheValueAndItsSlider() {
        NumberSetting range = NumberSetting.create(null, "range", "", "", 1.0, 4.0, 6.0, 0.5);
        range.applyText("5.3");
        assertEquals(5.5, range.getValue());
        assertEquals(5.5, range.getOwner().getValue());
        range.applyText("9");
        assertEquals(6.0, range.getValue());
    }

    @Test
    void theSliderChangesTheValueOnceLetGo() {
        NumberSetting range = NumberSetting.create(null, "range", "", "", 1.0, 4.0, 6.0, 0.5);
        range.getOwner().setValue(2.0);
        assertEquals(4.0, range.getValue());
        range.getOwner().update();
        assertEquals(2.0, range.getValue());
    }

    @Test
    void clicksToggleAndCycle() {
        BooleanSetting toggle = BooleanSetting.create(null, "toggle", false);
        toggle.getOwner().getListener().onChange(0, 0, 0);
        assertTrue(toggle.getValue());
        assertTrue(toggle.getOwner().isSelected());
        Mode first = new Mode("first");
        Mode second = new Mode("second");
        ModeManager mode = ModeManager.create(null, "mode", second, new Mode[]{first, second});
        mode.getOwner().getListener().onChange(0, 0, 0);
        assertSame(first, mode.getMode());
        assertEquals("first", mode.getOwner().getLabel().getText());
    }
}
