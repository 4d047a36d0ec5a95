package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SmallUtilitiesTest {

    @Test
    void randomInRangeGivesEveryValueFromMinToMax() {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 200; i++)
            seen.add(RandomUtil.randomInRange(3, 5));
        assertEquals(Set.of(3, 4, 5), seen);
    }
}
