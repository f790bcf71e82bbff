/**
 * A computer-controlled worm that picks one action when activated and carries it out on later
 * updates. Activation picks the action at random, weighted by energy and by how close the two
 * teammates stand: aim, approach or retreat. Once 2000 ms have passed since activation, each
 * update advances that action. Approach and retreat walk toward or away from the nearest living
 * enemy, then switch to aiming. Aiming turns the angle toward a random target angle. Attack scans
 * charge levels by simulating shots with minDistanceSquared and fires once the charge reaches the
 * best one. The action, side, timer and chosen charge are fields that activate seeds and update
 * advances.
 */
public class AntBrain extends Worm {
    private final int actionPickAim = 0;

    private final int actionApproach = 1;

    private final int actionRetreat = 3;

    private final int stateMoveLeft = 4;

    private final int actionAim = 5;

    private final int actionAttack = 6;

    /**
     * A value of -1 matches no action branch in update, so the AI does nothing; deactivate resets
     * it to -1.
     */
    private int action = -1;

    /**
     * Set by pickTarget; the aim step turns angle toward it.
     */
    private int targetAngle;

    /**
     * Charge from 22 to 99 chosen by findBestCharge; the attack step fires when getCharge reaches
     * it.
     */
    private int bestCharge;

    /**
     * Taken from AntWar.elapsedMillis in activate; update makes no decisions until more than 2000
     * ms after it.
     */
    private long lastDecisionTime;

    /**
     * 0 when the nearest living enemy is to the left, 1 otherwise; approach walks toward that side
     * and retreat walks away.
     */
    private int side;

    private int nearestDistance;

    /**
     * Counts approach and retreat updates down; activate sets 10..39, and firing weapon 4 sets 60.
     */
    private int actionTimer;

    private int lastDirection;

    public AntBrain(boolean mirror, int index, boolean freeAim) {
        super(mirror, index, freeAim);
        this.showAim = false;
    }

    private void pickTarget() {
        // Refreshes side first, so the angle range matches the current nearest enemy, e.g. a
        // random value of 57 gives 57 % 40 = 17 and 120 + 17 - 20 = 117.
        findNearestEnemy();
        if (this.side == 0) {
            // The target angle is in degrees. If the enemy is to the left (side 0), it falls in
            // 100..139. Otherwise it falls in 40..79.
            this.targetAngle = 120 + Math.abs(this.random.nextInt()) % 40 - 20;
        } else {
            this.targetAngle = 60 + Math.abs(this.random.nextInt()) % 40 - 20;
        }
    }

    public void deactivate() {
        super.deactivate();
        // Clearing the action stops the AI branches in update until the next activate.
        this.action = -1;
        this.resetFacing();
    }

    // Tries each charge level and keeps the one whose simulated shot passes closest to an enemy
    private void findBestCharge() {
        // charge * 128 >> 8 halves the charge, so charge 22 simulates force 11 and charge 99
        // simulates force 49.
        int scale = 128;
        int best = Integer.MAX_VALUE;
        for (int charge = 22; charge < 100; charge++) {
            int distance = minDistanceSquared(this.posX, this.posY, AntGameCanvas.wind, charge * scale >> 8, this.targetAngle, this.game.teams[this
                    .index ^ 0x1]);
            // Strict less-than keeps the lowest charge among ties.
            if (distance < best) {
                best = distance;
                this.bestCharge = charge;
            }
        }

    }

    public void findNearestEnemy() {
        // Starts at 200000, so any living enemy closer than that wins. With no living enemies,
        // side keeps its old value. Side 1 includes an enemy at the same x.
        this.nearestDistance = 200000;
        // index ^ 1 selects the other team when index is 0 or 1.
        for (int i = 0; i < (this.game.teams[this.index ^ 0x1]).activeItems.length; i++) {
            int dx = (this.game.teams[this.index ^ 0x1]).activeItems[i].posX - this.posX;
            if (Math.abs(dx) < this.nearestDistance && !(this.game.teams[this.index ^ 0x1]).activeItems[i].isDead()) {
                if (dx < 0) {
                    this.side = 0;
                } else {
                    this.side = 1;
                }
                this.nearestDistance = Math.abs(dx);
            }
        }

    }

    private boolean isPairNear() {
        // Both of the first two teammates must be alive, and must be less than 25 apart in x, e.g.
        // x 100 and 120 differ by 20 and count as near.
        if (this.game.teams[this.index].activeItems[0].isDead() || this.game.teams[this.index]
                                                                                                                 .activeItems[1]
                                                                                                                 .isDead())
            return false;
        if (Math.abs((this.game.teams[this.index]).activeItems[0].posX -
                     this.game.teams[this.index]
                                                                                                                      .activeItems[1]
                                                                                                                      .posX) <
                                                                                                 25)
            return true;
        return false;
    }

    public void activate() {
        super.activate();
        this.aiming = false;
        this.lastDecisionTime = AntWar.elapsedMillis();
        int choice = Math.abs(this.random.nextInt()) % 3;
        findNearestEnemy();
        this.actionTimer = Math.abs(this.random.nextInt()) % 30 + 10;
        // With energy above 30, 85% of activations aim and 15% approach; otherwise the worm
        // retreats.
        if (this.energy > 30) {
            int roll = Math.abs(this.random.nextInt());
            if (roll % 100 < 85) {
                this.action = this.actionPickAim;
                pickTarget();
            } else {
                this.action = this.actionApproach;
            }
        } else {
            this.action = this.actionRetreat;
        }
        // These rolls override the choice above: 1 in 8 forces retreat, otherwise another 1 in 8
        // forces approach.
        if (Math.abs(this.random.nextInt()) % 8 == 0) {
            this.action = this.actionRetreat;
        } else if (Math.abs(this.random.nextInt()) % 8 == 0) {
            this.action = this.actionApproach;
        }
        // Checked last, so it overrides everything before: with the teammate close, 1 in 4
        // approaches and the rest retreat.
        if (isPairNear())
            if (Math.abs(this.random.nextInt()) % 4 == 0) {
                this.action = this.actionApproach;
            } else {
                this.action = this.actionRetreat;
            }
    }

    private void startAiming() {
        // Each entry into aiming picks a fresh random target angle and refreshes side.
        this.action = this.actionAim;
        pickTarget();
    }

    public boolean update() {
        if (super.update()) {
            // While falling, no decisions are made.
            if (this.falling)
                return true;
            if (AntWar.elapsedMillis() - this.lastDecisionTime > 2000L) {
                this.inputActive = true;
                this.wobbling = false;
                if (this.action == this.actionPickAim) {
                    startAiming();
                } else if (this.action == this.actionApproach) {
                    this.actionTimer--;
                    // Looks 15 units ahead in the current walking direction; a height below 5
                    // there, a block or an expired timer ends the approach.
                    int offset = (this.state == this.walkRight) ? 15 : -15;
                    if (this.actionTimer <= 0 || this.blocked || (this.terrain.heightAt(this.posX + offset) < 5))
                        if (!isPairNear()) {
                            startAiming();
                        } else {
                            this.action = this.actionRetreat;
                        }
                    if (this.side == 0) {
                        this.state = this.walkLeft;
                    } else {
                        this.state = this.walkRight;
                    }
                    this.lastDirection = this.state;
                } else if (this.action == this.actionRetreat) {
                    this.actionTimer--;
                    int offset = (this.state == this.walkRight) ? 15 : -15;
                    // Retreat ends on the same conditions as approach and always goes to aiming;
                    // the timer is zeroed.
                    if (this.actionTimer <= 0 || this.blocked || (this.terrain.heightAt(this.posX + offset) < 5)) {
                        this.actionTimer = 0;
                        startAiming();
                    }
                    if (this.side == 0) {
                        this.state = this.walkRight;
                    } else {
                        this.state = this.walkLeft;
                    }
                    this.lastDirection = this.state;
                } else if (this.action == this.actionAim) {
                    // Aim counts as done within 4 degrees. Otherwise aimCounterClockwise raises the
                    // angle and aimClockwise lowers it, until the check passes.
                    if (Math.abs(this.angle - this.targetAngle) < 4) {
                        this.aiming = false;
                        this.action = this.actionAttack;
                    } else if (this.angle < this.targetAngle) {
                        this.aiming = true;
                        this.state = this.aimCounterClockwise;
                    } else {
                        this.aiming = true;
                        this.state = this.aimClockwise;
                    }
                } else if (this.action == this.actionAttack) {
                    // A chargeStart of -1 means no charge is under way, so the charge search and
                    // charge start run once per shot.
                    if (this.chargeStart == -1L) {
                        findBestCharge();
                        this.chargeStart = AntWar.elapsedMillis();
                        this.state = this.charging;
                    }
                    if (this.state == this.charging && getCharge() >= this.bestCharge) {
                        fire();
                        // After any weapon other than 4, the worm stands facing its current way;
                        // weapon 4 instead retreats for 60 updates.
                        if (this.weapon != 4) {
                            if (this.facing == 0) {
                                this.state = this.standLeft;
                            } else {
                                this.state = this.standRight;
                            }
                        } else {
                            this.actionTimer = 60;
                            this.action = this.actionRetreat;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Key handlers are empty, so key codes do not steer this worm.
     */
    public void onKeyReleased(int keyCode) {
    }

    public void onKeyPressed(int keyCode) {
    }

    // Simulates a shot until it leaves the terrain and returns the smallest squared distance to a living target
    public int minDistanceSquared(int launch_x, int launch_y, int wind_force, int force, int angle, ItemGroup target) {
        // Runs the simulation in fixed point: positions are shifted right by 16 (drift, rise) or 8
        // (wind), and squared distances avoid a square root.
        int wind_effect = 0;
        int velocity = 30;
        // The sine table gives the vertical part; shifting the angle by 90 gives the horizontal
        // part. Both are scaled by force.
        int sin_angle = AntGameCanvas.sineTable[angle % 360] * force;
        int cos_angle = AntGameCanvas.sineTable[(angle + 90) % 360] * force;
        int temp = 60;
        int vel_y = sin_angle * velocity;
        int vel_x = cos_angle * velocity;
        int rise = 0;
        int drift = 0;
        // The negative gravity step builds up in fall each tick, bending the path downward through
        // the fall term in new_y.
        int gravity = -2501 * velocity;
        int fall = 0;
        boolean airborne = true;
        int best = Integer.MAX_VALUE;
        while (airborne) {
            int new_x = launch_x + (drift >> 16) + (wind_effect >> 8);
            int new_y = launch_y - (rise + (fall >> 9) * temp >> 16);
            // temp grows by 30 each tick and multiplies the gravity term, so the drop speeds up
            // over time.
            temp += velocity;
            wind_effect += wind_force;
            rise += vel_y;
            drift += vel_x;
            fall += gravity;
            // Checks every living target at each step; if none is alive, best stays
            // Integer.MAX_VALUE.
            for (int i = 0; i < (target.activeItems).length; i++) {
                if (!(target.activeItems[i]).isDead()) {
                    int dx = new_x - (target.activeItems[i]).posX;
                    int dy = new_y - (target.activeItems[i]).posY;
                    int dist = dx * dx + dy * dy;
                    if (dist < best)
                        best = dist;
                }
            }
            // The simulation ends once the shot passes either side edge or below the terrain
            // height.
            if (new_x < 0 || new_x > Terrain.width || new_y > Terrain.height)
                airborne = false;
        }
        return best;
    }
}
