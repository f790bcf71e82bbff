/*
 * Plays a Player vs. Player round and checks three ways back into it: an emulator pause and resume
 * through MIDletAccess, the left soft key followed by Resume, and a Help screen opened from the
 * pause menu. Quit then leads to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseMenuTest {
    @Test
    public void resumeRestoresTheGameAndQuitLeadsToTheMainMenu() throws Exception {
        AntGameCanvas game = MidletDriver.startRound("Player vs. Player");
        AntWar midlet = AntWar.instance;
        // The result is not asserted; the wait only lets the canvas become current before the
        // pause.
        MidletDriver.waitFor(() -> MidletDriver.current() == game, 2000);

        // the phone pauses the MIDlet and resumes it: the same game goes on
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.pauseApp();
        access.startApp();
        // The resume must keep the same canvas object, and state 1 shows that play goes on.
        assertSame(game, MidletDriver.game());
        assertSame(game, MidletDriver.current());
        assertEquals(1, game.state);

        game.keyPressed(MidletDriver.LEFT_SOFT);
        assertTrue(MidletDriver.waitFor(() -> MidletDriver.current() == midlet.pauseMenu, 2000));
        MidletDriver.pick(midlet.pauseMenu, "Resume");
        assertTrue(MidletDriver.waitFor(() -> MidletDriver.current() == game, 2000));
        assertEquals(1, game.state);

        // Help opened from the pause menu, then Menu: Resume still returns to the game
        midlet.commandAction(midlet.menuCommand, game);
        assertTrue(MidletDriver.waitFor(() -> MidletDriver.current() == midlet.pauseMenu, 2000));
        MidletDriver.showText(midlet.pauseMenu, "Help");
        // menuCommand on the Help screen goes back to pauseMenu, the menu that opened Help.
        midlet.commandAction(midlet.menuCommand, game);
        assertTrue(MidletDriver.waitFor(() -> MidletDriver.current() == midlet.pauseMenu, 2000));
        MidletDriver.pick(midlet.pauseMenu, "Resume");
        // Resume after Help must restore state 1 and not leave the canvas in its text state 6.
        assertEquals(1, game.state);

        MidletDriver.pick(midlet.pauseMenu, "Quit");
        assertTrue(MidletDriver.waitFor(() -> MidletDriver.current() == midlet.mainMenu, 2000));
        // onMainMenu tells the MIDlet that the main menu, not the pause menu, is the one shown.
        assertTrue(midlet.onMainMenu);
    }
}
