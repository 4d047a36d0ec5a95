package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

class WeakValueMapTest {

    @Test
    void keepsReachableValuesAndDropsCollectedOnes() throws Exception {
        WeakValueMap<String, Object> map = new WeakValueMap<>();
        Object kept = new Object();
        map.put("kept", kept);
        map.put("dropped", new Object());
        assertSame(kept, map.get("kept"));
        assertTrue(map.containsValue(kept));

        for (int i = 0; i < 100 && map.size() > 1; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertEquals(Set.of("kept"), map.keySet());
        assertNull(map.get("dropped"));
        assertSame(kept, map.remove("kept"));
        assertTrue(map.isEmpty());
    }
}
