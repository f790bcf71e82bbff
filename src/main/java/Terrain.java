/*
 * Generates and holds a 220 by 150 pixel battlefield: a random heightmap is built by midpoint
 * displacement, drawn into an off-screen image, and copied into two per-column 128-bit masks where
 * bit 0 is the bottom row. generate must run after stamp, crater and theme are set and before
 * collides, findGroundY, the circle steppers or paint are used, since they read the heights,
 * masks, teams and image it fills. groundMask keeps the ground as generated. visibleMask is the
 * live solid map read by collision and ground search; carve adds to it, and the circle routines
 * clear it while painting holes into the image. updateCamera computes a scroll offset that
 * applyCamera publishes and paint uses.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Terrain {

	/**
	 * Set to 150 rows and 220 columns by the constructor; static, so every caller sees the last
	 * values set.
	 */
	public static int height, width;

	/**
	 * Set by generate from theme: REGULAR 0, DESERT 1, FOREST 2, WINTER 3, which is not the order
	 * of the theme constants.
	 */
	public static int colorIndex;

	/**
	 * Draw offset read by paint; only applyCamera assigns it, copying scrollX.
	 */
	public static int cameraX;

	public static int cameraY;

	/**
	 * Negated, clamped scroll computed by updateCamera and held until applyCamera copies it out.
	 */
	private static int scrollX;

	private static int scrollY;

	public Image image;

	public Graphics graphics;

	/**
	 * Ground height of each column in pixels, measured up from the image bottom; also the count of
	 * low bits set in that column's masks.
	 */
	public int[] heights;

	private Random random;

	/**
	 * Four ints per column give bits 0 to 127 counted up from the bottom row; after generate,
	 * drawSpan only reads it to choose the hole color.
	 */
	public int[][] groundMask;

	/**
	 * Same layout as groundMask; getBit reads it, setBit and carve set bits solid, drawSpan clears
	 * them.
	 */
	public int[][] visibleMask;

	/**
	 * Set by generate and walked by collides when worm bodies count as solid.
	 */
	private ItemGroup[] teams;

	public static AnimatedSprite stamp;

	public static AnimatedSprite crater;

	public static int theme;

	private int flag = 0;

	public static short factor = 1470;

	private int[] craterX;

	public int bitRow;

	/**
	 * Per-slot state for up to five holes cut in stages, indexed by idx: x step, current y
	 * (starting at half the given radius), midpoint decision value, started flag and free flag.
	 */
	public int[] circleX = new int[5];

	public int[] circleRadius = new int[5];

	public int[] circleError = new int[5];

	public boolean[] circleStarted = new boolean[5];

	public boolean[] circleIdle = new boolean[5];

	/**
	 * All five circle slots start free. Size fields are set before the image and arrays are made
	 * from them; 128 bits per column means the top 22 of the 150 rows can never be solid.
	 */
	public Terrain() {
		circleIdle[0] = true;
		circleIdle[1] = true;
		circleIdle[2] = true;
		circleIdle[3] = true;
		circleIdle[4] = true;
		height = 150;
		width = 220;
		image = Image.createImage(width, height);
		graphics = image.getGraphics();
		random = new Random(AntWar.elapsedMillis());
		heights = new int[width];
		groundMask = new int[width][4];
		visibleMask = new int[width][4];
	}

	/**
	 * Fills heights between two set indices in a fixed-point scale that generate later shifts
	 * right by 9. The midpoint gets the average of the ends plus offset / 100, with offset = (r %
	 * 100) * span * 100 - 200, so wider spans get bigger bumps; left 0, right 219, r 50 gives
	 * offset 1094800 and heights[109] = 10948. Argument order does not matter because span uses
	 * abs and both halves recurse; recursion stops at adjacent ends.
	 */
	private void midpointDisplace(int left, int right) {
		if (Math.abs(left - right) <= 1) {
			return;
		} else {
			int span = Math.abs(left - right);
			int offset = Math.abs(random.nextInt()) % 100 * span * 100 - 200;
			// A positive offset that would put the point above 35200 (68 after the shift by 9) is
			// mirrored so the point moves down instead.
			if ((heights[left] + heights[right]) / 2 + offset / 100 > 35200
					&& offset > 0) {
				offset = -offset;
			}
			int mid = (heights[left] + heights[right]) / 2 + offset / 100;
			heights[(left + right) / 2] = mid;
			midpointDisplace(left, (left + right) / 2);
			midpointDisplace(right, (left + right) / 2);
			return;
		}
	}

	/**
	 * Levels crater.frameWidth columns from start to the height at start, then lowers every later
	 * column by the difference that span had, so the ground past the flat patch joins it with no
	 * step. heights[start] 40 and heights[start + w] 55 give delta 15, and the 55 column becomes
	 * 40. Starts of 165 or more, including the Integer.MAX_VALUE marker, are ignored.
	 */
	private void flattenAt(int start) {
		if (start >= 220 - 55) {
			return;
		} else {
			int spriteWidth = crater.frameWidth;
			int spriteHeight = crater.frameHeight;
			int delta = heights[start + spriteWidth] - heights[start];
			for (int col = start; col < start + spriteWidth; col++) {
				heights[col] = heights[start];
			}
			for (int col = start + spriteWidth; col < width; col++) {
				heights[col] -= delta;
			}
			return;
		}
	}

	/**
	 * Paints sprite into the terrain image with its bottom edge on row y; with clip set, x of 165
	 * or more draws nothing, the cut-off flattenAt uses.
	 */
	public void drawStamp(int x, int y, AnimatedSprite sprite, int unused,
			boolean clip) {
		if (x >= 220 - 55 && clip) {
			return;
		} else {
			sprite.setPosition(x, y - sprite.frameHeight);
			sprite.paint(graphics);
			return;
		}
	}

	/**
	 * Builds the map in stages, adding 25 to canvas.loadProgress in all and forcing a repaint
	 * after each stage: tile the background, make raw heights, scale and clamp them, ramp both
	 * edges, flatten the crater site, draw sky and surface, build both masks, then place the
	 * crater and carve its solid shape.
	 */
	public void generate(ItemGroup[] teams, AntGameCanvas canvas) {
		this.teams = teams;
		for (int y = 0; y < height; y +=             stamp.frameHeight) {
			for (int x = 0; x < width; x +=             stamp.frameWidth) {
				stamp.setPosition(x, y);
				stamp.paint(graphics);
			}
		}
		canvas.loadProgress +=             3;
		canvas.repaint();
		canvas.serviceRepaints();
		midpointDisplace(0, heights.length - 1);
		canvas.loadProgress +=             3;
		canvas.repaint();
		canvas.serviceRepaints();
		int lo = 0;
		int hi = 0;
		for (int k = 0; k < heights.length - 1; k++) {
			// Divides the fixed-point heights by 512, then clamps each to at least 15 and to leave
			// crater.frameHeight plus 2 rows of headroom; the last column is skipped here and
			// overwritten by the right ramp.
			heights[k] >>= 9;
		}
		for (int k = 0; k < heights.length - 1; k++) {
			if (heights[k] < 15) {
				heights[k] = 15;
			}
			if (heights[k] > height - crater.frameHeight - 2) {
				heights[k] = height - crater.frameHeight - 2;
			}
		}
		// Replaces the 30 leftmost columns with a ramp from near 0 up to heights[30], using an
		// 8-bit fixed-point slope plus jitter of -2 to 1; heights[30] 60 gives slope 512 and
		// column 15 gets 30 plus jitter.
		int slopeLeft = (heights[30] << 8) / 30;
		for (int x = 0; x < 30; x++) {
			heights[x] = (slopeLeft * x >> 8) + (Math.abs(random.nextInt()) % 4 - 2);
		}
		// Mirror ramp on the right: column 219 is near 0, and reference column 190 itself ends at
		// about 29/30 of its height.
		int slopeRight = (heights[heights.length - 30] << 8) / 30;
		for (int x = 0; x < 30; x++) {
			heights[heights.length - x - 1] = (slopeRight * x >> 8)
					+ (Math.abs(random.nextInt()) % 4 - 2);
		}
		// After this lift, ramp columns whose jitter went negative are at least 2.
		for (int x = 0; x < width; x++) {
			heights[x] += 4;
		}
		// One centered crater; a position of 165 or more becomes Integer.MAX_VALUE, so flattenAt
		// skips it and the heights.length check below skips drawing and carving.
		craterX = new int[1];
		craterX[0] =width / 2-crater.frameWidth/2;

		for (int ci=0;ci<craterX.length;ci++){
			if(craterX[ci]>=220 - 55){
				craterX[ci]=Integer.MAX_VALUE;
			}
		}
		for (int ci = 0; ci < craterX.length; ci++) {
			flattenAt(craterX[ci]);
		}
		canvas.loadProgress +=             3;
		canvas.repaint();
		canvas.serviceRepaints();
		// Sky covers the tiled background down to height - heights[x] in each column.
		graphics.setColor(SKY_COLOR);
		for (int x = 0; x < width; x++) {
			graphics.fillRect(x, 0, 1, height - heights[x]);
		}
		// All columns except the last get a black surface pixel and a 4-pixel theme strip below
		// it; an unknown theme leaves the strip black and colorIndex unchanged.
		for (int x = 0; x < width - 1; x++) {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(x, height - 1 - heights[x], 1, 1);

			switch (theme) {
			case REGULAR:
				graphics.setColor(148, 229, 252);
				colorIndex = 0;
				break;
			case DESERT:
				graphics.setColor(204, 85, 0);
				colorIndex = 1;
				break;
			case WINTER:
				graphics.setColor(190, 190, 206);
				colorIndex = 3;
				break;
			case FOREST:
				graphics.setColor(74, 156, 0);
				colorIndex = 2;
				break;
			}

			graphics.fillRect(x, height - 1 - heights[x] + 1, 1, 4);
		}
		canvas.loadProgress +=             3;
		canvas.repaint();
		canvas.serviceRepaints();
		// Both masks come from the finished heights and start identical.
		buildGroundMask();
		canvas.loadProgress +=             3;
		canvas.repaint();
		canvas.serviceRepaints();
		buildVisibleMask();
		canvas.loadProgress +=             3;
		canvas.repaint();
		canvas.serviceRepaints();
		// The crater sprite stands on its column's surface. Then, by theme and
		// canvas.themeVariant, carve sets rectangles solid in visibleMask only, starting at bit
		// row heights[cx] and going up. An exception stops the remaining carve calls for that
		// crater and is printed.
		for (int ci = 0; ci < craterX.length; ci++) {
			if (craterX[ci] < heights.length) {
				try {
					drawStamp(craterX[ci], height - 1 - heights[craterX[ci]],
							crater, 0, true);

					if (theme == REGULAR) {
						if (canvas.themeVariant == 0) {
							carve(craterX[ci], heights[craterX[ci]], 51, 20);
							carve(craterX[ci] + 3, heights[craterX[ci]] + 20,
									45, 6);
							carve(craterX[ci] + 8, heights[craterX[ci]] + 26,
									38, 7);
						} else {
							carve(craterX[ci], heights[craterX[ci]], 7, 23);
							carve(craterX[ci] + 7, heights[craterX[ci]], 22, 42);
							carve(craterX[ci] + 29, heights[craterX[ci]], 4, 29);
							carve(craterX[ci] + 29, heights[craterX[ci]] + 29,
									11, 18);
						}
					} else if (theme == DESERT) {
						if (canvas.themeVariant == 0) {
							carve(craterX[ci], heights[craterX[ci]] + 20, 12,
									23);
							carve(craterX[ci] + 12, heights[craterX[ci]] + 22,
									16, 26);
							carve(craterX[ci] + 21, heights[craterX[ci]] + 0,
									12, 22);
						} else {
							carve(craterX[ci] + 4, heights[craterX[ci]] + 0,
									46, 14);
							carve(craterX[ci] + 13, heights[craterX[ci]] + 14,
									17, 34);
							carve(craterX[ci] + 30, heights[craterX[ci]] + 32,
									11, 15);
							carve(craterX[ci] + 30, heights[craterX[ci]] + 14,
									6, 10);
							carve(craterX[ci] + 0, heights[craterX[ci]] + 22,
									13, 13);
							carve(craterX[ci] + 3, heights[craterX[ci]] + 35,
									10, 7);
							carve(craterX[ci] + 9, heights[craterX[ci]] + 42,
									4, 3);
						}
					} else if (theme == WINTER) {
						if (canvas.themeVariant == 0) {
							carve(craterX[ci], heights[craterX[ci]], 30, 48);
						} else {
							carve(craterX[ci], heights[craterX[ci]], 40, 47);
						}
					} else if (theme == FOREST) {
						if (canvas.themeVariant == 0) {
							carve(craterX[ci], heights[craterX[ci]] + 13, 8, 24);
							carve(craterX[ci] + 13, heights[craterX[ci]], 17,
									41);
							carve(craterX[ci] + 8, heights[craterX[ci]] + 0,
									22, 41);
						} else {
							carve(craterX[ci] + 7, heights[craterX[ci]] + 35,
									20, 13);
							carve(craterX[ci] + 0, heights[craterX[ci]] + 14,
									40, 21);
							carve(craterX[ci] + 4, heights[craterX[ci]] + 0,
									26, 14);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		canvas.loadProgress +=             7;
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/**
	 * Clamps x into 0 to width-1, so points off either side report the edge column's height.
	 */
	public int heightAt(int x) {
		if (x < 0) {
			x = 0;
		}
		if (x >= width) {
			x = width - 1;
		}
		return heights[x];
	}

	/**
	 * Centers the view on the target. scrollY is capped so the view ends at most 10 pixels below
	 * the image bottom, with no upper limit on the view. scrollX stays within 30 pixels past
	 * either side. Both are negated to become draw offsets, taking effect only after applyCamera.
	 * On a 128-pixel-wide screen, target x 110 gives 46, inside -30 to 122, stored as -46.
	 */
	public void updateCamera(int targetX, int targetY) {
		scrollY = targetY - AntGameCanvas.screenHeight / 2;
		int limit = 10;
		if (scrollY > limit - (AntGameCanvas.screenHeight - height)) {
			scrollY = limit - (AntGameCanvas.screenHeight - height);
		}

		scrollX = targetX - AntGameCanvas.screenWidth / 2;
		if (scrollX < -30) {
			scrollX = -30;
		}
		if (scrollX > width - AntGameCanvas.screenWidth + 30) {
			scrollX = width - AntGameCanvas.screenWidth + 30;
		}

		scrollX = -scrollX;
		scrollY = -scrollY;
	}

	public void applyCamera() {
		cameraX = scrollX;
		cameraY = scrollY;
	}

	/**
	 * Point (x, y) uses image coordinates, y down. Off-image points are never solid, and terrain
	 * is tested at bit row height - y, so rows 0 to 22 map above bit 127 and are never terrain.
	 * With checkWorms set, each living worm other than self blocks a body-sprite-sized box
	 * centered on posX, posY.
	 */
	public boolean collides(int x, int y, boolean checkWorms, Worm self) {
		if (x < 0 || x >= width || y < 0 || y >= height) {
			return false;
		} else {
			if (getBit(x, height - y) == 1) {
				return true;
			} else {
				if (checkWorms) {
					for (int ti = 0; ti < teams.length; ti++) {
						for (int wi = 0; wi < teams[ti].activeItems.length; wi++) {
							Worm other = teams[ti].activeItems[wi];
							if (other != self) {
								// dead worms are not solid
								if (other.state != other.dead) {
									int bodyW = Worm.bodySprite.getFrameWidth();
									int bodyH = Worm.bodySprite.getFrameHeight();

									int left = other.posX - (bodyW >> 1);
									int top = other.posY - (bodyH >> 1);
									if (x >= left && x - left < bodyW && y >= top
											&& y - top < bodyH) {
										return true;
									}
								}
							}
						}
					}
					return false;
				} else {
					return false;
				}
			}
		}
	}

	/**
	 * Returns a bit row counted from the bottom, not a screen y. An empty start walks down to the
	 * first solid bit, stopping at 0; a solid start walks up to the first empty bit, stopping at
	 * 127. y 100 is bit 50, and a column solid through bit 40 returns 40.
	 */
	public int findGroundY(int x, int y) {
		int row = height - y;
		int ground = row;
		if (getBit(x, row) == 0) {
			for (; getBit(x, ground) == 0 && ground > 0; ground--) {
				;
			}
		} else {
			for (; getBit(x, ground) == 1 && ground < 127; ground++) {
				;
			}
		}
		return ground;
	}

	// Each column is a 128-bit mask split over four ints.
	private int getBit(int x, int bit) {
		// Bit b is position b % 32 of int b / 32; bits above 127 read as empty, and bit 70 is bit
		// 6 of part 2.
		int value;
		if (bit > 127) {
			value = 0;
		} else if (bit > 95) {
			value = (visibleMask[x][3] >> (bit - 3 * 32)) & 1;
		} else if (bit > 63) {
			value = (visibleMask[x][2] >> (bit - 2 * 32)) & 1;
		} else if (bit > 31) {
			value = (visibleMask[x][1] >> (bit - 1 * 32)) & 1;
		} else {
			value = (visibleMask[x][0] >> (bit - 0 * 32)) & 1;
		}
		return value;
	}

	/**
	 * Coordinates outside the 220 columns or bits 0 to 127 are silently dropped, so carve
	 * rectangles may spill over.
	 */
	private void setBit(int x, int bit) {
		if (bit > 127 || bit < 0 || x < 0 || x >= width) {
		} else if (bit > 95) {
			visibleMask[x][3] = visibleMask[x][3] | (1 << (bit - 3 * 32));
		} else if (bit > 63) {
			visibleMask[x][2] = visibleMask[x][2] | (1 << (bit - 2 * 32));
		} else if (bit > 31) {
			visibleMask[x][1] = visibleMask[x][1] | (1 << (bit - 1 * 32));
		} else {
			visibleMask[x][0] = visibleMask[x][0] | (1 << (bit - 0 * 32));
		}
	}

	/**
	 * Sets bits 0 through heights[x]-1, with -1 in every int below the top one; height 70 gives
	 * parts 0 and 1 full and part 2 lowBitsMask(6) = 0x3F. Heights of 128 or more fill every bit.
	 */
	private void buildGroundMask() {
		for (int x = 0; x < width; x++) {
			groundMask[x][0] = 0;
			groundMask[x][1] = 0;
			groundMask[x][2] = 0;
			groundMask[x][3] = 0;
			if (heights[x] > 31) {
				groundMask[x][0] = -1;
				if (heights[x] > 63) {
					groundMask[x][1] = -1;
					if (heights[x] > 95) {
						groundMask[x][2] = -1;
						groundMask[x][3] = lowBitsMask(heights[x] - 96);
					} else {
						groundMask[x][2] = lowBitsMask(heights[x] - 64);
					}
				} else {
					groundMask[x][1] = lowBitsMask(heights[x] - 32);
				}
			} else {
				groundMask[x][0] = lowBitsMask(heights[x]);
			}
		}
	}

	/**
	 * Same fill into visibleMask, which discards any carving or holes made before.
	 */
	private void buildVisibleMask() {
		for (int x = 0; x < width; x++) {
			visibleMask[x][0] = 0;
			visibleMask[x][1] = 0;
			visibleMask[x][2] = 0;
			visibleMask[x][3] = 0;
			if (heights[x] > 31) {
				visibleMask[x][0] = -1;
				if (heights[x] > 63) {
					visibleMask[x][1] = -1;
					if (heights[x] > 95) {
						visibleMask[x][2] = -1;
						visibleMask[x][3] = lowBitsMask(heights[x] - 96);
					} else {
						visibleMask[x][2] = lowBitsMask(heights[x] - 64);
					}
				} else {
					visibleMask[x][1] = lowBitsMask(heights[x] - 32);
				}
			} else {
				visibleMask[x][0] = lowBitsMask(heights[x]);
			}
		}
	}

	/**
	 * Adds each bit whose index is below n, so n of 32 or more gives -1 and n of 0 or less gives
	 * 0.
	 */
	private int lowBitsMask(int n) {
		int sum = 0;

		int bit = 0x00000001;
		for (int k = 0; k < 32; k++) {
			if (n > k) {
				sum += bit;
			}
			bit <<= 1;
		}

		return sum;
	}

	/**
	 * Midpoint circle start with y at half of radius and error (5 - 4y) >> 2; radius 20 gives y 10
	 * and error -9. Clears the first spans at once.
	 */
	public void startCircle(int idx, int x, int y, int radius) {
		circleIdle[idx] = false;
		circleX[idx] = 0;
		circleRadius[idx] = radius >> 1;
		circleError[idx] = 5 - (radius >> 1 << 2) >> 2;
		plotCirclePoints(image.getGraphics(), x, y, circleX[idx],
				circleRadius[idx]);
		circleStarted[idx] = true;
	}

	/**
	 * Starts slot idx if needed, then steps until x reaches a quarter of the shrinking y, clearing
	 * spans each step. Each step raises x; a negative error adds 2x+1, otherwise y drops by one
	 * and 3(x-y)+1 is added. The other steppers continue the same state, so one hole can be cut
	 * over several calls with the same center.
	 */
	public void stepQuarter(int idx, int x, int y, int radius) {
		if (!circleStarted[idx]) {
			startCircle(idx, x, y, radius);
		}
		while (circleX[idx] < (circleRadius[idx] >> 2)) {
			circleX[idx]++;
			if (circleError[idx] < 0) {
				circleError[idx] += 2 * circleX[idx] + 1;
			} else {
				circleRadius[idx]--;
				circleError[idx] += 2 * (circleX[idx] - circleRadius[idx]) + 1
						+ circleX[idx] - circleRadius[idx];
			}
			plotCirclePoints(image.getGraphics(), x, y, circleX[idx],
					circleRadius[idx]);
		}
	}

	/**
	 * Same step as stepQuarter, run until x reaches half the current y.
	 */
	public void stepHalf(int idx, int x, int y, int radius) {
		if (!circleStarted[idx]) {
			startCircle(idx, x, y, radius);
		}
		while (circleX[idx] < (circleRadius[idx] >> 1)) {
			circleX[idx]++;
			if (circleError[idx] < 0) {
				circleError[idx] += 2 * circleX[idx] + 1;
			} else {
				circleRadius[idx]--;
				circleError[idx] += 2 * (circleX[idx] - circleRadius[idx]) + 1
						+ circleX[idx] - circleRadius[idx];
			}
			plotCirclePoints(image.getGraphics(), x, y, circleX[idx],
					circleRadius[idx]);
		}
	}

	/**
	 * Runs until x reaches y/4 + y/2, each rounded down.
	 */
	public void stepThreeQuarter(int idx, int x, int y, int radius) {
		if (!circleStarted[idx]) {
			startCircle(idx, x, y, radius);
		}
		while (circleX[idx] < (circleRadius[idx] >> 2) + (circleRadius[idx] >> 1)) {
			circleX[idx]++;
			if (circleError[idx] < 0) {
				circleError[idx] += 2 * circleX[idx] + 1;
			} else {
				circleRadius[idx]--;
				circleError[idx] += 2 * (circleX[idx] - circleRadius[idx]) + 1
						+ circleX[idx] - circleRadius[idx];
			}
			plotCirclePoints(image.getGraphics(), x, y, circleX[idx],
					circleRadius[idx]);
		}
	}

	/**
	 * Steps until x meets y, then frees the slot and clears started so the next call for idx
	 * begins a new circle.
	 */
	public void stepFull(int idx, int x, int y, int radius) {
		if (!circleStarted[idx]) {
			startCircle(idx, x, y, radius);
		}
		while (circleX[idx] < circleRadius[idx]) {
			circleX[idx]++;
			if (circleError[idx] < 0) {
				circleError[idx] += 2 * circleX[idx] + 1;
			} else {
				circleRadius[idx]--;
				circleError[idx] += 2 * (circleX[idx] - circleRadius[idx]) + 1
						+ circleX[idx] - circleRadius[idx];
			}
			plotCirclePoints(image.getGraphics(), x, y, circleX[idx],
					circleRadius[idx]);
		}
		circleIdle[idx] = true;
		circleStarted[idx] = false;
	}

	/**
	 * dx is the x step and dy the current y. At dx 0 it clears the center row out to ±dy. At dx
	 * equal to dy it clears rows cy ± dy. While dx < dy it clears rows cy ± dy of half-width dx
	 * and rows cy ± dx of half-width dy, so the disk is filled, not just outlined.
	 */
	private void plotCirclePoints(Graphics graphics, int cx, int cy, int dx,
			int dy) {
		if (dx == 0) {
			drawSpan(graphics, cx, cx, cy - dy);
			drawSpan(graphics, cx + dy, cx - dy, cy);
		} else {
			if (dx == dy) {
				drawSpan(graphics, cx + dx, cx - dx, cy + dy);
				drawSpan(graphics, cx + dx, cx - dx, cy - dy);
			} else {
				if (dx < dy) {
					drawSpan(graphics, cx + dx, cx - dx, cy + dy);
					drawSpan(graphics, cx + dx, cx - dx, cy - dy);
					drawSpan(graphics, cx + dy, cx - dy, cy + dx);
					drawSpan(graphics, cx + dy, cx - dy, cy - dx);
				}
			}
		}
	}

	/**
	 * Clears one screen row's visibleMask bits for columns from the smaller end up to, not
	 * including, the larger, after clamping both ends to 0 to width. Each pixel turns a darker
	 * blue where groundMask had ground and the sky color elsewhere; the two directions use
	 * slightly different darker blues.
	 */
	private void drawSpan(Graphics graphics, int from, int to, int row) {
		int part = 0;
		int bit = 0;
		int mask = 0x00000001;
		if (from < 0) {
			from = 0;
		}
		if (from > width) {
			from = width;
		}
		if (to < 0) {
			to = 0;
		}
		if (to > width) {
			to = width;
		}
		// row is a screen y; rows that map to mask bits below 0 or from 128 up are left unchanged.
		bitRow = height - row;
		// mask has every bit but the target set, so ANDing empties only that row in each column.
		if (bitRow >= 0 && bitRow < 128) {
			if (bitRow > 95) {
				part = 3;
				bit = bitRow - 3 * 32;
				mask = ~(mask << bit);
			} else if (bitRow > 63) {
				part = 2;
				bit = bitRow - 2 * 32;
				mask = ~(mask << bit);
			} else if (bitRow > 31) {
				part = 1;
				bit = bitRow - 1 * 32;
				mask = ~(mask << bit);
			} else {
				part = 0;
				bit = bitRow;
				mask = ~(mask << bit);
			}
			if (to < from) {
				for (int x = to; x < from; x++) {
					if (((groundMask[x][part] >> bit) & 1) == 1) {
						graphics.setColor(73, 171, 207);
					} else {
						graphics.setColor(93, 191, 227);
					}
					graphics.drawLine(x, row, x, row);
					visibleMask[x][part] = visibleMask[x][part] & mask;
				}
			} else {
				for (int x = from; x < to; x++) {
					if (((groundMask[x][part] >> bit) & 1) == 1) {
						graphics.setColor(53, 151, 187);
					} else {
						graphics.setColor(93, 191, 227);
					}
					graphics.drawLine(x, row, x, row);
					visibleMask[x][part] = visibleMask[x][part] & mask;
				}
			}
		}
	}

	/**
	 * Marks a w by h rectangle solid in visibleMask, from column x and bit row y upward; draws
	 * nothing.
	 */
	public void carve(int x, int y, int w, int h) {
		for (int dy = 0; dy < h; dy++) {
			for (int dx = 0; dx < w; dx++) {
				setBit(x + dx, y + dy);
			}
		}
	}

	/**
	 * Blits the whole terrain at the published camera offset.
	 */
	public void paint(Graphics graphics) {
		graphics.drawImage(image, cameraX, cameraY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Matched against the static theme in generate.
	 */
	private static final int REGULAR = 0;

	private static final int DESERT = 1;

	private static final int WINTER = 2;

	private static final int FOREST = 3;

	/**
	 * drawSpan paints the same color as (93, 191, 227) for cells that were not ground.
	 */
	private static final int SKY_COLOR = 0x5dbfe3;
}
