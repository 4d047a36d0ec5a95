package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RangedStatTest {

    @Test
    void boundsFollowTheControlInStepsAndRollStaysInside() {
        RangedStat delay = RangedStat.createFromParts(null, "delay", "delay", "Delay", "", 0.0, 75.0, 125.0, 200.0, 5.0);
        assertEquals(75.0, delay.getMin());
        assertEquals(125.0, delay.getMax());
        for (int i = 0; i < 500; i++) {
            double roll = delay.roll();
            assertTrue(roll >= 75.0 && roll < 125.0, "rolled " + roll);
        }
        delay.applyValue(new RangeBound[]{new RangeBound(152.0), new RangeBound(260.0)});
        assertEquals(150.0, delay.getMin());
        assertEquals(200.0, delay.getMax());
        assertEquals("150", delay.formatMin());
    }

    @Test
    void prefixedFactoriesStopAtTheHiddenDescriptionPrefix() {
        assertThrows(NoSuchMethodError.class, () -> RangedStat.createSimple(null, "delay", "Delay", "", 0.0, 75.0, 125.0, 200.0, 5.0));
    }
}
