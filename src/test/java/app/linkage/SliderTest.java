package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

class SliderTest {
    private Slider slider;

    @BeforeEach
    void open() throws Exception {
        GlContext.start();
        slider = new Slider(10.0, 0.0, 0.5, "0.0", "", null);
        slider.setX(20.0);
        slider.setY(20.0);
        slider.setWidth(101.0);
        slider.setHeight(6.0);
    }

    @Test
    void draggingSetsTheValueUnderTheMouseInSteps() {
        GlContext.mouseAt(20.0 - 0.5 + 100.0 * 0.37, 20.0);
        slider.setDragging(true);
        slider.update();
        assertEquals(3.5, slider.getValue());
        GlContext.mouseAt(400.0, 20.0);
        slider.update();
        assertEquals(10.0, slider.getValue());
    }

    @Test
    void aClickFocusesTheSliderAndTheArrowKeysStepIt() {
        GlContext.mouseAt(50.0, 22.0);
        slider.mouseClicked(50, 22, 0);
        assertTrue(slider.isEnabled());
        slider.setValue(4.0);
        assertTrue(slider.handleCharInput('\0', Keyboard.KEY_RIGHT));
        assertEquals(5.0, slider.getValue());
        slider.handleCharInput('\0', Keyboard.KEY_LEFT);
        slider.handleCharInput('\0', Keyboard.KEY_LEFT);
        assertEquals(3.0, slider.getValue());
        GlContext.mouseAt(300.0, 200.0);
        slider.mouseClicked(300, 200, 0);
        assertFalse(slider.isEnabled());
        assertFalse(slider.handleCharInput('\0', Keyboard.KEY_RIGHT));
    }

    @Test
    void aSliderWithACaptionKeepsItsValueInTheMirror() {
        Slider captioned = new Slider(10.0, 0.0, 1.0, "0", "", "caption");
        captioned.setValue(12.0);
        assertEquals(10.0, captioned.getValue());
        assertEquals(10.0, captioned.mirror.getValue());
    }

    @Test
    void drawingStopsAtTheHiddenIconNames() {
        slider.setVisible(true);
        assertThrows(NoSuchMethodError.class, () -> slider.render(false));
    }
}
