/*
 * Runs a background loop that, every 50 ms, walks a cube of blocks around the player and keeps a
 * shared list of hits whose block id and meta match a color rule. start launches the loop on a new
 * thread, and stop clears the flag the loop checks before every block. For each block, findAt
 * decides whether a hit is already stored and colorAt picks its color. In edge mode a block is
 * recorded only if hasPassableNeighbor finds an open neighbor. Hits are dropped when their block
 * id changes or they lie over 200 units away, and the whole list is cleared when the world or
 * player object changes mid-sweep.
 */
package app.linkage;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

public class BlockScanner implements Runnable {

    /**
     * Read and modified by the scan thread with no locking here, while callers may also read it
     * through findAt.
     */
    private List<BlockHit> results;
    private List<ColorRule> rules;
    private NumberSetting radius;
    /**
     * Checked at the top of each sweep and before every block, so stop ends the thread within one
     * block step.
     */
    private boolean running;
    /**
     * When true, a matching block is recorded only if at least one of its six face neighbors has
     * an id in passableIds.
     */
    private boolean onlyEdges;

    public BlockScanner(List<BlockHit> results, List<ColorRule> rules, NumberSetting radius) {
        this.results = results;
        this.rules = rules;
        this.radius = radius;
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void stop() {
        running = false;
    }

    /**
     * Linear search by exact coordinates; null means no hit is stored there, which run treats as
     * not yet recorded.
     */
    public BlockHit findAt(int x, int y, int z) {
        for (BlockHit hit : results)
            if (hit.x == x && hit.y == y && hit.z == z)
                return hit;
        return null;
    }

    /**
     * The first matching rule wins, so list order decides the color; null means no rule matches
     * and the block is skipped.
     */
    private Color colorAt(int block, int meta) {
        for (ColorRule rule : rules) {
            if (rule.matches(block, meta))
                return rule.toColor();

        }
        return null;
    }

    /**
     * Compared against Block.sizeOf of each neighbor, the same id value that run stores in a hit.
     */
    private final List<Integer> passableIds = Arrays.asList(0, 8, 9, 30);
    /**
     * The six face-adjacent directions only; diagonal and edge neighbors are never checked.
     */
    private final int[][] neighborOffsets = new int[][]{
            {0, 1, 0}, {0, -1, 0},
            {1, 0, 0}, {-1, 0, 0},
            {0, 0, 1}, {0, 0, -1}
    };

    /**
     * Returns true at the first neighbor whose id is in passableIds; false only after all six fall
     * outside the set.
     */
    private boolean hasPassableNeighbor(int x, int y, int z) {
        World world = Client.getWorld();
        for (int[] dir : neighborOffsets) {
            int nx = x + dir[0];
            int ny = y + dir[1];
            int nz = z + dir[2];
            int neighborId = Block.sizeOf(world.getBlock(nx, ny, nz));
            if (passableIds.contains(neighborId)) {
                return true;
            }
        }
        return false;
    }

    public void setOnlyEdges(boolean onlyEdges) {
        this.onlyEdges = onlyEdges;
    }

    @Override
    public void run() {
        try {


            scan:
            while (running) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                if (Client.getWorld().isNull() || Client.getPlayer().isNull())
                    continue;
                Entity player = Client.getPlayer();
                World world = Client.getWorld();
                // The radius is read once per sweep, so a change applies from the next sweep; r =
                // 3 visits offsets -3 to 2 on each axis, 6*6*6 = 216 blocks.
                int r = radius.getValue().intValue();
                hasPassableNeighbor(0, 0, 0);

                for (int x = -r; x < r; x++) {
                    for (int z = -r; z < r; z++) {
                        for (int y = -r; y < r; y++) {
                            if (!running)
                                return;

                            // the world or the player changed: drop the results and start over
                            if (Client.getWorld().isNull() || !Client.getWorld().equals(world) ||
                                    Client.getPlayer().isNull() || !Client.getPlayer().equals(player)) {
                                results.clear();
                                // Restarts the labeled outer loop, which sleeps again and rereads
                                // the world and player before a fresh sweep.
                                continue scan;
                            }
                            // The cast truncates toward zero, so a player at x = -1.7 is taken as
                            // -1 before the offset is added.
                            int blockX = (int) player.getX() + x;
                            int blockY = (int) player.getY() + y;
                            int blockZ = (int) player.getZ() + z;
                            Block originBlock = world.getBlock(blockX, blockY, blockZ);
                            int originBlockId = Block.sizeOf(originBlock);
                            int meta = originBlock.queryCount(blockX, blockY, blockZ);
                            // A block already stored is never added again, so repeated sweeps do
                            // not duplicate hits.
                            BlockHit existing = findAt(blockX, blockY, blockZ);
                            if (existing == null) {
                                Color color = colorAt(originBlockId, meta);
                                if (color != null) {
                                    if (!onlyEdges || hasPassableNeighbor(blockX, blockY, blockZ)) {
                                        results.add(new BlockHit(blockX, blockY, blockZ, originBlockId, color));
                                    }
                                }
                            } else {
                                // Only the block id and distance are rechecked for a stored hit;
                                // its color rule and the edge condition are not re-evaluated.
                                if (originBlockId != existing.blockId || Reach.distance(player,
                                        blockX, blockY, blockZ) > 200.0D) {
                                    results.remove(existing);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception ends run and the thread, although running stays true until stop is
            // called.
            ErrorReporter.logException(ex);
        }

    }

}
