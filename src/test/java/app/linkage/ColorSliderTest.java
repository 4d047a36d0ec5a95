package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Robot;
import java.awt.event.KeyEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.Display;

class ColorSliderTest {
    private ColorSetting setting;
    private ColorSlider slider;

    @BeforeEach
    void open() throws Exception {
        GlContext.start();
        setting = ColorSetting.create(null, "colour", Color.RED);
        slider = setting.getOwner();
        slider.setX(10.0);
        slider.setY(10.0);
        slider.setWidth(80.0);
        slider.setHeight(20.0);
        slider.update();
    }

    @Test
    void theValueIsTheHueOfTheSetting() {
        slider.setValue(120.0);
        assertEquals(120.0, setting.getHueSetting().getValue());
        assertEquals(new Color(Color.HSBtoRGB(1.0F / 3.0F, 1.0F, 1.0F)), slider.mirror.getColor());
    }

    @Test
    void aShiftClickOnTheBarShowsTheBrightnessAndTheColourKeepsItsHue() throws Exception {
        slider.setValue(120.0);
        GuiElement bar = slider.mirror;
        GlContext.mouseAt(bar.getX() + bar.getWidth() / 2.0, bar.getY() + bar.getHeight() / 2.0);
        shift(true);
        try {
            slider.mouseClicked((int) (bar.getX() + bar.getWidth() / 2.0), (int) (bar.getY() + bar.getHeight() / 2.0), 0);
        } finally {
            shift(false);
        }
        assertEquals(1, ((ColorSlider) bar).getMode());
        assertEquals(new Color(Color.HSBtoRGB(1.0F / 3.0F, 1.0F, 1.0F)), bar.getColor());
    }

    @Test
    void aDoubleClickOnTheBarTogglesRainbow() {
        GuiElement bar = slider.mirror;
        GlContext.mouseAt(bar.getX() + bar.getWidth() / 2.0, bar.getY() + bar.getHeight() / 2.0);
        int x = (int) (bar.getX() + bar.getWidth() / 2.0);
        int y = (int) (bar.getY() + bar.getHeight() / 2.0);
        slider.mouseClicked(x, y, 0);
        assertFalse(setting.isRainbow());
        slider.mouseClicked(x, y, 0);
        assertTrue(setting.isRainbow());
    }

    private static void shift(boolean down) throws Exception {
        Robot robot = new Robot();
        if (down)
            robot.keyPress(KeyEvent.VK_SHIFT);
        else
            robot.keyRelease(KeyEvent.VK_SHIFT);
        for (int i = 0; i < 50 && Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) != down; i++) {
            Thread.sleep(20);
            Display.processMessages();
        }
    }
}
