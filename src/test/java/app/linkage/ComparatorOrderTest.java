package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The orders that the comparators give entities, slots and entries. */
class ComparatorOrderTest {

    private static Entity entityAt(double x) {
        Entity.PlayerEntity entity = new Entity.PlayerEntity();
        entity.x = x;
        return entity;
    }

    @Test
    void entitiesAreOrderedNearestToThePlayerFirst() {
        GameClient.instance.player = entityAt(0.0);
        Entity far = entityAt(3.0), near = entityAt(-1.0), middle = entityAt(2.0);
        List<Entity> ordering = new ArrayList<>(Arrays.asList(middle, far, near));
        ordering.sort(new FloatComparator(new Ordering(), null));
        assertEquals(Arrays.asList(near, middle, far), ordering);
    }

    private static ReflectiveWrapper stack(int count, int... levels) {
        ReflectiveWrapper stack = new ReflectiveWrapper(new Response(276, "sword", 1), count, 0);
        for (int id = 0; id < levels.length; id++)
            stack.samples.add(new Sample(id, levels[id]));
        return stack;
    }

    @Test
    void slotsAreOrderedWorstFirstByEachMeasure() {
        Inventory inventory = new Inventory();
        inventory.items[0] = stack(1, 3);
        inventory.items[1] = stack(5, 1);
        inventory.items[2] = stack(2, 2);
        ScoredItem a = inventory.getSlot(36), b = inventory.getSlot(37), c = inventory.getSlot(38);
        Owner owner = new Owner();
        List<ScoredItem> slots = new ArrayList<>(Arrays.asList(a, b, c));
        slots.sort(new RankComparator(owner));
        assertEquals(Arrays.asList(b, c, a), slots);
        slots.sort(new ValueComparator2(owner));
        assertEquals(Arrays.asList(a, c, b), slots);
        slots.sort(new ValueComparator(owner));
        assertEquals(Arrays.asList(b, c, a), slots);
        List<Map.Entry> entries = new ArrayList<>(Arrays.asList(Map.entry("x", 2.5), Map.entry("y", -1), Map.entry("z", 2L)));
        entries.sort(new ValueComparator3(owner));
        assertEquals(Arrays.asList("y", "z", "x"), entries.stream().map(Map.Entry::getKey).toList());
    }

    @Test
    void moduleIndexComparatorReportsABadIndexAndLeavesTheOrder() {
        List<Integer> indices = new ArrayList<>(Arrays.asList(1, 0));
        indices.sort(new ScoreComparator4(new MapView(), new ArrayList<>()));
        assertEquals(Arrays.asList(1, 0), indices);
    }
}
