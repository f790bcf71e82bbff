/*
 * The entry point of the application, which creates the game canvas, restores the sound setting
 * from storage and builds the menus. commandAction handles the commands from the lists, the exit
 * confirm form and the canvas by their label, switching the shown screen and setting game state
 * fields. resetGame must run first, since buildStartMenu and buildMenus create the lists and
 * commands that commandAction shows. The static key arrays, together with contains, let other code
 * test key codes, and elapsedMillis gives milliseconds since startTime.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class AntWar extends MIDlet implements CommandListener {
    public static Display display;
    public static AntWar instance;

    /**
     * elapsedMillis subtracts this from the current time.
     */
    public static long startTime;

    /**
     * Set by pauseApp; startApp clears it on resume instead of reloading the settings.
     */
    public static boolean paused = false;

    private AntGameCanvas game;

    /**
     * Chooses which list the Menu and No commands return to.
     */
    public boolean onMainMenu = true;

    public List mainMenu;

    public List pauseMenu;

    private List startMenu;

    private Command backCommand;

    public Command yesCommand;

    public Command noCommand;

    public Command menuCommand;

    /**
     * Each array lists the key codes accepted for one control; contains tests membership.
     */
    public static int[] leftKeys = new int[]{52, 2, -3};

    public static int[] rightKeys = new int[]{54, 5, -4};

    public static int[] upKeys = new int[]{50, 1, -1};

    public static int[] downKeys = new int[]{56, 6, -2};

    public static int[] fireKeys = new int[]{20, 53, 8, -5};

    public static int[] leftSoftKeys = new int[]{21, -6};

    public static int[] rightSoftKeys = new int[]{22, -7};

    public boolean playerVsPlayer;

    /**
     * Set when a game mode is chosen from the start menu.
     */
    private boolean startRequested;

    public static String exitLabel;

    public AntWar() {
        instance = this;
        this.startRequested = false;
    }

    /**
     * The canvas is created on the first call only, so a resume after pauseApp keeps the running
     * game and the screen that was shown.
     */
    public void startApp() {
        try {
            display = Display.getDisplay(this);
            if (this.game == null) {
                this.game = new AntGameCanvas(this);
                display.setCurrent(this.game);
            }
            // On a fresh start the settings are loaded; if loading fails, sound is written as 1
            // and saved, so sound defaults to on.
            if (!paused) {
                if (!AntGameCanvas.loadSettings()) {
                    AntGameCanvas.writeSettingInt("AntWar.setup.sound", 1);
                    AntGameCanvas.saveSettings();
                }
                // Sound is enabled only when the stored value reads exactly 1.
                AntGameCanvas.soundEnabled = false;
                if (AntGameCanvas.readSettingInt("AntWar.setup.sound") == 1)
                    AntGameCanvas.soundEnabled = true;
            } else {
                paused = false;
                AntGameCanvas.inputLocked = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns quietly without a canvas; exceptions are swallowed, so a failed menu build leaves
     * the lists unset.
     */
    public void resetGame() {
        try {
            if (this.game == null)
                return;
            this.game.introPending = false;
            buildStartMenu();
            this.game.startLoading();
            AntGameCanvas.readyToStart = true;
        } catch (Exception exception) {
        }
    }

    public void pauseApp() {
        // Input stays locked until startApp resumes.
        paused = true;
        AntGameCanvas.inputLocked = true;
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
        instance = null;
    }

    public void commandAction(Command c, Displayable s) {
        // For the two lists, the label is the selected entry rather than the command, so choosing
        // an item acts like that command.
        String label = c.getLabel();
        if (s == this.mainMenu) {
            label = this.mainMenu.getString(this.mainMenu.getSelectedIndex());
        } else if (s == this.pauseMenu) {
            label = this.pauseMenu.getString(this.pauseMenu.getSelectedIndex());
        }
        if (label == "Menu") {
            if (this.onMainMenu) {
                display.setCurrent(this.mainMenu);
            } else {
                display.setCurrent(this.pauseMenu);
            }
            // previousState is not overwritten while state is 6, so Resume returns to the state
            // before it.
            if (this.game.state != 6)
                this.game.previousState = this.game.state;
        }
        if (label == "Exit") {
            // Exit only shows a Yes/No form; leaving happens on Yes.
            Form form = new Form("Warning!");
            form.append(new StringItem("", "You are about to exit the program! Are you sure?"));
            form.addCommand(this.noCommand);
            form.addCommand(this.yesCommand);
            form.setCommandListener(this);
            display.setCurrent(form);
        } else if (label == "Yes") {
            // Clears the screen before destroyApp notifies the platform.
            display.setCurrent(null);
            instance.destroyApp(true);
        } else if (label == "No") {
            if (this.onMainMenu) {
                display.setCurrent(this.mainMenu);
            } else {
                display.setCurrent(this.pauseMenu);
            }
        }
        if (label == "Quit") {
            display.setCurrent(this.mainMenu);
            this.onMainMenu = true;
            return;
        }
        if (label == "Resume") {
            // Restores the game state saved when Menu was chosen.
            this.game.state = this.game.previousState;
            display.setCurrent(this.game);
            return;
        }
        // Both lists are relabelled, so either menu shows the same sound entry. soundEnabled
        // follows the new label.
        if (label == "Sound on") {
            // Both lists are scanned, since buildMenus gives each of them a sound entry.
            for (int i = 0; i < this.mainMenu.size(); i++) {
                if (this.mainMenu.getString(i) == "Sound on")
                    this.mainMenu.set(i, "Sound off", this.game.iconFrame7);
            }
            for (int i = 0; i < this.pauseMenu.size(); i++) {
                if (this.pauseMenu.getString(i) == "Sound on")
                    this.pauseMenu.set(i, "Sound off", this.game.iconFrame7);
            }
            AntGameCanvas.soundEnabled = false;
            AntGameCanvas.writeSettingInt("AntWar.setup.sound", 0);
            AntGameCanvas.saveSettings();
            return;
        }
        if (label == "Sound off") {
            for (int i = 0; i < this.mainMenu.size(); i++) {
                if (this.mainMenu.getString(i) == "Sound off")
                    this.mainMenu.set(i, "Sound on", this.game.iconFrame4);
            }
            for (int i = 0; i < this.pauseMenu.size(); i++) {
                if (this.pauseMenu.getString(i) == "Sound off")
                    this.pauseMenu.set(i, "Sound on", this.game.iconFrame4);
            }
            AntGameCanvas.soundEnabled = true;
            AntGameCanvas.writeSettingInt("AntWar.setup.sound", 1);
            AntGameCanvas.saveSettings();
            return;
        }
        if (s == this.mainMenu || s == this.pauseMenu) {
            // Remembers which list sent the command, so Menu and No return there.
            if (s == this.mainMenu) {
                this.onMainMenu = true;
            } else {
                this.onMainMenu = false;
            }
            if (label == "Start") {
                display.setCurrent(this.startMenu);
                this.onMainMenu = false;
            }
            // Help and About both show the canvas in state 7 with scrolling reset; showAbout picks
            // between them.
            if (label == "Help") {
                display.setCurrent(this.game);
                this.game.helpScroll = 0;
                this.game.state = 7;
                this.game.loadProgress = 0;
                this.game.showAbout = false;
            }
            if (label == "About") {
                display.setCurrent(this.game);
                this.game.helpScroll = 0;
                this.game.state = 7;
                this.game.loadProgress = 0;
                this.game.showAbout = true;
            }
        } else if (s == this.startMenu && c != this.backCommand) {
            int rawChoice = this.startMenu.getSelectedIndex();
            // Entry 0 is player vs player and 1 is against the phone; any other index keeps the
            // previous mode.
            if (rawChoice == 0) {
                this.playerVsPlayer = true;
            } else if (rawChoice == 1) {
                this.playerVsPlayer = false;
            }
            // Cycle through the four terrain themes on each new game
            if (Terrain.theme < 3) {
                Terrain.theme++;
            } else {
                Terrain.theme = 0;
            }
            this.startRequested = true;
            // State 5 with progress reset to 0 starts loading the new game on the canvas.
            this.game.state = 5;
            this.game.loadProgress = 0;
            display.setCurrent(this.game);
        } else if (s == this.startMenu && c == this.backCommand) {
            display.setCurrent(this.mainMenu);
        }
    }

    public void buildMenus() {
        this.game.splitIcons();
        exitLabel = "Exit";
        this.mainMenu = new List("AntWar", Choice.IMPLICIT);
        this.mainMenu.append("Start", this.game.iconFrame0);
        this.mainMenu.append("Help", this.game.iconFrame2);
        this.mainMenu.append("About", this.game.iconFrame3);
        // Both lists get the same label and icon, so the relabel loops in commandAction find the
        // entry in each list.
        String sound = AntGameCanvas.soundEnabled ? "Sound on" : "Sound off";
        Image soundIcon = AntGameCanvas.soundEnabled ? this.game.iconFrame4 : this.game.iconFrame7;
        this.mainMenu.append(sound, soundIcon);
        this.mainMenu.append(exitLabel, this.game.iconFrame6);
        this.mainMenu.setCommandListener(this);
        this.pauseMenu = new List("AntWar", Choice.IMPLICIT);
        this.pauseMenu.append("Resume", this.game.iconFrame1);
        this.pauseMenu.append("Quit", this.game.iconFrame5);
        this.pauseMenu.append("Help", this.game.iconFrame2);
        this.pauseMenu.append("About", this.game.iconFrame3);
        this.pauseMenu.append(sound, soundIcon);
        this.pauseMenu.append(exitLabel, this.game.iconFrame6);
        this.pauseMenu.setCommandListener(this);
    }

    private void buildStartMenu() {
        try {
            buildMenus();
            // Builds the two-mode start list with a Back command, the Yes/No commands for the exit
            // form, and the Menu command on the canvas.
            this.startMenu = new List("Start", Choice.IMPLICIT);
            this.startMenu.append("Player vs. Player", null);
            this.startMenu.append("Player vs. Phone", null);
            this.startMenu.setCommandListener(this);
            this.backCommand = new Command("Back", Command.BACK, 1);
            this.startMenu.addCommand(this.backCommand);
            this.yesCommand = new Command("Yes", Command.SCREEN, 1);
            this.noCommand = new Command("No", Command.BACK, 1);
            this.menuCommand = new Command("Menu", Command.SCREEN, 1);
            this.game.addCommand(this.menuCommand);
            this.game.setCommandListener(this);
        } catch (Exception exception) {
        }
    }

    public static long elapsedMillis() {
        // Milliseconds since startTime; the AI uses it for its 2000 ms decision delay.
        return System.currentTimeMillis() - startTime;
    }

    public static boolean contains(int target, int[] array) {
        // Linear scan; an empty array returns false.
        for (int i = 0; i < array.length; i++) {
            if (array[i] == target)
                return true;
        }
        return false;
    }

}
