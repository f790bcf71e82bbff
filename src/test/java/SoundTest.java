/*
 * Picks the sound entry from the main menu and checks that it flips soundEnabled and both menus'
 * labels, entry 3 of mainMenu and entry 4 of pauseMenu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundTest {
    @Test
    public void theSoundEntryFlipsBothMenusAndTheNextStartKeepsIt() {
        AntWar midlet = MidletDriver.mainMenu();
        boolean wasOn = AntGameCanvas.soundEnabled;
        String before = wasOn ? "Sound on" : "Sound off";
        String after = wasOn ? "Sound off" : "Sound on";
        assertEquals(before, midlet.pauseMenu.getString(4));

        MidletDriver.pick(midlet.mainMenu, before);
        assertEquals(after, midlet.mainMenu.getString(3));
        assertEquals(after, midlet.pauseMenu.getString(4));
        assertEquals(!wasOn, AntGameCanvas.soundEnabled);

        // restart leaves through Exit and Yes and starts again; the emulator keeps its record
        // stores, so the setting has to be read back from there.
        midlet = MidletDriver.restart();
        assertEquals(!wasOn, AntGameCanvas.soundEnabled);
        assertEquals(after, midlet.mainMenu.getString(3));
    }
}
