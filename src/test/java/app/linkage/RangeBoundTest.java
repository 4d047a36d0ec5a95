package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RangeBoundTest {

    @Test
    void parsesAndPrintsAsDoubleDoes() {
        assertEquals(2.5, new RangeBound("2.50").doubleValue());
        assertEquals(1000.0, RangeBound.parseValue(" 1e3 ").doubleValue());
        assertEquals("0.1", new RangeBound(0.1).toString());
        assertThrows(NumberFormatException.class, () -> new RangeBound("75ms"));
    }

    @Test
    void ordersSignedZerosAndNaNAsDoubleDoes() {
        assertTrue(RangeBound.compare(-0.0, 0.0) < 0);
        assertTrue(new RangeBound(Double.NaN).compareTo(new RangeBound(Double.POSITIVE_INFINITY)) > 0);
        assertEquals(0, RangeBound.compare(Double.NaN, 0.0 / 0.0));
        assertEquals(new RangeBound(Double.NaN), new RangeBound(Double.longBitsToDouble(0x7ff0000000000001L)));
        assertEquals(new RangeBound(Double.NaN).hashCode(), new RangeBound(Double.longBitsToDouble(0x7ff0000000000001L)).hashCode());
        assertNotEquals(new RangeBound(0.0), new RangeBound(-0.0));
    }
}
