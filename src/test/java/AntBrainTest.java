import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AntBrainTest {
    @Test
    public void minDistanceSquaredFollowsTheWindAndSkipsDeadTargets() {
        AntGameCanvas game = MidletDriver.stoppedRound();
        AntBrain brain = (AntBrain) game.teams[0].phoneItems[0];
        ItemGroup target = game.teams[1];
        Worm near = target.activeItems[0];
        Worm far = target.activeItems[1];
        near.posX = 100;
        near.posY = 100;
        far.posX = 160;
        far.posY = 100;
        assertEquals(0, brain.minDistanceSquared(100, 100, 0, 30, 90, target));

        // straight up: without wind the shot never comes closer than its launch point
        near.state = 8;
        assertEquals(3600, brain.minDistanceSquared(100, 100, 0, 30, 90, target));
        assertEquals(3600, brain.minDistanceSquared(100, 100, -200, 30, 90, target));
        assertTrue(brain.minDistanceSquared(100, 100, 200, 30, 90, target) < 3600);

        // the dead ant lies nearer, but the living one on the right is the target
        brain.game = game;
        brain.posX = 120;
        brain.findNearestEnemy();
        assertEquals(1, MidletDriver.field(brain, "side"));
    }
}
