package app.linkage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the game's world: a view over the loaded world, or the world itself. */
public class World extends HostRef {
    private final Map<Long, PermissionGate> blocks = new HashMap<>();
    private final List<Object> entities = new ArrayList<>();

    public World(Object handle) {
        super(handle);
    }

    public World() {
    }

    private World host() {
        return (World) getHandle();
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    public PermissionGate getGateAt(int x, int y, int z) {
        return host().blocks.getOrDefault(key(x, y, z), PermissionGate.AIR);
    }

    public Block getBlock(int x, int y, int z) {
        return getGateAt(x, y, z).getKind();
    }

    public void setBlock(int x, int y, int z, Block block, int meta) {
        host().blocks.put(key(x, y, z), new PermissionGate(block, meta));
    }

    public List<Object> getLoadedEntities() {
        return host().entities;
    }

    public void addEntity(Entity entity) {
        entity.world = host();
        host().entities.add(entity);
    }

    public List<Object> getEntitiesInBox(Entity except, Range box) {
        List<Object> found = new ArrayList<>();
        for (Object entity : getLoadedEntities()) {
            if (!except.equals(entity) && ((Entity) entity).getBoundingBox().intersects(box))
                found.add(entity);
        }
        return found;
    }

    /** The first block the segment hits; liquids (ids 8 to 11) only when {@code stopOnLiquid}. */
    public IntPropertyRef rayTraceBlocks(Vec3Source from, Vec3Source to, boolean stopOnLiquid, boolean ignoreNoBox, boolean returnLast) {
        IntPropertyRef nearest = new IntPropertyRef(null);
        double best = Double.MAX_VALUE;
        for (int x = (int) Math.floor(Math.min(from.x, to.x)); x <= (int) Math.floor(Math.max(from.x, to.x)); x++) {
            for (int y = (int) Math.floor(Math.min(from.y, to.y)); y <= (int) Math.floor(Math.max(from.y, to.y)); y++) {
                for (int z = (int) Math.floor(Math.min(from.z, to.z)); z <= (int) Math.floor(Math.max(from.z, to.z)); z++) {
                    int id = Block.sizeOf(getBlock(x, y, z));
                    if (id == 0 || !stopOnLiquid && id >= 8 && id <= 11)
                        continue;
                    IntPropertyRef hit = Range.of(x, y, z, x + 1, y + 1, z + 1).calculateIntercept(from, to);
                    if (hit.isHit() && from.distanceTo(hit.getHitVec()) < best) {
                        best = from.distanceTo(hit.getHitVec());
                        nearest = hit;
                    }
                }
            }
        }
        return nearest;
    }

    /** The game's world tick: every entity moves. */
    public void tick() {
        for (Object entity : getLoadedEntities())
            ((Entity) entity).onUpdate();
    }
}
