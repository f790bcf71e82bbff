/*
 * Runs a two-team turn-based artillery game on a MIDP canvas. A thread started in the constructor
 * loops about every 100 ms: it advances a byte state machine, updates the world and repaints,
 * while key callbacks change the same fields from the event thread. The state value selects the
 * phase: 3 is the splash and load bar, 7 wraps help or about text and moves to 6, which shows it
 * as a scrolling page, and 5 loads a level and passes through 2 to 1, where play happens. State 4
 * shows the winner, and 0 leaves the canvas idle. Static members hold shared sprites, a digit-only
 * bitmap font, trig tables, a line tracer for shots, and a key/value settings cache that is copied
 * to a record store as alternating key and data records.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * A Canvas that also serves as the Runnable for its own game-loop thread, so frame updates and key
 * handling share these fields.
 */
public class AntGameCanvas extends Canvas implements Runnable {
    /**
     * Canvas size read once in the constructor; the static screenWidth and screenHeight copies are
     * what drawing code uses.
     */
    public int width;
    public int height;

    /**
     * Path prefix added to most resource names, so one build can pick an image set; the
     * constructor sets it before any resource is loaded.
     */
    public static String resourceDir = "";
    public AntWar midlet;
    public Font font;
    public Font textFont;
    public Thread thread;
    private Graphics graphics;

    public Vector helpLines;

    /**
     * Camera target: the 7 and 9 keys pan it horizontally, and it is passed to
     * terrain.updateCamera.
     */
    public int aimX;
    public int aimY;
    /**
     * Set while the 7 or 9 key is down and cleared on any key release; the play loop pans the
     * camera by 3 px per frame while either is set.
     */
    public boolean movingLeft;
    public boolean movingRight;
    /**
     * Current phase of the state machine (see run and paint); previousState keeps the value it had
     * when a soft key opened a menu.
     */
    public byte state;
    public byte previousState;
    /**
     * While true and the state is 3, every pass of the loop calls midlet.resetGame.
     */
    public boolean introPending = true;
    /**
     * Time the last frame ended, used to pad each loop pass out to 100 ms.
     */
    public long lastFrameTime;
    public String helpText;
    public boolean showAbout;
    /**
     * Start offset into rainbowColors for the next drawColorCycleText call; it moves one place per
     * call so the colours scroll.
     */
    public int colorIndex;

    /**
     * Twelve packed RGB colours, cycled band by band by drawColorCycleText.
     */
    public static final int[] rainbowColors = {16770849, 16752161, 16738849, 16720161, 16720213, 16720281, 16720339,
            13443583, 8659455, 3547647, 1198520, 2146852};

    public static int screenWidth;
    public static int screenHeight;
    public static int topBarHeight;
    public static int lineHeight;
    /**
     * Number of help lines that fit between the top bar and the bottom margin, derived in the
     * constructor.
     */
    public static int linesPerPage;
    public static int margin;
    public static int padding;
    /**
     * Index of the weapon icon shown at the top right; when it is above 0, selectedCount is drawn
     * beside it.
     */
    public static int selectedIcon = 0;
    public static int selectedCount = 0;
    /**
     * Clip saved before the weapon icon narrows it, and restored after.
     */
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;
    /**
     * Set to 0 when the loop starts; paint draws the world only while it is 0.
     */
    private int frameStep;
    /**
     * Count of play frames painted; it drives the water scroll, cloud drift and wind-arrow
     * animation.
     */
    public static int tick;
    /**
     * False from startRound until the first play-state update ends; until then paint fills the
     * screen white instead of drawing a half-built world.
     */
    private boolean frameReady;

    private Terrain terrain;

    /**
     * Exactly two teams; currentTeam is 0 or 1 and is switched with XOR 1.
     */
    public ItemGroup[] teams;
    private int currentTeam;
    private Random random;
    public static AnimatedSprite windArrowRight;
    public static AnimatedSprite windArrowLeft;
    /**
     * Wind for the current turn, picked in -256..255 by startRound and at each turn change; its
     * sign sets the direction of arrows and particles, and its size sets the arrow length.
     */
    public static int wind;
    public static AnimatedSprite waterTile;
    /**
     * Each cloud's fixed random start X; cloudX is recomputed from it and tick on every frame, and
     * cloudY is fixed per cloud.
     */
    private int[] cloudBaseX;
    private int[] cloudX;
    private int[] cloudY;
    public static AnimatedSprite cloudSprite;
    /**
     * 30x6 off-screen image in which the wind arrows are drawn under a clip, then copied to the
     * HUD.
     */
    private Image windImage;
    private Graphics windGraphics;
    /**
     * Whole seconds shown in the HUD timer box.
     */
    public int turnSecondsLeft;
    /**
     * Set by beginTurnEnd; while set, the loop waits for every item to be ready and then gives the
     * turn to the other team.
     */
    public boolean turnEnding;
    /**
     * Moment all items first became ready during a turn end; -1 means that moment has not been
     * reached yet.
     */
    private long turnEndStartTime;
    /**
     * When true, the handover waits a further second after everything is ready; when false, it
     * happens on the first ready frame.
     */
    private boolean stillHeld;
    /**
     * Time of the latest updateTurnTimer call, used to spot long stalls.
     */
    public long lastTickTime;
    public static AnimatedSprite turnIndicator;
    private int lastKeyCode;
    /**
     * Start of the current turn; the turn indicator blinks for the first 3 s after it.
     */
    private long turnStartTime;
    /**
     * While set, both key callbacks stop forwarding keys to teams and the loop skips all world
     * updates.
     */
    public static boolean inputLocked;
    private int roundStep;
    public static int lastWeapon;
    private boolean wasShown;
    public int frameCount;
    public static int spareCounter = 0;
    public static int maxLevel = 15;

    private static final int TERRAIN_THEME_COUNT = 4;

    /**
     * 400 entries in twenty rows of twenty; each row starts at 0 and rises, so row r, column c
     * sits at index r*20+c.
     */
    public static short[] curveTable = {0, 23040, 23040, 23040, 23040, 23040, 23040, 23040, 23040, 23040, 23040, 23040,
            23040, 23040, 23040, 23040, 23040, 23040, 23040, 23040, 0, 11520, 16239, 18321, 19447, 20145, 20618, 20959,
            21216, 21417, 21578, 21710, 21821, 21914, 21994, 22064, 22124, 22178, 22226, 22269, 0, 6801, 11520, 14415,
            16239, 17459, 18321, 18958, 19447, 19833, 20145, 20402, 20618, 20801, 20959, 21096, 21216, 21322, 21417,
            21502, 0, 4719, 8625, 11520, 13601, 15113, 16239, 17101, 17778, 18321, 18765, 19135, 19447, 19713, 19944,
            20145, 20321, 20478, 20618, 20743, 0, 3593, 6801, 9439, 11520, 13143, 14415, 15425, 16239, 16906, 17459,
            17924, 18321, 18662, 18958, 19218, 19447, 19650, 19833, 19997, 0, 2895, 5581, 7927, 9897, 11520, 12850,
            13942, 14847, 15602, 16239, 16782, 17249, 17654, 18009, 18321, 18597, 18844, 19066, 19266, 0, 2422, 4719,
            6801, 8625, 10190, 11520, 12646, 13601, 14415, 15113, 15716, 16239, 16698, 17101, 17459, 17778, 18063,
            18321, 18553, 0, 2081, 4082, 5939, 7615, 9098, 10394, 11520, 12496, 13344, 14082, 14727, 15294, 15795,
            16239, 16636, 16991, 17311, 17600, 17862, 0, 1824, 3593, 5262, 6801, 8193, 9439, 10544, 11520, 12382,
            13143, 13817, 14415, 14948, 15425, 15853, 16239, 16589, 16906, 17195, 0, 1623, 3207, 4719, 6134, 7438,
            8625, 9696, 10658, 11520, 12291, 12982, 13601, 14158, 14660, 15113, 15524, 15898, 16239, 16551, 0, 1462,
            2895, 4275, 5581, 6801, 7927, 8958, 9897, 10749, 11520, 12218, 12850, 13422, 13942, 14415, 14847, 15241,
            15602, 15934, 0, 1330, 2638, 3905, 5116, 6258, 7324, 8313, 9223, 10058, 10822, 11520, 12157, 12739, 13272,
            13759, 14206, 14616, 14994, 15342, 0, 1219, 2422, 3593, 4719, 5791, 6801, 7746, 8625, 9439, 10190, 10883,
            11520, 12106, 12646, 13143, 13601, 14024, 14415, 14777, 0, 1126, 2239, 3327, 4378, 5386, 6342, 7245, 8092,
            8882, 9618, 10301, 10934, 11520, 12063, 12566, 13032, 13464, 13866, 14239, 0, 1046, 2081, 3096, 4082, 5031,
            5939, 6801, 7615, 8380, 9098, 9768, 10394, 10977, 11520, 12026, 12496, 12935, 13344, 13726, 0, 976, 1944,
            2895, 3822, 4719, 5581, 6404, 7187, 7927, 8625, 9281, 9897, 10474, 11014, 11520, 11993, 12436, 12850, 13238,
            0, 916, 1824, 2719, 3593, 4443, 5262, 6049, 6801, 7516, 8193, 8834, 9439, 10008, 10544, 11047, 11520, 11964,
            12382, 12774, 0, 862, 1718, 2562, 3390, 4196, 4977, 5729, 6451, 7142, 7799, 8424, 9016, 9576, 10105, 10604,
            11076, 11520, 11939, 12334, 0, 814, 1623, 2422, 3207, 3974, 4719, 5440, 6134, 6801, 7438, 8046, 8625, 9174,
            9696, 10190, 10658, 11101, 11520, 11916, 0, 771, 1538, 2297, 3043, 3774, 4487, 5178, 5845, 6489, 7106, 7698,
            8263, 8801, 9314, 9802, 10266, 10706, 11124, 11520};

    // Sine of each whole degree, scaled to +-255
    public static short[] sineTable = {0, 4, 8, 13, 17, 22, 26, 31, 35, 39, 44, 48, 53, 57, 61, 65, 70, 74, 78, 83, 87,
            91, 95, 99, 103, 107, 111, 115, 119, 123, 127, 131, 135, 138, 142, 146, 149, 153, 156, 160, 163, 167, 170,
            173, 177, 180, 183, 186, 189, 192, 195, 198, 200, 203, 206, 208, 211, 213, 216, 218, 220, 223, 225, 227,
            229, 231, 232, 234, 236, 238, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 251, 252, 253, 253,
            254, 254, 254, 254, 254, 255, 254, 254, 254, 254, 254, 253, 253, 252, 251, 251, 250, 249, 248, 247, 246,
            245, 243, 242, 241, 239, 238, 236, 234, 232, 231, 229, 227, 225, 223, 220, 218, 216, 213, 211, 208, 206,
            203, 200, 198, 195, 192, 189, 186, 183, 180, 177, 173, 170, 167, 163, 160, 156, 153, 149, 146, 142, 138,
            135, 131, 127, 123, 119, 115, 111, 107, 103, 99, 95, 91, 87, 83, 78, 74, 70, 65, 61, 57, 53, 48, 44, 39,
            35, 31, 26, 22, 17, 13, 8, 4, 0, -4, -8, -13, -17, -22, -26, -31, -35, -39, -44, -48, -53, -57, -61, -65,
            -70, -74, -78, -83, -87, -91, -95, -99, -103, -107, -111, -115, -119, -123, -127, -131, -135, -138, -142,
            -146, -149, -153, -156, -160, -163, -167, -170, -173, -177, -180, -183, -186, -189, -192, -195, -198, -200,
            -203, -206, -208, -211, -213, -216, -218, -220, -223, -225, -227, -229, -231, -232, -234, -236, -238, -239,
            -241, -242, -243, -245, -246, -247, -248, -249, -250, -251, -251, -252, -253, -253, -254, -254, -254, -254,
            -254, -255, -254, -254, -254, -254, -254, -253, -253, -252, -251, -251, -250, -249, -248, -247, -246, -245,
            -243, -242, -241, -239, -238, -236, -234, -232, -231, -229, -227, -225, -223, -220, -218, -216, -213, -211,
            -208, -206, -203, -200, -198, -195, -192, -189, -186, -183, -180, -177, -173, -170, -167, -163, -160, -156,
            -153, -149, -146, -142, -138, -135, -131, -127, -123, -119, -115, -111, -107, -103, -99, -95, -91, -87,
            -83, -78, -74, -70, -65, -61, -57, -53, -48, -44, -39, -35, -31, -26, -22, -17, -13, -8, -4};

    private Image splashImage;
    /**
     * Load-bar fill in units of 4 px; paint clamps it to 25, which fills the 100 px outline.
     */
    public int loadProgress;
    public static boolean readyToStart = false;
    /**
     * Sheet of 16-px icons that splitIcons cuts into the eight iconFrame images and then releases.
     */
    public Image iconSheet;
    public Image iconFrame1;
    public Image iconFrame0;
    public Image iconFrame3;
    public Image iconFrame2;
    public Image iconFrame6;
    public Image iconFrame4;
    public Image iconFrame7;
    public Image iconFrame5;
    public Image[] iconFrames;
    /**
     * 0 or 1; picks which of two crater images loadTheme uses for the chosen terrain theme.
     */
    public int themeVariant;
    /**
     * Index of the first help line shown; keyPressed keeps it between 0 and helpLines.size() - 2.
     */
    public int helpScroll;

    /**
     * Name of the record store that holds the settings.
     */
    private static String storeName = "AntWar.7650";
    /**
     * Parallel vectors: storeKeys holds lower-cased keys and storeData the byte array at the same
     * index.
     */
    private static Vector storeKeys = new Vector();
    private static Vector storeData = new Vector();

    /**
     * Number of weather particles; 0 for themes without weather, in which case the particle arrays
     * are never read.
     */
    private int particleCount;
    private int[] particleX;
    private int[] particleY;
    private AnimatedSprite particleSprite;
    public static AnimatedSprite glyphSprite;
    /**
     * Only these ten digits can be drawn by drawText; frame j of glyphSprite is the glyph for
     * glyphChars[j].
     */
    private static char[] glyphChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    /**
     * Advance width of the last glyph measured or drawn: 9 px, or 6 px for '1'.
     */
    public static int glyphAdvance;
    /**
     * Point where the last traceShot call that returned true hit something.
     */
    public static int hitX;
    public static int hitY;
    public static boolean soundEnabled;

    /**
     * Starts the loop thread first, then sets sizes and fields, loads the splash and enters state
     * 3. With a 208-pixel-high screen, linesPerPage is (208 - 18 - 20) / 14 = 12.
     */
    public AntGameCanvas(AntWar midlet) {
        this.midlet = midlet;
        this.thread = new Thread(this);
        this.thread.start();
        this.width = getWidth();
        this.height = getHeight();
        screenWidth = this.width;
        screenHeight = this.height;
        topBarHeight = 0x12;
        margin = 0xa;
        lineHeight = 0xe;
        padding = 3;
        linesPerPage = (screenHeight - topBarHeight - 2 * margin) / lineHeight;

        resourceDir = "/7210";
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.helpLines = new Vector();
        this.loadProgress = 0;
        this.frameReady = false;
        this.teams = new ItemGroup[2];
        this.currentTeam = 0;
        this.random = new Random();
        this.roundStep = 0;
        this.frameCount = 1;

        this.cloudX = new int[3];
        this.cloudBaseX = new int[this.cloudX.length];
        this.cloudY = new int[this.cloudX.length];
        this.windImage = Image.createImage(30, 6);
        this.terrain = new Terrain();
        int cloudYRange = 10;

        for (int cloud = 0; cloud < this.cloudX.length; ++cloud) {
            // Each cloud starts at a random X in 0..Terrain.width-1 and a Y in -25..-16.
            this.cloudBaseX[cloud] = Math.abs(this.random.nextInt()) % Terrain.width;
            this.cloudY[cloud] = -25 + Math.abs(this.random.nextInt()) % cloudYRange;
        }

        // The splash image has to exist before state 3 is set, since paint in that state draws it.
        loadSplash();
        this.state = 3;
        ShotController.reset();
    }

    /**
     * Runs the onLoad hook and then loads the HUD and worm sprites; any failure is swallowed, so a
     * sprite that fails to load stays null.
     */
    public void startLoading() {
        try {
            onLoad();
            loadSprites();
        } catch (Exception ignored) {
        }

    }

    /**
     * Ignored on the splash and in the idle state; otherwise it stops panning and, when no shot is
     * in flight and input is not locked, passes the release to the current team.
     */
    public void keyReleased(int keyCode) {
        try {
            if (this.state == 3 || this.state == 0) {
                return;
            }

            this.movingRight = false;
            this.movingLeft = false;
            if (ShotController.isShotActive()) {
                return;
            }

            if (!ShotController.isShotActive() && !inputLocked) {
                teams[currentTeam].keyReleased(keyCode);
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Routes a key press by state. In help it scrolls, and on the splash it leaves for the main
     * menu once loading is done. The left soft key opens a menu. Otherwise 7 and 9 pan the camera
     * and other keys go to the current team.
     */
    public void keyPressed(int keyCode) {
        try {
            if (this.state == 6) {
                if (getGameAction(keyCode) == UP && this.helpScroll > 0) {
                    --this.helpScroll;
                }

                // Stops two lines short of the end, so at least the last two lines stay visible.
                if (getGameAction(keyCode) == DOWN && this.helpScroll < this.helpLines.size() - 2) {
                    ++this.helpScroll;
                }

                return;
            }

            if (this.state == 3) {
                if (readyToStart) {
                    // The splash image is released here, before the main menu is shown, so the gc
                    // call can reclaim it.
                    this.splashImage = null;
                    System.gc();
                    AntWar.display.setCurrent(midlet.mainMenu);
                    this.state = 0;
                    this.loadProgress = 0;
                }

                return;
            }

            this.lastKeyCode = keyCode;
            // On the result screen the soft key returns to the main menu; in any other state it
            // opens the pause menu. The state it left is kept first.
            if (AntWar.contains(keyCode, AntWar.leftSoftKeys)) {
                this.previousState = this.state;
                if (this.state == 4) {
                    AntWar.display.setCurrent(midlet.mainMenu);
                } else {
                    AntWar.display.setCurrent(midlet.pauseMenu);
                }

                return;
            }

            // Key codes for the 7 and 9 number keys; these pan even when the key also goes to a
            // team below.
            if (keyCode == 0x37) {
                movingLeft = true;
            }
            if (keyCode == 0x39) {
                movingRight = true;
            }

            if (ShotController.isShotActive()) {
                return;
            }

            // Team input needs free input, a human-controlled current team and no turn handover in
            // progress.
            if (!inputLocked && teams[currentTeam].playerControlled && !turnEnding) {
                teams[currentTeam].keyPressed(keyCode);
            }

        } catch (Exception ignored) {

        }
    }

    /**
     * Only the first call of a turn counts; later calls are ignored until the handover finishes
     * and turnEnding is cleared.
     */
    public void beginTurnEnd(boolean holding) {
        if (!this.turnEnding) {
            this.stillHeld = holding;
            this.turnEnding = true;
            this.turnEndStartTime = -1L;
        }
    }

    /**
     * Sets up a new round. The terrain is generated before the particles and teams because both
     * read it. Team 1 is always set up with true, while team 0 takes the vsPlayer flag. A random
     * team starts, and the wind is picked after that.
     */
    public void startRound(boolean vsPlayer) {
        this.frameReady = false;
        lastWeapon = -1;
        this.roundStep = 1;
        inputLocked = false;
        this.terrain.generate(this.teams, this);
        this.initParticles(this.terrain);
        this.turnEnding = false;
        this.teams[0].setup(this, this.terrain, vsPlayer);
        this.teams[1].setup(this, this.terrain, true);
        // Math.abs of nextInt, modulo 2, gives 0 or 1.
        this.currentTeam = Math.abs(this.random.nextInt()) % this.teams.length;
        this.teams[this.currentTeam].advance();

        // Math.abs(nextInt()) % 512 lies in 0..511, so subtracting 256 gives -256..255.
        wind = Math.abs(this.random.nextInt()) % 512 - 256;
        ShotController.clear();
    }

    /**
     * Main loop, ended only by an exception. Each pass handles the current state, then repaints,
     * waits for the paint to finish, and sleeps off what is left of the 100 ms frame.
     */
    public void run() {
        try {
            frameStep = 0;
            this.turnStartTime = AntWar.elapsedMillis();
            this.lastTickTime = this.turnStartTime;
            this.wasShown = true;

            while (true) {
                frameCount++;
                if (state == 3) {
                    if (introPending) {
                        midlet.resetGame();
                    }

                    sleepFor(100L);
                } else if (state == 7) {
                    // showAbout picks which fixed text is wrapped into helpLines, 6 px narrower
                    // than the screen.
                    if (this.showAbout) {
                        this.helpText = "This MIDlet is copyrighted to Northwind Games 2005. Web: www. northwind.example , Email: support@ northwind.example Warning: This computer program is protected by copyright law and international treaties. Unauthorized reproduction or distribution of this program or any portion of it may result in severe civil and criminal penalties and will be prosecuted to the maximum extend possible under the law.";
                    } else {
                        this.helpText = "You command a platoon of ants who inhabit a randomly generated terrain. It\'s time to do or die, put up or shut up.While playing you can control the ants with the navigation keys.\nCycle through the weapons using the star key. All weapons apart from dynamite must be aimed using up and down on the navigational keys.Once aim is selected, hold the D-pad centre to select power. When the key is released, the weapon will be fired.";
                    }

                    wrapText(this.helpLines, this.helpText, screenWidth - 6);
                    this.state = 6;
                } else if (this.state != 0) {
                    // Level loading: old theme sprites are released before new ones load, and
                    // fresh teams are built before startRound sets them up. The move to 2 and then
                    // 1 gives one frame before play starts.
                    if (this.state == 5) {
                        this.unloadLevel();
                        loadTheme();
                        this.teams[0] = new ItemGroup(true, 0, 2);
                        this.teams[1] = new ItemGroup(false, 1, 2);
                        this.startRound(this.midlet.playerVsPlayer);
                        this.state = 2;
                    } else if (this.state == 2) {
                        this.state = 1;
                    } else if (this.state == 1) {
                        if (this.movingLeft) {
                            // The camera target stays 25 px inside half a screen from each end; on
                            // a 176-wide screen, aimX may not go below 63.
                            if (this.aimX > -30 + screenWidth / 2 + 5) {
                                this.aimX -= 3;
                            }

                            this.terrain.updateCamera(this.aimX, this.aimY);
                        }

                        if (this.movingRight) {
                            if (this.aimX < Terrain.width - screenWidth / 2 + 30 - 5) {
                                this.aimX += 3;
                            }

                            this.terrain.updateCamera(this.aimX, this.aimY);
                        }

                        // Keeps wasShown in step with the canvas visibility.
                        if (!this.isShown() && this.wasShown) {
                            this.wasShown = false;
                        } else if (this.isShown() && !this.wasShown) {
                            this.wasShown = true;
                        }

                        this.terrain.applyCamera();
                        // Called between the costlier steps so the gap between calls stays short;
                        // only a stall of more than 3 s is then taken off the turn clock.
                        this.updateTurnTimer();
                        if (!inputLocked) {
                            this.updateTurnTimer();
                            this.updateParticles();
                            this.updateTurnTimer();

                            int index;
                            for (index = 0; index < this.teams.length; ++index) {
                                this.teams[index].updateAll();
                            }

                            // Shots update after both teams, in the same frame.
                            ShotController.update();

                            for (index = 0; index < this.cloudX.length; ++index) {
                                if (wind > 0) {
                                    // Clouds drift by tick divided by 8, 7 or 6 (wind above 0) or
                                    // by 8, 9 or 10 (otherwise), wrapped over the terrain width
                                    // plus sprite width plus 60 and shifted 30 px left. For base
                                    // 100, tick 160 and index 0: 100 + 20 = 120 - 30 = 90. Both
                                    // branches add a growing offset; the wind sign changes only
                                    // the speed.
                                    this.cloudX[index] = (this.cloudBaseX[index] + tick / (8 - index % 3)) % (Terrain.width + cloudSprite.frameWidth + 60) - 30;
                                } else {
                                    this.cloudX[index] = (this.cloudBaseX[index] + tick / (8 + index % 3)) % (Terrain.width + cloudSprite.frameWidth + 60) - 30;
                                }
                            }

                            this.updateTurnTimer();

                            for (index = 0; index < this.teams.length; ++index) {
                                // As soon as any team has nothing left, the game moves to the
                                // result state; the loop still checks the other team in this
                                // frame.
                                if (this.teams[index].allDone()) {
                                    this.state = 4;
                                    playSound(2);
                                }
                            }

                            if (this.turnEnding) {
                                boolean allReady = true;

                                for (int team = 0; team < this.teams.length; ++team) {
                                    // Each frame of a turn end resets every active item's facing
                                    // and checks that all items report ready.
                                    for (int item = 0; item < this.teams[team].activeItems.length; ++item) {
                                        this.teams[team].activeItems[item].resetFacing();
                                        if (!this.teams[team].activeItems[item].isReady()) {
                                            allReady = false;
                                        }
                                    }
                                }

                                if (allReady) {
                                    if (this.turnEndStartTime == -1L) {
                                        this.turnEndStartTime = AntWar.elapsedMillis();
                                    }

                                    // The handover comes 1 s after everything is ready, or at once
                                    // when the turn end was not held.
                                    if (AntWar.elapsedMillis() - this.turnEndStartTime > 1000L || !this.stillHeld) {
                                        // The new current team's current item is deactivated
                                        // before it advances, and then every team's states are
                                        // cleared.
                                        this.currentTeam ^= 1;
                                        this.teams[this.currentTeam].deactivateCurrent();
                                        this.teams[this.currentTeam].advance();

                                        for (index = 0; index < this.teams.length; ++index) {
                                            this.teams[index].clearStates();
                                        }

                                        // Each new turn gets a fresh wind in -256..255 and
                                        // restarts both turn clocks.
                                        wind = Math.abs(this.random.nextInt()) % 512 - 256;
                                        this.turnEnding = false;
                                        this.turnStartTime = AntWar.elapsedMillis();
                                        this.lastTickTime = this.turnStartTime;
                                    }
                                }
                            }
                        }

                        this.frameReady = true;
                    }
                }

                this.repaint();
                this.serviceRepaints();
                long frameTime = System.currentTimeMillis() - this.lastFrameTime;
                // A pass that took 30 ms sleeps 70 ms; one of 100 ms or more does not sleep, so
                // the rate never goes above 10 frames a second.
                if (frameTime < 100L) {
                    this.sleepFor(100L - frameTime);
                }

                this.lastFrameTime = System.currentTimeMillis();
            }
        } catch (Exception ignored) {
        }
    }

    public void sleepFor(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ignored) {
        }

    }

    /**
     * Draws whatever the current state calls for. The help page, the splash with its load bar, the
     * play view with HUD and the result message each have their own branch. States 5 and 7 share a
     * "Please wait" bar, and 2 and 0 draw nothing.
     */
    public void paint(Graphics screen) {
        try {
            this.graphics = screen;
            if (this.state == 6) {
                this.graphics.setFont(this.textFont);
                this.drawHelpScreen(this.graphics, null, "");
            } else {
                String text;
                if (this.state != 5 && this.state != 7) {
                    if (this.state == 3) {
                        this.graphics.setColor(0, 0, 0);
                        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        if (this.splashImage != null) {
                            this.graphics.drawImage(this.splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                        }

                        // Clamping to 25 keeps the fill, at 4 px per unit, inside the 100 px
                        // outline.
                        if (this.loadProgress > 25) {
                            this.loadProgress = 25;
                        }

                        this.graphics.setColor(0xff0000);
                        this.graphics.fillRect(screenWidth / 2 - 50, 25 * screenHeight / 128, this.loadProgress * 4, 4);
                        this.graphics.setColor(200, 200, 200);
                        this.graphics.drawRect(screenWidth / 2 - 50, 25 * screenHeight / 128, 100, 4);
                        this.graphics.setColor(0xffffff);
                        // frameCount / 4 % 2 flips every four frames, so the prompt blinks at
                        // about 400 ms on and 400 ms off.
                        if (readyToStart && this.frameCount / 4 % 2 == 0) {
                            this.graphics.drawString("press any key", screenWidth >> 1, screenHeight - 40, Graphics.TOP | Graphics.HCENTER);
                        }
                    } else if (this.state != 2) {
                        if (this.state == 1) {
                            this.updateTurnTimer();
                            if (!this.frameReady) {
                                this.graphics.setColor(0xffffff);
                                this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                return;
                            }

                            // A full-screen clip is restored first, since the message and help
                            // drawing leave narrower clips behind.
                            this.graphics.setClip(0, 0, screenWidth, screenHeight);
                            this.windGraphics = this.windImage.getGraphics();
                            if (!this.frameReady) {
                                this.graphics.setColor(0xffffff);
                                this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                return;
                            }

                            // Draw order sets the layering: sky, terrain, back water row, the
                            // waiting team, then the current team on top, particles, shots,
                            // clouds, and the front water row.
                            if (this.frameStep == 0) {
                                this.graphics.setColor(93, 191, 227);
                                this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                this.terrain.paint(this.graphics);

                                int index;
                                // Enough tiles to cover 360 px plus four more. With 32-px tiles
                                // that is 15 tiles starting 32 px left of the camera. This back
                                // row scrolls at half speed and sits 6 px higher.
                                for (index = 0; index < 360 / waterTile.frameWidth + 4; ++index) {
                                    waterTile.setPosition(-32 + Terrain.cameraX - tick / 2 % waterTile.frameWidth + index * waterTile.frameWidth, Terrain.cameraY + Terrain.height - waterTile.frameHeight - 6 + 10);
                                    waterTile.paint(this.graphics);
                                }

                                this.updateTurnTimer();

                                for (index = 0; index < this.teams.length; ++index) {
                                    if (index != this.currentTeam) {
                                        this.teams[index].render(this.graphics);
                                    }
                                }

                                this.teams[this.currentTeam].render(this.graphics);
                                this.drawParticles(this.graphics);
                                ShotController.render(this.graphics);

                                for (index = 0; index < this.cloudX.length; ++index) {
                                    // World positions plus the camera offset give screen
                                    // positions; particles and water use the same rule.
                                    cloudSprite.setPosition(this.cloudX[index] + Terrain.cameraX, this.cloudY[index] + Terrain.cameraY);
                                    cloudSprite.paint(this.graphics);
                                }

                                for (index = 0; index < 360 / waterTile.frameWidth + 4; ++index) {
                                    waterTile.setPosition(-32 + Terrain.cameraX - tick % waterTile.frameWidth + index * waterTile.frameWidth, Terrain.cameraY + Terrain.height - waterTile.frameHeight + 10);
                                    waterTile.paint(this.graphics);
                                }

                                this.updateTurnTimer();
                                Worm.labelSprite.setPosition(2, 4);
                                Worm.labelSprite.paint(this.graphics);
                                // Energy of the current team's current item, drawn with the digit
                                // font beside the label sprite.
                                text = this.teams[this.currentTeam].current().getEnergy() + "";
                                drawText(this.graphics, text, 16, 3);
                                this.savedClipX = this.graphics.getClipX();
                                this.savedClipY = this.graphics.getClipY();
                                this.savedClipWidth = this.graphics.getClipWidth();
                                this.savedClipHeight = this.graphics.getClipHeight();
                                // The sheet holds five icons side by side. Clipping to one icon
                                // width and shifting the sheet left by selectedIcon widths shows
                                // just one icon: with 20-px icons and selectedIcon 2, sheet pixels
                                // 40..59 appear.
                                int iconWidth = ShotController.spriteSheet.getWidth() / 5;
                                this.graphics.setClip(screenWidth - iconWidth, 2, iconWidth, 19);
                                this.graphics.drawImage(ShotController.spriteSheet, screenWidth - iconWidth - selectedIcon * iconWidth, 2, Graphics.TOP | Graphics.LEFT);
                                if (selectedIcon > 0) {
                                    drawText(this.graphics, Integer.toString(selectedCount), screenWidth - iconWidth - 7, 3);
                                }

                                this.graphics.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
                                int boxX = 5;
                                int boxWidth = 35;
                                int boxHeight = 18;
                                int boxY = screenHeight - boxHeight - 5;
                                this.updateTurnTimer();
                                // The timer and wind gauge are shown only while the player is
                                // aiming: no shot in flight and no turn handover.
                                if (!ShotController.isShotActive() && !this.turnEnding) {
                                    this.graphics.setColor(0, 0, 0);
                                    this.graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 6, 6);
                                    this.graphics.setColor(0, 0, 0);
                                    this.graphics.fillRoundRect(boxX, boxY - 7, boxWidth, 9, 6, 6);
                                    this.graphics.setColor(0x803c00);
                                    this.graphics.drawRoundRect(boxX + 2, boxY + 2 - 7, boxWidth - 4, 7, 6, 6);
                                    this.graphics.drawRoundRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4, 6, 6);
                                    // Centres the seconds in the 35-px box; "30" measures 18 px,
                                    // so it starts at 5 + 17 / 2 = 13.
                                    drawText(this.graphics, "" + this.turnSecondsLeft,
                                            boxX + (boxWidth - measureText("" + this.turnSecondsLeft)) / 2,
                                            1 + boxY + (boxHeight - 11) / 2);
                                    this.windGraphics.setColor(0, 0, 0);
                                    this.windGraphics.fillRect(0, 0, this.windImage.getWidth(), this.windImage.getHeight());
                                    // Gauge length is |wind| / 16 clamped to 1..15 px; wind 200
                                    // gives 12. The clip grows right from x 15 for positive wind
                                    // and left of x 15 otherwise.
                                    int windStrength = Math.abs(wind) >> 4;
                                    if (windStrength > 0xf) {
                                        windStrength = 0xf;
                                    }

                                    if (windStrength < 1) {
                                        windStrength = 1;
                                    }

                                    int arrowX;
                                    if (wind > 0) {
                                        this.windGraphics.setClip(0xf, 0, windStrength, this.windImage.getHeight());

                                        for (arrowX = 5; arrowX < 30; arrowX += 5) {
                                            // Arrows repeat every 5 px and shift with tick / 2 %
                                            // 5, so they seem to move inside the fixed clip.
                                            windArrowRight.setPosition(arrowX + tick / 2 % 5, 0);
                                            windArrowRight.paintSimple(this.windGraphics);
                                        }
                                    } else {
                                        this.windGraphics.setClip(0xf - windStrength, 0, windStrength, this.windImage.getHeight());

                                        for (arrowX = 0; arrowX < 20; arrowX += 5) {
                                            windArrowLeft.setPosition(arrowX - tick / 2 % 5, 0);
                                            windArrowLeft.paintSimple(this.windGraphics);
                                        }
                                    }

                                    this.graphics.drawImage(this.windImage, 8, screenHeight - 27, Graphics.TOP | Graphics.LEFT);
                                }

                                int indicatorFrame = 0;
                                // Frame 2 marks a current team that the phone plays, but only when
                                // the phone plays either team. Otherwise frame 1 marks a current team
                                // that is not primary.
                                if (!this.teams[0].playerControlled || !this.teams[1].playerControlled) {
                                    indicatorFrame = 0;
                                    if (!this.teams[this.currentTeam].playerControlled) {
                                        indicatorFrame = 2;
                                    }
                                } else {
                                    indicatorFrame = 0;
                                    if (!this.teams[this.currentTeam].primary) {
                                        indicatorFrame = 1;
                                    }
                                }

                                this.updateTurnTimer();
                                // The indicator is lit for about 256 ms of every 512 ms, and only
                                // during the first 3 s of a turn.
                                if (AntWar.elapsedMillis() % 512L > 256L && AntWar.elapsedMillis() - this.turnStartTime < 3000L) {
                                    turnIndicator.setFrame(indicatorFrame);
                                    turnIndicator.setPosition(screenWidth - turnIndicator.frameWidth - 2, screenHeight - turnIndicator.frameHeight - 2);
                                    turnIndicator.paint(this.graphics);
                                }
                            }

                            // Counted only on painted play frames, so cloud, water and arrow
                            // animation pauses with the view.
                            ++tick;
                        } else if (this.state == 4) {
                            // The winner text is chosen only by whether team 1 has anything left.
                            if (this.teams[1].allDone()) {
                                text = "Red team won";
                            } else {
                                text = "Blue team won";
                            }

                            this.drawCenteredMessage(this.graphics, text);
                        }
                    }
                } else {
                    // Loading screen for level loading (5) and help text preparation (7); wrapText
                    // and loadTheme raise loadProgress and repaint to move this bar.
                    this.graphics.setColor(0, 0, 0);
                    this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (this.loadProgress > 25) {
                        this.loadProgress = 25;
                    }

                    this.graphics.setColor(0xfcb24c);
                    this.graphics.fillRoundRect(screenWidth / 2 - 50, 25 * screenHeight / 128, this.loadProgress * 4, 5, 5, 5);
                    this.graphics.setColor(200, 200, 200);
                    this.graphics.drawRoundRect(screenWidth / 2 - 50, 25 * screenHeight / 128, 100, 5, 5, 5);
                    this.graphics.setColor(0xffffff);
                    text = "Please wait";
                    this.graphics.setFont(this.font);
                    this.graphics.drawString(text, screenWidth >> 1, screenHeight - 40, Graphics.TOP | Graphics.HCENTER);
                }
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Draws a white box, four font lines high and 8 px wider than the text, with a 1 px offset
     * shadow and a border, centred on screen. The message is then drawn in colour bands. The full
     * clip is restored at the end because the band drawing leaves the last band's clip set.
     */
    public void drawCenteredMessage(Graphics target, String message) {
        target.setFont(this.font);
        int boxWidth = this.font.stringWidth(message) + 8;
        int boxHeight = this.font.getHeight() * 4;
        int boxX = (screenWidth - boxWidth) / 2;
        int boxY = (screenHeight - boxHeight) / 2;
        target.setColor(0);
        target.drawRect(boxX + 1, boxY + 1, boxWidth, boxHeight);
        target.setColor(0xffffff);
        target.fillRect(boxX, boxY, boxWidth, boxHeight);
        target.setColor(0);
        target.drawRect(boxX, boxY, boxWidth, boxHeight);
        target.setColor(0);
        this.drawColorCycleText(target, message);
        target.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the centred message eight times, each clipped to one eighth of its height and in the
     * next rainbow colour, giving stripes. With a 16-px font each band is 2 px.
     */
    public void drawColorCycleText(Graphics target, String message) {
        int band = 0;
        int textHeight = this.font.getHeight();
        int textWidth = this.font.stringWidth(message);
        int textX = (screenWidth - textWidth) / 2;
        int textY = (screenHeight - textHeight) / 2;
        // Draw the text in eight horizontal bands, each in the next colour
        do {
            target.setClip(textX, textY + band * textHeight / 8, textWidth, textHeight / 8);
            target.setColor(rainbowColors[this.colorIndex]);
            target.drawString(message, textX, textY, Graphics.TOP | Graphics.LEFT);
            this.colorIndex = (this.colorIndex + 1) % rainbowColors.length;
        } while (++band < 8);

        // The loop moved the index 8 places; stepping back 7 leaves a net move of one per call.
        // Starting at 3: after the loop 11, then (11 - 7) % 12 = 4. A negative remainder is
        // brought back into 0..11.
        this.colorIndex = (this.colorIndex - 8 + 1) % rainbowColors.length;
        if (this.colorIndex < 0) {
            this.colorIndex += rainbowColors.length;
        }
    }

    /**
     * If more than 3 s passed since the last call, the gap is added to both turn start times so
     * the stall is not counted against the turn, and the seconds left are recomputed from
     * Worm.turnStartTime. Every call stamps lastTickTime.
     */
    public void updateTurnTimer() {
        if (System.currentTimeMillis() - this.lastTickTime > 3000L) {
            this.turnStartTime += System.currentTimeMillis() - this.lastTickTime;
            Worm.turnStartTime += System.currentTimeMillis() - this.lastTickTime;
            this.turnSecondsLeft = 30 - (int) (System.currentTimeMillis() - Worm.turnStartTime) / 1000;
        }

        this.lastTickTime = System.currentTimeMillis();
    }

    public void loadSplash() {
        try {
            this.splashImage = Image.createImage(resourceDir + "/splash.png");
        } catch (Exception ignored) {
        }
    }

    /**
     * Cuts the 16-px-high icon sheet into eight 16x16 immutable images by drawing it shifted 16 px
     * left per frame. It keeps them in the iconFrame fields, then drops the array and the sheet
     * and asks for garbage collection.
     */
    public void splitIcons() {
        Image[] frames;
        try {
            if (this.iconSheet == null) {
                this.iconSheet = Image.createImage("/icons.png");
            }
        } catch (Exception ignored) {
        }

        frames = new Image[8];
        this.iconFrames = new Image[8];

        for (int frame = 0; frame < this.iconFrames.length; ++frame) {
            frames[frame] = Image.createImage(16, 16);
            Graphics frameGraphics = frames[frame].getGraphics();
            frameGraphics.drawImage(this.iconSheet, -16 * frame, 0, Graphics.TOP | Graphics.LEFT);
            // Image.createImage(Image) gives an immutable copy of the mutable frame it just drew.
            this.iconFrames[frame] = Image.createImage(frames[frame]);
        }

        this.iconFrame0 = this.iconFrames[0];
        this.iconFrame1 = this.iconFrames[1];
        this.iconFrame2 = this.iconFrames[2];
        this.iconFrame3 = this.iconFrames[3];
        this.iconFrame4 = this.iconFrames[4];
        this.iconFrame5 = this.iconFrames[5];
        this.iconFrame6 = this.iconFrames[6];
        this.iconFrame7 = this.iconFrames[7];
        this.iconFrames[0] = null;
        this.iconFrames[1] = null;
        this.iconFrames[2] = null;
        this.iconFrames[3] = null;
        this.iconFrames[4] = null;
        this.iconFrames[5] = null;
        this.iconFrames[6] = null;
        this.iconFrames[7] = null;
        this.iconFrames = null;
        this.iconSheet = null;
        System.gc();
    }

    /**
     * Loads the worm, label, grave, water and wind-arrow sprites. Between steps it forces a paint
     * so the splash bar moves: 1 + 3 + 1 + 1 units, then it jumps to the full 25.
     */
    public void loadSprites() {
        try {
            this.repaint();
            this.serviceRepaints();
            ++this.loadProgress;
            Worm.bodySprite = new AnimatedSprite(resourceDir + "/wl_s.png", 2);
            Worm.armSprite = new AnimatedSprite(resourceDir + "/wb_s.png", 8);
            this.repaint();
            this.serviceRepaints();
            this.loadProgress += 3;
            Worm.labelSprite = new AnimatedSprite(resourceDir + "/mc.png", 1);
            Worm.graveSprite = new AnimatedSprite(resourceDir + "/rip.png", 1);
            this.repaint();
            this.serviceRepaints();
            ++this.loadProgress;
            waterTile = new AnimatedSprite(resourceDir + "/water.png", 1);
            this.repaint();
            this.serviceRepaints();
            ++this.loadProgress;
            windArrowRight = new AnimatedSprite(resourceDir + "/wr.png", 1);
            windArrowLeft = new AnimatedSprite(resourceDir + "/wb.png", 1);
            if (soundEnabled) {
                playSound(0);
            }

            this.repaint();
            this.serviceRepaints();
            this.loadProgress = 25;
        } catch (Exception ignored) {
        }

    }

    /**
     * Drops the current theme's stamp and crater sprites before loadTheme replaces them, so old
     * and new are not held at once.
     */
    public void unloadLevel() {
        Terrain.stamp = null;
        Terrain.crater = null;
        System.gc();
    }

    /**
     * Picks one of four terrain themes and one of two crater variants and loads their images. The
     * shared weapon, HUD and font sprites load only if any of them is still null, so a single
     * missing one causes all of them to reload. Progress rises by 16 units across those steps and
     * then jumps to 25.
     */
    public void loadTheme() {
        try {
            Terrain.theme = this.randomInt(TERRAIN_THEME_COUNT);
            // randomInt already gives 0..3 here, so this fallback to theme 1 only takes effect if
            // the count changes.
            if (Terrain.theme < 0 || Terrain.theme > TERRAIN_THEME_COUNT - 1) {
                Terrain.theme = 1;
            }

            this.themeVariant = this.randomInt(2);
            switch (Terrain.theme) {
                case 0:
                    Terrain.stamp = new AnimatedSprite(resourceDir + "/txt_s.png", 1);
                    if (this.themeVariant == 0) {
                        Terrain.crater = new AnimatedSprite(resourceDir + "/en_s1.png", 1);
                    } else {
                        Terrain.crater = new AnimatedSprite(resourceDir + "/en_s2.png", 1);
                    }
                    break;
                case 1:
                    Terrain.stamp = new AnimatedSprite(resourceDir + "/txt_d.png", 1);
                    if (this.themeVariant == 0) {
                        Terrain.crater = new AnimatedSprite(resourceDir + "/en_d1.png", 1);
                    } else {
                        Terrain.crater = new AnimatedSprite(resourceDir + "/en_d2.png", 1);
                    }
                    break;
                case 2:
                    Terrain.stamp = new AnimatedSprite(resourceDir + "/txt_r.png", 1);
                    if (this.themeVariant == 0) {
                        Terrain.crater = new AnimatedSprite(resourceDir + "/en_r1.png", 1);
                    } else {
                        Terrain.crater = new AnimatedSprite(resourceDir + "/en_r2.png", 1);
                    }
                    break;
                case 3:
                    Terrain.stamp = new AnimatedSprite(resourceDir + "/txt_h.png", 1);
                    if (this.themeVariant == 0) {
                        Terrain.crater = new AnimatedSprite(resourceDir + "/en_h1.png", 1);
                    } else {
                        Terrain.crater = new AnimatedSprite(resourceDir + "/en_h2.png", 1);
                    }
            }

            if (Worm.gunSprite == null || cloudSprite == null || turnIndicator == null || glyphSprite == null || ShotController.ballSprite == null || ShotController.targetSprite == null || ShotController.rocketSprite == null || ShotController.missileSprite == null || ShotController.clusterSprite == null || ShotController.bombSprite == null || ShotController.spriteSheet == null || Worm.aimSprite == null || ShotController.flashSprite == null) {
                ShotController.flashSprite = new AnimatedSprite(resourceDir + "/exp.png", 3);
                Worm.aimSprite = new AnimatedSprite(resourceDir + "/a_s.png", 2);
                ShotController.spriteSheet = Image.createImage(resourceDir + "/icons.png");
                ShotController.ballSprite = new AnimatedSprite(resourceDir + "/w_ct_s.png", 3);
                this.repaint();
                this.serviceRepaints();
                this.loadProgress += 3;
                ShotController.targetSprite = new AnimatedSprite(resourceDir + "/w_d_s.png", 2);
                this.repaint();
                this.serviceRepaints();
                this.loadProgress += 2;
                ShotController.rocketSprite = new AnimatedSprite(resourceDir + "/w_r_s.png", 18);
                this.repaint();
                this.serviceRepaints();
                this.loadProgress += 2;
                ShotController.missileSprite = new AnimatedSprite(resourceDir + "/w_m_s.png", 18);
                this.repaint();
                this.serviceRepaints();
                this.loadProgress += 2;
                ShotController.clusterSprite = new AnimatedSprite(resourceDir + "/w_c_s.png", 18);
                this.repaint();
                this.serviceRepaints();
                this.loadProgress += 2;
                ShotController.bombSprite = new AnimatedSprite(resourceDir + "/w_g_s.png", 9);
                this.repaint();
                this.serviceRepaints();
                this.loadProgress += 2;
                glyphSprite = new AnimatedSprite(resourceDir + "/font.png", 10);
                turnIndicator = new AnimatedSprite(resourceDir + "/p1p2.png", 3);
                cloudSprite = new AnimatedSprite(resourceDir + "/cld.png", 1);
                this.repaint();
                this.serviceRepaints();
                this.loadProgress += 3;
                Worm.gunSprite = new AnimatedSprite(resourceDir + "/c_s.png", 2);
                this.repaint();
                this.serviceRepaints();
                this.loadProgress = 25;
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Returns a value in 0..bound-1 for a positive bound. Java's % keeps the dividend's sign, so
     * for example -7 % 4 = -3 becomes 1. A bound of 0 throws ArithmeticException.
     */
    public int randomInt(int bound) {
        int value = this.random.nextInt() % bound;
        if (value < 0) {
            value += bound;
        }

        return value;
    }

    /**
     * Draws the scrolling text page: a green screen, a white top bar with the title, optional
     * labels at the bottom corners, an up marker only once scrolled, and always a down marker. It
     * then shows at most linesPerPage lines from helpScroll, each lineHeight apart. paint passes
     * null and "", so only an empty right label is drawn.
     */
    public void drawHelpScreen(Graphics target, String leftLabel, String rightLabel) {
        target.setColor(32768);
        target.setClip(0, 0, screenWidth, screenHeight);
        target.fillRect(0, 0, screenWidth, screenHeight);
        target.setColor(0xffffff);
        target.fillRect(0, 0, screenWidth, topBarHeight);
        if (leftLabel != null) {
            target.drawString(leftLabel, 2, screenHeight - margin, Graphics.TOP | Graphics.LEFT);
        }

        if (rightLabel != null) {
            target.drawString(rightLabel, screenWidth - 2, screenHeight - margin, Graphics.TOP | Graphics.RIGHT);
        }

        if (this.helpScroll > 0) {
            this.drawMarker(UP, screenWidth / 2, topBarHeight + 2, target);
        }

        // With the constructor's sizes and 12 lines per page, this y is 14 + 20 + 168 - 2 = 200.
        this.drawMarker(DOWN, screenWidth / 2, lineHeight + 2 * margin + linesPerPage * lineHeight - 2, target);
        target.setColor(32768);
        String title = "Help";
        if (this.showAbout) {
            title = "About";
        }

        target.drawString(title, screenWidth / 2, 4, Graphics.TOP | Graphics.HCENTER);
        target.setColor(2936364);

        for (int line = this.helpScroll; line < this.helpScroll + linesPerPage && line < this.helpLines.size(); ++line) {
            target.drawString((String) this.helpLines.elementAt(line), 4, topBarHeight + margin + lineHeight * (line - this.helpScroll), Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Direction UP draws a six-row triangle pointing up from y, and DOWN one pointing down.
     * These match the game-action codes used for scrolling.
     */
    private void drawMarker(int direction, int x, int y, Graphics target) {
        target.setColor(0xffffff);
        int row;
        if (direction == UP) {
            for (row = 0; row < 6; ++row) {
                // Row r spans 2r + 1 pixels, so the triangle widens downward from its tip at y.
                target.drawLine(x - row, y + row, x + row, y + row);
            }
        }

        // A direction that is neither UP nor DOWN draws nothing.
        if (direction != DOWN) {
            return;
        } else {
            for (row = 0; row < 6; ++row) {
                target.drawLine(x - row, y - row, x + row, y - row);
            }

        }
    }

    /**
     * Fills lines with text broken to fit maxLineWidth in textFont. scanPos is the last accepted
     * break and lineStart the start of the line being built. Each emitted line bumps loadProgress,
     * with a repaint every fifth one so the loading bar moves. Errors end the wrap with whatever
     * lines were made.
     */
    public void wrapText(Vector lines, String text, int maxLineWidth) {
        try {
            lines.removeAllElements();
            int scanPos = 0;
            int lineStart = 0;
            do {
                // Exit test: the final piece sets lineStart to length + 1.
                if (lineStart > text.length()) {
                    return;
                }

                int newlinePos = text.indexOf("\n", scanPos + 1);
                // A newline is taken as a break only if all the text from lineStart to it fits on
                // one line; the next line then starts after the newline.
                if (newlinePos >= 0 && textFont.stringWidth(text.substring(lineStart, newlinePos)) < maxLineWidth) {
                    scanPos = newlinePos;
                    lines.addElement(text.substring(lineStart, scanPos));
                    lineStart = scanPos + 1;
                } else {
                    // Otherwise the candidate line runs to the next space. With no space left it
                    // runs to the end, and spacePos is set to length + 1 to mark that.
                    int spacePos = text.indexOf(" ", scanPos + 1);
                    String word;
                    if (spacePos < 0) {
                        spacePos = text.length() + 1;
                        word = text.substring(lineStart);
                    } else {
                        word = text.substring(lineStart, spacePos);
                    }

                    // A candidate that fits, with a space still ahead, moves the break forward and
                    // keeps building the same line.
                    if (textFont.stringWidth(word) < maxLineWidth && spacePos <= text.length()) {
                        scanPos = spacePos;
                    } else {
                        // The last piece fits: scanPos becomes length + 1, the rest of the text is
                        // emitted, and lineStart passes the end. If it does not fit, the line ends
                        // at the last accepted space.
                        if (textFont.stringWidth(word) < maxLineWidth) {
                            scanPos = spacePos;
                        }

                        if (scanPos > text.length()) {
                            lines.addElement(text.substring(lineStart));
                        } else {
                            lines.addElement(text.substring(lineStart, scanPos));
                        }

                        // lineStart lands on the space itself, so wrapped lines after the first
                        // begin with a space.
                        lineStart = scanPos;
                        ++this.loadProgress;
                        if (this.loadProgress % 5 == 0) {
                            this.repaint();
                            this.serviceRepaints();
                        }
                    }
                }
            } while (true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Checks the store list first so that loadSettings does not create an empty store just by
     * looking.
     */
    private static boolean recordStoreExists() {
        String[] names = RecordStore.listRecordStores();
        if (names != null) {
            for (int index = 0; index < names.length; ++index) {
                if (storeName.equals(names[index])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads the settings into the cache and returns true. It returns false when the store is
     * absent or any read fails. Keys pass through writeSetting, so they are lower-cased and a
     * repeated key keeps the later data.
     */
    public static boolean loadSettings() {
        if (!recordStoreExists()) {
            return false;
        } else {
            try {
                RecordStore store = RecordStore.openRecordStore(storeName, true);
                int numRecords = store.getNumRecords();

                byte[] record;
                String key;
                // Pair i sits at record ids 2i+1 (key) and 2i+2 (data), which expects ids to run
                // from 1 without gaps. Six records give three pairs; an odd last record is
                // skipped.
                for (int index = 0; index < numRecords >> 1; ++index) {
                    record = store.getRecord((index << 1) + 0 + 1);
                    key = new String(record);
                    record = store.getRecord((index << 1) + 1 + 1);
                    writeSetting(key, record);
                }

                store.closeRecordStore();
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    /**
     * Writes the whole cache back. Existing pairs are overwritten in place and extra cache entries
     * are appended as new key and data records. It expects the cache to hold at least as many
     * entries as the store has pairs, as after loadSettings. Failures are silently dropped.
     */
    public static void saveSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            int numRecords = store.getNumRecords();
            // Each setting occupies two records: the key and the data
            int storedCount = numRecords / 2;

            String key;
            byte[] data;
            byte[] keyBytes;
            for (int index = 0; index < storedCount; ++index) {
                key = (String) storeKeys.elementAt(index);
                keyBytes = key.getBytes();
                data = (byte[]) storeData.elementAt(index);
                store.setRecord((index << 1) + 0 + 1, keyBytes, 0, keyBytes.length);
                store.setRecord((index << 1) + 1 + 1, data, 0, data.length);
            }

            for (int index = 0; index < storeKeys.size() - storedCount; ++index) {
                key = (String) storeKeys.elementAt(index + storedCount);
                keyBytes = key.getBytes();
                data = (byte[]) storeData.elementAt(index + storedCount);
                store.addRecord(keyBytes, 0, keyBytes.length);
                store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Lookup is case-insensitive, because keys are stored lower-cased. It returns the cached array
     * itself, or null.
     */
    public static byte[] findSetting(String keyName) {
        String key = keyName.toLowerCase();

        for (int index = 0; index < storeKeys.size(); ++index) {
            String stored = (String) storeKeys.elementAt(index);
            if (stored.equals(key)) {
                return (byte[]) storeData.elementAt(index);
            }
        }

        return null;
    }

    /**
     * Decodes five bytes: a big-endian int and a check byte. It returns 0 when the key is missing
     * or the check fails, so a stored 0 and a bad record look alike. The data must be at least 5
     * bytes long.
     */
    public static int readSettingInt(String keyName) {
        byte[] data = findSetting(keyName);
        if (data != null) {
            // Bytes are signed in Java; adding 256 to negatives gives 0..255.
            int byte0 = data[0] >= 0 ? data[0] : data[0] + 256;
            int byte1 = data[1] >= 0 ? data[1] : data[1] + 256;
            int byte2 = data[2] >= 0 ? data[2] : data[2] + 256;
            int byte3 = data[3] >= 0 ? data[3] : data[3] + 256;
            // The fifth byte is a checksum over the low nibbles
            if (0xF - (byte0 & 0xF) + (64 - (byte1 & 0xF)) + (32 - (byte2 & 0xF)) + (0xF - (byte3 & 0xF)) != (data[4] >= 0 ? data[4] : data[4] + 256)) {
                return 0;
            } else {
                // A first byte of 128 or more shifts into the sign bit, so negative ints
                // round-trip.
                return (byte0 << 24) + (byte1 << 16) + (byte2 << 8) + (byte3 << 0);
            }
        } else {
            return 0;
        }
    }

    /**
     * Encodes value as four big-endian bytes plus the check byte that readSettingInt expects. It
     * only updates the cache; saveSettings must run to persist it.
     */
    public static void writeSettingInt(String keyName, int value) {
        byte byte0 = (byte) (value >> 24 & 0xFF);
        byte byte1 = (byte) (value >> 16 & 0xFF);
        byte byte2 = (byte) (value >> 8 & 0xFF);
        byte byte3 = (byte) (value >> 0 & 0xFF);
        byte[] data = new byte[5];
        data[0] = byte0;
        data[1] = byte1;
        data[2] = byte2;
        data[3] = byte3;
        data[4] = (byte) (0xF - (byte0 & 0xF) + (64 - (byte1 & 0xF)) + (32 - (byte2 & 0xF)) + (0xF - (byte3 & 0xF)) & 0xFF);
        writeSetting(keyName, data);
    }

    /**
     * Replaces the data for an existing lower-cased key, or appends a new pair. The array is
     * stored by reference.
     */
    public static void writeSetting(String keyName, byte[] dataValue) {
        String key = keyName.toLowerCase();

        for (int index = 0; index < storeKeys.size(); ++index) {
            String stored = (String) storeKeys.elementAt(index);
            if (stored.equals(key)) {
                storeData.setElementAt(dataValue, index);
                return;
            }
        }

        storeKeys.addElement(key);
        storeData.addElement(dataValue);
    }

    /**
     * Sets up weather by terrain colour: 15 small particles for colour 0, 7 larger ones for
     * colours 2 and 3, and none otherwise. Each particle starts at a random point inside the
     * terrain.
     */
    public void initParticles(Terrain level) {
        this.particleCount = 0;
        int index;
        if (Terrain.colorIndex == 0) {
            this.particleCount = 15;
            this.particleX = new int[this.particleCount];
            this.particleY = new int[this.particleCount];
            this.particleSprite = new AnimatedSprite(resourceDir + "/p_s.png", 1);

            for (index = 0; index < this.particleCount; ++index) {
                this.particleX[index] = Math.abs(this.random.nextInt()) % Terrain.width;
                this.particleY[index] = Math.abs(this.random.nextInt()) % Terrain.height;
            }
        } else if (Terrain.colorIndex == 2 || Terrain.colorIndex == 3) {
            this.particleCount = 7;
            this.particleX = new int[this.particleCount];
            this.particleY = new int[this.particleCount];
            this.particleSprite = new AnimatedSprite(resourceDir + "/p_l.png", 1);

            for (index = 0; index < this.particleCount; ++index) {
                this.particleX[index] = Math.abs(this.random.nextInt()) % Terrain.width;
                this.particleY[index] = Math.abs(this.random.nextInt()) % Terrain.height;
            }
        }

    }

    public void updateParticles() {
        for (int index = 0; index < this.particleCount; ++index) {
            if (Terrain.colorIndex == 0) {
                if (wind < 0) {
                    // (r & 7) - 4 gives -4..3 of jitter, biased 2 px toward the wind for colour 0
                    // and 4 px for colours 2 and 3. With positive wind and colour 0 a particle
                    // moves -2..5 px.
                    this.particleX[index] += (Math.abs(this.random.nextInt()) & 7) - 4 - 2;
                } else {
                    this.particleX[index] += (Math.abs(this.random.nextInt()) & 7) - 4 + 2;
                }
            } else if (Terrain.colorIndex == 2 || Terrain.colorIndex == 3) {
                if (wind < 0) {
                    this.particleX[index] += (Math.abs(this.random.nextInt()) & 7) - 4 - 4;
                } else {
                    this.particleX[index] += (Math.abs(this.random.nextInt()) & 7) - 4 + 4;
                }
            }

            // Each particle falls 0..3 px per frame and, once below the terrain, starts again 5 px
            // above it at a random X.
            this.particleY[index] += Math.abs(this.random.nextInt()) & 3;
            if (this.particleY[index] > Terrain.height) {
                this.particleX[index] = Math.abs(this.random.nextInt()) % Terrain.width;
                this.particleY[index] = -5;
            }
        }

    }

    /**
     * Draws every particle with the one shared sprite. Its animationTick rises once per particle
     * drawn, so neighbouring particles show different frames.
     */
    public void drawParticles(Graphics target) {
        for (int index = 0; index < this.particleCount; ++index) {
            this.particleSprite.setPosition(this.particleX[index] + Terrain.cameraX, this.particleY[index] + Terrain.cameraY);
            this.particleSprite.setFrame(((this.particleSprite.animationTick++ >> 1) + 1) % this.particleSprite.frameCount);
            this.particleSprite.paint(target);
        }

    }

    /**
     * Width in pixels that drawText will use: 9 for each digit, 6 for '1', 4 for a space, and 0
     * for any other character. "30" is 18 and "15" is 15. The advance rules must match drawText.
     */
    public static int measureText(String text) {
        int total = 0;

        for (int pos = 0; pos < text.length(); ++pos) {
            if (text.charAt(pos) != ' ') {
                for (int glyph = 0; glyph < glyphChars.length; ++glyph) {
                    if (glyphChars[glyph] == text.charAt(pos)) {
                        glyphAdvance = 9;
                        if (glyph == 1) {
                            glyphAdvance = 6;
                        }

                        total += glyphAdvance;
                        break;
                    }
                }
            } else {
                total += 4;
            }
        }

        return total;
    }

    /**
     * Draws digits from glyphSprite left to right at y, with the same advances as measureText.
     * Characters other than digits and spaces are skipped without moving.
     */
    public static void drawText(Graphics g, String text, int x, int y) {
        int cx = x;

        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) != ' ') {
                for (int j = 0; j < glyphChars.length; ++j) {
                    if (glyphChars[j] == text.charAt(i)) {
                        glyphSprite.setPosition(cx, y);
                        glyphSprite.setFrame(j);
                        glyphSprite.paint(g);
                        glyphAdvance = 9;
                        if (j == 1) {
                            glyphAdvance = 6;
                        }

                        cx += glyphAdvance;
                        break;
                    }
                }
            } else {
                cx += 4;
            }
        }

    }

    /**
     * Returns -1, 0 or 1 by the sign of value; traceShot uses it for step directions.
     */
    public static int sign(int value) {
        return value >= 0 ? (value <= 0 ? 0 : 1) : -1;
    }

    /**
     * Walks the pixel line from (x0, y0) to (x1, y1) with an integer error term, stepping one
     * pixel along the longer axis. It tests each point, starting with the first, for terrain
     * collision. At the first hit it stores the point in hitX and hitY and returns true; if
     * nothing is hit they keep their old values.
     */
    public static boolean traceShot(int x0, int y0, int x1, int y1, Terrain terrain, Worm worm) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        int stepX = sign(dx);
        int stepY = sign(dy);
        int errY = absDy >> 1;
        int errX = absDx >> 1;
        int x = x0;
        int y = y0;

        if (terrain.collides(x, y, true, worm)) {
            hitX = x;
            hitY = y;
            return true;
        }

        // From (0, 0) to (4, 2): errX starts at 2 and gains 2 per step, and y moves each time it
        // reaches 4. The points visited are (1, 1), (2, 1), (3, 2), (4, 2), so the end point is
        // included.
        if (absDx >= absDy) {
            for (int i = 0; i < absDx; ++i) {
                errX += absDy;
                if (errX >= absDx) {
                    errX -= absDx;
                    y += stepY;
                }

                x += stepX;
                if (terrain.collides(x, y, true, worm)) {
                    hitX = x;
                    hitY = y;
                    return true;
                }
            }
        } else {
            for (int i = 0; i < absDy; ++i) {
                errY += absDx;
                if (errY >= absDy) {
                    errY -= absDy;
                    x += stepX;
                }

                y += stepY;
                if (terrain.collides(x, y, true, worm)) {
                    hitX = x;
                    hitY = y;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Each code gets its own note, two semitones apart, for 100 ms.
     */
    public static void playSound(int code) {
        // Code 0 plays MIDI note 60 and code 2 plays note 64, at volume 80; playback errors are
        // ignored.
        if (soundEnabled) {
            try {
                Manager.playTone(60 + code * 2, 100, 80);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Empty hook that startLoading calls before loadSprites.
     */
    public void onLoad() {
    }

}
