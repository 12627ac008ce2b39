package app.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.olympic.Mid;

public final class GameCanvas extends Canvas {

	public MessageScreen overlay = null;
	public static byte bounceState = 0;
	public static byte screenState;
	public static byte subState;
	public static byte mode;
	public static Image trackImage;
	public static int scoreA;
	public static int scoreB;
	public static int trackHeight;
	public static int frameRate = 85;
	public static Image highlightImage;
	public static int lastEvent;
	public static int fieldOffset;
	public static int moves;
	public static int heightOffset;
	public static int fadeA;
	public static int nextSubState;
	public static String[] driverNames;
	public static MultiTapInput textInput = new MultiTapInput(
			"0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
	public static TextRenderer font;
	public static TextRenderer hudFont;
	public static Image bottomBarImage;
	public static Image topBarImage;
	public static Image backdropImage;
	public static int[] numX;
	public static byte menuSelection = 0;
	public static int tickCount;
	public int cursorX;
	public int cursorY = 15;
	public static boolean loading = false;

	private int cellSize = 8;
	private int borderWidth = 2;
	private int innerBorderWidth = cellSize - (borderWidth << 1);
	private int rectX;
	private int rectY;
	private int rectWidth;
	private int rectHeight;
	private int[] itemHeights;
	private int paskutiselekt;
	private int dislpayedElementCount;
	private int scrollSpeed;
	private int ankstesnis = -1;
	private int ypoz1;
	private int pirma;
	private int dcount;
	private int selektosY = -1;

	public boolean transitionPainted = false;
	public static int blinkTimer = 0;
	public static int animTime = 0;
	public static SpriteSheet level;
	public static Image bonusImage;
	public static int bottomY;
	public static SpriteSheet iconSprite;
	public static SpriteSheet labelSprite;
	public static boolean finished2 = false;
	public static boolean gameOver = false;
	public static int bannerY = 0;
	public static int[] buttonCoords;
	public static int stride = 3;
	public static int selectedLevel = -1;
	public static int[] athleteState;
	public static int[] entries;
	public static int menuLevel;
	public static int playerIndex;
	public static int[] resultTimes;
	public static int stage;
	public static int difficulty;
	public static boolean aboutMode;
	public static boolean resourcesLoaded;
	public static int frameCounter;
	public static String[] dialogTexts;
	public static HighScoreEntry[] entities;
	public static int levelLoaded;

	/**
	 * The index is set before the reload, and both files are picked by the language's name suffix.
	 */
	private static void loadLanguage(int i) {
		Mid.langIndex = i;
		Mid.reloadLanguage();
		driverNames = loadLines("lang" + Mid.langNames[Mid.langIndex] + ".dat");
		dialogTexts = loadLines("highscores" + Mid.langNames[Mid.langIndex] + ".dat");
	}

	/**
	 * Returns str unchanged when str or the pattern a is empty; an empty pattern would match at
	 * index 0 forever and never advance. Example: "a^b" with "^" and "\n" gives "a\nb".
	 */
	private static String replaceAll(String str, String a, String b) {
		int l;
		int d;
		if (str.length() == 0) {
			return str;
		}
		if ((l = a.length()) == 0) {
			return str;
		}
		StringBuffer sb = new StringBuffer();
		while ((d = str.indexOf(a)) != -1) {
			if (d != 0) {
				// l equals a.length(), so this takes exactly the text before the match.
				sb.append(str.substring(0, d - l + a.length()) + b);
			} else {
				sb.append(b);
			}

			// Skips past the match so the next search starts after it.
			str = str.substring(d + l);
		}

		sb.append(str);
		return sb.toString();
	}

	/**
	 * Splits a resource into UTF-8 lines. Bytes after the last '\n' are never added, so a final
	 * line needs a trailing newline to be kept. Returns null on any exception, so callers may get
	 * null.
	 */
	private static String[] loadLines(String filename) {
		try {
			byte[] inputBytes = ResourceLoader.getInstance().readResource(filename);
			Vector fileLines = new Vector();
			ByteArrayInputStream input = new ByteArrayInputStream(inputBytes);
			ByteArrayOutputStream lineBOS = new ByteArrayOutputStream();

			int b;
			while ((b = input.read()) != -1) {
				// Splitting on raw bytes is valid for UTF-8, because multi-byte sequences never
				// contain 0x0A.
				if (b != '\n') {
					lineBOS.write(b);
				}
				if (b == '\n') {
					fileLines.addElement(new String(lineBOS.toByteArray(), "UTF-8"));
					lineBOS.reset();
				}
			}
			String[] outStrings = new String[fileLines.size()];
			for (int i = 0; i < fileLines.size(); i++) {
				outStrings[i] = (String) fileLines.elementAt(i);

				// '^' in the file becomes a line break inside one entry.
				outStrings[i] = replaceAll(outStrings[i], "^", "\n");

				// Strips the '\r' left by CRLF files; the '^' replacement above does not touch it.
				if (outStrings[i].endsWith("\r")) {
					outStrings[i] = outStrings[i].substring(0, outStrings[i].length() - 1);
				}

			}
			return outStrings;
		} catch (Exception e) {
			return null;
		}
	}

	public final void showNotify() {
		textInput.clearQueue();
	}

	/**
	 * Clears queued keys so input typed while hidden is not replayed on return.
	 */
	public final void hideNotify() {
		Mid.pause();
		textInput.clearQueue();
	}

	private void setupList(int[] rect, int itemCount, int itemHeight, int spacing, boolean b, int scrollSpeed,
			boolean b2) {
		// Defaults: cursor on row 0, and -1 lets the list origin be computed.
		setupList(rect, itemCount, itemHeight, spacing, b, scrollSpeed, b2, 0, -1);
	}

	private void setupList(int[] rect, int itemCount, int itemHeight, int spacing, boolean b, int scrollSpeed,
			boolean b2, int vk, int selected) {
		int[] array = new int[itemCount];
		for (int i = 0; i < array.length; i++) {
			array[i] = itemHeight;
		}
		setupList(rect, array, spacing, b, scrollSpeed, b2, vk, selected);
	}

	private void setupList(int[] rect, int[] itemHeights, int spacing, boolean b, int scrollSpeed, boolean b2) {
		setupList(rect, itemHeights, spacing, b, scrollSpeed, b2, 0, -1);
	}

	/**
	 * Needs at least one item, because itemHeights[0] is read below. rect is {x, y, width,
	 * height}.
	 */
	private void setupList(int[] rect, int[] itemHeights, int spacing, boolean b, int scrollSpeed, boolean b2, int vk,
			int selected) {
		rectX = rect[0];
		// Reserves cellSize (8) pixels above and below for the scroll arrows.
		rectY = rect[1] + cellSize;
		rectWidth = rect[2];
		rectHeight = rect[3] - (cellSize << 1);

		this.itemHeights = itemHeights;
		// This field holds the gap between rows.
		dislpayedElementCount = spacing;
		this.scrollSpeed = scrollSpeed;
		ypoz1 = vk;
		pirma = 0;
		this.selektosY = selected;

		// Height of the whole list, with gaps between rows but none after the last.
		paskutiselekt = calculateTotalHeight(itemHeights.length - 1, true);
		boolean sameHeight = true;
		int h = itemHeights[0];
		for (int i = 1; i < itemHeights.length && sameHeight; i++) {
			if (h != itemHeights[i]) {
				sameHeight = false;
			}
		}

		// The list fits, so it is centred, and any passed origin is ignored.
		if (paskutiselekt <= rectHeight) {
			// the whole list fits: center it vertically
			selektosY = rectY + ((rectHeight - paskutiselekt) >> 1);
		} else {
			if (b && sameHeight) {
				// shrink the visible area to a whole number of rows
				int n = rectHeight / (itemHeights[0] + spacing);
				int totalHeight = n * (itemHeights[0] + spacing);
				if (totalHeight + itemHeights[0] <= rectHeight) {
					totalHeight += itemHeights[0];
				} else {
					totalHeight -= spacing;
				}

				rectY += ((rectHeight - totalHeight) >> 1);
				rectHeight = totalHeight;
			}

			if (this.selektosY == -1) {
				// pirma is 0 here, so this puts the first row at rectY.
				selektosY = rectY - calculateTotalHeight(pirma - 1, true);
			}
		}

		updateVisibleRange2();
	}

	// Finds the first and last item that lie inside the visible area.
	private void updateVisibleRange2() {
		pirma = -1;
		dcount = itemHeights.length - 1;

		int tmp = selektosY;
		for (int i = 0; i < itemHeights.length; i++) {
			if (pirma == -1) {
				if (tmp + itemHeights[i] > rectY) {
					pirma = i;
				}
			}
			if (tmp >= rectY + rectHeight) {
				dcount = i - 1;
				return;
			}

			tmp += itemHeights[i] + dislpayedElementCount;
		}
	}

	/**
	 * Sums rows 0..index. A gap follows each row except the list's last one, and follows row index
	 * only if includeSpacing. Example: heights {10,10,10}, gap 2: index 1 gives 24 with spacing,
	 * 22 without, and index -1 gives 0.
	 */
	private int calculateTotalHeight(int index, boolean includeSpacing) {
		int tmp = 0;
		for (int i = 0; i <= index && i < itemHeights.length; i++) {
			tmp += itemHeights[i];

			if (i < itemHeights.length - 1 && (i < index || includeSpacing)) {
				tmp += dislpayedElementCount;
			}
		}
		return tmp;
	}

	/**
	 * direction 0 moves down and 1 moves up. With scrollSpeed 0 the cursor row is kept visible;
	 * with 1 the list slides 2px per call, but only when it overflows.
	 */
	public final void moveSelection(int direction) {

		ankstesnis = direction;
		if (scrollSpeed == 0) {

			if (ankstesnis == 0) {
				if (ypoz1 < itemHeights.length - 1) {
					ypoz1++;
				}

				// When the list overflows and the cursor reaches the last visible row, one more
				// row is revealed.
				if (paskutiselekt > rectHeight && ypoz1 >= dcount) {
					dcount = ypoz1 + 1;
					if (dcount > itemHeights.length - 1) {
						dcount = itemHeights.length - 1;
					}
				} else if (ypoz1 < dcount - 1
						|| selektosY + calculateTotalHeight(dcount, false) <= rectY + rectHeight) {
					return;
				}

				// Aligns the bottom of row dcount with the area's bottom.
				selektosY = rectY + rectHeight - calculateTotalHeight(dcount, false);
				int l = calculateTotalHeight(ypoz1 - 1, true);

				// Keeps the top of the cursor row visible.
				if (selektosY + l < rectY) {
					selektosY = rectY - l;
				}

				// Never leaves a gap above the first row.
				if (selektosY > rectY) {
					selektosY = rectY;
				}
			} else if (ankstesnis == 1) {
				if (ypoz1 > 0) {
					ypoz1--;
				}

				// Mirror of the downward case: reveals one more row above.
				if (paskutiselekt > rectHeight && ypoz1 <= pirma) {
					pirma = ypoz1 - 1;

					if (pirma < 0) {
						pirma = 0;
					}
				} else if (ypoz1 != pirma + 1
						|| selektosY + calculateTotalHeight(pirma - 1, false) >= rectY) {
					return;
				}

				// Aligns the top of row pirma with rectY.
				selektosY = rectY - calculateTotalHeight(pirma - 1, true);

				int l = calculateTotalHeight(ypoz1, false);
				// Keeps the bottom of the cursor row inside the area.
				if (selektosY + l > rectY + rectHeight) {
					selektosY = rectY + rectHeight - l;
				}

				if (selektosY + paskutiselekt < rectY + rectHeight) {
					selektosY = rectY;
				}
			}
		} else if (scrollSpeed == 1 && rectHeight < paskutiselekt) {
			if (ankstesnis == 0) {
				selektosY -= 2;
				// Stops once the list's end meets the area's bottom.
				if (selektosY + paskutiselekt < rectY + rectHeight) {
					selektosY = rectY + rectHeight - paskutiselekt;
				}
			} else if (ankstesnis == 1) {
				selektosY += 2;
				// Stops once the first row meets rectY.
				if (selektosY > rectY) {
					selektosY = rectY;
				}
			}
		}

		updateVisibleRange2();
	}

	public final void drawMenu(Graphics g) {
		// On the 176x208 screen: 5px side margins and 3px gaps next to the top and bottom bars.
		int[] rect = { 5, topBarImage.getHeight() + 3, 176 - 10,
				208 - topBarImage.getHeight() - 6 - bottomBarImage.getHeight() };

		int y = selektosY;
		// Advances y from the list origin to the first visible row.
		for (int i = 0; i < pirma; i++) {
			y += itemHeights[i] + dislpayedElementCount;
		}

		switch (screenState) {
			case 3:
				if (subState != 1 && subState != 2) {
					if (subState == 4 || subState == 5) {
						font.draw(g, driverNames[60], 176 >> 1, topBarImage.getHeight() >> 1,
								Graphics.HCENTER | Graphics.VCENTER);
					}
				} else {
					font.draw(g, driverNames[42 + stage], 176 >> 1, topBarImage.getHeight() >> 1,
							Graphics.HCENTER | Graphics.VCENTER);
				}
				drawButtons(g, 1);
				break;
			default:
				break;
		}

		// Clipping cuts off rows that are only partly inside the area.
		g.setClip(0, rectY, 176, rectHeight);

		for (int i = pirma; i <= dcount; i++) {
			switch (screenState) {
				case 3:
					switch (subState) {
						case 1:
						case 2:
							drawStandingRow(g, i, y, entries[i] == 3, entries[i]);
							break;
						case 4:
						case 5:
							drawTimeRow(g, i, y, entries[i] == 3, entries[i]);
							break;
					}
					break;
				case 6:
					drawStandingEntry(g, i, y, entities[i].state == levelLoaded);
					break;
				default:
					break;
			}

			y += itemHeights[i] + dislpayedElementCount;
		}
		g.setClip(0, 0, 176, 208);

		// The up arrow appears only when rows are hidden above the area.
		if (selektosY < rectY) {
			drawBar(g, rectX + (rectWidth >> 1), rectY - cellSize + borderWidth, innerBorderWidth, true,
					0xff000000);
		}

		// The down arrow appears only when the list runs past the area's bottom.
		if (selektosY + paskutiselekt > rectY + rectHeight) {
			drawBar(g, rectX + (rectWidth >> 1), rectY + rectHeight + borderWidth, innerBorderWidth, false,
					0xff000000);
		}
	}

	// Draws a small filled arrow, pointing up or down, as a scroll hint.
	private static void drawBar(Graphics g, int cx, int y, int height, boolean up, int color) {
		g.setColor(color);
		int w = 0;
		if (!up) {
			w = height - 1;
		}
		for (int i = 0; i < height; i++) {
			g.drawLine(cx - (w - i), y + i, cx + (w - i), y + i);
		}
	}

	public final void paint(Graphics g) {
		if (!resourcesLoaded) {
			g.setColor(0xff000000);
			g.fillRect(0, 0, 176, 208);
			return;
		}

		if (loading) {
			drawProgressBar(g);
		}

		// The overlay replaces the whole screen, but the progress bar is drawn first.
		if (overlay != null) {
			overlay.paint(g);
			return;
		}
		switch (screenState) {
			case 0:
				drawTransition(g);
				return;
			case 1:
				drawBackground(g);
				drawMenu2(g);

				g.setColor(0xff9999);
				g.setClip(0, 0, 176, 208);
				g.setClip(0, 0, 176, 208);

				g.setColor(0xff0000);

				if (subState == 2) {
					drawBoard(g, aboutMode);
				}
				return;
			case 2:
				switch (stage) {
					case 1:
						switch (subState) {
							case 1:
							case 2:
							case 3:
							case 5:
							case 6:
							case 9:
							case 10:
							case 11:
								renderScene(g);
								drawTimer(g);

								if (subState == 2) {
									// Returns -1 when the intro sequence has ended. Painting then
									// moves to subState 3 and restarts frameCounter.
									if (-1 == level.drawSequenceTimed(g, 0, frameCounter, 88, 104, (byte) 0,
											false)) {
										subState = 3;
										frameCounter = 0;
										// athleteState holds six ints per athlete. The record
										// starting at index 18 never gets the random speed bonus.
										for (int j = 0; j < athleteState.length; j += 6) {
											athleteState[j + 4] = 2;
											athleteState[j + 5] = randomInt(0, 200);

											if (randomInt(0, 100) < ScaledConstants.levelValuesB[difficulty] && j != 18) {
												athleteState[j + 3] += ScaledConstants.speedBonus;
											}
										}

									}
								}
								if (6 == subState) {
									g.drawImage(bonusImage, 88, bottomY, Graphics.HCENTER | Graphics.VCENTER);
								}
								if (subState == 3) {
									if (frameCounter < 300) {
										level.drawSequenceTimed(g, 1, frameCounter, 88, 104, (byte) 0, false);
									}
									if (bounceState == 1) {
										iconSprite.drawSequence(g, 2, blinkTimer, 88, 104, (byte) 0);
									}
								}
								if (subState == 10) {
									drawBoard(g, false);
								}
								break;
							default:
								break;
						}
						break;
					case 2:
						switch (subState) {
							case 1:
							case 2:
							case 3:
							case 5:
							case 6:
							case 11:
								drawStandings(g);
								drawTimer(g);

								if (selectedLevel >= 0) {
									for (int ii = 0; ii < buttonCoords.length; ii += stride) {
										labelSprite
												.drawParts(g, buttonCoords[ii + 1], buttonCoords[ii + 2],
														Graphics.BASELINE | Graphics.HCENTER, (byte) 0);
										labelSprite.drawParts(g, buttonCoords[ii] + menuLevel,
												buttonCoords[ii + 2], Graphics.BASELINE | Graphics.HCENTER,
												(byte) 0);
									}
								}

								if (6 == subState) {
									g.drawImage(bonusImage, 88, bottomY, Graphics.HCENTER | Graphics.VCENTER);
								}

								if (subState == 2) {
									if (-1 == level.drawSequenceTimed(g, 0, frameCounter, 88, 104, (byte) 0,
											false)) {
										subState = 3;
										frameCounter = 0;
										for (int j = 0; j < athleteState.length; j += 6) {
											athleteState[j + 4] = 1;
										}

									}
								}

								if (subState == 3 && frameCounter < 500 && selectedLevel == -1) {
									level.drawSequenceTimed(g, 1, frameCounter, 88, 104, (byte) 0, false);
								}

								break;
							default:
								break;
						}
						break;
					case 3:
						switch (subState) {
							case 1:
							case 2:
							case 3:
							case 5:
							case 7:
							case 9:
							case 11:
								drawTrack(g);

								if (subState == 2) {
									if (-1 == level.drawSequenceTimed(g, 0, frameCounter, 88, 104, (byte) 0,
											false)) {
										subState = 3;
										for (int j = 0; j < athleteState.length; j += 6) {
											athleteState[j + 4] = 6;
										}
										frameCounter = 0;
									}
								} else if (subState == 11) {
									font.draw(g, driverNames[58] + " " + (playerIndex + 1) + "/3", 176 >> 1,
											84, Graphics.HCENTER | Graphics.TOP);
								} else if (subState == 3 && frameCounter < 500 && bannerY == -1) {
									level.drawSequenceTimed(g, 1, frameCounter, 88, 104, (byte) 0, false);
								} else if (subState == 9 && playerIndex == 2) {
									g.drawImage(bonusImage, 88, bottomY, Graphics.HCENTER | Graphics.VCENTER);
								}

								int yy = 12;

								for (int j = 0; j < resultTimes.length; j++) {
									if (j == playerIndex && finished2 && !gameOver
											&& athleteState[4] != 10 && athleteState[4] != 11) {
										// the running player's time flickers with random digits
										int seconds = randomInt(10, 99);
										int hundredths = randomInt(10, 99);
										hudFont.draw(g, (j + 1) + "º: " + seconds + "." + hundredths, 0, yy,
												Graphics.LEFT | Graphics.TOP);
									} else {
										// Shows the whole part as resultTimes/1000 and the
										// fraction from the remainder.
										hudFont.draw(g,
												(j + 1) + "º: " + resultTimes[j] / 1000 + "."
														+ formatTwoDigits(resultTimes[j] % 1000), 0, yy,
												Graphics.LEFT | Graphics.TOP);
									}
									yy += 12;
								}

								break;
							default:
								break;
						}
						break;
					case 4:
						switch (subState) {
							case 1:
							case 2:
							case 3:
							case 6:
								drawRaceView(g);
								if (subState == 2) {
									if (-1 == level.drawSequenceTimed(g, 0, frameCounter, 88, 104, (byte) 0, false)) {
										subState = 3;
										frameCounter = 0;
									}
								}
								if (6 == subState) {
									g.drawImage(bonusImage, 88, bottomY, Graphics.HCENTER | Graphics.VCENTER);
								}
								if (subState == 3) {
									if (frameCounter < 500) {
										level.drawSequenceTimed(g, 1, frameCounter, 88, 104, (byte) 0, false);
									}
								}
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}

				// The corner triangle is white on stage 4 and black elsewhere. It is hidden in
				// subStates 0 and 10.
				if (subState != 10 && subState != 0) {
					if (stage == 4) {
						g.setColor(0xffffff);
					} else {
						g.setColor(0x000000);
					}
					drawInvertedTriangle(g, 176 - 10, 208 - 5, 10, 5);
				}

				if (subState == 10) {
					drawBoard(g, false);
				}
				return;
			case 3:
				if (subState != 0 && subState != 3) {
					drawBackground(g);
					drawMenu(g);

					if (subState == 2 || subState == 5) {
						drawBoard(g, aboutMode);
					}
				}
				return;
			case 4:
				drawBoard(g, true);
				return;
			case 6:
				drawBackground(g);

				drawMenu(g);
				return;
			case 7:
				if (subState > 0) {
					drawMenuPanel(g);

					font.draw(
							g,
							driverNames[65 + indexOf(entries, 3)],
							176 - animTime / 20
									% (176 + font.width(driverNames[65 + indexOf(entries, 3)].toCharArray())),
							163, Graphics.LEFT | Graphics.TOP);
					font.draw(g, driverNames[36], 2, 208 - (bottomBarImage.getHeight() >> 1),
							Graphics.LEFT | Graphics.VCENTER);
				}

				if (subState == 4) {
					drawBoard(g, false);
				}
				return;
			case 8:
				g.drawImage(backdropImage, 0, 0, Graphics.LEFT | Graphics.TOP);

				g.setClip(0, 0, 176, 208);

				font.draw(g, driverNames[64], 0, 163, 176, 45, Graphics.HCENTER | Graphics.VCENTER);
				return;
			default:
				return;
		}
	}

	private void drawTransition(Graphics g) {
		// Stays false if painting stops early, so true means a full frame was drawn.
		transitionPainted = false;
		switch (nextSubState) {
			case 1:
				if (Mid.splashImageEnabled) {
					g.setColor(0xff9ece0e);
					g.fillRect(0, 0, 176, 208);
					g.drawImage(trackImage, scoreA, scoreB, Graphics.LEFT | Graphics.TOP);
				} else {
					g.setColor(0xffff9900);
					g.fillRect(0, 0, 176, 208);
				}
				break;
			case 2:
				g.setColor(0xff000000);
				if (Mid.splashImageEnabled)
					drawTriangle(g, scoreA + frameRate - 14, scoreB + trackHeight, 14);
				// fadeA has 10 fractional bits; 5120 extends each line 5px past the corners.
				g.drawLine(scoreA - (fadeA >> 10), scoreB, scoreA + frameRate + (fadeA >> 10), scoreB);
				g.drawLine(scoreA - (fadeA >> 10), scoreB + trackHeight, scoreA + frameRate + (fadeA >> 10),
						scoreB + trackHeight);
				g.drawLine(scoreA, scoreB - (fadeA >> 10), scoreA, scoreB + trackHeight + (fadeA >> 10));
				g.drawLine(scoreA + frameRate, scoreB - (fadeA >> 10), scoreA + frameRate,
						scoreB + trackHeight + (fadeA >> 10));

				break;
			case 3:
				g.setClip(0, 0, 176, 208);
				g.setColor(0xff000000);
				// Here fadeA is a 0..7 index choosing which region around the rectangle is blacked
				// out.
				switch (fadeA) {
					case 0:
						g.fillRect(0, scoreB + trackHeight, scoreA, 208 - (scoreB + trackHeight));
						break;
					case 1:
						g.fillRect(scoreA, 0, frameRate, scoreB);
						break;
					case 2:
						g.fillRect(scoreA + frameRate, scoreB + trackHeight, 176 - (scoreA + frameRate),
								208 - (scoreB + trackHeight));
						break;
					case 3:
						g.fillRect(scoreA + frameRate, 0, 176 - (scoreA + frameRate), scoreB);
						break;
					case 4:
						g.fillRect(0, scoreB, scoreA, trackHeight);
						break;
					case 5:
						g.fillRect(scoreA, scoreB + trackHeight, frameRate, 208 - (scoreB + trackHeight));
						break;
					case 6:
						g.fillRect(0, 0, scoreA, scoreB);
						break;
					case 7:
						g.fillRect(scoreA + frameRate, scoreB, 176 - (scoreA + frameRate), trackHeight);
						break;
				}

				break;
			case 4:
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
				// Clips drawing to the rectangle at scoreA, scoreB.
				g.setClip(scoreA, scoreB, frameRate, trackHeight);
				if (Mid.splashImageEnabled) {
					g.drawImage(trackImage, scoreA, scoreB, Graphics.LEFT | Graphics.TOP);
					drawTriangle(g, scoreA + frameRate - 14, scoreB + trackHeight, 14);
				}
				drawGrid(g, scoreA, scoreB, trackImage.getWidth(), trackHeight);
				break;
			case 5:
				g.setColor(0);
				g.drawImage(highlightImage, lastEvent, fieldOffset, Graphics.LEFT | Graphics.TOP);
				drawGrid(g, lastEvent, fieldOffset, moves, heightOffset);
				break;
			case 6:
				g.setColor(0);
				g.drawImage(highlightImage, lastEvent, fieldOffset, Graphics.LEFT | Graphics.TOP);
				break;
			case 8:
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
				g.drawImage(highlightImage, lastEvent, fieldOffset, Graphics.LEFT | Graphics.TOP);
				break;
		}
		transitionPainted = true;
	}
}
