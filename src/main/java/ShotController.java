/*
 * Runs one shot at a time as static state. start stores the shot mode and turns power and angle
 * into fixed-point step values. Each update call advances the projectile, handles hits, fuses,
 * bounces and cluster splits, and calls explodeAt. render draws the projectile, its fading smoke
 * trail and the blasts, and through drawBlast it carves each crater into the terrain in stages.
 * The turn ends through endTurnIfIdle, which calls beginTurnEnd on the level only once no blast
 * slot is busy and the trail has faded, so render must keep running for a shot to finish. The
 * public sprite fields must be assigned before start or render is called.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ShotController
{
    /**
     * Values: 0 means no shot, 1 a moving projectile (modes 0 to 3, and 5 after a split), and 2 a
     * countdown fixed at the launch point (mode 4). update and isShotActive branch on this.
     */
    private static int phase = 0;
    private static int shotX, shotY;
    private static int prevShotX, prevShotY;
    public static AnimatedSprite rocketSprite;
    public static AnimatedSprite bombSprite;
    public static AnimatedSprite missileSprite;
    public static AnimatedSprite clusterSprite;
    public static AnimatedSprite ballSprite;
    public static AnimatedSprite targetSprite;
    private static Terrain terrain;
    private static int launchX, launchY;
    private static int airTime;
    private static int timeStep;
    /**
     * Per-projectile motion state, read with 16 fraction bits. Index 0 is the main shot, and
     * indices 0 to 3 are the four balls after a cluster split.
     */
    private static int yStep[] = new int[4];
    private static int xStep[] = new int[4];
    private static int yOffset[] = new int[4];
    private static int xOffset[] = new int[4];
    private static int yVelocity[] = new int[4];
    private static int gravityStep[] = new int[4];
    private static long startTime;
    private static int timer;
    /**
     * Shot kind: 0 uses rocketSprite, 1 missileSprite, 2 clusterSprite and splits into balls as
     * mode 5, 3 bombSprite, and 4 is the targetSprite countdown. Modes 0, 1, 3 and 4 become -1
     * after their blast, which leaves update waiting only for the effects to fade.
     */
    private static int mode;
    private static AntGameCanvas level;
    private static Random random = new Random();
    private static int ballX[] = new int[4];
    private static int ballY[] = new int[4];
    private static int offset[] = new int[4];
    private static boolean ballDone[] = new boolean[4];
    private static int slot;
    /**
     * Blast slots: blastTime holds the start time in milliseconds, or -1 when the slot is free;
     * render frees a slot when its animation ends.
     */
    private static int blastX[] = new int[4];
    private static int blastY[] = new int[4];
    private static long blastTime[] = new long[4];
    public static AnimatedSprite flashSprite;
    public static AnimatedSprite blastSprite;
    private static int power;
    private static int angle;
    private static int lastX;
    private static int lastY;
    private static int prevX;
    private static int prevY;
    private static int deltaX;
    private static int deltaY;
    private static int frame;
    private static int xComponent;
    private static int wind;
    /**
     * Ring of recent shot positions for the smoke trail. pointAge counts down by one per update
     * from 10.
     */
    private static int pointX[] = new int[15];
    private static int pointY[] = new int[15];
    private static int pointAge[] = new int[15];
    private static int curPoint;
    private static int stepCount;
    private static Worm shooter;
    /**
     * Milliseconds per blast animation frame; frames 0 to 70 last about 2.1 seconds.
     */
    private static int frameLength = 30;
    /**
     * Per-slot flags so the crater start, each crater step and the blast sound run once per blast;
     * render resets them when the slot is freed.
     */
    private static boolean first[] = {
        true, true, true, true
    };
    private static int progress[] = {
        0, 0, 0, 0
    };
    private static int targetSize[] = new int[4];
    private static boolean done2[] = {
        false, false, false, false
    };
    private static boolean done3[] = {
        false, false, false, false
    };
    private static boolean done4[] = {
        false, false, false, false
    };
    private static boolean done5[] = {
        false, false, false, false
    };
    public static Image spriteSheet;
    /**
     * Set when any worm takes blast damage, and cleared when a blast animation finishes.
     */
    public static boolean damaged = false;


    /**
     * Points blastSprite back at flashSprite and frees all four blast slots, so no leftover blast
     * keeps drawing or holds off endTurnIfIdle.
     */
    public static void reset()
    {
        blastSprite = flashSprite;
        for (int index = 0; index < blastTime.length; index++)
        {
            blastTime[index] = -1L;
        }
    }

    /**
     * Used both for a fresh launch and, from update, for a bounce. timerEnabled false keeps the
     * old startTime, so a bouncing bomb's fuse still counts from its first launch. Power below 22
     * is raised to 22. angle must be non-negative, since a negative angle % 360 would index before
     * the start of sineTable.
     */
    public static void start(AntGameCanvas level, Terrain terrain, Worm shooter, int mode, int shotX, int shotY, int wind, int power, int angle, boolean timerEnabled)
    {
        ShotController.shooter = shooter;
        ShotController.wind = wind;
        ShotController.level = level;
        ShotController.mode = mode;
        if (power < 22)
        {
            power = 22;
        }
        if (mode == 0 || mode == 1 || mode == 3 || mode == 2)
        {
            phase = 1;
        }
        if (mode == 4)
        {
            phase = 2;
        }
        ShotController.terrain = terrain;
        stepCount = 0;
        launchX = shotX;
        lastX = shotX;
        prevShotX = shotX;
        ShotController.shotX = shotX;
        launchY = shotY;
        lastY = shotY;
        prevShotY = shotY;
        ShotController.shotY = shotY;
        xComponent = 0;
        ShotController.power = power;
        ShotController.angle = angle;
        // The starting rocket frame is (angle + 270) % 360 / 20, one of 18: angle 90 gives frame
        // 0, and angle 45 gives 315 / 20 = 15.
        rocketSprite.setFrame((ShotController.angle + 270) % 360 / 20);
        missileSprite.setFrame(rocketSprite.getFrame());
        if (timerEnabled)
        {
            startTime = AntWar.elapsedMillis();
        }
        slot = 0;
        for (int index = 0; index < 4; index++)
        {
            blastTime[index] = -1L;
        }

        for (int index = 0; index < ballDone.length; index++)
        {
            ballDone[index] = false;
        }

        for (int index = 0; index < offset.length; index++)
        {
            // Each ball gets a random start offset of 0 to 2 so the cluster balls do not spin in
            // step.
            offset[index] = Math.abs(random.nextInt()) % 3;
        }

        timeStep = 30;
        // launch velocity in fixed point, split by the angle
        yStep[0] = (power * AntGameCanvas.sineTable[ShotController.angle % 360]);
        xStep[0] = (power * AntGameCanvas.sineTable[(ShotController.angle + 90) % 360]);
        airTime = 60;
        yStep[0] *= timeStep;
        xStep[0] *= timeStep;
        yOffset[0] = 0;
        xOffset[0] = 0;
        // gravityStep is added to yVelocity on every update. The height then multiplies yVelocity
        // by the growing airTime, so the drop speeds up the longer the shot flies.
        gravityStep[0] = -2501 * timeStep;
        yVelocity[0] = 0;
        flashSprite.setVisible(false);
        for (int index = 0; index < pointX.length; index++)
        {
            pointX[index] = -1;
            pointY[index] = -1;
        }
        curPoint = 0;
    }

    /**
     * Here mode is the blast size, 0, 1 or 2, not the shot mode. Only slots 0 to 2 are used, so at
     * most three blasts run at once. If the current slot is still animating, the call returns with
     * no crater and no damage.
     */
    private static void explodeAt(int x, int y, int mode)
    {
        slot %= 3;
        if (blastTime[slot] != -1L)
            return;
        blastSprite = flashSprite;
        blastX[slot] = x;
        blastY[slot] = y;
        blastTime[slot] = AntWar.elapsedMillis();
        blastSprite.setVisible(true);
        int scale = 1;
        int limit = 1;

        // limit is the squared damage radius: 225 = 15², 625 = 25² and 2500 = 50². targetSize
        // holds the drawn crater size of each slot.
        if (mode == 0)
        {
            targetSize[slot] = 15;
            limit = 225;
            scale = 3276;
        }
        if (mode == 1)
        {
            targetSize[slot] = 35;
            limit = 625;
            scale = 3276;
        }
        if (mode == 2)
        {
            targetSize[slot] = 50;
            limit = 2500;
            scale = 983;
        }

        // Every active worm of every team is tested, the shooter included. Damage is (limit -
        // distSq) * scale >> 16: a size 1 blast at its centre gives 625 * 3276 >> 16 = 31, and at
        // distance 10 gives 525 * 3276 >> 16 = 26. Size 0 peaks at 11 and size 2 at 37.
        for (int team = 0; team < level.teams.length; team++)
        {
            for (int ant = 0; ant < level.teams[team].activeItems.length; ant++)
            {
                Worm actor = level.teams[team].activeItems[ant];
                int deltaX = actor.posX - blastX[slot];
                int deltaY = actor.posY - blastY[slot];
                int distSq = deltaX * deltaX + deltaY * deltaY;
                if (distSq < limit)
                {
                    // damage falls off with the squared distance
                    int power = (limit - distSq) * scale >> 16;
                    actor.lastMoveTime = AntWar.elapsedMillis();
                    actor.delay += power;
                    damaged = true;
                }
            }

        }

        // The slot rotates so the next blast takes the following one of the three.
        slot++;
        slot %= 3;
    }

    /**
     * Callers repeat this on each update until it succeeds. render frees blasts after about 2.1
     * seconds, and trail points lose one age per update, so the turn ends only after both have run
     * out. Setting phase to 0 makes later update calls return at once.
     */
    private static void endTurnIfIdle()
    {
        boolean idle = true;
        for (int i = 0; i < blastTime.length; i++)
        {
            if (blastTime[i] != -1L)
                idle = false;
        }

        for (int i = 0; i < pointAge.length; i++)
        {
            if (pointAge[i] != 0)
                idle = false;
        }

        if (idle)
        {
            phase = 0;
            level.beginTurnEnd(true);
        }
    }

    public static void update()
    {
        if (phase == 0)
            return;

        // Trail points age one step per call and stop at 0, which endTurnIfIdle treats as faded.
        for (int i = 0; i < pointAge.length; i++)
        {
            pointAge[i] -= 1;
            if (pointAge[i] < 0)
                pointAge[i] = 0;
        }

        if (mode == -1)
        {
            endTurnIfIdle();
        }

        if (phase == 2 && mode != -1)
        {
            // timer counts whole seconds left, from 6 at launch down to 0 between 6000 and 6999
            // ms, when the target spot takes the largest blast. startTime is only set if the first
            // start call passed timerEnabled true.
            timer = 6 - (int) (AntWar.elapsedMillis() - startTime) / 1000;
            // The shot stays at the launch point, so render draws targetSprite and its countdown
            // there.
            shotX = launchX;
            shotY = launchY;
            if (mode == 4)
            {
                if (timer == 0)
                {
                    explodeAt(shotX, shotY, 2);
                    mode = -1;
                }
                targetSprite.setFrame(AntGameCanvas.tick / 4 % targetSprite.frameCount);
            }
        }

        if (phase == 1 && mode != -1)
        {
            if (mode != 5)
            {
                // The fuse for modes 2 and 3 reaches 0 between 3000 and 3999 ms after the first
                // launch. Modes 0 and 1 compute it too but explode only on contact.
                timer = 3 - (int) (AntWar.elapsedMillis() - startTime) / 1000;
                stepCount++;
                prevShotX = shotX;
                prevShotY = shotY;
                // Launch offsets are read with 16 fraction bits and the accumulated wind with 8. y
                // is subtracted because screen y grows downward.
                shotX = launchX + (xOffset[0] >> 16) + (xComponent >> 8);
                shotY = launchY - ((yOffset[0] + (yVelocity[0] >> 9) * airTime) >> 16);
                // prevX and prevY keep the unshifted position from before this step, so deltaX and
                // deltaY below give the direction of travel.
                prevX = xOffset[0] + (xComponent >> 8);
                prevY = yOffset[0] + (yVelocity[0] >> 9) * airTime;
                airTime += timeStep;
                xComponent += wind;
                yOffset[0] += yStep[0];
                xOffset[0] += xStep[0];
                yVelocity[0] += gravityStep[0];
                deltaX = xOffset[0] - prevX;
                deltaY = yOffset[0] + (yVelocity[0] >> 9) * airTime - prevY;
                // Shifting by 15 shrinks the step into a small direction vector, which is then
                // clamped to 0..19 to index the 20 by 20 curveTable.
                deltaX >>= 15;
                deltaY >>= 15;
                // pick the sprite frame matching the flight direction
                if (deltaY > 0 && deltaX >= 0)
                {
                    if (deltaX > 19)
                    {
                        deltaX = 19;
                    }
                    if (deltaY > 19)
                    {
                        deltaY = 19;
                    }
                    frame = 17 - AntGameCanvas.curveTable[deltaY * 20 + deltaX] / 5120;
                }
                else if (deltaY <= 0 && deltaX >= 0)
                {
                    deltaY = -deltaY;
                    if (deltaX > 19)
                    {
                        deltaX = 19;
                    }
                    if (deltaY > 19)
                    {
                        deltaY = 19;
                    }
                    frame = 9 + AntGameCanvas.curveTable[deltaY * 20 + deltaX] / 5120;
                }
                else if (deltaY > 0 && deltaX < 0)
                {
                    deltaX = -deltaX;
                    if (deltaX > 19)
                    {
                        deltaX = 19;
                    }
                    if (deltaY > 19)
                    {
                        deltaY = 19;
                    }
                    frame = AntGameCanvas.curveTable[deltaY * 20 + deltaX] / 5120;
                }
                else if (deltaY <= 0 && deltaX < 0)
                {
                    deltaY = -deltaY;
                    deltaX = -deltaX;
                    if (deltaX > 19)
                    {
                        deltaX = 19;
                    }
                    if (deltaY > 19)
                    {
                        deltaY = 19;
                    }
                    frame = 9 - AntGameCanvas.curveTable[deltaY * 20 + deltaX] / 5120;
                }
                // The sprite turns at most one frame per update toward the target frame, so the
                // projectile rotates gradually rather than jumping.
                if (rocketSprite.getFrame() < frame)
                {
                    rocketSprite.setFrame(rocketSprite.getFrame() + 1);
                }
                else if (rocketSprite.getFrame() > frame)
                {
                    rocketSprite.setFrame(rocketSprite.getFrame() - 1);
                }
                missileSprite.setFrame(rocketSprite.getFrame());
                lastX = shotX;
                lastY = shotY;
                // curPoint advances before the write, so an older trail slot is overwritten with
                // the newest position.
                curPoint++;
                curPoint %= pointX.length - 1;
                pointX[curPoint] = shotX;
                pointY[curPoint] = shotY;
                // Leaving the terrain sideways or below ends the shot without a blast. A shot
                // rising above the top keeps flying and can fall back in. mode is not changed, so
                // each later call retries endTurnIfIdle.
                if (shotX < 0)
                {
                    endTurnIfIdle();
                    return;
                }
                if (shotX > terrain.width)
                {
                    endTurnIfIdle();
                    return;
                }
                if (shotY > terrain.height)
                {
                    endTurnIfIdle();
                    return;
                }

                // Only points inside the terrain get a fresh age of 10.
                pointAge[curPoint] = 10;
                terrain.updateCamera(shotX, shotY);
                if (mode == 3 || mode == 2)
                {
                    terrain.circleStarted[0] = false;
                    terrain.circleStarted[1] = false;
                    terrain.circleStarted[2] = false;
                    terrain.circleStarted[3] = false;
                    terrain.circleStarted[4] = false;
                    // When the fuse runs out, a size 1 blast goes off. The bomb ends there, while
                    // the cluster shot switches to mode 5 and releases four balls from the same
                    // point.
                    if (timer == 0)
                    {
                        explodeAt(shotX, shotY, 1);
                        if (mode == 3)
                        {
                            mode = -1;
                        }
                        if (mode == 2)
                        {
                            mode = 5;
                            launchX = shotX;
                            launchY = shotY;
                            airTime = 0;
                            for (int ball = 0; ball < blastTime.length; ball++)
                            {
                                // The first two balls fly at 0 to 89 degrees and the other two at
                                // 270 to 359, each with a fixed power of 15 in place of the shot's
                                // power.
                                if (ball < 2)
                                {
                                    angle = Math.abs(random.nextInt()) % 90;
                                }
                                else
                                {
                                    angle = Math.abs(random.nextInt()) % 90 + 270;
                                }
                                yStep[ball] = AntGameCanvas.sineTable[angle % 360] * 15;
                                xStep[ball] = AntGameCanvas.sineTable[(angle + 90) % 360] * 15;
                                airTime = 60;
                                yStep[ball] *= timeStep;
                                xStep[ball] *= timeStep;
                                yOffset[ball] = 0;
                                xOffset[ball] = 0;
                                gravityStep[ball] = -2501 * timeStep;
                                yVelocity[ball] = 0;
                                ballX[ball] = shotX;
                                ballY[ball] = shotY;
                            }

                        }
                    }
                    else
                    {
                        // bounce off the ground with reduced power
                        if (airTime > 500
                                && (terrain.collides(shotX - 4, shotY, true, null)
                                        || terrain.collides(shotX + 4, shotY, true, null)
                                        || terrain.collides(shotX - 4, shotY + 4, true, null)
                                || terrain.collides(shotX + 4, shotY + 4, true, null)))
                        {
                            // The relaunch keeps mode and angle, lifts the shot 4 pixels and uses
                            // three quarters of the power, so 40 becomes 20 + 10 = 30, though
                            // start raises anything below 22 back to 22. airTime restarts at 60
                            // and grows by 30 per update, so at least 15 updates pass before the
                            // next bounce can trigger.
                            start(level, terrain, shooter, mode, shotX, shotY - 4, wind, (power / 2 + power / 4), angle, false);
                        }
                        if (mode == 3)
                        {
                            bombSprite.setFrame(AntGameCanvas.tick % bombSprite.frameCount);
                        }
                        if (mode == 2)
                        {
                            clusterSprite.setFrame(AntGameCanvas.tick % clusterSprite.frameCount);
                        }
                    }
                }
                if (mode == 0 || mode == 1)
                {
                    terrain.circleStarted[0] = false;
                    terrain.circleStarted[1] = false;
                    terrain.circleStarted[2] = false;
                    terrain.circleStarted[3] = false;
                    terrain.circleStarted[4] = false;
                    boolean hit = false;
                    // Only the first 8 steps pass shooter to traceShot; later steps pass null.
                    if (stepCount < 8)
                    {
                        // traceShot tests the segment from the previous to the new position and
                        // leaves the contact point in hitX and hitY.
                        hit = AntGameCanvas.traceShot(prevShotX, prevShotY, shotX, shotY, terrain, shooter);
                    } else
                    {
                        hit = AntGameCanvas.traceShot(prevShotX, prevShotY, shotX, shotY, terrain, null);
                    }
                    if (hit)
                    {
                        // The shot moves to the contact point so the blast is centred on the
                        // surface. Rocket hits make a size 1 blast, and missile hits the larger
                        // size 2.
                        shotX = AntGameCanvas.hitX;
                        shotY = AntGameCanvas.hitY;
                        if (mode == 0)
                        {
                            explodeAt(shotX, shotY, 1);
                            mode = -1;
                        }
                        if (mode == 1)
                        {
                            explodeAt(shotX, shotY, 2);
                            mode = -1;
                        }
                    }
                }
            }

            if (mode == 5)
            {
                // The camera follows the average of all four balls, finished ones included, by
                // summing and shifting right by 2.
                terrain.updateCamera(((ballX[0] + ballX[1]) + ballX[2] + ballX[3]) >> 2, (((ballY[0] + ballY[1]) + ballY[2] + ballY[3]) >> 2));
                for (int index = 0; index < ballY.length; index++)
                {
                    if (ballDone[index])
                    {
                        continue;
                    }
                    // Each ball is tested for contact at its current spot before it moves.
                    // Touching terrain explodes it with the smallest blast, while dropping below
                    // the terrain retires it with no blast.
                    if (!terrain.collides(ballX[index], ballY[index], true, null))
                    {
                        ballX[index] = launchX + (xOffset[index] >> 16);
                        ballY[index] = launchY - ((yOffset[index] + (yVelocity[index] >> 9) * airTime) >> 16);
                        if (ballY[index] > terrain.height)
                        {
                            ballDone[index] = true;
                        }
                        // airTime is shared by the balls, so it advances once for each live ball
                        // here and once more per call below.
                        airTime += timeStep;
                        yOffset[index] += yStep[index];
                        xOffset[index] += xStep[index];
                        yVelocity[index] += gravityStep[index];
                    }
                    else
                    {
                        explodeAt(ballX[index], ballY[index], 0);
                        ballDone[index] = true;
                    }
                }

                airTime += timeStep;
            }

        }

        // Runs on every call in mode 5 and returns here. Once every ball is done, the turn waits
        // on endTurnIfIdle like any finished shot.
        if (mode == 5)
        {
            terrain.circleStarted[0] = false;
            terrain.circleStarted[1] = false;
            terrain.circleStarted[2] = false;
            terrain.circleStarted[3] = false;
            terrain.circleStarted[4] = false;
            boolean allBallsDone = true;
            for (int i = 0; i < ballDone.length; i++)
            {
                if (!ballDone[i])
                    allBallsDone = false;
            }

            if (allBallsDone)
            {
                endTurnIfIdle();
            }

            return;
        }
    }

    /**
     * Only a moving projectile counts; the mode 4 countdown in phase 2 returns false.
     */
    public static boolean isShotActive()
    {
        return phase == 1;
    }

    public static void render(Graphics g)
    {
        // Every projectile sprite is centred on the shot and shifted by the camera offset each
        // frame, whichever one is then drawn.
        rocketSprite.setPosition(shotX - rocketSprite.frameWidth / 2 + terrain.cameraX, shotY - rocketSprite.frameHeight / 2 + terrain.cameraY);
        missileSprite.setPosition(shotX - missileSprite.frameWidth / 2 + terrain.cameraX, shotY - missileSprite.frameHeight / 2 + terrain.cameraY);
        bombSprite.setPosition(shotX - bombSprite.frameWidth / 2 + terrain.cameraX, shotY - bombSprite.frameHeight / 2 + terrain.cameraY);
        clusterSprite.setPosition(shotX - clusterSprite.frameWidth / 2 + terrain.cameraX, shotY - clusterSprite.frameHeight / 2 + terrain.cameraY);
        targetSprite.setPosition(shotX - targetSprite.frameWidth / 2 + terrain.cameraX, shotY - targetSprite.frameHeight / 2 + terrain.cameraY);
        // fading smoke trail
        for (int i = pointX.length - 1; i >= 0; i--)
        {
            // Points are drawn from age 8 down, so a new point appears two updates after it is
            // laid. Age 8 gives a grey of 235 and a diameter of 8, and age 2 a darker 175 and a
            // diameter of 2.
            if (pointX[i] != -1 && pointAge[i] <= 8)
            {
                g.setColor(255 - (10 - pointAge[i]) * 10, 255 - (10 - pointAge[i]) * 10, 255 - (10 - pointAge[i]) * 10);
                g.fillArc((pointX[i] + terrain.cameraX) - pointAge[i] / 2, (pointY[i] + terrain.cameraY) - pointAge[i] / 2, pointAge[i], pointAge[i], 0, 360);
            }
        }

        if (phase == 1)
        {
            if (mode == 0)
            {
                rocketSprite.paint(g);
            }
            if (mode == 1)
            {
                missileSprite.paint(g);
            }
            if (mode == 3)
            {
                bombSprite.paint(g);
            }
            if (mode == 2)
            {
                clusterSprite.paint(g);
            }
            if (mode == 5)
            {
                for (int cluster = 0; cluster < ballX.length; cluster++)
                {
                    if (!ballDone[cluster])
                    {
                        ballSprite.setPosition(
                                ballX[cluster] + terrain.cameraX - ballSprite.frameWidth / 2,
                                ballY[cluster] + terrain.cameraY - ballSprite.frameHeight / 2);

                        ballSprite.setFrame((AntGameCanvas.tick + offset[cluster]) % ballSprite.frameCount);
                        ballSprite.paint(g);
                    }
                }
            }
            // The fuse count is shown only while it is positive.
            if (timer > 0)
            {
                if (mode == 3)
                {
                    AntGameCanvas.drawText(g, "" + timer, bombSprite.x - 6, bombSprite.y - 6);
                }
                if (mode == 2)
                {
                    // bombSprite is positioned at the shot like clusterSprite, so it anchors the
                    // fuse text for both modes.
                    AntGameCanvas.drawText(g, "" + timer, bombSprite.x - 6, bombSprite.y - 6);
                }
            }
        }
        if (phase == 2)
        {
            if (mode == 4)
            {
                targetSprite.paint(g);
            }
            // The countdown is drawn above targetSprite for any mode in phase 2.
            AntGameCanvas.drawText(g, "" + timer, targetSprite.x + 2, targetSprite.y - 10);
        }
        for (int i = 0; i < blastTime.length; i++)
        {
            if (blastTime[i] != -1L)
            {
                // For example, 1250 ms after the blast, progress is 41, which drawBlast treats as
                // its third stage.
                progress[i] = (int) (AntWar.elapsedMillis() - blastTime[i]) / frameLength;
                if (progress[i] <= 70)
                {

                    blastSprite.setPosition(blastX[i] + terrain.cameraX - blastSprite.getFrameWidth() / 2,
                            blastY[i] + terrain.cameraY - blastSprite.getFrameHeight() / 2);
                    drawBlast(g, progress[i],
                            blastX[i] + terrain.cameraX - targetSize[i] / 2,
                            blastY[i] + terrain.cameraY - targetSize[i] / 2,
                            targetSize[i], targetSize[i], i);
                }
                else if (progress[i] > 70)
                {
                    damaged = false;
                    // If frames were skipped and drawBlast never reached its last stage, the full
                    // crater step is applied here. The slot's flags are then reset and the slot
                    // freed for explodeAt and endTurnIfIdle.
                    if (terrain != null && !done5[i])
                    {
                        terrain.stepFull(i, blastX[i], blastY[i], targetSize[i]);
                    }
                    done2[i] = false;
                    done3[i] = false;
                    done4[i] = false;
                    done5[i] = false;
                    blastTime[i] = -1L;
                    first[i] = true;
                }

            }
        }

    }

    /**
     * Stops the shot and erases the trail. Blast slots are left running, so render keeps animating
     * them.
     */
    public static void clear()
    {
        phase = 0;

        for (int i = 0; i < pointX.length; i++)
        {
            pointX[i] = -1;
            pointY[i] = -1;
        }
        curPoint = 0;
    }


    /**
     * blastTime here is the frame count from render, not the slot array, and num is the slot.
     * Stage 1 covers frames 0 to 29, and stages 2 to 5 cover about ten frames each up to frame 70.
     * Guarded by the per-slot flags, they call the terrain's start, quarter, half, three-quarter
     * and full crater steps once each.
     */
    public static void drawBlast(Graphics g, int blastTime, int x, int y, int width, int height, int num)
    {
        if (blastTime > 70)
        {
            return;
        }
        try
        {
            int phase = 0;
            int shrink = 0;
            if (blastTime < 30)
            {
                phase = 1;
                shrink = 0;
                g.setColor(0xFF, 0xFF, 0xE6);
                // The first stage 1 frame starts the terrain circle and plays sound 1. render sets
                // first back to true when it frees the slot.
                if (first[num])
                {
                    terrain.startCircle(num, blastX[num], blastY[num], targetSize[num]);
                    first[num] = false;
                    if (AntGameCanvas.soundEnabled)
                    {
                        AntGameCanvas.playSound(1);
                    }
                }
            }
            else if (blastTime < 40)
            {
                phase = 2;
                shrink = phase * (width / 5);
                g.setColor(225, 225, 225);
                blastSprite.setFrame(1);
                blastSprite.paint(g);
                if (!done2[num])
                {
                    terrain.stepQuarter(num, blastX[num], blastY[num], targetSize[num]);
                    done2[num] = true;
                }
            }
            else if (blastTime < 50)
            {
                phase = 3;
                shrink = phase * (width / 5);
                g.setColor(200, 200, 200);
                if (!done3[num])
                {
                    terrain.stepHalf(num, blastX[num], blastY[num], targetSize[num]);
                    done3[num] = true;
                }
            }
            else if (blastTime < 60)
            {
                phase = 4;
                shrink = phase * (width / 5);
                g.setColor(175, 175, 175);
                if (!done4[num])
                {
                    terrain.stepThreeQuarter(num, blastX[num], blastY[num], targetSize[num]);
                    done4[num] = true;
                }
            }
            else
            {
                phase = 5;
                shrink = phase * (width / 5);
                g.setColor(150, 150, 150);
                if (!done5[num])
                {
                    terrain.stepFull(num, blastX[num], blastY[num], targetSize[num]);
                    done5[num] = true;
                }
            }
            // With width 35, each stage after the first removes 7, so stage 3 draws a 14-pixel
            // circle inset by 10, and stage 5 shrinks it to 0.
            g.fillArc((x + shrink / 2), (y + shrink / 2), width - shrink, height - shrink, 0, 360);
            if (phase < 3)
            {
                blastSprite.setFrame(2);
                blastSprite.paint(g);
            }
            else if (phase == 3)
            {
                // The rings widen with the frame count: at frame 45, effect is 9, so the outer
                // ring is width + 36 across.
                int effect = blastTime / 5;
                g.setColor(150, 150, 0);
                g.drawArc(x, y, width, height, 0, 360);
                g.setColor(200, 200, 0);
                g.drawArc(x - effect, y - effect, width + effect * 2, height + effect * 2, 0, 360);
                g.setColor(255, 255, 100);
                g.drawArc(x - effect * 2, y - effect * 2, width + effect * 4, height + effect * 4, 0, 360);
            }
            else if (phase == 4)
            {
                int effect = blastTime / 5;
                g.setColor(100, 100, 0);
                g.drawArc(x, y, width, height, 0, 360);
                g.setColor(150, 50, 50);
                g.drawArc(x - effect, y - effect, width + effect * 2, height + effect * 2, 0, 360);
                g.setColor(200, 200, 200);
                g.drawArc(x - effect * 2, y - effect * 2, width + effect * 4, height + effect * 4, 0, 360);
            }
            else if (phase == 5)
            {
                int effect = blastTime / 5;
                g.setColor(150, 150, 150);
                g.drawArc(x - effect, y - effect, width + effect * 2, height + effect * 2, 0, 360);
            }
        }
        catch (Exception ee)
        {
            // A failure in drawing or in a terrain step is printed, and only this frame's blast
            // drawing is cut short.
            ee.printStackTrace();
        }
    }

}
