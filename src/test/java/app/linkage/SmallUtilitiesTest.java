package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

    @Test
    void vec3FromAGameVectorKeepsItsAxes() {
        Vec3 vec = new Vec3(Vec3Source.of(1.0, 2.0, 3.0));
        assertEquals(2.0, vec.getY());
        assertEquals(3.0, vec.getZ());
    }

    @Test
    void targetIsInViewOnlyWithinTheAngleOfTheViewersYaw() {
        Entity.PlayerEntity viewer = new Entity.PlayerEntity();
        Entity.PlayerEntity ahead = new Entity.PlayerEntity();
        ahead.z = 5.0;
        ahead.x = 1.0;
        assertTrue(Reach.isInView(viewer, ahead, 15.0));
        assertFalse(Reach.isInView(viewer, ahead, 10.0));
        viewer.yaw = 180.0F;
        assertFalse(Reach.isInView(viewer, ahead, 90.0));
        viewer.yaw = 350.0F;
        assertTrue(Reach.isInView(viewer, ahead, 15.0));
    }
}
