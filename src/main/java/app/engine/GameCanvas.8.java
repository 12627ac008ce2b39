package app.engine;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import z.playw.olympic.Mid;

public final class GameCanvas extends Canvas {
    private void processQueuedKeys() {
        if (textInput == null)
            return;
        while (textInput.pending) {
            char keyCode = textInput.readKey();
            switch (textInput.eventType) {
                case 0:
                    checkCheatKey(keyCode);
                    handleKeyPress(keyCode);
                    break;
                case 1:
                    handleKeyState(keyCode);
                    break;
                default:
                    // other event types are left in the buffer untouched
                    continue;
            }
            textInput.eventType = -100;
        }
    }
    private void handleKeyState(char keyValue) {
        switch (screenState) {
            case 1:
                return;
            case 2:
                return;
            default:
                return;
            case 3:
                currentLevel = -1;
        }
    }
    private static void playSound2(byte soundIndex) {
        if (Mid.soundEnabled)
            SoundPlayer.getInstance().play(soundIndex);
    }
    private void resetGame() {
        if (Mid.recordsEnabled) {
            int selection = MessageScreen.showModal(1, 1, recordTexts[0].toCharArray(), driverNames[14].toCharArray(), font, this, 3);
            if (selection == 1 && fetchRecords((byte) 1))
                showMessage(14);
        }
        Mid.deleteRecord(mouseName);
        setActive(false);
        releaseResources();
        changePage((byte) 0, (byte) 1);
        transition((byte) 1, (byte) 2);
    }
    // key codes: '\0'/'\u0002'/'5' fire, '\u0001' soft key, '\u0003'/'4' left, '\u0004'/'6' right, '\u0005'/'2' up, '\u0006'/'8' down
    private void handleKeyPress(char keyCode) {
        switch (screenState) {
            case 0:
                return;
            case 1:
                handleNavigationKey(keyCode);
                return;
            case 2:
                if (subState == 5) {
                    setActive(false);
                    releaseResources();
                    screenState = 3;
                    selectedIndex = -1;
                    changePage((byte) 0, (byte) 1);
                    return;
                }
                if (subState == 1) {
                    subState = stage == 4 ? (byte) 2 : (byte) 11;
                    frameCounter = 0;
                    return;
                }
                if (subState == 6) {
                    if (frameCounter > 3000) {
                        transition((byte) 3, (byte) 0);
                        return;
                    }
                    break;
                }
                if (stage == 3) {
                    if (subState == 11) {
                        subState = 2;
                        frameCounter = 0;
                        return;
                    }
                    if (
                            countdown >= 2 && finished3 ||
                            subState == 10 ||
                            subState == 2 ||
                            subState == 1)
                        break;
                    updateEntityMovement(keyCode, 0, 1);
                    break;
                }
                if (subState != 3)
                    break;
                if (stage == 4) {
                    handleAltKey(keyCode);
                    return;
                }
                if (stage == 2) {
                    if (athleteState[22] == 7) {
                        boolean keyHit = false;
                        switch (keyCode) {
                            case '\u0003':
                            case '4':
                                keyHit = cellValues[cursorPos] == arrowLeft;
                                break;
                            case '\u0004':
                            case '6':
                                keyHit = cellValues[cursorPos] == arrowRight;
                                break;
                            case '\u0005':
                            case '2':
                                keyHit = cellValues[cursorPos] == arrowUp;
                                break;
                            case '\u0006':
                            case '8':
                                keyHit = cellValues[cursorPos] == arrowDown;
                                break;
                        }
                        cellValues[cursorPos + 1] = keyHit ? 14 : 15;
                        cursorPos += stride;
                        if (cursorPos > cellValues.length - stride) {
                            boolean solved = true;
                            for (int i = 0; i < cellValues.length; i += stride)
                                if (cellValues[i + 1] != 14) {
                                    solved = false;
                                    break;
                                }
                            if (solved) {
                                athleteState[22] = 9;
                                athleteState[23] = 0;
                            } else
                                athleteState[22] = 2;
                            athleteState[21] *= -1;
                            cursorPos = 0;
                            if (athleteState[21] > 0)
                                colCounts[3] += 2;
                            else
                                colCounts[3] -= 4;
                            resultTimer = 2500;
                            return;
                        }
                        return;
                    }
                    if (athleteState[22] != 2)
                        break;
                }
                updateEntityMovement(keyCode, 18, 4);
                break;
            case 3:
                switch (keyCode) {
                    case '\u0005':
                    case '2':
                        currentLevel = 1;
                        return;
                    case '\u0006':
                    case '8':
                        currentLevel = 2;
                        return;
                    case '5':
                    case '\0':
                    case '\u0002':
                        break;
                    default:
                        return;
                }
                if (subState == 1) {
                    if (autoPlay) {
                        EffectPlayer.play(blinkTimer, 0, 1, 0);
                        blinkTimer = 0;
                        int selection = MessageScreen.showModal(1, 1,
                                driverNames[69].toCharArray(), driverNames[42 + stage].toCharArray(), font, this, 3);
                        if (selection == 1)
                            transition((byte) 2, (byte) 0);
                        else {
                            releaseResources();
                            changePage((byte) 0, (byte) 1);
                            transition((byte) 1, (byte) 2);
                        }
                        return;
                    }
                    transition((byte) 3, (byte) 3);
                    return;
                }
                if (subState == 4
                        && (keyCode == '5' || keyCode == '\0' || keyCode == '\u0002')) {
                    if (stage == 4)
                        transition((byte) 7, (byte) 0);
                    else {
                        setActive(false);
                        stage++;
                        saveStats();
                        transition((byte) 5, (byte) 0);
                    }
                    return;
                }
                break;
            case 7:
                if (subState > 0 &&
                        (keyCode == '5' || keyCode == '\0' || keyCode == '\u0002')) {
                    EffectPlayer.play(blinkTimer, 0, 4, 0);
                    blinkTimer = 0;
                    resetGame();
                    return;
                }
                break;
            case 8:
                if (keyCode == '5' || keyCode == '\0' || keyCode == '\u0002') {
                    screenState = 1;
                    resetBoard();
                    return;
                }
                break;
        }
        return;
    }
    private void handleNavigationKey(char keyCode) {
        switch (keyCode) {
            case '\u0005':
            case '2':
                lastKey = -100;
                comboCount = comboCount - 1 >= 0 ? comboCount - 1 : 0;
                if (comboCount <= firstVisible2) {
                    firstVisible2 = (firstVisible2 - 1 >= 0 ? firstVisible2 - 1 : 0);
                    updateVisibleRange();
                }
                break;
            case '\u0006':
            case '8':
                lastKey = -100;
                comboCount = comboCount + 1 < currentPage.length ? comboCount + 1 : currentPage.length - 1;
                if (comboCount >= lastVisible && currentPage.length > lastVisible + 1) {
                    firstVisible2 = (firstVisible2 + 1 < currentPage.length - visibleRows) ? firstVisible2 + 1 : currentPage.length - visibleRows;
                    updateVisibleRange();
                }
                break;
            case '\u0003':
            case '4':
                return;
            case '\u0004':
            case '6':
                return;
            case '5':
            case '\0':
            case '\u0002':
                handleMenuCommand(currentPage[comboCount]);
                break;
            case '\u0001':
                switch (screenState) {
                    case 1:
                        if (selectedIndex >= 0)
                            popPage();
                        break;
                }
                return;
        }
    }
    private static boolean hasSavedData() {
        if (null != Mid.loadRecord(mouseName))
            return true;
        else
            return false;
    }
    private static void saveStats() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bout);
            dos.writeShort(stage);
            dos.writeShort(difficulty);
            for (int i = 0; i < cornerFlags.length; i++)
                dos.writeInt(cornerFlags[i]);
            Mid.saveRecord(mouseName, bout);
            dos.close();
            bout.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private static boolean loadStats() {
        DataInputStream dis = Mid.loadRecord(mouseName);
        if (dis == null)
            return false;
        try {
            stage = dis.readShort();
            difficulty = dis.readShort();
            cornerFlags = new int[4];
            for (int i = 0; i < cornerFlags.length; i++)
                cornerFlags[i] = dis.readInt();
            saveStats();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    private static void resetStats() {
        cornerFlags = new int[4];
        autoPlay = false;
        stage = 1;
        transition((byte) 5, (byte) 0);
        EffectPlayer.play(blinkTimer, 0, 0, 0);
        blinkTimer = 0;
    }
    private void showMessage(int type) {
        int[] heightArray = new int[entities.length];
        for (int i = 0; i < heightArray.length; i++)
            heightArray[i] = rowHeight();
        setupList(new int[]{5, topBarImage.getHeight() + 3, 166, 208 - topBarImage.getHeight() - 6 - bottomBarImage.getHeight()}, heightArray, 0, false, 1, true);
        initBoard(false);
        screenState = 6;
        MessageScreen.showModal(0, 3, null,
                driverNames[type].toCharArray(), font, this, 4);
        screenState = 1;
    }
    private void handleMenuCommand(int menuOrder) {
        if (inputMode == 3) {
            loadLanguage(comboCount);
            if (selectedIndex < 0)
                changePage((byte) 4, (byte) 1);
            else
                popPage();
            return;
        }
        switch (menuOrder) {
            case 12:
                changePage((byte) 10, (byte) 5);
                break;
            case 13:
                changePage((byte) 2, (byte) 5);
                break;
            case 14:
                changePage((byte) 6, (byte) 5);
                break;
            case 15:
                if (Mid.extrasEnabled) {
                    try {
                        int selection = MessageScreen.showModal(1, 1,
                                driverNames[40].toCharArray(), driverNames[15].toCharArray(), font, this, 3);
                        if (selection == 1)
                            launchOption();
                        else
                            changePage((byte) 0, (byte) 1);
                    } catch (Exception ex) {
                        changePage((byte) 0, (byte) 1);
                    }
                } else {
                    MessageScreen.showModal(0, 1,
                            driverNames[41].toCharArray(), driverNames[15].toCharArray(), font, this, 4);
                    changePage((byte) 0, (byte) 1);
                }
                break;
            case 16:
                changePage((byte) 5, (byte) 5);
                break;
            case 17:
                MessageScreen.showModal(0, 1,
                        (driverNames[32] + " V." + Mid.version + driverNames[33]).toCharArray(), driverNames[17].toCharArray(), font, this,
                        4);
                break;
            case 18: {
                int selection = MessageScreen.showModal(1, 1,
                        driverNames[42].toCharArray(), driverNames[18].toCharArray(), font, this, 3);
                if (selection == 1)
                    running = false;
                else
                    changePage((byte) 0, (byte) 1);
            }
            break;
            case 19: {
                boolean canClear = true;
                if (hasSavedData()) {
                    int selection = MessageScreen.showModal(1, 1,
                            driverNames[21].toCharArray(), driverNames[62].toCharArray(), font, this,
                            5);
                    if (selection == 1)
                        canClear = true;
                    else
                        canClear = false;
                }
                if (canClear) {
                    autoPlay = false;
                    changePage((byte) 9, (byte) 1);
                }
            }
            break;
            case 20: {
                loadStats();
                autoPlay = false;
                transition((byte) 5, (byte) 0);
                playerIndex = 0;
            }
            break;
            case 22:
                changePage((byte) 4, (byte) 5);
                break;
            case 23:
                changePage((byte) 3, (byte) 5);
                break;
            case 24:
                Mid.soundEnabled = true;
                if (screenState == 1 && subState != 1)
                    playSound(menuMusicId);
                lastSoundTime = System.currentTimeMillis();
                if (selectedIndex >= 0)
                    popPage();
                else
                    changePage((byte) 0, (byte) 1);
                break;
            case 25:
                Mid.soundEnabled = false;
                SoundPlayer.getInstance().stopAll();
                if (selectedIndex >= 0)
                    popPage();
                else
                    changePage((byte) 0, (byte) 1);
                break;
            case 26:
            case 27:
                EffectPlayer.play(blinkTimer, 0, 0, 0);
                blinkTimer = 0;
                if (fetchRecords(menuOrder == 26 ? (byte) 1 : (byte) 2)) {
                    showMessage(menuOrder);
                }
                break;
            case 28:
                MessageScreen.showModal(0, 1,
                        driverNames[30].toCharArray(), driverNames[28].toCharArray(), font, this, 4);
                break;
            case 29:
                MessageScreen.showModal(0, 1,
                        driverNames[31].toCharArray(), driverNames[29].toCharArray(), font, this, 4);
                break;
            case 34:
                screenState = 2;
                subState = savedSubState;
                selectedIndex = -1;
                break;
            case 35:
            case 63:
                setActive(false);
                releaseResources();
                screenState = 1;
                selectedIndex = -1;
                changePage((byte) 0, (byte) 1);
                playSound(menuMusicId);
                break;
            case 43:
            case 44:
            case 45:
            case 46:
                stage = menuOrder - 43 + 1;
                changePage((byte) 9, (byte) 5);
                break;
            case 47:
            case 48:
            case 49: {
                difficulty = menuOrder - 47;
                if (!autoPlay) {
                    resetStats();
                    saveStats();
                } else
                    transition((byte) 5, (byte) 0);
                selectedIndex = -1;
                playerIndex = 0;
            }
            break;
            case 61:
                changePage((byte) 8, (byte) 5);
                autoPlay = true;
                break;
            case 62:
                if (hasSavedData()) {
                    changePage((byte) 1, (byte) 5);
                } else {
                    autoPlay = false;
                    changePage((byte) 9, (byte) 5);
                }
                break;
        }
    }
    private static int clampAbs(int value, int cap) {
        int sign = (value > 0 ? 1 : -1);
        if (Math.abs(value) > cap)
            return cap * sign;
        else
            return value;
    }
    private static int raiseToMinAbs(int value, int floor) {
        int sign = (value > 0 ? 1 : -1);
        if (Math.abs(value) < floor)
            return floor * sign;
        else
            return value;
    }
    private static boolean crossedThreshold(int init, int current, int border) {
        return init < border && current > border;
    }
    private void handleAltKey(char keyCode) {
        if (keyCode == '\u0001') {
            changePage(!autoPlay ? (byte) 7 : (byte) 11, (byte) 1);
            screenState = 1;
            savedSubState = subState;
            subState = 1;
        }
        switch (keyCode) {
            case '\u0006':
            case '8':
                if (bonusCount < 10)
                    bonusCount += 5;
                break;
            case '\u0002':
            case '5':
                if (fireState == -1) {
                    if (bonusArmed) {
                        animData[bestScore + 4] = 2;
                        animData[bestScore + 2] = 0;
                        bestTimes[3]++;
                        crashTimer = 1;
                    }
                    fireState = 0;
                }
                break;
            case '\u0005':
            case '2':
                if (bonusCount > 0)
                    bonusCount -= 5;
                break;
        }
    }
    private void updateEntityMovement(char keyCode, int offset, int control) {
        if (keyCode == '\u0001') {
            changePage(!autoPlay ? (byte) 7 : (byte) 11, (byte) 1);
            screenState = 1;
            savedSubState = subState;
            subState = 1;
        }
        if (colCounts[control - 1] >= segments.length - 1 ||
                colCounts[control - 1] + 0 < 0) return;
        int delta = athleteState[offset + 0] - segments[colCounts[control - 1] + 0];
        boolean hit = false;
        switch (keyCode) {
            case '\u0002':
            case '5':
                if (!paused) {
                    paused = true;
                    if (frameCounter < 400 && stage == 1) {
                        boostTimer = 350;
                        athleteState[21] += ScaledConstants.startBoost;
                    }
                }
                if (bounceState == 1) {
                    athleteState[offset + 3] += ScaledConstants.bounceBoost;
                    athleteState[offset + 4] = 9;
                    bounceState = 2;
                    return;
                }
                if (holdTimer >= 0) {
                    finished3 = true;
                    return;
                }
                // otherwise handled below as a miss
                break;
            case '\u0003':
            case '4':
                hit = (segments[colCounts[control - 1] + 1] == 1);
                break;
            case '\u0004':
            case '6':
                hit = (segments[colCounts[control - 1] + 1] == 2);
                break;
            default:
                return;
        }
        if (frameCounter < 400) {
            return;
        }
        switch (stage) {
            default:
                return;
            case 2:
                if (!helpShown)
                    helpShown = Math.abs(delta) < 51200;
                int dir = athleteState[offset + 3] > 0 ? 1 : -1;
                if (hit && Math.abs(delta) < 30720 && !crashed) {
                    idleTicks = 0;
                    crashed = true;
                    boostTimer = 350;
                    playSound2(creditsMusicId);
                    athleteState[offset + 3] += dir * randomInt(ScaledConstants.boostRanges[(stage - 1) * 4],
                            ScaledConstants.boostRanges[(stage - 1) * 4 + 1]);
                    athleteState[offset + 3] = clampAbs(athleteState[offset + 3],
                            ScaledConstants.speedLimits[(stage - 1) * 6 + difficulty * 2 + 1]);
                } else if (hit && Math.abs(delta) > 51200 && !crashed) {
                    crashed = true;
                    athleteState[offset + 4] = 5;
                    athleteState[offset + 5] = 0;
                    athleteState[offset + 3] += ScaledConstants.slipBoost * dir;
                    athleteState[offset + 3] = clampAbs(athleteState[offset + 3],
                            ScaledConstants.speedLimits[(stage - 1) * 6 + difficulty * 2 + 1]);
                } else if (!hit) {
                    playSound2(finalMusicId);
                    athleteState[offset + 3] += ScaledConstants.slipBoost * dir;
                    athleteState[offset + 4] = 5;
                    athleteState[offset + 5] = 0;
                }
                break;
            case 1:
            case 3:
                if (!helpShown) {
                    helpShown = Math.abs(delta) < ScaledConstants.nearRange;
                }
                int trick = athleteState[offset + 3] > 0 ? 1 : -1;
                if (hit && Math.abs(delta) < ScaledConstants.perfectRange && !crashed) {
                    idleTicks = 0;
                    boostTimer = 350;
                    crashed = true;
                    playSound2(creditsMusicId);
                    if (countdown == 0) {
                        athleteState[offset + 3] += randomInt(ScaledConstants.boostRanges[(stage - 1) * 4],
                                ScaledConstants.boostRanges[(stage - 1) * 4 + 1]);
                        athleteState[offset + 3] = clampAbs(athleteState[offset + 3],
                                ScaledConstants.speedLimits[(stage - 1) * 6 + difficulty * 2 + 1]);
                    }
                    if (stage == 3)
                        bumperHits++;
                } else if (hit && Math.abs(delta) > ScaledConstants.nearRange && !crashed) {
                    crashed = true;
                    if (stage == 3) {
                        crashCount++;
                        athleteState[offset + 4] = 7;
                    } else
                        athleteState[offset + 4] = 4;
                    athleteState[offset + 5] = 0;
                    if (countdown == 0) {
                        athleteState[offset + 3] += randomInt(ScaledConstants.boostRanges[(stage - 1) * 4 + 2],
                                ScaledConstants.boostRanges[(stage - 1) * 4 + 3]) * trick;
                        athleteState[offset + 3] = raiseToMinAbs(athleteState[offset + 3],
                                ScaledConstants.speedLimits[(stage - 1) * 6 + difficulty * 2]);
                    }
                } else if (!hit) {
                    if (countdown == 0)
                        athleteState[offset + 3] += ScaledConstants.missBoost;
                    if (stage == 3) {
                        crashCount++;
                        athleteState[offset + 4] = 7;
                    } else
                        athleteState[offset + 4] = 4;
                    playSound2(finalMusicId);
                    athleteState[offset + 5] = 0;
                }
                break;
        }
    }
    public static boolean isFlagSet() {
        return (byteTable[byteTable.length - 1] == 1);
    }
    public static boolean paused = false;
    public static byte bounceState = 0;
    public static byte screenState;
    public static byte inputMode = 0;
    public static byte subState;
    public static byte savedSubState;
    public static byte nextSubState;
    public static Image trackImage;
    public static int timerValue;
    public static int frameRate = 85;
    public static int leftKey;
    public static int lastEvent;
    public static int menuTick;
    public static String[] driverNames;
    public static KeyEventBuffer textInput = new KeyEventBuffer("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static TextRenderer font;
    public static Image bottomBarImage;
    public static Image topBarImage;
    public static int[] indexTable;
    public static byte menuMusicId = -1;
    public static byte creditsMusicId = -1;
    public static byte finalMusicId = -1;
    public static byte musicState = 0;
    public short[] currentPage;
    public int firstVisible2 = 0;
    public int lastVisible = 0;
    public int comboCount = 0;
    public byte[] buffer = new byte[4];
    public int selectedIndex = -1;
    public static int visibleRows;
    public int cursorLimit = 15;
    public static int blinkTimer = 0;
    public static int lastKey = 0;
    public static int[] segments;
    public static int fireState = -1;
    public static int[] animData;
    public static int bonusCount;
    public static boolean bonusArmed;
    public static int bestScore;
    public static byte crashTimer;
    public static int countdown = 0;
    public static int holdTimer = 0;
    public static boolean finished3 = false;
    public static byte bumperHits = 0;
    public static byte crashCount = 0;
    public static int loadingCount = 0;
    public static int[] cellValues;
    public static int stride = 3;
    public static int cursorPos;
    public static int resultTimer = -1;
    public static int[] athleteState;
    public static int[] bestTimes;
    public static int[] cornerFlags;
    public static boolean autoPlay;
    public static int[] colCounts;
    public static int arrowBase;
    public static int arrowUp;
    public static int arrowDown;
    public static int arrowLeft;
    public static int arrowRight;
    public static int playerIndex;
    public static int stage;
    public static int difficulty;
    public int currentLevel = -1;
    public static String mouseName;
    public static boolean crashed;
    public static int boostTimer;
    public static boolean helpShown;
    public static int idleTicks;
    public static byte[] byteTable;
    public static boolean running;
    public static long lastSoundTime;
    public static int frameCounter;
    public static String[] recordTexts;
    public static Entity[] entities;
}
