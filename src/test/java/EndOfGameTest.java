import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndOfGameTest {
    @Test
    public void aTeamWithNoLivingAntLosesAndTheSoftKeyLeadsToTheMainMenu() {
        AntGameCanvas game = MidletDriver.startRound("Player vs. Player");
        // one of them stands at the left edge, where its crater reaches past the terrain
        game.teams[0].activeItems[0].posX = 2;
        for (Worm ant : game.teams[0].activeItems) {
            ant.energy = 0;
        }
        assertTrue(MidletDriver.waitFor(() -> game.state == 4, 5000));
        assertTrue(MidletDriver.waitFor(() -> MidletDriver.drawnText(game).contains("Blue team won"), 2000));

        game.keyPressed(MidletDriver.LEFT_SOFT);
        assertTrue(MidletDriver.waitFor(() -> MidletDriver.current() == AntWar.instance.mainMenu, 2000));
    }
}
