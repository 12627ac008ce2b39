package app.engine;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders the scrolling track scene. All state is static and shared, and the screen is taken as
 * 176 by 208 pixels throughout. Track positions are fixed point with 10 fractional bits: adding
 * scrollX and shifting right by 10 gives pixels, so 102400 is 100 pixels.
 */
public final class GameCanvas extends Canvas {

	public static byte screenState;
	public static byte subState;
	public static byte nextSubState;
	public static int countdown3;
	public static Image overlayImage;
	public static int heightOffset;
	public static int flashTimer;
	public static TextRenderer smallFont;
	public static Image bgImage;
	public static Image fence;
	public static int[] cellValues;
	public static int blinkTimer = 0;
	public static int[] segments;
	public static int[] colorTable;
	public static int[] objects;
	public static SpriteSheet iconSprite;
	public static SpriteSheet labelSprite;
	public static SpriteSheet athleteSprites;
	public static SpriteSheet athleteSprites2;
	public static int[] scoreTable;
	public static int[] cameraPath;
	public static int selected;
	public static boolean finished2 = false;
	public static int countdown = 0;
	public static int cursorX = 0;
	public static int cursorY = 0;
	public static int scrollX = 0;
	public static int[] buttonCoords;
	public static int stride = 3;
	public static int cursorPos;
	public static int selectedLevel = -1;
	public static int[] playerStates;
	public static int[] distances;

	// --- sprite frame IDs ---
	public static int spriteFrameA;
	public static int spriteFrameB;
	public static int spriteFrameC;
	public static int spriteFrameD;
	public static int spriteFrameE;
	public static int spriteFrameF;
	public static int spriteFrameG;
	public static int spriteFrameH;
	public static int idleFrame;
	public static int runFrame;
	public static int jumpFrame;
	public static int crashFrame;
	public static int brakeFrame;
	public static int tileHeightPx;
	public static int tileWidthPx;
	public static int startFrame;
	public static int finishFrame;

	public static int carX;
	public static int carY;
	public static int bonusFlag;
	public static byte autoMode;
	public static int countdown2;
	public static int stage;
	public static int boostTimer;
	public static int frameCounter;

	// =========================================================================
	// Scrolling track rendering
	// =========================================================================

	private static void drawRidge(Graphics g, int y1, int horizonY, int scale) {
		// segments holds pairs of position and type, so i steps by 2 and segments[i + 1] - 1 picks
		// a frame above a base; type 1 with base 4 gives frame 4. With screenState 7 only yellow
		// spans are drawn. Outside stage 1, pairs before the last four use base 19, the pair at
		// length - 8 gets a yellow span, and the last three pairs draw nothing.
		for (int i = 0; i < segments.length; i += 2) {
			if (screenState == 7) {
				int scaledLen = (segments[i] + scrollX) >> 10;
				drawYellowSpan(g, scaledLen, y1, horizonY, scale);
			} else if (stage == 1) {
				int scaledLen = (segments[i] + scrollX) >> 10;
				int x = drawSpanLine(g, scaledLen, y1, horizonY, scale);
				// In stage 1 the final pair always shows frame 6, whatever its type.
				int frame = (i == segments.length - 2)
					? 6
					: segments[i + 1] - 1 + 4;
				iconSprite.drawParts(g, frame, x, horizonY, (byte) 0);
			} else if (i < segments.length - 8) {
				int scaledLen = (segments[i] + scrollX) >> 10;
				int x = drawSpanLine(g, scaledLen, y1, horizonY, scale);
				int frame = segments[i + 1] - 1 + 19;
				iconSprite.drawParts(g, frame, x, horizonY, (byte) 0);
			} else if (i == segments.length - 8) {
				int scaledLen = (segments[i] + scrollX) >> 10;
				int x = drawYellowSpan(g, scaledLen, y1, horizonY, scale);
				int frame = segments[i + 1] - 1 + 4;
				iconSprite.drawParts(g, frame, x, horizonY, (byte) 0);
			}
		}
	}

	private static void drawMarkers(Graphics g, int y1, int horizonY, int scale) {
		// colorTable entries are single positions, not pairs.
		for (int i = 0; i < colorTable.length; i++) {
			int scaledLen = (colorTable[i] + scrollX) >> 10;
			drawSpanLine(g, scaledLen, y1, horizonY, scale);
		}
	}

	private static void drawRidgeLabels(Graphics g, int y1, int horizonY, int scale) {
		for (int i = 0; i < segments.length; i += 2) {
			int scaledLen = (segments[i] + scrollX) >> 10;
			int x = interpolate(scaledLen, y1, 88, scale, horizonY);
			if (stage == 1) {
				int frame = (i == segments.length - 2)
					? 6
					: segments[i + 1] - 1 + 4;
				iconSprite.drawParts(g, frame, x, horizonY, (byte) 0);
			} else if (stage == 2) {
				if (i < segments.length - 4 && i > 0) {
					int frame = segments[i + 1] - 1 + 6;
					labelSprite.drawParts(g, frame, x, horizonY, (byte) 0);
				}
			} else if (i < segments.length - 8) {
				// projects the already projected position a second time
				x = interpolate(x, y1, 88, scale, horizonY);
				int frame = segments[i + 1] - 1 + 19;
				iconSprite.drawParts(g, frame, x, horizonY, (byte) 0);
			} else if (i == segments.length - 8) {
				int scaledLen2 = (segments[i] + scrollX) >> 10;
				x = drawYellowSpan(g, scaledLen2, y1, horizonY, scale);
				int frame = segments[i + 1] - 1 + 4;
				iconSprite.drawParts(g, frame, x, horizonY, (byte) 0);
			}
		}
	}

	private static void drawDistanceLabels(Graphics g, int y1, int horizonY, int scale) {
		// Starts at 1, so the first marker gets no label; marker i reads i * 10, drawn 21 pixels
		// above horizonY.
		for (int i = 1; i < colorTable.length; i++) {
			int scaledLen = (colorTable[i] + scrollX) >> 10;
			int x = interpolate(scaledLen, y1, 88, scale, horizonY);
			iconSprite.drawParts(g, 21, x, horizonY, (byte) 0);
			smallFont.drawString(g, "" + i * 10, x, horizonY - 21, 3);
		}
	}

	private static void drawPosts(Graphics g, int[] scaleTable, int y1, int horizonY, int scaleIdx) {
		// Skips the first pair and the last two pairs, so segments needs more than six entries
		// before anything is drawn.
		for (int i = 2; i < segments.length - 4; i += 2) {
			int scaledLen = (segments[i] + scrollX) >> 10;
			int x = interpolate(scaledLen, y1, 88, horizonY, 208 - scaleTable[scaleIdx]);
			labelSprite.drawSequence(g, 4, blinkTimer, x, 208 - scaleTable[scaleIdx], (byte) 0);
		}
	}

	private static void drawFinishMarks(Graphics g, int[] scaleTable, int y1, int horizonY, int scaleIdx) {
		// -153600 is 150 pixels behind the scroll origin; the second mark sits 100 pixels (102400)
		// past the last segment.
		int scaledLen = (-153600 + scrollX) >> 10;
		int x = interpolate(scaledLen, y1, 88, horizonY, 208 - scaleTable[scaleIdx]);
		// Centres the lower part on the lane line; part 21 is stacked one part-20 height above it.
		int baseY = 208 - scaleTable[scaleIdx] - (labelSprite.getPartHeight(20) >> 1);
		labelSprite.drawParts(g, 19, x, baseY, (byte) 0);
		labelSprite.drawParts(g, 21, x, baseY - labelSprite.getPartHeight(20), (byte) 0);
		int scaledLen2 = (segments[segments.length - 2] + 102400 + scrollX) >> 10;
		int x2 = interpolate(scaledLen2, y1, 88, horizonY, 208 - scaleTable[scaleIdx]);
		labelSprite.drawParts(g, 20, x2, baseY, (byte) 0);
		labelSprite.drawParts(g, 21, x2, baseY - labelSprite.getPartHeight(20), (byte) 0);
	}

	private static void drawRidgeBars(Graphics g, int y1, int horizonY, int scaleIdx) {
		for (int i = 2; i < segments.length - 4; i += 2) {
			int scaledLen = (segments[i] + scrollX) >> 10;
			int x = interpolate(scaledLen, y1, 88, horizonY, scaleIdx);
			int frame = segments[i + 1] - 1 + 6;
			labelSprite.drawParts(g, frame, x, scaleIdx, (byte) 0);
		}
	}

	private static void drawTrackObjects(Graphics g, int y1, int horizonY) {
		g.setColor(0);
		// Only even scoreTable entries are read, as positions, and all of them sit on the
		// distances[16] row.
		for (int i = 0; i < scoreTable.length; i += 2) {
			int rowY = 208 - distances[16];
			int scaledLen = (scoreTable[i] + scrollX) >> 10;
			int x = interpolate(scaledLen, y1, 88, horizonY, rowY);
			iconSprite.drawFrame(g, 0, blinkTimer, x, 208 - distances[16], true);
		}
		for (int i = 0; i < objects.length; i += 2) {
			int y = 0;
			// Types 0 to 3 pick the row, and the type is also the icon frame; any other type
			// leaves y at 0, the top of the screen.
			switch (objects[i + 1]) {
			case 0:
				y = 208 - distances[10];
				break;
			case 1:
				y = 208 - distances[14];
				break;
			case 2:
				y = 208 - distances[6];
				break;
			case 3:
				y = 208 - distances[6];
				break;
			}
			int scaledLen = (objects[i + 0] + scrollX) >> 10;
			int x = interpolate(scaledLen, y1, 88, horizonY, y);
			iconSprite.drawParts(g, objects[i + 1], x, y, (byte) 0);
		}
	}

	private static void drawSprites(Graphics g, int y1, int horizonY) {
		// Clips sprites to 3 pixels below the distances[4] line; the full 176 by 208 clip is
		// restored afterwards because later draws rely on it.
		g.setClip(0, 0, 176, 208 - distances[4] + 3);
		for (int i = 0; i < objects.length; i += 2) {
			int y = 208 - distances[6];
			int scaledLen = (objects[i + 0] + scrollX) >> 10;
			int x = interpolate(scaledLen, y1, 88, horizonY, y);
			labelSprite.drawSequence(g, objects[i + 1], blinkTimer, x, y, (byte) 0);
		}
		g.setClip(0, 0, 176, 208);
	}

	/**
	 * playerStates holds six ints per entry: position, lane, sequence, mirror sign, state and
	 * timer, so index 18 is the fourth entry. The lane indexes scaleTable and must be 0 to 3.
	 */
	private static void drawMenuEntry(Graphics g, int[] scaleTable, int y1, int x, int index) {
		g.setClip(0, 0, 176, 208 - distances[2]);
		// Places the sprite midway between its lane line and the one below (distances[0] for lane
		// 0). With cursorY 0, lane 1 gives (98 - 63) >> 1 = 17 and y = 208 - 98 + 17 = 127.
		int y = (scaleTable[playerStates[index + 1]]
				- (playerStates[index + 1] != 0
						? scaleTable[-1 + playerStates[index + 1]]
						: distances[0])) >> 1;
		y = 208 - scaleTable[playerStates[index + 1]] + y;
		int scaledLen = (playerStates[index + 0] + scrollX) >> 10;
		int cx = interpolate(scaledLen, x, 88, y1, y);
		int seq = (boostTimer > 0 && index == 18)
			? 4
			: playerStates[index + 2];
		athleteSprites2.setSequence(seq);
		boolean rev = playerStates[index + 3] < 0;
		switch (playerStates[index + 4]) {
		case 0: {
			athleteSprites2.drawParts(g, idleFrame, cx, y, (byte) (rev ? 1 : 0));
			break;
		}
		case 1: {
			int res = athleteSprites2.drawSequenceTimed(g, runFrame, playerStates[index + 5], cx, y, (byte) (rev ? 1 : 0), false);
			// A result of -1 marks the end of a one-shot sequence, and the state moves on. Only
			// the moves from 1 to 6 and from 3 to 7 reset the timer.
			if (-1 == res) {
				playerStates[index + 4] = 6;
				playerStates[index + 5] = 0;
			}
			break;
		}
		case 2: {
			int res = athleteSprites2.drawSequenceTimed(g, crashFrame, playerStates[index + 5], cx, y, (byte) (rev ? 1 : 0), true);
			if (-1 == res) {
				playerStates[index + 4] = 2;
			}
			break;
		}
		case 3: {
			int res = athleteSprites2.drawSequenceTimed(g, startFrame, playerStates[index + 5], cx, y, (byte) (rev ? 1 : 0), false);
			if (-1 == res) {
				playerStates[index + 4] = 7;
				playerStates[index + 5] = 0;
				if (index == 18) {
					cursorPos = 0;
					selectedLevel = 0;
					// Lays out three buttons of part-9 width with 7-pixel margins. With width 40
					// the total is 134, the gap 21 and the centres 27, 88 and 149.
					int totalW = labelSprite.getPartWidth(9) * 3 + 14;
					int gap = (176 - totalW) / 2;
					// Each button takes stride slots (random value, part 9, centre x), so stride
					// must be at least 3 for the slots to stay inside their group.
					buttonCoords = new int[3 * stride];
					for (int i = 0; i < buttonCoords.length - 1; i = i + stride) {
						buttonCoords[i + 1] = 9;
						buttonCoords[i] = randomInt(0, 3);
						buttonCoords[i + 2] = 7 + labelSprite.getPartWidth(9) / 2 + (i / stride) * (gap + labelSprite.getPartWidth(9));
					}
					frameCounter = 0;
				}
			}
			break;
		}
		case 4: {
			int res = athleteSprites2.drawSequenceTimed(g, tileHeightPx, playerStates[index + 5], cx, y, (byte) (rev ? 1 : 0), false);
			if (-1 == res) {
				playerStates[index + 4] = 8;
			}
			break;
		}
		case 5: {
			int res = athleteSprites2.drawSequenceTimed(g, brakeFrame, playerStates[index + 5], cx, y, (byte) (rev ? 1 : 0), false);
			if (-1 == res) {
				playerStates[index + 4] = 2;
			}
			break;
		}
		case 6: {
			int res = athleteSprites2.drawSequenceTimed(g, jumpFrame, playerStates[index + 5], cx, y, (byte) (rev ? 1 : 0), false);
			if (-1 == res) {
				playerStates[index + 4] = 2;
			}
			break;
		}
		case 7: {
			athleteSprites2.drawParts(g, finishFrame, cx, y, (byte) (rev ? 1 : 0));
			break;
		}
		case 8: {
			athleteSprites2.drawSequenceTimed(g, tileWidthPx, playerStates[index + 5], cx, y, (byte) (rev ? 1 : 0), true);
			break;
		}
		case 9: {
			int res = athleteSprites2.drawSequenceTimed(g, jumpFrame, playerStates[index + 5], cx, y, (byte) (rev ? 1 : 0), false);
			if (-1 == res) {
				playerStates[index + 4] = 10;
			}
			break;
		}
		case 10: {
			athleteSprites2.drawSequenceTimed(g, crashFrame, playerStates[index + 5], cx, y, (byte) (rev ? 1 : 0), true);
			break;
		}
		}
	}

	/**
	 * Same six-int entries and lane placement as drawMenuEntry, drawn with athleteSprites.
	 */
	private static void drawMenu(Graphics g, int[] scaleTable, int y1, int horizonY, boolean drawLabels) {
		for (int i = 0; i < playerStates.length; i = i + 6) {
			int y = scaleTable[playerStates[i + 1]]
				- (playerStates[i + 1] != 0
						? scaleTable[-1 + playerStates[i + 1]]
						: distances[0]);
			y = y >> 1;
			y = 208 - scaleTable[playerStates[i + 1]] + y;
			int scaledLen = (playerStates[i + 0] + scrollX) >> 10;
			int cx = interpolate(scaledLen, horizonY, 88, y1, y);
			// While boostTimer runs, entry 18 in stage 1 or entry 0 in stage 3 is forced to
			// sequence 4.
			int seq = (boostTimer > 0 && (i == 18 && stage == 1 || i == 0 && stage == 3))
				? 4
				: playerStates[i + 2];
			athleteSprites.setSequence(seq);
			boolean rev = playerStates[i + 3] < 0;
			if (drawLabels) {
				// One label per entry, starting at frame 7, drawn 40 pixels (40960) before the
				// last segment.
				int labelFrame = 7 + i / 6;
				int labelX = (segments[segments.length - 2] + scrollX - 40960) >> 10;
				labelX = interpolate(labelX, horizonY, 88, y1, y);
				iconSprite.drawParts(g, labelFrame, labelX, y, (byte) 0);
			}
			switch (playerStates[i + 4]) {
			case 0: {
				int res = athleteSprites.drawSequenceTimed(g, 0, 0L, cx, y, (byte) (rev ? 1 : 0), false);
				if (-1 == res) {
					playerStates[i + 4] = 2;
				}
				break;
			}
			case 1: {
				if (-1 == athleteSprites.drawSequenceTimed(g, spriteFrameG, playerStates[i + 5], cx, y, (byte) (rev ? 1 : 0), false));
				break;
			}
			case 2:
			case 3: {
				athleteSprites.drawSequence(g, spriteFrameA, blinkTimer, cx, y, (byte) (rev ? 1 : 0));
				break;
			}
			case 4: {
				int res = athleteSprites.drawSequenceTimed(g, 2, playerStates[i + 5], cx, y, (byte) (rev ? 1 : 0), false);
				if (-1 == res) {
					if (7 == screenState) {
						playerStates[i + 4] = 11;
						frameCounter = 0;
					} else {
						playerStates[i + 4] = 2;
					}
				}
				break;
			}
			case 5: {
				selected = athleteSprites.drawSequenceTimed(g, spriteFrameF, 0L, cx, y, (byte) (rev ? 1 : 0), false);
				selected = athleteSprites.getShapeByte(spriteFrameF, selected);
				carX = cx;
				carY = y;
				break;
			}
			case 6: {
				if (countdown == 3) {
					selected = athleteSprites.drawSequenceTimed(g, spriteFrameB + countdown, cursorX * 10, cx, y, (byte) (rev ? 1 : 0), true);
					// The first frame past 6 sets finished2 once; after that carX and carY are no
					// longer overwritten with screen pixels.
					boolean justFinished = selected > 6 && !finished2;
					if (justFinished) {
						finished2 = true;
						countdown2 = 10;
					} else if (selected > 9) {
						playerStates[i + 4] = 8;
					}
					selected = athleteSprites.getShapeByte(spriteFrameB + countdown, selected);
					if (!finished2) {
						carX = cx;
						carY = y;
					}
					if (justFinished) {
						// From here carX and carY are fixed point (<<10), plus the cameraPath
						// offset for the shape; cameraPath holds x,y pairs indexed by shape byte.
						carX = cx << 10;
						carY = y << 10;
						carX += cameraPath[(selected - 0) * 2 + 0] << 10;
						carY += cameraPath[(selected - 0) * 2 + 1] << 10;
						break;
					}
					break;
				}
				selected = athleteSprites.drawSequenceTimed(g, spriteFrameB + countdown, blinkTimer, cx, y, (byte) (rev ? 1 : 0), true);
				selected = athleteSprites.getShapeByte(spriteFrameB + countdown, selected);
				carX = cx;
				carY = y;
				break;
			}
			case 7: {
				selected = athleteSprites.drawSequenceTimed(g, spriteFrameC, playerStates[i + 5], cx, y, (byte) (rev ? 1 : 0), false);
				if (-1 == selected) {
					playerStates[i + 4] = 6;
					// On -1 the shape comes from lastFrame, since -1 is not a frame.
					selected = athleteSprites.getShapeByte(spriteFrameC, athleteSprites.lastFrame);
					break;
				}
				selected = athleteSprites.getShapeByte(spriteFrameC, selected);
				break;
			}
			case 8: {
				selected = athleteSprites.drawSequenceTimed(g, 9, blinkTimer, cx, y, (byte) (rev ? 1 : 0), true);
				break;
			}
			case 9: {
				athleteSprites.setSequence(5);
				athleteSprites.drawSequenceTimed(g, spriteFrameH, blinkTimer, cx, y, (byte) (rev ? 1 : 0), true);
				break;
			}
			case 10: {
				selected = athleteSprites.drawSequenceTimed(g, spriteFrameC, playerStates[i + 5], cx, y, (byte) (rev ? 1 : 0), false);
				if (-1 == selected) {
					playerStates[i + 4] = 11;
					finished2 = true;
					selected = athleteSprites.getShapeByte(spriteFrameC, athleteSprites.lastFrame);
					// Same fixed-point handoff as state 6, which also sets the follow-on flags and
					// timers.
					carX = cx << 10;
					carY = y << 10;
					bonusFlag = 1;
					countdown2 = 20;
					autoMode = 13;
					carX += cameraPath[(selected - 0) * 2 + 0] << 10;
					carY += cameraPath[(selected - 0) * 2 + 1] << 10;
					break;
				}
				selected = athleteSprites.getShapeByte(spriteFrameC, selected);
				break;
			}
			case 11: {
				athleteSprites.drawSequenceTimed(g, spriteFrameD, playerStates[i + 5], cx, y, (byte) (rev ? 1 : 0), false);
				if (-1 == selected) {
					playerStates[i + 4] = 11;
				}
				break;
			}
			case 12: {
				athleteSprites.setSequence(6);
				athleteSprites.drawSequenceTimed(g, spriteFrameE, blinkTimer, cx, y, (byte) (rev ? 1 : 0), true);
				break;
			}
			}
		}
	}

	/**
	 * Draws a line three pixels wide from v at y1 to its projection at y2, skipping each stroke
	 * whose far end is 176 or more. It returns the projection of v - 1, the last one computed.
	 */
	private static int drawSpanLine(Graphics g, int v, int y1, int y2, int y) {
		int v2 = interpolate(v, y1, 88, y, y2);
		g.setColor(0xffffff);
		if (v2 < 176) {
			g.drawLine(v, y1, v2, y2);
		}
		if ((v2 = interpolate(v + 1, y1, 88, y, y2)) < 176) {
			g.drawLine(v + 1, y1, v2, y2);
		}
		if ((v2 = interpolate(v - 1, y1, 88, y, y2)) < 176) {
			g.drawLine(v - 1, y1, v2, y2);
		}
		return v2;
	}

	/**
	 * Yellow strokes at ±1 and ±20 around v, then the white centre stroke. Both the centre stroke
	 * and the return value depend on the v - 20 projection test.
	 */
	private static int drawYellowSpan(Graphics g, int v, int y1, int y2, int y) {
		g.setColor(0xffff00);
		int v2;
		if ((v2 = interpolate(v + 1, y1, 88, y, y2)) < 176) {
			g.drawLine(v + 1, y1, v2, y2);
		}
		if ((v2 = interpolate(v - 1, y1, 88, y, y2)) < 176) {
			g.drawLine(v - 1, y1, v2, y2);
		}
		if ((v2 = interpolate(v + 20, y1, 88, y, y2)) < 176) {
			g.drawLine(v + 20, y1, v2, y2);
		}
		if ((v2 = interpolate(v - 20, y1, 88, y, y2)) < 176) {
			g.drawLine(v - 20, y1, v2, y2);
		}
		g.setColor(0xffffff);
		if (v2 < 176) {
			v2 = interpolate(v, y1, 88, y, y2);
		}
		g.setColor(0xffffff);
		if (v2 < 176) {
			g.drawLine(v, y1, v2, y2);
		}
		return v2;
	}

	// =========================================================================
	// Main scene renderer
	// =========================================================================

	private static void renderScene(Graphics g) {
		// The four lane-line heights, as fixed fractions of the space above cursorY. With cursorY
		// 0 they are 63, 98, 124 and 142.
		int v = 208 - cursorY;
		int[] scaleTable = {
			705 * v / 2318,
			1098 * v / 2318,
			1388 * v / 2318,
			1583 * v / 2318
		};
		// Equals v, written in the same form as the table.
		int v20 = 2318 * v / 2318;
		int v15 = 0;
		// distances holds pairs of height and colour with heights ascending. Each band fills from
		// its height down to the previous one, and later draws read up to distances[16], so at
		// least 17 entries are needed.
		for (int i = 0; i < distances.length; i += 2) {
			g.setColor(distances[i + 1]);
			g.fillRect(0, 208 - distances[i], 176, distances[i] - v15);
			v15 = distances[i];
		}
		// Flashes the band below the first lane line white for 200 of every 400 frames while
		// subState is 11.
		if (subState == 11 && frameCounter % 400 >= 200) {
			v = 208 - scaleTable[0];
			int flashHeight = scaleTable[0] - distances[0];
			g.setColor(0xffffff);
			g.fillRect(0, v, 176, flashHeight);
		}
		v = 208 - v20;
		// Anchor 36 is BOTTOM | LEFT, so the image's bottom edge lies at 208 - v20.
		g.drawImage(bgImage, 0, 208 - v20, 36);
		// Lines 80 pixels before the last segment and 40 pixels past the scroll origin.
		drawSpanLine(g, (segments[segments.length - 2] + scrollX - 81920) >> 10, 208 - distances[0], 208 - distances[2], v);
		drawSpanLine(g, (scrollX + 40960) >> 10, 208 - distances[0], 208 - distances[2], v);
		int redLineY = 208 - distances[0];
		g.setColor(7829295);
		g.fillRect(0, 208 - distances[6], 176, 1);
		g.fillRect(0, 208 - distances[16], 176, 1);
		g.setColor(10066991);
		g.fillRect(0, 208 - scaleTable[3] - 1, 176, 1);
		g.fillRect(0, 208 - distances[6] - 1, 176, 1);
		g.fillRect(0, 208 - distances[16] - 1, 176, 1);
		drawTrackObjects(g, redLineY, v);
		int halfGap = (distances[4] - distances[2]) >> 1;
		for (int i7 = 0; i7 < cellValues.length; i7++) {
			int i8 = 208 - distances[4] + halfGap;
			int px = (cellValues[i7] + scrollX) >> 10;
			int py = interpolate(px, redLineY, 88, v, i8);
			// Anchor 40 is BOTTOM | RIGHT, so the projected x is the fence's right edge.
			g.drawImage(fence, py, i8, 40);
		}
		drawRidge(g, 208 - distances[0], 208 - distances[2], v);
		g.setColor(0xffffff);
		g.fillRect(0, 208 - distances[0], 176, 1);
		g.fillRect(0, 208 - scaleTable[0], 176, 2);
		g.fillRect(0, 208 - scaleTable[1], 176, 2);
		g.fillRect(0, 208 - scaleTable[2], 176, 2);
		g.fillRect(0, 208 - scaleTable[3], 176, 1);
		g.setColor(7895160);
		g.fillRect(0, 208 - distances[0] + 2, 176, 1);
		g.fillRect(0, 208 - scaleTable[3] + 2, 176, 1);
		g.setColor(11842740);
		g.fillRect(0, 208 - distances[0] + 1, 176, 1);
		g.fillRect(0, 208 - scaleTable[3] + 1, 176, 1);
		// Drawn after the lane lines so athletes cover them; labels go last, on top of everything.
		drawMenu(g, scaleTable, v, redLineY, true);
		drawRidgeLabels(g, 208 - distances[0], 208 - (distances[0] >> 1), v);
	}
}
