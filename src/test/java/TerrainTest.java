import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TerrainTest {
    @Test
    public void collisionGroundFindingCarvingAndBlastHoles() {
        Terrain terrain = MidletDriver.terrain(MidletDriver.stoppedRound());
        int x = 10;
        assertFalse(terrain.collides(-1, Terrain.height - 1, false, null));
        assertFalse(terrain.collides(x, Terrain.height, false, null));
        assertFalse(terrain.collides(x, 0, false, null));
        assertTrue(terrain.collides(x, Terrain.height - 1, false, null));

        // from the sky down to the top solid row, from inside the ground up to the first empty one
        int surface = terrain.findGroundY(x, 0);
        assertTrue(terrain.collides(x, Terrain.height - surface, false, null));
        assertFalse(terrain.collides(x, Terrain.height - surface - 1, false, null));
        assertEquals(surface + 1, terrain.findGroundY(x, Terrain.height - 1));

        // carve fills a block of bottom-up rows
        int row = surface + 10;
        terrain.carve(x, row, 2, 3);
        assertTrue(terrain.collides(x + 1, Terrain.height - row - 2, false, null));
        assertFalse(terrain.collides(x, Terrain.height - row - 3, false, null));

        // a blast circle clears the ground around its centre only
        int y = Terrain.height - 5;
        assertTrue(terrain.collides(60, y, false, null) && terrain.collides(75, y, false, null));
        terrain.carve(60, 27, 1, 1);
        terrain.stepFull(0, 60, y, 20);
        assertFalse(terrain.collides(60, y, false, null));
        assertFalse(terrain.collides(60, y - 8, false, null));
        assertTrue(terrain.collides(75, y, false, null));
        // the part of the circle below the terrain leaves the ground above it whole
        assertTrue(terrain.collides(60, Terrain.height - 27, false, null));
    }
}
