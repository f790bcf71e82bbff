/*
 * Drives Exit from both menus and checks the Warning form's answers. No returns to the menu that
 * opened it, while Yes clears AntWar.instance and the emulator then stops running AntWar.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void noGoesBackToTheMenuItCameFromAndYesEndsTheMidlet() {
        AntWar midlet = MidletDriver.mainMenu();
        MidletDriver.pick(midlet.pauseMenu, "Exit");
        assertTrue(MidletDriver.waitFor(() -> MidletDriver.current() instanceof Form, 2000));
        assertEquals("Warning!", MidletDriver.current().getTitle());
        // Exit was picked from pauseMenu here, so No has to return to pauseMenu and not to
        // mainMenu.
        midlet.commandAction(midlet.noCommand, MidletDriver.current());
        assertTrue(MidletDriver.waitFor(() -> MidletDriver.current() == midlet.pauseMenu, 2000));

        MidletDriver.pick(midlet.mainMenu, "Exit");
        assertTrue(MidletDriver.waitFor(() -> MidletDriver.current() instanceof Form, 2000));
        midlet.commandAction(midlet.yesCommand, MidletDriver.current());
        // This is checked right after Yes with no wait, so commandAction must clear instance
        // itself.
        assertNull(AntWar.instance);
        assertTrue(MidletDriver.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof AntWar), 2000));
    }
}
