/*
 * Opens the Help and About text screens from the main menu and checks how helpLines are wrapped,
 * scrolled with Up and Down, painted, and left with the Menu command.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class HelpAboutTest {
    @Test
    public void helpIsWrappedScrollsAndMenuGoesBack() {
        AntWar midlet = MidletDriver.mainMenu();
        AntGameCanvas game = MidletDriver.showText(midlet.mainMenu, "Help");
        // There must be more lines than one page holds, so that Down has room to scroll.
        assertTrue(game.helpLines.size() > AntGameCanvas.linesPerPage);
        for (int i = 0; i < game.helpLines.size(); i++) {
            // Each wrapped line must fit the screen width less 6 px, measured with the canvas's
            // own text font.
            assertTrue(game.textFont.stringWidth((String) game.helpLines.elementAt(i)) < AntGameCanvas.screenWidth - 6);
        }
        String first = (String) game.helpLines.elementAt(0);
        String second = (String) game.helpLines.elementAt(1);

        game.keyPressed(MidletDriver.DOWN);
        assertEquals(1, game.helpScroll);
        // drawnText collects only the drawString calls of one paint, so the title and the visible
        // lines appear while the line scrolled off the top does not.
        ArrayList<String> shown = MidletDriver.drawnText(game);
        assertTrue(shown.contains("Help") && shown.contains(second));
        assertFalse(shown.contains(first));
        game.keyPressed(MidletDriver.UP);
        // Two presses of Up from scroll 1 leave it at 0, so scrolling stops at the top.
        game.keyPressed(MidletDriver.UP);
        assertEquals(0, game.helpScroll);

        midlet.commandAction(midlet.menuCommand, game);
        assertTrue(MidletDriver.waitFor(() -> MidletDriver.current() == midlet.mainMenu, 2000));
    }

    @Test
    public void aboutShowsItsOwnText() {
        AntWar midlet = MidletDriver.mainMenu();
        AntGameCanvas game = MidletDriver.showText(midlet.mainMenu, "About");
        assertTrue(game.showAbout);
        // About reuses helpLines for its own text.
        assertTrue(((String) game.helpLines.elementAt(0)).startsWith("This MIDlet"));
        assertTrue(MidletDriver.drawnText(game).contains("About"));
    }
}
