package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ScoreBarTest {
    private ScoreBar bar;

    @BeforeEach
    void open() throws Exception {
        GlContext.start();
        bar = new ScoreBar();
        bar.setWidth(100.0);
        bar.setHeight(20.0);
    }

    @Test
    void theFillIsTheLeftShareAndTheDifferenceIsSigned() {
        bar.setValues(1, 3);
        assertEquals(25.0, bar.getValue());
        assertEquals(-2, bar.getDifference());
        bar.setFlipped(true);
        bar.setValues(3, 1);
        assertEquals(75.0, bar.getValue());
        assertEquals(-2, bar.getDifference());
        bar.setValues(0, 0);
        assertEquals(50.0, bar.getValue());
        bar.render(false);
    }

    @Test
    void aLeadStopsAtItsHiddenSign() {
        assertThrows(NoSuchMethodError.class, () -> bar.setValues(3, 1));
    }
}
