package app.engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
	public static boolean paused = false;
	public static byte screenState;
	public static byte subState;
	public static byte nextSubState;
	public static Image trackImage;
	public static int lapCount;
	public static int heightOffset;
	public static int flashTimer;
	public static long frameTime;
	public static String[] driverNames;
	public static MultiTapInput textInput = new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
	public static TextRenderer font;
	public static TextRenderer smallFont;
	public static TextRenderer hudFont;
	public static Image bgImage;
	public static Image bgImageAlt;
	public static Image bgImage2;
	public static Image fence;
	public static int[] cellValues;
	public static byte failSound = -1;
	public static byte endMusicId = -1;
	public static byte mode = 0;
	public int selectedIndex = -1;
	public static int menuTick;
	public int cursorX2;
	public int cursorLimit = 15;
	public static int blinkTimer = 0;
	public static SpriteSheet introSprite;
	public static SpriteSheet digitSprites;
	public static SpriteSheet angleSprite;
	public static int[] segments;
	public static SpriteSheet athleteSprites4;
	public static SpriteSheet carSprites;
	public static SpriteSheet cameraSprites;
	public static SpriteSheet crowdSprites;
	public static int lastKey = -1;
	public static int[] jumpData;
	public static int[] animData;
	public static int[] explosions;
	public static int bonusCount;
	public static boolean bonusArmed;
	public static int bestScore;
	public static byte crashTimer;
	public static int bonusTimer;
	public static boolean cameraReversing;
	public static int[] cameraPath;
	public static int selected;
	public static boolean finished = false;
	public static int countdown = 0;
	public static int bannerY = 0;
	public static int cursorY = 0;
	public static int scrollX = 0;
	public static boolean[] secondLap;
	public static int[] athleteState;
	public static int[] bestTimes;
	public static int[] entries;
	public static int[] bottomEdges;
	public static int[] cornerFlags;
	public static int[] distances;
	public static int[] colCounts;
	public static int carX;
	public static int carY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int bonusFlag;
	public static int curveX;
	public static int curveY;
	public static int spawnTimer;
	public static int spawnCount;
	public static int bannerOffset;
	public static int stage;
	public static int difficulty;
	public static int frameCounter;
	public static RacerEntry[] entities;


	private static void drawCarMarker(Graphics graphics) {
		int originX = 0;
		int originY = 0;
		int scratch2 = 0;
		int zero2 = 0;
		int zero3 = 0;
		int baseX = carX;
		int baseY = carY;
		if (!finished) {
			originX = baseX + cameraPath[(selected - 0) * 2 + 0];
			originY = baseY + cameraPath[(selected - 0) * 2 + 1];
		} else {
			originX = carX >> 10;
			originY = carY >> 10;
		}
		int y2 = originY;
		int angle;
		if (subState == 9) {
			originX = cameraTargetX >> 10;
			y2 = cameraTargetY >> 10;
			angle = bonusFlag;
		} else if (athleteState[4] == 8) {
			originX = carX >> 10;
			y2 = carY >> 10;
			angle = bonusFlag;
		} else if (countdown > 0 && colCounts[0] < segments.length && !finished) {
			// This needs colCounts[0] >= 2. The angle drops by 15 per countdown step, plus a share
			// of 15 for progress through the segment: countdown 2 at half a segment gives -7 - 30
			// = -37. It is saved in bonusFlag so the other branches keep the last angle.
			int segStart = segments[colCounts[0] - 2];
			int segEnd = segments[colCounts[0]];
			int delta = athleteState[0] - segStart;
			int dFrac = delta * -15 / segEnd;
			angle = dFrac + countdown * -15;
			bonusFlag = angle;
		} else {
			angle = bonusFlag;
		}

		int ox = originX;

		// The product is shifted right by 10, so cosine and sine are read as scaled by 1024: a
		// value of 1024 gives a 40-pixel arm.
		int tipX = ox + (int)((cosine(angle) * 40L) >> 10);
		int tipY = y2 + (int)((sine(angle) * 40L) >> 10);
		graphics.setColor(0x000000);
		drawThickLine(graphics, ox, y2, tipX, tipY);

		// Each inner arm is drawn after its outer arm, so the second colour covers the part near
		// the centre.
		int innerX = ox + (int)((cosine(angle) * 30L) >> 10);
		int innerY = y2 + (int)((sine(angle) * 30L) >> 10);
		graphics.setColor(0x555555);
		drawThickLine(graphics, ox, y2, innerX, innerY);

		int rearX = ox - (int)((cosine(angle) * 40L) >> 10);
		int rearY = y2 - (int)((sine(angle) * 40L) >> 10);
		graphics.setColor(0xAAAAAA);
		drawThickLine(graphics, ox, y2, rearX, rearY);
		graphics.drawLine(ox, y2, rearX, rearY);
		graphics.drawLine(ox, y2, rearX, rearY);

		int flagX = ox - (int)((cosine(angle) * 30L) >> 10);
		int flagY = y2 - (int)((sine(angle) * 30L) >> 10);
		graphics.setColor(0xFFFF00);
		drawThickLine(graphics, ox, y2, flagX, flagY);
	}

	/**
	 * Drawing the line at four one-pixel offsets gives a stroke two pixels wide.
	 */
	private static void drawThickLine(Graphics graphics, int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
		graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
		graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
		graphics.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
	}

	private static void drawRidgeLine(Graphics graphics, int y) {
		// These are three one-pixel rows: white at y, light grey at y + 1 and dark grey at y + 2.
		// The rows do not overlap, so the call order does not matter.
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, y, 176, 1);
		graphics.setColor(0x787878);
		graphics.fillRect(0, y + 2, 176, 1);
		graphics.setColor(0xB4B4B4);
		graphics.fillRect(0, y + 1, 176, 1);
	}

	// Interpolates the position at the given time (ms) along the path stored at base; result in curveX/curveY.
	private static void samplePath(int time, int base) {
		// Positions are computed only at whole seconds and blended linearly in between, so at time
		// 2500 the result lies halfway between t=2 and t=3. Each path is five ints: start x, start
		// y, x velocity, y velocity and y acceleration, all with 10 fractional bits, as the >> 10
		// at every draw shows.
		int whole = time / 1000;
		int frac = time % 1000;
		curveX = jumpData[base + 0] + jumpData[base + 2] * whole;
		curveY = jumpData[base + 1] + jumpData[base + 3] * whole
				+ (jumpData[base + 4] * whole * whole >> 1);
		whole++;
		int nextX = jumpData[base + 0] + jumpData[base + 2] * whole;
		int nextY = jumpData[base + 1] + jumpData[base + 3] * whole
				+ (jumpData[base + 4] * whole * whole >> 1);
		curveX += (nextX - curveX) * frac / 1000;
		curveY += (nextY - curveY) * frac / 1000;
	}

	private static void drawTrackDots(Graphics graphics) {
		for (int row = 0; row < jumpData.length; row += 5) {
			for (int step = 0; step < 50000; step += 1000) {
				samplePath(step, row);
				graphics.setColor(0);
				graphics.fillRect(curveX >> 10, curveY >> 10, 2, 2);
			}
		}
	}

	private static void drawCars(Graphics graphics) {
		for (int index = 0; index < animData.length; index += 5) {
			// animData holds five ints per car: path time, path number, animation clock, speed and
			// state (0 idle, 1 moving, 2 one-shot sequence). The path number times 5 indexes
			// jumpData, and times 4 indexes explosions.
			if (animData[index + 4] == 1) {
				int kind = 2 - animData[index + 1];
				int slot = animData[index + 1] * 5;
				samplePath(animData[index + 0], slot);
				int frame = (animData[index + 2] / 10) % crowdSprites.sequenceLengths[kind];
				int flag;
				if (frame <= 60) flag = 0; else flag = 1;
				crowdSprites.drawSequenceTimed(graphics, kind, animData[index + 2],
						curveX >> 10, curveY >> 10, (byte) flag, true);
				// Once the car drops below the height it started at, the slot goes back to idle
				// with time -1, which is the free marker spawnCar searches for.
				if (curveY > jumpData[slot + 1]) {
					animData[index + 4] = 0;
					animData[index + 0] = -1;
				}
			} else if (animData[index + 4] == 2) {
				int slot = animData[index + 1] * 5;
				samplePath(animData[index + 0], slot);
				int kind = 5 - animData[index + 1];
				// A -1 return is taken as the end of the sequence and frees the slot in the same
				// way.
				if (-1 == crowdSprites.drawSequenceTimed(graphics, kind, animData[index + 2],
						curveX >> 10, curveY >> 10, (byte) 0, false)) {
					animData[index + 4] = 0;
					animData[index + 0] = -1;
				}
			}
		}
	}

	private static void drawEffects(Graphics graphics) {
		int kind = 0;
		// explosions holds four ints per entry: x, y, timer and the animData index it releases.
		// Entry k draws sequence 2 - k, so sequence indexes stay non-negative only for up to three
		// entries.
		for (int index = 0; index < explosions.length; index += 4) {
			if (carSprites.drawSequenceTimed(graphics, 2 - kind, explosions[index + 2],
					explosions[index + 0], explosions[index + 1], (byte) 0, false) == -1) {
				explosions[index + 2] = 0;
			}
			kind++;
		}
	}

	private static void updateEffects() {
		for (int index = 0; index < explosions.length; index += 4) {
			// A timer of 0 is inactive. spawnCar starts it at 1, so it passes 200 on the fifth 40
			// ms update (41, 81, 121, 161, 201), and from then on it keeps the linked car in state
			// 1.
			if (explosions[index + 2] > 0) {
				explosions[index + 2] += 40;
				if (explosions[index + 2] > 200) {
					animData[explosions[index + 3] + 4] = 1;
				}
			}
		}
	}

	private static void drawCamera(Graphics graphics) {
		// The camera rides the path at offset bonusCount, 10 seconds in and shifted by bonusTimer.
		samplePath(10000 + bonusTimer, bonusCount);
		SpriteSheet sprites;
		int flag;
		if (bonusArmed) {
			sprites = cameraSprites; flag = 1;
		} else {
			sprites = cameraSprites; flag = 0;
		}
		sprites.setSequence(flag);
		// While the timer is between 0 and 200, the crash frame at crashTimer replaces the normal
		// parts. Otherwise the timer is reset to 0.
		if (crashTimer > 0 && crashTimer < 200) {
			cameraSprites.drawFrame(graphics, 0, crashTimer, curveX >> 10, curveY >> 10, true);
			return;
		}
		crashTimer = 0;
		cameraSprites.drawParts(graphics, 2, curveX >> 10, curveY >> 10, (byte) 0);
	}

	private static void updateCars() {
		boolean allDone = true;
		// This is cleared on every update, so bonusArmed is true only while a car is inside the
		// window during the current update.
		bonusArmed = false;
		for (int index = 0; index < animData.length; index += 5) {
			animData[index + 2] += 40;
			int entryKind = animData[index + 1];
			int slot;
			// Only cars on the camera's path (base offset bonusCount) are tested. half is a
			// quarter of width plus height, so a 20 by 12 sprite gives a window of 8 pixels on
			// either side of the car.
			if ((slot = animData[index + 1] * 5) == bonusCount) {
				samplePath(animData[index + 0], slot);
				int startX = curveX;
				int startY = curveY;
				samplePath(10000 + bonusTimer, slot);
				int endX = curveX;
				int half = (crowdSprites.getHeight(5 * (2 - entryKind))
						+ crowdSprites.getWidth(5 * (2 - entryKind))) >> 2;
				if (crossedThreshold((startX >> 10) - half, (startX >> 10) + half, endX >> 10)) {
					bonusArmed = true;
					bestScore = index;
				}
				if (startY > jumpData[slot + 1]) {
					animData[index + 0] = -1;
					animData[index + 4] = 0;
				}
			}
			if (animData[index + 4] == 1) {
				animData[index + 0] += animData[index + 3];
			}
			if (animData[index + 4] != 0) {
				allDone = false;
			}
		}
		// The run ends only after every spawn for this difficulty has been issued and no slot is
		// still active.
		if (spawnCount >= SpeedTableHolder.countTable[difficulty] && allDone && subState == 3) {
			subState = 6;
			frameCounter = 0;
			playSound(failSound);
		}
	}

	private static void spawnCar() {
		// The scan starts at a random slot and wraps with the modulo, so free slots are taken in
		// random order. When no slot is free the call does nothing, even though updateRace has
		// already counted the spawn.
		int startIndex = randomInt(0, animData.length / 5) * 5;
		for (int step = 0; step < animData.length; step += 5) {
			int index = (startIndex + step) % animData.length;
			if (animData[index + 0] == -1 && animData[index + 4] == 0) {
				// The car stays in state 0 until its effect timer passes 200 in updateEffects.
				// Setting time to 0 here is what stops spawnCar from picking this slot again,
				// since a free slot needs time -1.
				animData[index + 0] = 0;
				animData[index + 4] = 0;
				explosions[animData[index + 1] * 4 + 2] = 1;
				explosions[animData[index + 1] * 4 + 3] = index;
				animData[index + 3] = SpeedTableHolder.rangeTable[difficulty];
				return;
			}
		}
	}

	private static void updateRace() {
		// Every timer here advances in 40 ms steps, one step per update.
		spawnTimer -= 40;
		if (crashTimer > 0) crashTimer += 40;
		updateCars();
		if (spawnTimer <= 0 && spawnCount < SpeedTableHolder.countTable[difficulty]) {
			spawnCount++;
			spawnTimer = randomInt(
					SpeedTableHolder.speedTable[difficulty * 2],
					SpeedTableHolder.speedTable[difficulty * 2 + 1]);
			spawnCar();
		}
		boolean reverse;
		if (!cameraReversing) {
			// The camera position swings between -distanceTable and +distanceTable in steps of 50.
			// The direction flips only after a bound is passed, so it can overshoot by up to 50.
			bonusTimer += 50;
			if (bonusTimer > SpeedTableHolder.distanceTable[difficulty]) {
				reverse = true; cameraReversing = reverse;
			}
		} else {
			bonusTimer -= 50;
			if (bonusTimer < -SpeedTableHolder.distanceTable[difficulty]) {
				reverse = false; cameraReversing = reverse;
			}
		}
		// -1 means no key animation is running; any other value is that animation's clock.
		if (lastKey != -1) lastKey += 40;
		updateEffects();
	}

	private static void drawRaceView(Graphics graphics) {
		int horizon = 208 - cursorY;
		int[] bandHeights = new int[1];
		bandHeights[0] = horizon * 24 / 42;
		int bandShift = 42 * horizon / 42;
		int prevEdge = 0;
		// distances holds pairs of (edge height above the bottom of the 208-pixel screen, colour).
		// Each band spans from its edge down to the previous edge, so edges must rise: edges 20
		// and 50 fill rows 188-207 and 158-187.
		for (int band = 0; band < distances.length; band += 2) {
			graphics.setColor(distances[band + 1]);
			graphics.fillRect(0, 208 - distances[band], 176, distances[band] - prevEdge);
			prevEdge = distances[band];
		}
		// Anchor 36 is Graphics.BOTTOM | Graphics.LEFT.
		graphics.drawImage(bgImage2, 0, 208 - bandShift, 36);
		drawTrackDots(graphics);
		drawEffects(graphics);
		drawCars(graphics);
		drawCamera(graphics);
		if (lastKey == 0) {
			athleteSprites4.drawFrame(graphics, 0, blinkTimer, 176, 208, true);
		} else if (-1 == athleteSprites4.drawSequenceTimed(graphics, 0, lastKey, 176, 208, (byte) 0, false)) {
			lastKey = -1;
		}
		hudFont.drawText(graphics,
				new StringBuffer().append(bestTimes[3]).append("/")
						.append(SpeedTableHolder.countTable[difficulty]).toString(),
				10, 198, 36);
	}

	private static void drawSky(Graphics graphics) {
		int prevEdge = 0;
		for (int band = 0; band < distances.length; band += 2) {
			graphics.setColor(distances[band + 1]);
			graphics.fillRect(0, 208 - distances[band], 176, distances[band] - prevEdge);
			prevEdge = distances[band];
		}
	}

	private static void drawMenuPanel(Graphics graphics) {
		int horizon = 208 - cursorY;
		int[] bandHeights = new int[1];
		bandHeights[0] = horizon * 24 / 42;
		int bandTop = 208 - horizon * 42 / 42;
		drawSky(graphics);
		drawRidge(graphics, 208 - distances[0], 208 - distances[2], bandTop);
		drawRidgeLine(graphics, 208 - distances[0]);
		drawRidgeLine(graphics, 208 - distances[6]);
		drawRidgeLine(graphics, 208 - distances[4]);
		drawRidgeLine(graphics, 208 - distances[2]);
		drawMenu(graphics, bandHeights, bandTop, 208 - distances[0], false);
		graphics.setColor(0);
		// Black bars over the top and bottom 48 rows leave 112 visible rows in the middle.
		graphics.fillRect(0, 0, 176, 48);
		graphics.fillRect(0, 160, 176, 48);
		if (subState == 2) {
			introSprite.drawParts(graphics, 0, 88, bannerOffset, (byte) 0);
		} else if (subState == 3) {
			introSprite.drawSequence(graphics, pickIndex(entries, 3), frameCounter, 88, bannerOffset, (byte) 0);
		}
	}

	private static void drawTrack(Graphics graphics) {
		int horizon = 208 - cursorY;
		int[] bandHeights = new int[1];
		bandHeights[0] = horizon * 24 / 42;
		int bandShift = 42 * horizon / 42;
		drawSky(graphics);
		graphics.drawImage(bgImage, 0, 208 - bandShift, 36);
		int baseY = 208 - distances[0];
		int bottomY = 208 - distances[6];
		int shiftedY = 208 - bandShift;
		int edgeX = projectX(segments[segments.length - 2] + scrollX >> 10, baseY, 88, shiftedY, bottomY);
		graphics.setColor(1292580);
		fillRightEdge(graphics, edgeX, bottomY, segments[segments.length - 2] + scrollX >> 10, baseY);
		graphics.setColor(1426725);
		graphics.fillRect(0, 208 - distances[4], 176, distances[4] - distances[2]);
		drawRidgeLine(graphics, 208 - distances[4]);
		drawRidgeLine(graphics, 208 - distances[6]);
		int leftEdge = 208 - distances[0];
		drawTrackObjects(graphics, leftEdge, shiftedY);
		int midOffset = distances[4] - distances[2] >> 1;
		for (int cell = 0; cell < cellValues.length; cell++) {
			int rowY = 208 - distances[4] + midOffset;
			int drawX;
			// Fence posts projected past the right screen edge at x 176 are skipped.
			if ((drawX = projectX(cellValues[cell] + scrollX >> 10, leftEdge, 88, shiftedY, rowY)) < 176) {
				graphics.drawImage(fence, drawX, rowY, 36);
			}
		}
		drawRidge(graphics, 208 - distances[0], 208 - distances[2], shiftedY);
		drawRidgeLine(graphics, 208 - distances[0]);
		drawRidgeLine(graphics, 208 - distances[2]);
		drawMarkers(graphics, 208 - distances[0], 208 - distances[2], shiftedY);
		drawMenu(graphics, bandHeights, shiftedY, leftEdge, false);
		drawCarMarker(graphics);
		if (bannerY >= 0 && subState == 3 && frameCounter < 2000) {
			// bannerY is a fraction of 1024 of the part width. With bannerY 512 and a 100-pixel
			// part, the marker sits 50 pixels from the part's left edge.
			int offset = bannerY * angleSprite.getPartWidth(0) / 1024;
			if (bannerY == 924) {
				angleSprite.drawParts(graphics, 11, 88, 60, (byte) 0);
				angleSprite.drawSequenceTimed(graphics, 2, frameCounter,
						88 - (angleSprite.getPartWidth(0) >> 1) + offset, 60, (byte) 0, false);
			} else {
				angleSprite.drawParts(graphics, 0, 88, 60, (byte) 0);
				graphics.setColor(0);
				graphics.fillRect(88 - (angleSprite.getPartWidth(0) >> 1) + offset, 55, 1, 10);
				angleSprite.drawSequence(graphics, 1, frameCounter,
						88 - (angleSprite.getPartWidth(0) >> 1) + offset, 60, (byte) 0);
			}
		}
		drawDistanceLabels(graphics, 208 - distances[0], 208 - distances[0], shiftedY);
		drawRidgeBars(graphics, 208 - distances[0], 208 - distances[0], shiftedY);
	}

	private static void drawStandings(Graphics graphics) {
		int horizon = 208 - cursorY;
		int[] bandHeights = new int[4];
		bandHeights[0] = horizon * 19 / 48;
		bandHeights[1] = horizon * 27 / 48;
		bandHeights[2] = horizon * 33 / 48;
		bandHeights[3] = horizon * 37 / 48;
		int bandShift = 48 * horizon / 48;
		int prevEdge = 0;
		for (int stripe = 4; stripe < distances.length - 2; stripe += 2) {
			graphics.setColor(distances[stripe + 1]);
			graphics.fillRect(0, 208 - distances[stripe], 176, distances[stripe] - prevEdge);
			if (stripe == 4) {
				int capH = 3 * horizon / 48;
				graphics.setColor(234407);
				graphics.fillRect(0, 208 - distances[stripe], 176, capH);
			}
			prevEdge = distances[stripe];
		}
		if (subState == 11 && frameCounter % 400 >= 200) {
			int flashY = 208 - bandHeights[0];
			int flashH = bandHeights[0] - distances[0];
			graphics.setColor(2237183);
			graphics.fillRect(0, flashY, 176, flashH);
		}
		graphics.setColor(distances[1]);
		graphics.fillRect(0, 208 - distances[2], 176, distances[2]);
		// Only band values 0 to 2 pass the test, so lines are drawn for bandHeights[2], [1] and
		// [0], and bandHeights[3] never gets one.
		for (int band = 0; band < 4; band++) {
			if (band + 1 > 0 && 3 - (band + 1) >= 0) {
				graphics.setColor(16777215);
				graphics.fillRect(0, 208 - bandHeights[3 - (band + 1)] - 1, 176, 1);
				graphics.setColor(13421772);
				graphics.fillRect(0, 208 - bandHeights[3 - (band + 1)], 176, 1);
				graphics.setColor(39079);
				graphics.fillRect(0, 208 - bandHeights[3 - (band + 1)] + 1, 176, 1);
			}
		}
		int baseY = 208 - distances[0];
		int shiftedY = 208 - bandShift;
		int midY = 208 - distances[2];
		int topY = 208 - distances[4];
		int zero = 0;
		int x1 = projectX(scrollX >> 10, baseY, 88, shiftedY, midY);
		int unusedY = 0;
		int x2 = projectX(x1, midY, 88, shiftedY, topY);
		int lowY = 208 - distances[10];
		int x3 = projectX(0 + scrollX >> 10, baseY, 88, shiftedY, lowY);
		graphics.setColor(distances[1]);
		fillLeftEdge(graphics, x2, topY, x1, midY);
		graphics.setColor(distances[3]);
		graphics.setColor(distances[1]);
		graphics.setColor(distances[3]);
		int x4;
		fillRightEdge(graphics, projectX(
				x4 = projectX(segments[segments.length - 2] + scrollX >> 10, 208 - distances[0],
						88, shiftedY, midY),
				midY, 88, shiftedY, topY), topY, x4, midY);
		drawScrollingImage(graphics, bgImageAlt, x3, lowY);
		drawSprites(graphics, baseY, shiftedY);
		for (int band = 0; band < 4; band++) {
			if (band + 1 > 0 && 3 - (band + 1) >= 0) {
				drawFinishMarks(graphics, bandHeights, baseY, shiftedY, 3 - (band + 1));
			}
		}
		drawRidgeLabels(graphics, baseY, shiftedY, topY);
		for (int side = 0; side < 4; side++) {
			drawMenuEntry(graphics, bandHeights, shiftedY, baseY, side * 6);
			// The clip is reset after each entry so that later drawing is not cut by any clip
			// drawMenuEntry leaves behind.
			graphics.setClip(0, 0, 176, 208);
			if (side + 1 > 0 && 3 - (side + 1) >= 0) {
				drawPosts(graphics, bandHeights, baseY, shiftedY, 3 - (side + 1));
			}
		}
		drawDistanceLabels(graphics, 208 - distances[0], 208 - (distances[0] >> 1), shiftedY);
		int[] finishTimes = new int[4];
		// athleteState holds six ints per racer, for up to four racers. A racer not yet on its
		// second lap gets twice the track length added. When field 3 is positive, position counts
		// as track length plus the distance left.
		for (int racer = 0; racer < athleteState.length; racer += 6) {
			if (finishTimes[racer / 6] == 0) {
				int behind = segments[segments.length - 2] - athleteState[racer + 0];
				int ahead = athleteState[racer + 0];
				int bonus = 0;
				if (!secondLap[racer / 6]) {
					bonus = 0 + (segments[segments.length - 2] << 1);
				}
				int basePart;
				int posPart;
				if (athleteState[racer + 3] > 0) {
					basePart = bonus; posPart = behind + segments[segments.length - 2];
				} else {
					basePart = bonus; posPart = ahead;
				}
				finishTimes[racer / 6] = basePart + posPart;
			}
		}
		int place = 1;
		// The player is racer 3. Place is one plus the number of racers with a smaller value, so
		// ties do not push the player down.
		for (int other = 0; other < 3; other++) {
			if (finishTimes[3] > finishTimes[other]) place++;
		}
		// Exceptions from drawing the HUD text are dropped so the frame still completes.
		try {
			hudFont.drawText(graphics, new StringBuffer().append("POS ").append(place).append("/4").toString(),
					0, 10, 6);
			hudFont.drawText(graphics,
					new StringBuffer().append("LAP ").append(secondLap[3] ? 2 : 1).append("/2").toString(),
					0, 198, 6);
		} catch (Exception ex) {
		}
	}

	private static int rowHeight() {
		return font.height + 9 + digitSprites.getPartHeight(5);
	}

	private static void drawStartLights(Graphics graphics, boolean highlight, int y) {
		int firstSprite = 5;
		int otherSprite = 4;
		if (highlight) {
			firstSprite = 1; otherSprite = 0;
		}
		// When highlighted, the row blinks: it is shown only in the second half of each 600 ms
		// cycle.
		if (!highlight || blinkTimer % 600 > 300) {
			digitSprites.drawParts(graphics, firstSprite, 173, y, (byte) 0);
			int yNow = 173;
			// Parts are tiled leftward from x 173 until x goes negative, which ends the loop only
			// if part 4 has a positive width.
			while (true) {
				int step = yNow;
				if (yNow < 0) return;
				digitSprites.drawParts(graphics, otherSprite, step, y, (byte) 0);
				yNow = step - digitSprites.getPartWidth(4);
			}
		}
	}

	private static int drawDriverRow(Graphics graphics, int place, boolean isCurrent, int nameIndex, int y) {
		font.setAlignment(isCurrent ? 0 : 1);
		font.drawText(graphics, new StringBuffer().append(place + 1).append(". ").append(driverNames[54 + nameIndex]).toString(), 0, y, 20);
		int nextY = y + (font.height + 3 + (digitSprites.getPartHeight(5) >> 1));
		drawStartLights(graphics, isCurrent, nextY);
		return nextY;
	}

	private static void drawStandingRow(Graphics graphics, int place, int y, boolean isCurrent, int index) {
		int rowY = drawDriverRow(graphics, place, isCurrent, index, y + 3);
		font.drawText(graphics, new StringBuffer().append(bottomEdges[index]).append("").toString(), 2, rowY, 6);
		if (stage == 3) {
			font.drawText(graphics,
					new StringBuffer().append("").append(bestTimes[index] / 1000).append(",").append(formatFraction(bestTimes[index] % 1000)).toString(),
					168, rowY, 10);
		} else if (stage == 4) {
			font.drawText(graphics, new StringBuffer().append("").append(bestTimes[index]).toString(), 168, rowY, 10);
		} else {
			font.drawText(graphics, formatTime(bestTimes[index]), 168, rowY, 10);
		}
	}

	private static void drawStandingEntry(Graphics graphics, int index, int y, boolean isCurrent) {
		int textY = y + 3;
		font.drawText(graphics, new StringBuffer().append(entities[index].place).append(". ").append(entities[index].name).toString(), 0, textY, 20);
		int nextY = textY + (font.height + 3 + (digitSprites.getPartHeight(5) >> 1));
		drawStartLights(graphics, isCurrent, nextY);
		font.drawText(graphics, new StringBuffer().append(entities[index].lane).append("").toString(), 2, nextY, 6);
		font.drawText(graphics, new StringBuffer().append(entities[index].time).append("").toString(), 168, nextY, 10);
	}

	private static void drawTimeRow(Graphics graphics, int place, int y, boolean isCurrent, int index) {
		int rowY = drawDriverRow(graphics, place, isCurrent, index, y + 3);
		font.drawText(graphics, new StringBuffer().append(cornerFlags[index]).append("").toString(), 29, rowY, 6);
	}
}
