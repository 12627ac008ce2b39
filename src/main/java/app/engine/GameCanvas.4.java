package app.engine;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    public static boolean inputLocked = false;
    public static byte shakeTime = 0;
    public static byte state;
    public static byte nextState;
    public static byte selectedLane;
    public static Image backgroundImage;
    public static int fieldOffset;
    public static int frameRate;
    public static int level = 85;
    public static int lapCount;
    public static TextRenderer font;
    public static byte finalMusicId = -1;
    public static byte failSound = -1;
    public int cursorY = 0;
    public static int raceTime = 0;
    public static int playState = 0;
    public static int[] curvatureTable;
    public static int cameraWeight = -1;
    public static int maxSpeed = 50000;
    public static int surfaceX;
    public static int surfaceY;
    public static int countdown = 0;
    public static int countdownTimer = 0;
    public static int cursorX = 0;
    public static int Y0 = 0;
    public static boolean[] finished;
    public static int[] buttons;
    public static int stride = 3;
    public static int bounceState = -1;
    // Six ints per racer: [0] position, [3] speed, [4] state, [5] time spent in the state.
    public static int[] athleteState;
    public static int[] bestTimes;
    public static int[] trackPoints;
    public static int[] colCounts;
    public static int attemptCount;
    public static int bestTime;
    public static int eventType;
    public static int difficulty;
    public static boolean jumpPressed;
    public static int boostTimer;
    public static boolean helpShown;
    public static int animTime;

    // Moves one racer along the track according to its state.
    private static void advanceRacer(int index) {
        int[] racers;
        int base;
        int pos;
        int vel;
        // States 2, 6 and 12 move at full speed. States 3, 4 and 7 move at half speed. State 10
        // moves at half speed and returns early. Other states do not move.
        switch (athleteState[index + 4]) {
            case 2:
            case 6:
            case 12:
                racers = athleteState;
                base = index + 0;
                pos = racers[base];
                vel = athleteState[index + 3];
                break;
            case 3:
                racers = athleteState;
                base = index + 0;
                pos = racers[base];
                vel = athleteState[index + 3] >> 1;
                break;
            case 9:
                // Falls through on purpose: state 9 first adds full speed plus 5120, then the
                // state 4/7 code adds half speed again. Speed 2048 moves 2048 + 5120 + 1024 = 8192
                // per tick.
                athleteState[index + 0] += athleteState[index + 3] + 5120;
            case 4:
            case 7:
                racers = athleteState;
                base = index + 0;
                pos = racers[base];
                vel = athleteState[index + 3] >> 1;
                break;
            case 10:
                athleteState[index + 0] += athleteState[index + 3] >> 1;
                return;
            case 11:
                // State 11 waits until the page state is not 7 and animTime has passed 3000.
                if (state == 7 || animTime <= 3000) {
                    return;
                }
                bestTime = 0;
                attemptCount++;
                if (bestTime > bestTimes[3]) {
                    bestTimes[3] = bestTime;
                }
                byte target;
                // Every third attempt resets the counter and goes to page 3. Otherwise it goes to
                // page 2.
                if (attemptCount < 3) {
                    target = 2;
                } else {
                    attemptCount = 0;
                    target = 3;
                }
                changePage(target, (byte) 0);
                return;
            default:
                return;
        }
        racers[base] = pos + vel;
    }

    private static void updateRacers(int trackIndex) {
        int half;
        int handled = 0;
        // The boost timer only counts down while positive and can end at or below zero.
        if (boostTimer > 0) {
            boostTimer -= 40;
        }

        // i is the racer's base offset in steps of 6, and handled is its number for colCounts and
        // bestTimes.
        for (int i = 0; i < athleteState.length; i += 6, handled++) {
            // The state timer advances by a fixed 40 per tick.
            athleteState[i + 5] += 40;
            advanceRacer(i);

            if (eventType == 3) {
                half = colCounts[handled] / 2;
                // curvatureTable holds pairs, so (length - 2) / 2 is the number of the last pair.
                // With length 12 that is 5, starting at index 10.
                int lastSection = (curvatureTable.length - 2) / 2;
                if (countdown == 2 && countdownTimer < 0) {
                    animTime = 0;
                    countdownTimer = 100;
                } else {
                    // countdown = 3 - min(3, lastSection - half). With lastSection 5 and half 4 it
                    // becomes 2.
                    countdown = lastSection - half;
                    countdown = countdown >= 3 ? 3 : countdown;
                    countdown = 3 - countdown;
                }
                int sectionStart = curvatureTable[(lastSection - 1) * 2];
                // Percentage through the last section: 100 * (pos - start) / (end - start). The
                // two entries must differ, and 100 * distance must fit in an int.
                cursorX = 100 * (athleteState[i + 0] - sectionStart) / (curvatureTable[lastSection * 2] - sectionStart);

                // Keeps the racer at the finish value and puts it into state 8.
                if (athleteState[i + 0] > curvatureTable[curvatureTable.length - 2]) {
                    athleteState[i + 4] = 8;
                    athleteState[i + 0] = curvatureTable[curvatureTable.length - 2];
                }
            } else {
                // Half the gap between the last two even entries. zoneStart is the midpoint of
                // that gap.
                half = (curvatureTable[curvatureTable.length - 2] - curvatureTable[curvatureTable.length - 4]) >> 1;
                int zoneStart = curvatureTable[curvatureTable.length - 2] - half;

                if (athleteState[i + 0] > zoneStart && athleteState[i + 4] == 2) {
                    // The racer at trackIndex only gets the shake flag. Others switch to state 9
                    // once past a difficulty percentage of the half-gap.
                    if (i == trackIndex) {
                        shakeTime = 1;
                    } else if (athleteState[i + 0] > zoneStart + half * Tuning.slopeLimit[difficulty] / 100) {
                        athleteState[i + 4] = 9;
                    }
                }
            }

            // colCounts holds the even index of the racer's next checkpoint. At length - 2 there
            // are no checkpoints left.
            if (colCounts[handled] < curvatureTable.length - 2) {
                if (athleteState[i + 0] > curvatureTable[colCounts[handled] + 0] + Tuning.jumpOffset) {
                    if (i == trackIndex && (eventType != 3 || colCounts[handled] < curvatureTable.length - 6)) {
                        // helpShown cancels exactly one boost. Both flags are cleared either way.
                        if (!helpShown) {
                            athleteState[i + 3] += Tuning.jumpBoost;
                            if (eventType == 3) {
                                athleteState[i + 4] = 7;
                            } else {
                                athleteState[i + 4] = 4;
                            }
                            athleteState[i + 5] = 0;
                            playSound2(finalMusicId);
                        }
                        helpShown = false;
                        jumpPressed = false;
                    }

                    if (i != trackIndex) {
                        int fail;
                        // The random roll is split into bands: below levelValuesA[difficulty] uses
                        // the first range of the event, below levelValuesA[difficulty + 3] the
                        // second, otherwise no change. sizeTableA has 4 entries per event and
                        // eventType starts at 1.
                        int n = randomInt(0, 0x64);
                        if (n < Tuning.levelValuesA[difficulty]) {
                            fail = randomInt(Tuning.sizeTableA[(eventType - 1) * 4 + 0 * 2], Tuning.sizeTableA[(eventType - 1) * 4 + 0 * 2 + 1]);
                        } else if (n < Tuning.levelValuesA[difficulty + 3]) {
                            fail = randomInt(Tuning.sizeTableA[(eventType - 1) * 4 + 1 * 2], Tuning.sizeTableA[(eventType - 1) * 4 + 1 * 2 + 1]);
                        } else {
                            fail = 0;
                        }
                        athleteState[i + 3] += fail;
                        // Only a negative change sends the racer into state 4 and restarts its
                        // timer.
                        if (fail < 0) {
                            athleteState[i + 4] = 4;
                            athleteState[i + 5] = 0;
                        }
                    }

                    // The index always advances, so each checkpoint triggers once, even when no
                    // boost was given.
                    colCounts[handled] += 2;
                }
            } else if (eventType == 1) {
                // State 3 guards this branch, so raceTime is stored only once per racer.
                if (hasReachedFinish(i) && athleteState[i + 4] != 3) {
                    athleteState[i + 4] = 3;
                    if (i == trackIndex) {
                        nextState = 6;
                        animTime = 0;
                        playSound2(failSound);
                    }
                    bestTimes[handled] = raceTime;
                }
            }

            // sizeTableB has 6 entries per event, a min/max pair per difficulty. For event 2 at
            // difficulty 1 it reads indices 8 and 9.
            athleteState[i + 3] = clamp(athleteState[i + 3], Tuning.sizeTableB[(eventType - 1) * 6 + difficulty * 2], Tuning.sizeTableB[(eventType - 1) * 6 + difficulty * 2 + 1]);
        }
    }

    private static void moveRacers() {
        int direction;
        int handled;

        if (boostTimer > 0) {
            boostTimer -= 40;
        }

        if (bounceState >= 0) {
            bounceState += 40;
            int bounce_time = 3000;
            if (bounceState > bounce_time) {
                bounceState = -1;
            }
        }

        int deltaY = 0;
        for (handled = 0; handled < athleteState.length; handled += 6, ++deltaY) {
            // A speed of zero counts as direction -1.
            direction = athleteState[handled + 3] > 0 ? 1 : -1;

            switch (athleteState[handled + 4]) {
                case 1:
                case 2:
                case 6:
                    athleteState[handled + 0] += athleteState[handled + 3];
                    break;
                case 5:
                    athleteState[handled + 0] += athleteState[handled + 3] >> 1;
                    break;
                case 7:
                    // After 2000 (50 ticks of 40) state 7 reverses the speed and returns to state
                    // 2. If the racer now moves forward, the current checkpoint is skipped.
                    if (athleteState[handled + 5] > 2000) {
                        athleteState[handled + 4] = 2;
                        athleteState[handled + 3] *= -1;
                        if (athleteState[handled + 3] > 0) {
                            colCounts[deltaY] += 2;
                        }
                        // 0x12 is 18, the base of racer 3 (3 * 6). This method treats that racer
                        // as the one under control. When it turns, every buttons record whose
                        // second slot is 9 becomes 15.
                        if (handled == 0x12) {
                            int index = 0;
                            while (index < buttons.length) {
                                if (buttons[index + 1] == 9) {
                                    buttons[index + 1] = 15;
                                }
                                index += stride;
                            }
                        }
                    }
                    break;
                case 9:
                case 10:
                    athleteState[handled + 0] += athleteState[handled + 3] + Tuning.extraSpeed * direction;
                    if (athleteState[handled + 5] > 2000) {
                        athleteState[handled + 4] = 2;
                    }
                    break;
                default:
                    break;
            }
            // The timer grows after the switch, so the 2000 checks above see the value from before
            // this tick.
            athleteState[handled + 5] += 40;

            // Recomputed because the state 7 branch may have just flipped the sign of the speed.
            direction = athleteState[handled + 3] > 0 ? 1 : -1;
            if (direction == 1) {
                if (colCounts[deltaY] < (curvatureTable.length - 2)) {
                    if (athleteState[handled + 0] > curvatureTable[colCounts[deltaY]] + Tuning.jumpOffset) {
                        // The first checkpoint and the last two give no boost or random change,
                        // but the index below still advances.
                        if (colCounts[deltaY] > 0 && colCounts[deltaY] < curvatureTable.length - 4) {
                            if (handled == 18) {
                                if (!helpShown) {
                                    athleteState[handled + 3] += Tuning.jumpBoost;
                                    athleteState[handled + 4] = 5;
                                    athleteState[handled + 5] = 0;
                                }
                                helpShown = false;
                                jumpPressed = false;
                            }

                            if (handled != 18) {
                                int fail;
                                int n = randomInt(0, 0x64);
                                if (n < Tuning.levelValuesD[difficulty]) {
                                    fail = randomInt(Tuning.sizeTableA[(eventType - 1) * 4 + 0 * 2], Tuning.sizeTableA[(eventType - 1) * 4 + 0 * 2 + 1]);
                                } else if (n < Tuning.levelValuesD[difficulty + 3]) {
                                    fail = randomInt(Tuning.sizeTableA[(eventType - 1) * 4 + 1 * 2], Tuning.sizeTableA[(eventType - 1) * 4 + 1 * 2 + 1]);
                                } else {
                                    fail = 0;
                                }
                                athleteState[handled + 3] += fail;
                                if (fail < 0) {
                                    athleteState[handled + 4] = 5;
                                    athleteState[handled + 5] = 0;
                                }
                            }
                        }

                        colCounts[deltaY] += 2;
                    }
                } else {
                    // At the far end, only states 2 and 5 switch to 3. Other states keep moving
                    // until they return to one of those.
                    if (athleteState[handled + 4] != 3) {
                        if (athleteState[handled + 4] == 2 || athleteState[handled + 4] == 5) {
                            athleteState[handled + 4] = 3;
                            athleteState[handled + 5] = 0;
                        }
                    }
                }
                athleteState[handled + 3] = clamp(athleteState[handled + 3], Tuning.sizeTableB[(eventType - 1) * 6 + difficulty * 2], Tuning.sizeTableB[(eventType - 1) * 6 + difficulty * 2 + 1]);
            } else {
                if (colCounts[deltaY] >= 0) {
                    // Going backwards, a checkpoint triggers 50 << 10 = 51200 units before its
                    // entry. Going forward, it triggers Tuning.jumpOffset after it.
                    if (athleteState[handled + 0] < curvatureTable[colCounts[deltaY]] - (50 << 10)) {
                        if (handled == 18) {
                            if (!helpShown) {
                                athleteState[handled + 3] -= Tuning.jumpBoost;
                                athleteState[handled + 4] = 5;
                                athleteState[handled + 5] = 0;
                            }
                            helpShown = false;
                            jumpPressed = false;
                        }

                        if (handled != 18) {
                            int fail;
                            int n = randomInt(0, 0x64);
                            if (n < Tuning.levelValuesD[difficulty]) {
                                fail = randomInt(Tuning.sizeTableA[(eventType - 1) * 4 + 0 * 2], Tuning.sizeTableA[(eventType - 1) * 4 + 0 * 2 + 1]);
                            } else if (n < Tuning.levelValuesD[difficulty + 3]) {
                                fail = randomInt(Tuning.sizeTableA[(eventType - 1) * 4 + 1 * 2], Tuning.sizeTableA[(eventType - 1) * 4 + 1 * 2 + 1]);
                            } else {
                                fail = 0;
                            }
                            // Multiplying by direction (-1 here) turns a negative change into a
                            // positive one, which slows a racer whose speed is negative.
                            athleteState[handled + 3] += fail * direction;
                            if (fail < 0) {
                                athleteState[handled + 4] = 5;
                                athleteState[handled + 5] = 0;
                            }
                        }
                        colCounts[deltaY] -= 2;
                    }
                } else {
                    if (athleteState[handled + 4] != 3) {
                        if (athleteState[handled + 4] == 2 || athleteState[handled + 4] == 5) {
                            // The first arrival below index 0 only sets the flag and state 3. A
                            // later arrival sets state 4 and stores raceTime if the stored time is
                            // still 0.
                            if (finished[handled / 6]) {
                                athleteState[handled + 4] = 4;
                                if (bestTimes[handled / 6] == 0) {
                                    bestTimes[handled / 6] = raceTime;
                                    if (handled == 18) {
                                        nextState = 6;
                                        animTime = 0;
                                        playSound2(failSound);
                                    }
                                }
                            } else {
                                finished[handled / 6] = true;
                                athleteState[handled + 4] = 3;
                            }
                            athleteState[handled + 5] = 0;
                        }
                    }
                }
                // The backward range is the forward range negated and swapped so the minimum stays
                // below the maximum: [a, b] becomes [-b, -a].
                athleteState[handled + 3] = clamp(athleteState[handled + 3], -Tuning.sizeTableB[(eventType - 1) * 6 + difficulty * 2 + 1], -Tuning.sizeTableB[(eventType - 1) * 6 + difficulty * 2]);
            }
        }
    }

    private static boolean hasReachedFinish(int index) {
        // The finish is the first value of the last pair in curvatureTable.
        return athleteState[index + 0] >= curvatureTable[curvatureTable.length - 2];
    }

    private static boolean isFinished() {
        // Checks only racer 0.
        return athleteState[0] >= curvatureTable[curvatureTable.length - 2];
    }

    /**
     * Swaps so that x1 holds the larger x. It then fills one-pixel rows from x2 to the edge point,
     * leaving out the row at the larger y.
     */
    private static void fillTrapezoidLeft(Graphics g, int x1, int y1, int x2, int y2) {
        if (x1 < x2) {
            int t;
            t = x1;
            x1 = x2;
            x2 = t;
            t = y1;
            y1 = y2;
            y2 = t;
        }
        if (y1 < y2) {
            for (int y = y1; y < y2; y++) {
                int x = interpolate2(x1, y1, x2, y2, y);
                g.fillRect(x2, y, x - x2, 1);
            }
        } else {
            for (int y = y2; y < y1; y++) {
                int x = interpolate2(x1, y1, x2, y2, y);
                g.fillRect(x2, y, x - x2, 1);
            }
        }

    }

    /**
     * Same scan as the left version, but fills from the edge point out to x1.
     */
    private static void fillTrapezoidRight(Graphics g, int x1, int y1, int x2, int y2) {
        if (x1 < x2) {
            int t;
            t = x1;
            x1 = x2;
            x2 = t;
            t = y1;
            y1 = y2;
            y2 = t;
        }
        if (y1 < y2) {
            for (int y = y1; y < y2; y++) {
                int x = interpolate2(x1, y1, x2, y2, y);
                g.fillRect(x, y, x1 - x, 1);
            }
        } else {
            for (int y = y2; y < y1; y++) {
                int x = interpolate2(x1, y1, x2, y2, y);
                g.fillRect(x, y, x1 - x, 1);
            }
        }

    }

    /**
     * Adds a solid block from x 0 up to the smaller of the two x values, under the sloped part.
     */
    private static void fillLeftEdge(Graphics graphics, int leftX, int y1, int rightX, int y2) {
        if (leftX > rightX) {
            fillTrapezoidLeft(graphics, leftX, y1, rightX, y2);
            graphics.fillRect(0, y1, rightX, y2 - y1);
        } else {
            fillTrapezoidLeft(graphics, leftX, y1, rightX, y2);
            graphics.fillRect(0, y1, leftX, y2 - y1);
        }
    }

    /**
     * Adds a solid block from the larger x to x 176.
     */
    private static void fillRightEdge(Graphics graphics, int leftX, int y1, int rightX, int y2) {
        if (leftX > rightX) {
            fillTrapezoidRight(graphics, leftX, y1, rightX, y2);
            graphics.fillRect(leftX, y1, 176 - leftX, y2 - y1);
        } else {
            fillTrapezoidRight(graphics, leftX, y1, rightX, y2);
            graphics.fillRect(rightX, y1, 176 - rightX, y2 - y1);
        }
    }

    // Places the track marks at fixed fractions of the space below Y0.
    private static void layoutTrackA() {
        // Only even trackPoints slots are written. With Y0 = 48, top is 160, t0 is 235 * 160 /
        // 2318 = 16, and the last mark equals top.
        int top = 208 - Y0;
        int t0 = 235 * top / 2318;
        int t1 = 1583 * top / 2318;
        int t2 = 1768 * top / 2318;
        int t3 = 1832 * top / 2318;
        int t4 = 2016 * top / 2318;
        int v5 = 2135 * top / 2318;
        int v6 = 2210 * top / 2318;
        int v7 = 2265 * top / 2318;
        int v8 = 2307 * top / 2318;
        int v9 = 2318 * top / 2318;

        trackPoints[0 * 2] = t0;
        trackPoints[1 * 2] = t1;
        trackPoints[2 * 2] = t2;
        trackPoints[3 * 2] = t3;
        trackPoints[4 * 2] = t4;
        trackPoints[5 * 2] = v5;
        trackPoints[6 * 2] = v6;
        trackPoints[7 * 2] = v7;
        trackPoints[8 * 2] = v8;
        trackPoints[9 * 2] = v9;
    }

    // Places the track marks at fixed fractions of the space below Y0.
    private static void layoutTrackB() {
        int top = 208 - Y0;
        int t0 = 100 * top / 550;
        int t1 = 190 * top / 550;
        int t2 = 270 * top / 550;
        int t3 = 340 * top / 550;
        int t4 = 400 * top / 550;
        int v5 = 450 * top / 550;
        int v6 = 490 * top / 550;
        int v7 = 520 * top / 550;
        int v8 = 540 * top / 550;
        int v9 = 550 * top / 550;

        trackPoints[0 * 2] = t0;
        trackPoints[1 * 2] = t1;
        trackPoints[2 * 2] = t2;
        trackPoints[3 * 2] = t3;
        trackPoints[4 * 2] = t4;
        trackPoints[5 * 2] = v5;
        trackPoints[6 * 2] = v6;
        trackPoints[7 * 2] = v7;
        trackPoints[8 * 2] = v8;
        trackPoints[9 * 2] = v9;
    }

    // Places the track marks at fixed fractions of the space below Y0.
    private static void layoutTrackC() {
        int top = 208 - Y0;
        int t0 = 15 * top / 42;
        int t1 = 24 * top / 42;
        int t2 = 27 * top / 42;
        int t3 = 30 * top / 42;
        int t4 = 34 * top / 42;
        int v5 = 37 * top / 42;
        int v6 = 39 * top / 42;
        int v7 = 40 * top / 42;
        int v8 = 41 * top / 42;
        int v9 = 42 * top / 42;

        trackPoints[0 * 2] = t0;
        trackPoints[1 * 2] = t1;
        trackPoints[2 * 2] = t2;
        trackPoints[3 * 2] = t3;
        trackPoints[4 * 2] = t4;
        trackPoints[5 * 2] = v5;
        trackPoints[6 * 2] = v6;
        trackPoints[7 * 2] = v7;
        trackPoints[8 * 2] = v8;
        trackPoints[9 * 2] = v9;
    }

    // Places the track marks at fixed fractions of the space below Y0.
    private static void layoutTrackD() {
        int top = 208 - Y0;
        int t0 = 20 * top / 0x67;
        int t1 = 40 * top / 0x67;
        int t2 = 55 * top / 0x67;
        int t3 = 65 * top / 0x67;
        int t4 = 74 * top / 0x67;
        int v5 = 82 * top / 0x67;
        int v6 = 89 * top / 0x67;
        int v7 = 95 * top / 0x67;
        int v8 = 100 * top / 0x67;
        int v9 = 103 * top / 0x67;

        trackPoints[0 * 2] = t0;
        trackPoints[1 * 2] = t1;
        trackPoints[2 * 2] = t2;
        trackPoints[3 * 2] = t3;
        trackPoints[4 * 2] = t4;
        trackPoints[5 * 2] = v5;
        trackPoints[6 * 2] = v6;
        trackPoints[7 * 2] = v7;
        trackPoints[8 * 2] = v8;
        trackPoints[9 * 2] = v9;
    }

    // Places the track marks at fixed fractions of the space below Y0.
    private static void layoutTrackE() {
        // Writes only seven marks. Slots 14 to 18 keep their earlier values.
        int top = 208 - Y0;
        int t0 = 5 * top / 0x30;
        int t1 = 9 * top / 0x30;
        int t2 = 0x25 * top / 0x30;
        int t3 = 0x26 * top / 0x30;
        int t4 = 0x29 * top / 0x30;
        int v5 = 0x2d * top / 0x30;
        int v6 = 0x30 * top / 0x30;

        trackPoints[0 * 2] = t0;
        trackPoints[1 * 2] = t1;
        trackPoints[2 * 2] = t2;
        trackPoints[3 * 2] = t3;
        trackPoints[4 * 2] = t4;
        trackPoints[5 * 2] = v5;
        trackPoints[6 * 2] = v6;
    }

    private static String formatTime(int ms) {
        final int MILLIS_PER_SECOND = 1000, SECONDS_PER_MINUTE = 60;
        int minutes, seconds, hundreds;
        // 83456 ms gives "01:23:45": 1 minute, 23 seconds, 45 hundredths. Minutes above 99 print
        // more digits.
        minutes = ms / (MILLIS_PER_SECOND * SECONDS_PER_MINUTE);
        seconds = ms / MILLIS_PER_SECOND % SECONDS_PER_MINUTE;
        hundreds = (ms % MILLIS_PER_SECOND) / 10;
        return new StringBuffer().append(
                (minutes < 10 ? "0" : "") + minutes).append(":")
                .append((seconds < 10 ? "0" : "") + seconds).append(":")
                .append((hundreds < 10 ? "0" : "") + hundreds).toString();
    }

    private static String formatTwoDigits(int v) {
        String string = "";
        // From 100 upward the value is divided by 10: 345 shows "34" and 1234 shows "123".
        if (v < 10) {
            string += "0" + v;
        } else if (v < 100) {
            string += v;
        } else {
            string += v / 10;
        }
        return string;
    }

    private static void drawTimer(Graphics g) {
        int shownTime = raceTime;

        // Once nextState is 6, the stored time of racer 3 replaces the running time.
        if (nextState == 6) {
            shownTime = bestTimes[3];
        }
        font.drawText(g, "" + formatTime(
                        shownTime),
                160 + 16 - 10, 0 + 10, 10);
    }

    // Draws the image twice so that it wraps around the 176-pixel-wide screen.
    private static void drawScrollingImage(Graphics graphics, Image image, int scroll, int y) {
        // Java's % keeps the sign of the dividend, so a negative scroll needs +176. A scroll of
        // -30 gives 146, and a 176-wide image then covers -30 to 146 and 146 to 322.
        int bgTrans = scroll % 176;
        if (bgTrans < 0) {
            bgTrans += 176;
        }
        graphics.drawImage(image, bgTrans, y, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(image, bgTrans, y, Graphics.BOTTOM | Graphics.RIGHT);
    }


}
