/*
 * Starts a Player vs. Phone round and waits up to 25 s for team 0, whose current ant is an
 * AntBrain, to have a shot in flight on its own turn.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayerVsPhoneTest {
    @Test
    public void thePhonesAntFiresOnItsOwn() {
        AntGameCanvas game = MidletDriver.startRound("Player vs. Phone");
        assertTrue(game.teams[0].current() instanceof AntBrain);
        // If the player's team 1 moves first, a quick aim and fire hands the turn over; otherwise
        // the phone already holds it.
        if (MidletDriver.currentTeam(game) == 1) {
            // the player's ant fires at once, so the turn passes to the phone
            MidletDriver.press(MidletDriver.KEY_8);
            game.keyPressed(MidletDriver.SELECT);
            game.keyReleased(MidletDriver.SELECT);
            assertTrue(ShotController.isShotActive());
        }
        assertTrue(MidletDriver.waitFor(() -> MidletDriver.currentTeam(game) == 0 && ShotController.isShotActive(), 25000));
    }
}
