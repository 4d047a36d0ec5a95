package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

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
}
