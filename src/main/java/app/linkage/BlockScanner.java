package app.linkage;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

public class BlockScanner implements Runnable {

    private List<BlockHit> results;
    private List<ColorRule> regions;
    private NumberSetting radius;
    private boolean running;
    private boolean onlyEdges;

    public BlockScanner(List<BlockHit> results, List<ColorRule> regions, NumberSetting radius) {
        this.results = results;
        this.regions = regions;
        this.radius = radius;
    }

    public void start2() {
        running = true;
        new Thread(this).start();
    }

    public void stop() {
        running = false;
    }

    public BlockHit findAt(int column, int row, int dimension) {
        for (BlockHit hit : results)
            if (hit.x == column && hit.y == row && hit.z == dimension)
                return hit;
        return null;
    }

    private Color colorAt(int block, int meta) {
        for (ColorRule region : regions) {
            if (region.matches(block, meta))
                return region.toColor();

        }
        return null;
    }

    private final List<Integer> passableIds = Arrays.asList(0, 8, 9, 30);
    private final int[][] neighborOffsets = new int[][]{
            {0, 1, 0}, {0, -1, 0},
            {1, 0, 0}, {-1, 0, 0},
            {0, 0, 1}, {0, 0, -1}
    };

    private boolean hasPassableNeighbor(int x, int y, int z) {
        World world = Client.getWorld();
        for (int[] dir : neighborOffsets) {
            int nx = x + dir[0];
            int ny = y + dir[1];
            int nz = z + dir[2];
            int nId = Block.sizeOf(world.getBlock(nx, ny, nz));
            if (passableIds.contains(nId)) {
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
                Entity eval = Client.getPlayer();
                World world = Client.getWorld();
                int r = radius.getValue().intValue();
                hasPassableNeighbor(0, 0, 0);

                for (int x2 = -r; x2 < r; x2++) {
                    for (int z = -r; z < r; z++) {
                        for (int y = -r; y < r; y++) {
                            if (!running)
                                return;

                            // the world or the evaluator changed: drop the results and start over
                            if (Client.getWorld().isNull() || !Client.getWorld().equals(world) ||
                                    Client.getPlayer().isNull() || !Client.getPlayer().equals(eval)) {
                                results.clear();
                                continue scan;
                            }
                            int column = (int) eval.getX() + x2;
                            int nameImitationPreCheck = (int) eval.getY() + y;
                            int nameImitationLatest = (int) eval.getZ() + z;
                            Block originBlock = world.getBlock(column, nameImitationPreCheck, nameImitationLatest);
                            int originBlockId = Block.sizeOf(originBlock);
                            int meta = originBlock.queryCount(column, nameImitationPreCheck, nameImitationLatest);
                            BlockHit existing = findAt(column, nameImitationPreCheck, nameImitationLatest);
                            if (existing == null) {
                                Color color = colorAt(originBlockId, meta);
                                if (color != null) {
                                    if (!onlyEdges || hasPassableNeighbor(column, nameImitationPreCheck, nameImitationLatest)) {
                                        results.add(new BlockHit(column, nameImitationPreCheck, nameImitationLatest, originBlockId, color));
                                    }
                                }
                            } else {
                                if (originBlockId != existing.blockId || Reach.distance(eval,
                                        column, nameImitationPreCheck, nameImitationLatest) > 200.0D) {
                                    results.remove(existing);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ErrorReporter.logException(ex);
        }

    }

}
