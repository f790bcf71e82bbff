/*
 * Restarts AntWar and checks that loading stops on the splash state 3 with loadProgress 25, that a
 * key opens the main menu with its five entries in order, and what the store's first record holds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadingEndsOnTheSplashAndAKeyOpensTheMainMenu() throws Exception {
        AntWar midlet = MidletDriver.restart();
        AntGameCanvas game = MidletDriver.game();
        assertEquals(3, game.state);
        assertEquals(25, game.loadProgress);

        game.keyPressed(MidletDriver.KEY_5);
        assertTrue(MidletDriver.waitFor(() -> MidletDriver.current() == midlet.mainMenu, 2000));
        String[] labels = new String[midlet.mainMenu.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = midlet.mainMenu.getString(i);
        }
        // The sound label follows the stored setting, which other tests may have flipped, so it is
        // computed rather than fixed.
        String sound = AntGameCanvas.soundEnabled ? "Sound on" : "Sound off";
        assertArrayEquals(new String[] {"Start", "Help", "About", sound, "Exit"}, labels);

        // the first start stored the sound setting as the store's first pair
        RecordStore store = RecordStore.openRecordStore("AntWar.7650", false);
        // Record 1 holds the key's text, the first half of the sound setting's key and value pair.
        assertEquals("antwar.setup.sound", new String(store.getRecord(1)));
        store.closeRecordStore();
    }
}
