package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** The scan thread marks the blocks its rules match around the player, and forgets them when they change. */
class BlockScannerTest {

    @Test
    void scanMarksMatchingBlocksNearThePlayerAndDropsThemWhenTheyChange() throws Exception {
        GameClient game = GameClient.instance;
        game.joinWorld();
        game.world.setBlock(-3, 64, 1, new Block(56), 3);
        List<BlockHit> hits = new CopyOnWriteArrayList<>();
        BlockScanner scanner = new BlockScanner(hits, List.of(new ColorRule(56, -1, Color.CYAN), new ColorRule(14, 0, Color.YELLOW)),
                NumberSetting.create(null, "radius", "", "", 1.0, 4.0, 8.0, 1.0));
        scanner.start();
        try {
            MainServiceTest.awaitTrue(() -> hits.size() == 2);
            BlockHit hit = scanner.findAt(2, 63, 2);
            assertEquals(56, hit.blockId);
            assertEquals(Color.CYAN, hit.color);
            game.world.setBlock(2, 63, 2, new Block(2), 0);
            MainServiceTest.awaitTrue(() -> scanner.findAt(2, 63, 2) == null);
            game.world = new World();
            MainServiceTest.awaitTrue(hits::isEmpty);
        } finally {
            scanner.stop();
        }
    }

    @Test
    void edgeOnlyScanSkipsBlocksWithNoOpenNeighbour() throws Exception {
        GameClient game = GameClient.instance;
        game.joinWorld();
        for (int[] side : new int[][] { { 2, 62, 2 }, { 1, 63, 2 }, { 3, 63, 2 }, { 2, 63, 1 }, { 2, 63, 3 }, { 2, 64, 2 } })
            game.world.setBlock(side[0], side[1], side[2], new Block(1), 0);
        game.world.setBlock(-2, 63, -2, new Block(56), 0);
        List<BlockHit> hits = new CopyOnWriteArrayList<>();
        BlockScanner scanner = new BlockScanner(hits, List.of(new ColorRule(56, -1, Color.CYAN)), NumberSetting.create(null, "radius", "", "", 1.0, 4.0, 8.0, 1.0));
        scanner.setOnlyEdges(true);
        scanner.start();
        try {
            MainServiceTest.awaitTrue(() -> scanner.findAt(-2, 63, -2) != null);
            Thread.sleep(200);
            assertEquals(1, hits.size());
            assertTrue(scanner.findAt(2, 63, 2) == null);
        } finally {
            scanner.stop();
        }
    }
}
