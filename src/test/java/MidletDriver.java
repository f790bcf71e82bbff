import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real AntWar MIDlet in MicroEmulator's headless mode inside the test JVM, and uses it
 * as a user would: keys pressed on the canvas, entries picked from its lists.
 */
public class MidletDriver {
    public static final int KEY_5 = 53;
    public static final int KEY_8 = 56;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int SELECT = -5;
    public static final int LEFT_SOFT = -6;

    private static boolean emulatorStarted;

    /**
     * Starts AntWar unless it runs, and waits until loading has finished. After an exit the
     * emulator starts it again, keeping its record stores.
     */
    public static AntWar start() {
        if (AntWar.instance == null) {
            AntGameCanvas.readyToStart = false;
            if (!emulatorStarted) {
                emulatorStarted = true;
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "AntWar"});
            } else {
                ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
            }
            assertTrue("loading finishes", waitFor(() -> AntGameCanvas.readyToStart, 10000));
        }
        return AntWar.instance;
    }

    /** Leaves through Exit and Yes, then starts AntWar again. */
    public static AntWar restart() {
        AntWar midlet = start();
        pick(midlet.mainMenu, "Exit");
        assertTrue(waitFor(() -> current() instanceof Form, 2000));
        midlet.commandAction(midlet.yesCommand, current());
        return start();
    }

    /** Starts AntWar if needed and leaves the splash screen with a key. */
    public static AntWar mainMenu() {
        AntWar midlet = start();
        if (game().state == 3) {
            game().keyPressed(KEY_5);
            assertTrue(waitFor(() -> current() == midlet.mainMenu, 2000));
        }
        return midlet;
    }

    /** Start, then the given mode, until the new round is played. */
    public static AntGameCanvas startRound(String mode) {
        AntWar midlet = mainMenu();
        pick(midlet.mainMenu, "Start");
        pick((List) field(midlet, "startMenu"), mode);
        AntGameCanvas game = game();
        assertTrue("round played", waitFor(() -> game.state == 1 && (Boolean) field(game, "frameReady"), 10000));
        return game;
    }

    /** A played round that stands still: the Help screen is opened over it. */
    public static AntGameCanvas stoppedRound() {
        startRound("Player vs. Player");
        return showText(AntWar.instance.mainMenu, "Help");
    }

    /** Picks Help or About from a menu and waits until its text screen is shown. */
    public static AntGameCanvas showText(List menu, String label) {
        pick(menu, label);
        AntGameCanvas game = game();
        assertTrue(waitFor(() -> game.state == 6, 2000));
        return game;
    }

    public static AntGameCanvas game() {
        return (AntGameCanvas) field(AntWar.instance, "game");
    }

    public static Terrain terrain(AntGameCanvas game) {
        return (Terrain) field(game, "terrain");
    }

    public static int currentTeam(AntGameCanvas game) {
        return (Integer) field(game, "currentTeam");
    }

    public static Displayable current() {
        return AntWar.display.getCurrent();
    }

    /** Selects the entry with this label and hands the list's select command to the MIDlet. */
    public static void pick(List list, String label) {
        int index = 0;
        while (!list.getString(index).equals(label)) {
            index++;
        }
        list.setSelectedIndex(index, true);
        AntWar.instance.commandAction(List.SELECT_COMMAND, list);
    }

    public static void press(int keyCode) {
        game().keyPressed(keyCode);
        game().keyReleased(keyCode);
    }

    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** The strings that one paint of the canvas draws. */
    public static ArrayList<String> drawnText(AntGameCanvas game) {
        ArrayList<String> strings = new ArrayList<String>();
        game.paint(new Graphics() {
            public void setFont(Font font) {
            }

            public void setColor(int rgb) {
            }

            public void setColor(int red, int green, int blue) {
            }

            public void setClip(int x, int y, int width, int height) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void drawRect(int x, int y, int width, int height) {
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
            }

            public void drawString(String text, int x, int y, int anchor) {
                strings.add(text);
            }
        });
        return strings;
    }

    /** A field of the owner, or a static one where the owner is a class. */
    public static Object field(Object owner, String name) {
        try {
            Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
