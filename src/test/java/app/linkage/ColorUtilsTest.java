package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class ColorUtilsTest {
    @Test
    void labAndHslGoThereAndBack() {
        int rgb = new Color(30, 144, 200).getRGB();
        double[] lab = new double[3];
        ColorUtils.colorToLab(rgb, lab);
        assertEquals(rgb, ColorUtils.labToRgb(lab[0], lab[1], lab[2]));
        float[] hsl = new float[3];
        ColorUtils.colorToHsl(rgb, hsl);
        assertEquals(rgb, ColorUtils.hslToRgb(hsl));
        ColorUtils.colorToLab(Color.WHITE.getRGB(), lab);
        assertEquals(100.0, lab[0], 0.01);
    }

    @Test
    void contrastOfBlackOnWhiteIsTwentyOne() {
        assertEquals(21.0, ColorUtils.contrastRatio(Color.BLACK.getRGB(), Color.WHITE.getRGB()), 0.01);
        assertEquals(1.0, ColorUtils.contrastRatio(Color.GRAY.getRGB(), Color.GRAY.getRGB()), 0.0001);
    }

    @Test
    void aWrongBufferLengthStopsAtItsHiddenMessage() {
        assertThrows(NoSuchMethodError.class, () -> ColorUtils.rgbToXyz(1, 2, 3, new double[2]));
    }
}
