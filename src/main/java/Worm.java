/*
 * A turn-based combatant on destructible terrain that keeps its own position, energy, ammo, aim
 * angle and posture. spawn must run first, because it sets the game and terrain that every later
 * call uses. activate then opens a turn, the key handlers turn presses and releases into posture
 * states, and update runs each tick to apply gravity, death, damage drain, turn timeout, charging,
 * aim rotation and walking. paint draws from the same state value that update writes. The six
 * sprites and turnStartTime are static, so all worms share them, and spawn or deactivate on any
 * worm resets the turn clock.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

// worm entity
public class Worm {
	public long lastSecondTime;
	/**
	 * One count per weapon index 0 to 4. spawn refills it from initialAmmo. Weapon 0 is never
	 * decremented or checked.
	 */
	private int[] ammo = { 0, 0, 0, 0, 0 };
	private final int[] initialAmmo = { 0, 2, 4, 2, 1 };
	/**
	 * Posture codes 0 to 8 stored in state. standLeft and standRight match facing values 0 and 1.
	 */
	public final int standLeft = 0;
	public final int standRight = 1;
	public final int walkLeft = 2;
	public final int walkRight = 3;
	public final int aimCounterClockwise = 4;
	public final int aimClockwise = 5;
	public final int charging = 6;
	public final int firing = 7;
	public final int dead = 8;
	/**
	 * Used as frame indices for the body, gun and aim sprites.
	 */
	public final int defaultIndex = 0;
	public final int altIndex = 1;
	/**
	 * Equals the cap in getCharge, so update's equality test fires the shot automatically once a
	 * charge reaches 100.
	 */
	private final int maxCharge = 100;
	public int facing; // left or right
	public boolean showAim = true;
	public int posX; // worm position
	public int posY;
	/**
	 * The sprites are shared by every Worm and must be assigned before any constructor runs, since
	 * the constructor sets gunSprite's frame.
	 */
	public static AnimatedSprite bodySprite;
	public static AnimatedSprite labelSprite;
	public static AnimatedSprite armSprite;
	public static AnimatedSprite aimSprite;
	public static AnimatedSprite gunSprite;
	public static AnimatedSprite graveSprite;
	public int state; // posture
	public int energy;
	/**
	 * spawn sets this to -1. While it is above 0, input is ignored and update drains one energy
	 * point per second. paint hides the energy label while it is negative, unless the worm is
	 * wobbling.
	 */
	public int delay;
	public long lastShotTime;
	public AntGameCanvas game;
	public boolean aiming; // player aiming
	private int bobDir; // aim bob direction
	/**
	 * Swings from 0 up to 12, then down to -2, and back, in steps of 2. paint adds it to the aim
	 * marker's height.
	 */
	private int bobOffset;
	public static long turnStartTime;
	public boolean inputActive;
	public boolean wobbling;
	private boolean active;
	/**
	 * Degrees, with 90 pointing up; update keeps it in 0 to 359.
	 */
	public int angle = 90;
	public Terrain terrain;
	public long chargeStart;
	public int weapon; // current weapon
	public boolean falling;
	private boolean landed;
	private boolean fired;
	public boolean mirrored;
	public Random random;
	public boolean blocked = false;
	public int index;

	public long lastMoveTime;
	private boolean freeAim;

	/**
	 * Without freeAim, update clamps the angle to the side the worm faces. mirror selects which
	 * gun frame is used.
	 */
	public Worm(boolean mirror, int index, boolean freeAim) {
		this.freeAim = freeAim;
		this.index = index;
		this.random = new Random();
		this.mirrored = mirror;

		if (!mirror)
			gunSprite.setFrame(this.altIndex);
		else
			gunSprite.setFrame(this.defaultIndex);
	}

	/**
	 * Spawns at x values below Terrain.height face right at 40 degrees; all other spawns face left
	 * at 140. posY converts the ground value into posY's axis by subtracting it from
	 * Terrain.height, then lifts the worm 11 more pixels.
	 */
	public void spawn(AntGameCanvas game, Terrain terrain, int pos) {
		this.game = game;
		this.terrain = terrain;
		this.delay = -1;
		this.energy = 100;
		this.falling = false;
		this.weapon = 0;
		this.active = false;
		this.wobbling = false;
		this.turnStartTime = -1;
		this.facing = 0;
		this.state = 0;
		this.angle = 140;
		if (pos < Terrain.height) {
			this.facing = 1;
			this.state = 1;
			this.angle = 40;
		}
		this.posX = pos;
		this.posY = Terrain.height - terrain.findGroundY(this.posX, 1) - 11;
		for (int i = 0; i < 5; i++) {
			this.ammo[i] = this.initialAmmo[i];
		}
	}

	/**
	 * lastShotTime of -1 makes isReady true at once. fired false re-enables aiming and charging.
	 * The camera and the game's aim point are centred on the worm.
	 */
	public void activate() {
		this.lastShotTime = -1L;
		this.turnStartTime = AntWar.elapsedMillis();
		this.active = true;
		this.inputActive = false;
		this.wobbling = true;
		this.fired = false;
		this.chargeStart = -1L;
		this.terrain.updateCamera(this.posX, this.posY);
		this.game.aimX = this.posX;
		this.game.aimY = this.posY;
	}

	public void resetFacing() {
		if (this.state == this.dead)
			return;
		if (this.facing == 0) {
			this.state = this.standLeft;
		} else {
			this.state = this.standRight;
		}
	}

	public int getWeapon() {
		return this.weapon;
	}

	public int getEnergy() {
		return this.energy;
	}

	public void setWeapon(int pick) {
		this.weapon = pick;
		AntGameCanvas.playSound(6);
	}

	public void deactivate() {
		this.active = false;
		this.wobbling = false;
		this.turnStartTime = -1;
	}

	/**
	 * Charge rises one point every 10 ms and caps at 100: holding for 450 ms gives 45, and 1000 ms
	 * or more gives 100. While chargeStart is still -1 from activate, the result is
	 * (elapsedMillis() + 1) / 10, capped.
	 */
	public int getCharge() {
		long charge = (AntWar.elapsedMillis() - this.chargeStart) / 10L;
		if (charge > 100L)
			charge = 100L;
		return (int) charge;
	}

	/**
	 * Shot power is half the charge, so 0 to 50. Setting fired blocks further aiming and charging
	 * until the next activate.
	 */
	public void fire() {
		this.state = this.firing;
		this.fired = true;
		ShotController.start(this.game, this.terrain, this, this.weapon, this.posX, this.posY,
				AntGameCanvas.wind, this.getCharge() / 2, this.angle, true);
		AntGameCanvas.playSound(4);
	}

	/**
	 * Release handling. Weapon 4 fires on fire-key release and takes its round after the shot. A
	 * charging worm fires at whatever charge it has built. Releasing an arrow key returns the worm
	 * to standing, and releasing up or down stops rotation.
	 */
	public void onKeyReleased(int k) {
		if (!this.active)
			return;
		if (this.falling)
			return;
		if (this.delay > 0)
			return;
		if (AntWar.contains(k, AntWar.fireKeys) && this.weapon == 4) {
			if (this.ammo[this.weapon] > 0) {
				this.fire();
				this.ammo[this.weapon]--;
			}
			if (this.facing == 0)
				this.state = this.standLeft;
			else
				this.state = this.standRight;
		}
		// Not reached for weapon 4, because the branch above has already changed the state to
		// standing.
		if (this.state == this.charging && AntWar.contains(k, AntWar.fireKeys)) {
			this.fire();
			if (this.facing == 0)
				this.state = this.standLeft;
			else
				this.state = this.standRight;
		}
		if (AntWar.contains(k, AntWar.leftKeys))
			this.resetFacing();
		if (AntWar.contains(k, AntWar.rightKeys))
			this.resetFacing();
		if (AntWar.contains(k, AntWar.upKeys)) {
			this.aiming = false;
		}
		if (AntWar.contains(k, AntWar.downKeys)) {
			this.aiming = false;
		}
	}

	/**
	 * Presses are dropped while charging, so walking or aiming cannot interrupt a charge. Any
	 * accepted key stops the wobble, which hides the aim marker.
	 */
	public void onKeyPressed(int k) {
		if (!this.active)
			return;
		if (this.falling)
			return;
		if (this.delay > 0)
			return;
		if (this.state == this.charging)
			return;
		this.inputActive = true;
		this.wobbling = false;
		// the '*' key cycles through the weapons
		if (k == 42) {
			if (this.getWeapon() < 4)
				this.setWeapon(this.getWeapon() + 1);
			else
				this.setWeapon(0);
		}
		// The rotation direction is chosen from facing, so down always tilts the aim toward the
		// ground and up toward the sky. For example, facing left at 140, down increases the angle
		// toward 180.
		if (!this.fired) {
			if (AntWar.contains(k, AntWar.downKeys)) {
				if (this.facing == 0)
					this.state = this.aimCounterClockwise;
				else
					this.state = this.aimClockwise;
				this.aiming = true;
			}
			if (AntWar.contains(k, AntWar.upKeys)) {
				if (this.facing == 1) {
					this.state = this.aimCounterClockwise;
				} else {
					this.state = this.aimClockwise;
				}
				this.aiming = true;
			}
		}
		// Turning around resets the angle to 30 degrees above horizontal on the new side: 120 for
		// left, 60 for right.
		if (AntWar.contains(k, AntWar.leftKeys)) {
			this.state = this.walkLeft;
			if (this.facing == 1)
				this.angle = 120;
			this.facing = 0;
		}
		if (AntWar.contains(k, AntWar.rightKeys)) {
			this.state = this.walkRight;
			if (this.facing == 0)
				this.angle = 60;
			this.facing = 1;
		}
		if (AntWar.contains(k, AntWar.fireKeys)) {
			if (!this.fired) {
				if (this.state == this.aimCounterClockwise || this.state == this.aimClockwise) {
					// Weapon 0 never runs out. Other weapons use one round when charging starts,
					// not when the shot leaves. Weapon 4 does not charge; onKeyReleased fires it.
					if ((this.ammo[this.weapon] > 0 || this.weapon == this.defaultIndex) && this.weapon != 4) {
						this.state = this.charging;
						this.chargeStart = AntWar.elapsedMillis();
						if (this.weapon > 0) {
							this.ammo[this.weapon]--;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the terrain collision result at a point dx pixels to the side. update treats true as
	 * blocked and steps back.
	 */
	public boolean canMoveBy(int dx) {
		return this.terrain.collides(this.posX + dx, this.posY, false, null);
	}

	/**
	 * Returns true only when a living, grounded, active worm finishes the tick. It returns false
	 * when the worm is dead, falling or inactive, or when its turn times out.
	 */
	public boolean update() {
		// Advances the generator once per tick; the value is discarded.
		this.random.nextInt();
		if (this.state == this.dead)
			return false;
		this.falling = false;
		// The probe checks 12 pixels below posY; with no ground there, the worm falls 3 pixels per
		// tick. Passing below Terrain.height kills it and, if it is active, ends the turn.
		if (!this.terrain.collides(this.posX, this.posY + 12, false, null)) {
			this.posY += 3;
			this.terrain.updateCamera(this.posX, this.posY);
			this.landed = false;
			this.falling = true;
			if (this.posY > Terrain.height) {
				this.state = this.dead;
				this.delay = 0;
				this.energy = 0;
				if (AntGameCanvas.soundEnabled)
					AntGameCanvas.playSound(3);
				if (this.active)
					this.game.beginTurnEnd(true);
			}
			return false;
		}
		// Limits the damage drain below to once per 1000 ms measured from lastMoveTime.
		boolean tickReady = true;
		if (AntWar.elapsedMillis() - this.lastMoveTime < 1000L)
			tickReady = false;
		if (this.energy <= 0) {
			// Death waits until all five terrain.circleIdle flags are true. Then a grave is
			// stamped and a 14 by 20 block there is made solid, with y flipped into terrain rows.
			if (this.terrain.circleIdle[0] && this.terrain.circleIdle[1] && this.terrain.circleIdle[2] && this.terrain.circleIdle[3] && this.terrain.circleIdle[4]) {
				if (AntGameCanvas.soundEnabled)
					AntGameCanvas.playSound(3);
				this.state = this.dead;
				this.terrain.drawStamp(this.posX - graveSprite.frameWidth / 2, this.posY + graveSprite.frameHeight / 2 + 8, graveSprite, 0, false);
				this.terrain.carve(this.posX - graveSprite.frameWidth / 2, Terrain.height - (this.posY + graveSprite.frameHeight / 2 + 8), 14, 20);
				this.delay = 0;
				this.energy = 0;
			}
		}
		// Each drain step takes one point from both delay and energy. For example, delay 5 at
		// energy 30 ends at 25. Refreshing lastShotTime keeps isReady false until 1500 ms after
		// the last step.
		if (this.delay > 0 && !this.falling && tickReady && this.state != this.dead) {
			this.delay--;
			this.energy--;
			this.lastShotTime = AntWar.elapsedMillis();
			if (this.energy <= 0) {
				if (this.terrain.circleIdle[0] && this.terrain.circleIdle[1] && this.terrain.circleIdle[2] && this.terrain.circleIdle[3] && this.terrain.circleIdle[4]) {
					if (AntGameCanvas.soundEnabled)
						AntGameCanvas.playSound(3);
					this.state = this.dead;
					this.terrain.drawStamp(this.posX - graveSprite.frameWidth / 2, this.posY + graveSprite.frameHeight / 2 + 8, graveSprite, 0, false);
					this.terrain.carve(this.posX - graveSprite.frameWidth / 2, Terrain.height - (this.posY + graveSprite.frameHeight / 2 + 8), 14, 20);
					this.delay = 0;
					this.energy = 0;
				}
			}
		}
		// On the first grounded tick after a fall, and after spawn since landed starts false, the
		// posture returns to standing.
		if (!this.landed && !this.falling) {
			this.resetFacing();
			this.landed = true;
		}
		// Inactive worms receive only gravity, death and damage handling.
		if (!this.active)
			return false;
		if (!ShotController.isShotActive()) {
			// The cast applies to the whole difference before dividing, so 12,500 ms elapsed gives
			// 30 - 12 = 18 seconds left. The countdown runs only while
			// ShotController.isShotActive() is false.
			this.game.turnSecondsLeft = 30 - (int) (AntWar.elapsedMillis() - this.turnStartTime) / 1000;
			// Forcing the turn to end resets the shared clock and the displayed seconds before
			// handing control to the game.
			if (this.game.turnSecondsLeft <= 0) {
				this.active = false;
				this.turnStartTime = AntWar.elapsedMillis();
				this.game.turnSecondsLeft = 30;
				this.deactivate();
				this.game.beginTurnEnd(false);
				return false;

			}
		}
		if (this.state == this.charging) {
			if (this.getCharge() == this.maxCharge)
				this.fire();
		}
		// The bob advances only while wobbling, which lasts from activate until the first accepted
		// key press.
		if (this.wobbling) {
			if (this.bobDir == 0) {
				this.bobOffset += 2;
				if (this.bobOffset > 10)
					this.bobDir ^= 1;
			} else {
				this.bobOffset -= 2;
				if (this.bobOffset < 0) {
					this.bobDir ^= 1;
				}
			}
		}
		// The angle rotates 3 degrees per tick while an aim key is held, then wraps into 0 to 359.
		if (this.state == this.aimCounterClockwise && this.aiming)
			this.angle += 3;
		if (this.state == this.aimClockwise && this.aiming)
			this.angle -= 3;
		if (this.angle < 0)
			this.angle += 360;
		if (this.angle >= 360)
			this.angle -= 360;
		// A left-facing worm is held to 91 to 269. A right-facing worm is held to 0 to 89 or 271
		// to 358. For example, 89 + 3 = 92 is forced back to 89, 271 - 3 = 268 becomes 271, and
		// 358 + 3 wraps to 1.
		if (!this.freeAim) {
			if (this.facing == 0) {
				if (this.angle <= 90)
					this.angle = 91;
				if (this.angle >= 270)
					this.angle = 269;
			} else {
				if (this.angle < 0 || this.angle > 95) {
					if (this.angle < 271)
						this.angle = 271;
					if (this.angle >= 359)
						this.angle = 1;
				} else {
					if (this.angle < 0)
						this.angle = 1;
					if (this.angle >= 89)
						this.angle = 89;
				}
			}
		}
		// These nudges move the angle off exact vertical. They matter mostly when freeAim skips
		// the clamps above.
		if (this.state == this.aimCounterClockwise || this.state == this.aimClockwise) {
			if (this.facing == 0) {
				if (this.angle == 90)
					this.angle = 91;
				if (this.angle == 269)
					this.angle = 268;
			} else {
				if (this.angle == 90)
					this.angle = 89;
				if (this.angle == 270)
					this.angle = 271;
			}
		}
		// Moves one pixel, then probes 5 pixels ahead and undoes the step if that point collides.
		// When posX is in range, posY is snapped to the ground there.
		if (this.state == this.walkLeft) {
			this.blocked = false;
			this.posX--;
			this.terrain.updateCamera(this.posX, this.posY);
			if (this.canMoveBy(-5)) {
				this.blocked = true;
				this.posX++;
			}
			if (this.posX >= 0)
				this.posY = Terrain.height - this.terrain.findGroundY(this.posX, this.posY) - 11;
		}
		if (this.state == this.walkRight) {
			this.blocked = false;
			this.posX++;
			if (this.canMoveBy(5)) {
				this.blocked = true;
				this.posX--;
			}
			if (this.posX < Terrain.width)
				this.posY = Terrain.height - this.terrain.findGroundY(this.posX, this.posY) - 11;
			this.terrain.updateCamera(this.posX, this.posY);
		}
		// Plays the walking sound at most once per wall-clock second.
		if (System.currentTimeMillis() - this.lastSecondTime > 1000L) {
			this.lastSecondTime = System.currentTimeMillis();
			if (this.state == this.walkLeft || this.state == this.walkRight) {
				AntGameCanvas.playSound(5);
			}
		}
		return true;
	}

	/**
	 * True if this turn has had no damage tick, or if the last one was more than 1500 ms ago.
	 */
	public boolean isReady() {
		if (this.lastShotTime == -1)
			return true;
		return AntWar.elapsedMillis() - this.lastShotTime > 1500L;
	}

	public boolean isDead() {
		return this.state == this.dead;
	}

	/**
	 * Writes to static HUD fields, so each living worm that paints overwrites them.
	 */
	private void syncHud(Graphics g) {
		AntGameCanvas.selectedIcon = this.weapon;
		AntGameCanvas.selectedCount = this.ammo[this.weapon];
	}

	public void paint(Graphics g) {
		int jitterX;
		int jitterY;
		int len;
		if (this.state == this.dead)
			return;
		this.syncHud(g);
		// Tiling 0 faces left and 1 faces right. While walking, the frame is (tick / 2) & 1, so
		// ticks 0 and 1 show frame 0 and ticks 2 and 3 show frame 1.
		this.bodySprite.setFrame(this.defaultIndex);
		if (this.state == this.standRight) {
			this.bodySprite.setTiling(1);
		}
		if (this.state == this.standLeft)
			this.bodySprite.setTiling(0);
		if (this.state == this.walkLeft || this.state == this.standLeft) {
			this.bodySprite.setTiling(0);
			if (this.state == this.walkLeft)
				this.bodySprite.setFrame(AntGameCanvas.tick / 2 & 1);
			else if (this.state == this.standLeft)
				this.bodySprite.setFrame(this.defaultIndex);
		}
		if (this.state == this.walkRight || this.state == this.standRight) {
			this.bodySprite.setTiling(1);
			if (this.state == this.walkRight)
				this.bodySprite.setFrame(AntGameCanvas.tick / 2 & 1);
			else if (this.state == this.standRight)
				this.bodySprite.setFrame(this.defaultIndex);
		}
		if (this.state == this.walkLeft || this.state == this.standLeft) {
			// The body is centred on posX, with its top 7/12 of a frame above posY.
			this.bodySprite.setPosition(this.posX + Terrain.cameraX - this.bodySprite.frameWidth / 2, this.posY + Terrain.cameraY - 7 * this.bodySprite.frameHeight / 12);
			this.bodySprite.paint(g);
		}
		if (this.state == this.walkRight || this.state == this.standRight) {
			this.bodySprite.setPosition(this.posX + Terrain.cameraX - this.bodySprite.frameWidth / 2, this.posY + Terrain.cameraY - 7 * this.bodySprite.frameHeight / 12);
			this.bodySprite.paint(g);
		}
		// Arm frames run 0 to 8. Angle 90 gives 8, 180 gives 4 and 270 gives 0; angle 0 gives 4
		// and 89 gives 7; 271 gives 0 and 359 gives 3.
		if (this.state == this.aimClockwise || this.state == this.aimCounterClockwise || this.state == this.firing || this.state == this.charging) {
			this.armSprite.setPosition(this.posX + Terrain.cameraX - this.armSprite.frameWidth / 2, this.posY + Terrain.cameraY - this.armSprite.frameHeight / 2);
			if (this.angle >= 90 && this.angle <= 270) {
				this.armSprite.setFrame((180 - (this.angle - 90)) * 8 / 180);
			} else if (this.angle < 90) {
				this.armSprite.setFrame(4 + this.angle * 8 / 180);
			} else {
				this.armSprite.setFrame(-4 + (this.angle - 180) * 8 / 180);
			}
			if (this.angle > 90 && this.angle < 270)
				this.armSprite.setTiling(0);
			else
				this.armSprite.setTiling(1);
			this.armSprite.paint(g);
			// Draws charge / 8 dots, so 12 at full charge. Dot i sits 3i + 5 pixels along the aim,
			// using the sine table product shifted right 8 bits, and has diameter i + 5. Green
			// rises 25 per dot and is clamped to 255 from dot 11.
			if (this.state == this.charging) {
				len = this.getCharge();
				for (int i = 0; i < len / 8; i++) {
					jitterX = AntGameCanvas.sineTable[(this.angle + 90) % 360] * (i * 3 + 5) >> 8;
					jitterY = AntGameCanvas.sineTable[(this.angle + 180) % 360] * (i * 3 + 5) >> 8;
					int r = 255;
					int gg = i * 25;
					int b = 0;
					if (r < 0)
						r = 0;
					if (r > 255)
						r = 255;
					if (gg < 0)
						gg = 0;
					if (gg > 255)
						gg = 255;
					if (b < 0)
						b = 0;
					if (b > 255)
						b = 255;
					g.setColor(r, gg, b);
					g.fillArc(this.posX + Terrain.cameraX + jitterX - i / 2, this.posY + Terrain.cameraY + jitterY - i / 2, i + 5, i + 5, 0, 360);
				}
			}
			// The gun sits 40 pixels along the aim and is not drawn while firing. The unmirrored
			// sprite is drawn 2 pixels lower and further right.
			if (this.state != this.firing) {
				jitterX = AntGameCanvas.sineTable[(this.angle + 90) % 360] * 40 >> 8;
				jitterY = AntGameCanvas.sineTable[(this.angle + 180) % 360] * 40 >> 8;
				if (!this.mirrored) {
					this.gunSprite.setPosition(this.posX - this.gunSprite.frameWidth / 2 + jitterX + Terrain.cameraX + 2, this.posY - this.gunSprite.frameHeight / 2 + jitterY + Terrain.cameraY + 2);
					this.gunSprite.setFrame(this.altIndex);
				} else {
					this.gunSprite.setPosition(this.posX - this.gunSprite.frameWidth / 2 + jitterX + Terrain.cameraX, this.posY - this.gunSprite.frameHeight / 2 + jitterY + Terrain.cameraY);
					this.gunSprite.setFrame(this.defaultIndex);
				}
				this.gunSprite.paint(g);
			}
		}
		// The marker floats 43 pixels above the worm's frame height, moved by bobOffset.
		if (this.wobbling && this.showAim) {
			if (this.mirrored) {
				this.aimSprite.setFrame(this.defaultIndex);
			} else {
				this.aimSprite.setFrame(this.altIndex);
			}
			this.aimSprite.setPosition(this.posX - this.aimSprite.frameWidth / 2 + Terrain.cameraX, this.posY - this.aimSprite.frameHeight - 43 + this.bobOffset + Terrain.cameraY);
			this.aimSprite.paint(g);
		}
		// The energy label is shown while wobbling, or otherwise only when delay is at least 0 and
		// the worm is not falling.
		if (!this.wobbling && (this.delay < 0 || this.falling))
			return;
		// The number is centred on the worm with a 7-pixel shift and drawn only when energy is
		// non-negative. The label sprite goes 13 pixels to its left.
		jitterX = 7 + this.posX - AntGameCanvas.measureText(new StringBuffer().append("").append(this.energy).toString()) / 2 + Terrain.cameraX;
		if (this.energy >= 0)
			AntGameCanvas.drawText(g, new StringBuffer().append("").append(this.energy).toString(), jitterX, this.posY + Terrain.cameraY - 25);
		this.labelSprite.setPosition(jitterX - 13, this.posY + Terrain.cameraY - 24);
		this.labelSprite.paint(g);
	}
}
