/*
 * Plays Player vs. Player rounds through key codes. The first test walks, cycles weapons, aims,
 * charges and fires, then checks the blast, the damage and the turn change; the second shifts the
 * turn clock to check how a suspension is handled and the 30 s turn limit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayerVsPlayerTest {
    @Test
    public void theCurrentAntAimsDownFiresAndTheBlastHurtsIt() {
        AntGameCanvas game = MidletDriver.startRound("Player vs. Player");
        Terrain terrain = MidletDriver.terrain(game);
        for (ItemGroup team : game.teams) {
            for (Worm ant : team.activeItems) {
                // Each ant starts on the ground: the point 12 px below its position is solid.
                assertTrue(terrain.collides(ant.posX, ant.posY + 12, false, null));
            }
        }
        int team = MidletDriver.currentTeam(game);
        Worm ant = game.teams[team].current();

        int start = ant.posX;
        // Key code 52 is '4', which walks left; blocked covers an ant that cannot step that way.
        game.keyPressed(52);
        assertTrue(MidletDriver.waitFor(() -> ant.posX < start - 2 || ant.blocked, 2000));
        game.keyReleased(52);

        // '*' cycles the weapons and comes back to 0 after five presses
        for (int press = 1; press <= 5; press++) {
            MidletDriver.press(42);
            // press % 5 runs 1, 2, 3, 4, 0, so the fifth press wraps to weapon 0.
            assertEquals(press % 5, ant.weapon);
        }
        // aim straight down, then charge and fire
        game.keyPressed(MidletDriver.KEY_8);
        // The range around 270 allows for angle steps that do not land exactly on 270.
        assertTrue(MidletDriver.waitFor(() -> ant.angle >= 268 && ant.angle <= 271, 10000));
        game.keyReleased(MidletDriver.KEY_8);
        game.keyPressed(MidletDriver.SELECT);
        assertTrue(MidletDriver.waitFor(() -> ant.state == 6, 1000));
        // The position is taken while charging, before release fires the shot.
        int x = ant.posX;
        int y = ant.posY;
        game.keyReleased(MidletDriver.SELECT);
        assertTrue(ShotController.isShotActive());

        assertTrue(MidletDriver.waitFor(() -> !ShotController.isShotActive(), 5000));
        int blastX = AntGameCanvas.hitX;
        int blastY = AntGameCanvas.hitY;
        // the blast lies under the ant, within the 25 px range of weapon 0
        assertTrue(blastY > y && (blastX - x) * (blastX - x) + (blastY - y) * (blastY - y) < 625);
        assertTrue("the turn passes", MidletDriver.waitFor(() -> MidletDriver.currentTeam(game) != team, 10000));
        assertTrue(ant.energy < 100);
        // The blast point is empty afterwards, so the explosion carved the ground.
        assertFalse(terrain.collides(blastX, blastY, false, null));

        // weapon 4 does not charge: releasing the key places its one target
        for (int press = 1; press <= 4; press++) {
            MidletDriver.press(42);
        }
        MidletDriver.press(MidletDriver.KEY_8);
        MidletDriver.press(MidletDriver.SELECT);
        // From weapon 0, four presses select weapon 4; phase is a static field of ShotController,
        // read by reflection.
        assertEquals(2, MidletDriver.field(ShotController.class, "phase"));
    }

    @Test
    public void aSuspensionDoesNotEatIntoTheTurnAndThirtySecondsPassIt() {
        AntGameCanvas game = MidletDriver.startRound("Player vs. Player");
        int team = MidletDriver.currentTeam(game);
        long start = Worm.turnStartTime;
        // as if the phone had slept for 10 s: the turn and the last tick lie 10 s back
        Worm.turnStartTime -= 10000;
        // Both clocks move back together, so the game sees a 10 s gap between ticks.
        game.lastTickTime -= 10000;
        // The game moves turnStartTime forward again, giving the lost time back, so at least 29 s
        // are left and the turn stays.
        assertTrue(MidletDriver.waitFor(() -> Worm.turnStartTime >= start, 2000));
        assertTrue(game.turnSecondsLeft >= 29);
        assertEquals(team, MidletDriver.currentTeam(game));

        // A start 30 s back passes the turn limit, so the turn must change within 3 s.
        Worm.turnStartTime -= 30000;
        assertTrue(MidletDriver.waitFor(() -> MidletDriver.currentTeam(game) != team, 3000));
    }
}
