package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The sorts of entities, slots and entries that the comparators order, through their outer classes. */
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
        List<Entity> trail = new ArrayList<>(Arrays.asList(far, near, middle));
        new Trail().sort(trail);
        assertEquals(Arrays.asList(near, middle, far), trail);
        List<Entity> ordering = new ArrayList<>(Arrays.asList(middle, far, near));
        new Ordering().sort(ordering);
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
        owner.sortByRank(slots);
        assertEquals(Arrays.asList(b, c, a), slots);
        owner.sortByCount(slots);
        assertEquals(Arrays.asList(a, c, b), slots);
        owner.sortByScore(slots);
        assertEquals(Arrays.asList(b, c, a), slots);
        List<Map.Entry> entries = new ArrayList<>(Arrays.asList(Map.entry("x", 2.5), Map.entry("y", -1), Map.entry("z", 2L)));
        owner.sortByValue(entries);
        assertEquals(Arrays.asList("y", "z", "x"), entries.stream().map(Map.Entry::getKey).toList());
    }

    @Test
    void moduleIndexComparatorReportsABadIndexAndLeavesTheOrder() {
        List<Integer> indices = new ArrayList<>(Arrays.asList(1, 0));
        new MapView().sort(indices, new ArrayList<>());
        assertEquals(Arrays.asList(1, 0), indices);
    }
}
