package app.engine;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import game.playw.olympic.Mid;

/**
 * Static fields carry game, menu and race state between frames. The page stack and the list layout
 * are per instance.
 */
public final class GameCanvas extends Canvas {
    public static byte state;
    public static byte currentPage = 0;
    public static byte subState;
    public static byte pendingSubState;
    public static byte pendingState;
    public static int scrollLimitX;
    public static int scrollLimitY;
    public static int auxCounter;
    public static int panelWidth = 85;
    public static int panelHeight;
    public static int timerValue;
    public static int introCounter;
    public static long stepStartTime;
    public static int introStep;
    public static String[] texts;
    public static MultiTapInput keyInput = new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static TextRenderer font;
    public static TextRenderer smallFont;
    public static Image bottomBarImage;
    public static Image topBarImage;
    public static Image iconImage;
    public static Image logoImage;
    public static int[] colorTable;
    public static byte musicTrack = -1;
    public static byte throwSound = -1;
    public static byte winSound = -1;
    public static byte pageFlags = 0;
    /**
     * One row of item ids per page number. changePage and popPage index this table with the page
     * byte, so a page must be below 12.
     */
    public short[][] pageTable = {{12, 13, 14, 15, 16, 17, 18}, {20, 19}, {22, 23}, Mid.menuItems, {24, 25}, {28, 29}, {26, 27},
            {34, 22, 35}, {43, 44, 45, 46}, {47, 48, 49}, {62, 61}, {34, 22, 63}};
    public short[] pageItems;
    public int firstVisible = 0;
    public int lastVisible = 0;
    public int selection = 0;
    /**
     * These three stacks are four deep. A fifth nested push without a pop runs past the end of the
     * arrays.
     */
    public byte[] pageStack = new byte[4];
    public byte[] flagStack = new byte[4];
    public byte[] positionStack = new byte[4];
    public int stackTop = -1;
    public static int visibleCount;
    public int listTop;
    public int lineHeight = 15;
    public static int countdownValue = 0;
    public static int countdownStart = 0;
    public static boolean loading = false;
    public boolean introEnabled = false;
    public static int elapsedTime = 0;
    public static int raceTime = 0;
    public static int fadeLevel;
    public static SpriteSheet digitSprites;
    public static int slideOffset = 0;
    public static int[] courseData;
    public static final int distanceScale = ScaledConstants.scale(286720);
    public static boolean thrown = false;
    public static boolean resultRecorded = false;
    public static int power = 0;
    public static boolean powerLocked = false;
    public static byte tapCount = 0;
    public static byte penaltyCount = 0;
    public static int speedScale = 1000;
    /**
     * Integer division makes the first step 40960 / 1000 = 40. The power gain per frame is
     * therefore 40, 45 or 58, chosen by difficulty.
     */
    public static int[] powerSteps = {40960 / speedScale, 45, 58};
    public static int markerX = 0;
    public static int groundOffset = 0;
    public static int cameraX = 0;
    public static boolean[] finished;
    public static int attemptLimit = 3;
    public static int lastScore;
    public static int selectedIndex = -1;
    public static int[] athleteState;
    public static int[] bestTimes;
    public static int[] entries;
    public static int[] bottomEdges;
    public static int[] cornerFlags;
    public static int[] heightTable;
    public static int pressedKey;
    public static int flightX;
    public static int flightY;
    public static int objectX;
    public static int objectY;
    public static int angle;
    public static byte aimDirection;
    public static int speed;
    public static int attempt;
    public static int distance;
    public static int[] attemptDistances;
    public static int podiumOffset;
    public static int event;
    public static int difficulty;
    public static final long[] sineTable;
    public int pendingAction = -1;
    public static int hintTimer;
    public static long musicStartTime;
    public static int frameCounter;

    /**
     * Fills {@link #entries} with the indices of the given values in ascending order of value.
     */
    private static void sortIndices(int[] values) {
        int[] sorted = new int[4];
        int[] order = new int[4];
        for (int i = 0; i < values.length; i++) {
            sorted[i] = values[i];
            order[i] = i;
        }
        for (int i = 0; i < values.length; i++) {
            for (int j = i; j < values.length; j++) {
                if (sorted[i] > sorted[j]) {
                    int value = sorted[i];
                    sorted[i] = sorted[j];
                    sorted[j] = value;
                    int index = order[i];
                    order[i] = order[j];
                    order[j] = index;
                }
            }
        }
        entries = new int[4];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = -1;
        }
        // entries ends up as the order array itself, which replaces the array filled with -1 just
        // above.
        entries = order;
    }

    /**
     * Returns the first matching slot, or -1 when the value is absent. After sortIndices on four
     * values, entries holds each of 0..3, so every lookup below finds a slot.
     */
    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Advances the game by one 40 ms frame.
     */
    private void tickGame() {
        frameCounter += 40;
        elapsedTime += 40;
        // restart the menu music once the track has had time to finish
        if (Mid.soundEnabled && state == 1 && subState == 0 && System.currentTimeMillis() - musicStartTime > 26000L) {
            playMusic(musicTrack);
        }
        // A negative hintTimer keeps the hint timer stopped.
        if (hintTimer >= 0) {
            hintTimer += 40;
        }
        updateInput();
        tick: switch (state) {
            case 0:
                tickTimer();
                return;
            case 1:
                if (subState == 2 && advance()) {
                    subState = 0;
                }
                tickIdle();
                return;
            case 2:
                SoundPlayer.getInstance().stop(musicTrack);
                switch (subState) {
                    case 0:
                        // The flag is held while assets load and cleared before the board is
                        // shown.
                        loading = true;
                        countdownStart = 25;
                        countdownValue = 0;
                        resetMatch();
                        switch (event) {
                            case 1:
                                loadMenuAssets();
                                loadRaceAssets();
                                cameraX = -courseData[courseData.length - 2];
                                break;
                            case 2:
                                loadMenuAssets();
                                bestTimes = new int[4];
                                entries = new int[4];
                                initSwimming();
                                cameraX = -courseData[courseData.length - 2];
                                break;
                            case 3:
                                // Results reset only on the first of the three attempts. Slots
                                // left at -1 are filled with generated results on the results
                                // screen.
                                if (attempt == 0) {
                                    bestTimes = new int[4];
                                    for (int i = 0; i < bestTimes.length; i++) {
                                        bestTimes[i] = -1;
                                    }
                                }
                                entries = new int[4];
                                tapCount = 0;
                                penaltyCount = 0;
                                loadMenuAssets();
                                initRace();
                                cameraX = -courseData[courseData.length - 2];
                                break;
                            case 4:
                                bestTimes = new int[4];
                                entries = new int[4];
                                loadMenuAssets();
                                initFinalLevel();
                                break;
                            default:
                                break;
                        }
                        loading = false;
                        state = 2;
                        // The flow is 0 then 10 (wait for advance), then 1 (camera pan), then 11
                        // (2000 ms hold), then 2, then 3.
                        subState = 10;
                        initBoard(false);
                        return;
                    case 1:
                        {
                            updateParticles();
                            raceTime = 0;
                            byte nextSubState;
                            switch (event) {
                                case 1:
                                    // Positions use 10 fractional bits (they are shifted right by
                                    // 10 elsewhere), so 40960 pans 40 whole units per frame.
                                    cameraX += 40960;
                                    if (cameraX >= 51200 - athleteState[18]) {
                                        cameraX = 51200 - athleteState[18];
                                        // Athlete records are six ints wide. Index 18 is the first
                                        // field of the fourth record, and i / 6 is the athlete
                                        // number.
                                        for (int i = 0; i < athleteState.length; i += 6) {
                                            athleteState[i + 4] = 1;
                                            athleteState[i + 5] = 0;
                                        }
                                        nextSubState = 11;
                                        break;
                                    }
                                    return;
                                case 2:
                                    cameraX += 40960;
                                    if (cameraX >= 88 - athleteState[18]) {
                                        cameraX = 88 - athleteState[18];
                                        for (int i = 0; i < athleteState.length; i += 6) {
                                            athleteState[i + 4] = 1;
                                            athleteState[i + 5] = 0;
                                        }
                                        nextSubState = 11;
                                        break;
                                    }
                                    return;
                                case 3:
                                    cameraX += 40960;
                                    if (cameraX >= 90112 - athleteState[0]) {
                                        cameraX = 90112 - athleteState[0];
                                        nextSubState = 11;
                                        break;
                                    }
                                    return;
                                case 4:
                                    nextSubState = 2;
                                    break;
                                default:
                                    return;
                            }
                            subState = nextSubState;
                            frameCounter = 0;
                            return;
                        }
                    case 2:
                        {
                            updateParticles();
                            int base;
                            int[] positions;
                            int index;
                            switch (event) {
                                case 1:
                                    updateAthlete(18);
                                    base = 51200;
                                    positions = athleteState;
                                    index = 18;
                                    break;
                                case 2:
                                    base = 90112;
                                    positions = athleteState;
                                    index = 18;
                                    break;
                                case 3:
                                    base = 90112;
                                    positions = athleteState;
                                    index = 0;
                                    break;
                                default:
                                    return;
                            }
                            // The camera is kept at a fixed offset from the followed athlete's
                            // position.
                            cameraX = base - positions[index];
                            return;
                        }
                    case 3:
                        updateParticles();
                        raceTime += 40;
                        switch (event) {
                            case 1:
                                updateAthlete(18);
                                cameraX = 51200 - athleteState[18];
                                break tick;
                            case 2:
                                updateSwimmers();
                                cameraX = 90112 - athleteState[18];
                                break tick;
                            case 3:
                                updateAthlete(0);
                                // Power rises each frame until the cap of 924. Reaching the cap
                                // locks it, sets the athlete's fields 4 and 5 to 10 and 0, and
                                // restarts frameCounter.
                                if (power >= 0 && !powerLocked) {
                                    power += powerSteps[difficulty];
                                    if (power >= 924) {
                                        power = 924;
                                        athleteState[5] = 0;
                                        athleteState[4] = 10;
                                        frameCounter = 0;
                                        powerLocked = true;
                                    }
                                }
                                if (aimDirection != 0) {
                                    angle++;
                                }
                                if (thrown) {
                                    flightX += (int) (cosine(angle) * speed);
                                    flightY += (int) (sine(angle) * speed);
                                }
                                if (athleteState[4] != 8) {
                                    cameraX = 90112 - athleteState[0];
                                }
                                if (isFinished() && flightX > 512000) {
                                    // For groundOffset 0 this is 24 * 208 / 42 = 118. The
                                    // subtraction on the next line binds before the shift, so
                                    // margin is half the difference.
                                    int groundSpan = 24 * (208 - groundOffset) / 42;
                                    int margin = groundSpan - heightTable[0] >> 1;
                                    int groundY = 208 - groundSpan + margin;
                                    objectX = 90112 - (int) (cosine(30) * 200L);
                                    objectY = (groundY << 10) - (int) (sine(30) * 200L);
                                    // Assumes courseData.length / 2 is not 3, because the division
                                    // by divisor would then be by zero.
                                    int divisor = courseData.length / 2 - 3;
                                    int hits = tapCount - penaltyCount;
                                    int bonus = ScaledConstants.levelValues[difficulty * 2 + 1] * hits / divisor;
                                    int result;
                                    // A result under 10000, or at most one net hit, is replaced by
                                    // randomInt(10000, 12000).
                                    if ((result = power * bonus / 1000 + randomInt(0, 999)) < 10000 || hits <= 1) {
                                        result = randomInt(10000, 12000);
                                    }
                                    distance = result;
                                    angle = 30;
                                    speed = 15;
                                    subState = 9;
                                    break tick;
                                }
                                break;
                            case 4:
                                updateFinishLine();
                                break;
                            default:
                                break;
                        }
                        return;
                    case 6:
                        raceTime += 40;
                        updateParticles();
                        fadeLevel += 20;
                        if (fadeLevel > 104) {
                            fadeLevel = 104;
                        }
                        switch (event) {
                            case 1:
                                updateAthlete(18);
                                if (frameCounter > 6000) {
                                    break;
                                }
                                break tick;
                            case 2:
                                updateSwimmers();
                                if (frameCounter > 6000) {
                                    break;
                                }
                                break tick;
                            case 4:
                                updateFinishLine();
                                if (frameCounter > 6000) {
                                    break;
                                }
                                break tick;
                            default:
                                break tick;
                        }
                        changeState((byte) 3, (byte) 0);
                        break;
                    case 9:
                        {
                            // The product is taken in long so that distance * distanceScale cannot
                            // overflow int before the divide.
                            int targetOffset = (int) ((long) distance * distanceScale / 10000L);
                            // Until the target scroll is reached, the camera steps back 20480 per
                            // frame (see the end of this case). After that it is clamped and the
                            // object is flown.
                            if (cameraX <= 90112 - courseData[courseData.length - 2] - targetOffset && thrown && flightY < 300) {
                                cameraX = 90112 - courseData[courseData.length - 2] - targetOffset;
                                int groundSpan = 24 * (208 - groundOffset) / 42;
                                int margin = groundSpan - heightTable[0] >> 1;
                                // The shift applies to the whole sum. The object keeps moving
                                // while its projected height stays above the ground line.
                                if (objectY + sine(angle) * 40L >> 10 < 208 - groundSpan + margin) {
                                    objectX += (int) (cosine(angle) * speed);
                                    objectY += (int) (sine(angle) * speed);
                                    frameCounter = 0;
                                    if (attempt == 3) {
                                        playSound(throwSound);
                                        break;
                                    }
                                } else {
                                    // Records the distance only once per attempt, even though this
                                    // branch runs on every frame until the hold ends.
                                    if (!resultRecorded) {
                                        resultRecorded = true;
                                        attemptDistances[attempt] = distance;
                                    }
                                    fadeLevel += 20;
                                    if (fadeLevel > 104) {
                                        fadeLevel = 104;
                                    }
                                    // After 2000 ms on the ground, bestTimes[3] keeps the longest
                                    // distance so far. The third attempt resets the counter and
                                    // moves to state 3.
                                    if (frameCounter > 2000) {
                                        attempt++;
                                        if (distance > bestTimes[3]) {
                                            bestTimes[3] = distance;
                                        }
                                        byte nextState;
                                        if (attempt >= 3) {
                                            attempt = 0;
                                            nextState = 3;
                                        } else {
                                            nextState = 2;
                                        }
                                        changeState(nextState, (byte) 0);
                                    }
                                }
                                return;
                            }
                            cameraX -= 20480;
                            return;
                        }
                    case 10:
                        if (advance()) {
                            subState = 1;
                            state = 2;
                            return;
                        }
                        break;
                    case 11:
                        {
                            updateParticles();
                            int base;
                            int[] positions;
                            int index;
                            if (event != 1) {
                                base = 90112;
                                positions = athleteState;
                                index = 0;
                            } else {
                                base = 51200;
                                positions = athleteState;
                                index = 18;
                            }
                            cameraX = base - positions[index];
                            if (frameCounter > 2000) {
                                frameCounter = 0;
                                subState = 2;
                                return;
                            }
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 3:
                switch (subState) {
                    case 0:
                        refreshMenu(false);
                        switch (event) {
                            case 1:
                                for (int i = 0; i < athleteState.length; i += 6) {
                                    // A zero time means the athlete did not finish, so a time is
                                    // built from raceTime plus a penalty.
                                    if (bestTimes[i / 6] == 0) {
                                        // 180224 is 176 shifted left by 10, the same scale as the
                                        // / 176 in event 2. Each 176 units still to go adds 1000
                                        // to the time. For example, 352 units left gives a penalty
                                        // of 2000.
                                        int penalty = 1000 * (courseData[courseData.length - 2] - athleteState[i]) / 180224;
                                        bestTimes[i / 6] = raceTime + penalty;
                                    }
                                }
                                sortIndices(bestTimes);
                                bottomEdges = new int[4];
                                for (int i = 0; i < bottomEdges.length; i++) {
                                    // bottomEdges[i] is read from thresholdTable at athlete i's
                                    // rank, where rank 0 is the lowest time.
                                    bottomEdges[i] = ScaledConstants.thresholdTable[indexOf(entries, i)];
                                }
                                break;
                            case 2:
                                for (int i = 0; i < athleteState.length; i += 6) {
                                    if (bestTimes[i / 6] == 0) {
                                        int remaining = courseData[courseData.length - 2] - athleteState[i] >> 10;
                                        int penalty = 1000 * (athleteState[i] >> 10) / 176;
                                        if (finished[i / 6]) {
                                            penalty += 1000 * (courseData[courseData.length - 2] >> 10) / 176;
                                        }
                                        if (athleteState[i + 3] > 0) {
                                            penalty += 1000 * remaining / 176;
                                        }
                                        bestTimes[i / 6] = raceTime + penalty;
                                    }
                                }
                                sortIndices(bestTimes);
                                bottomEdges = new int[4];
                                for (int i = 0; i < bottomEdges.length; i++) {
                                    bottomEdges[i] = ScaledConstants.thresholdTable[indexOf(entries, i)];
                                }
                                break;
                            case 3:
                                bottomEdges = new int[4];
                                entries = new int[4];
                                if (difficulty == 2) {
                                    for (int i = 0; i < bottomEdges.length; i++) {
                                        // Slots still at -1 get a generated result. On difficulty
                                        // 2 the upper bound is fixed at 83000 instead of coming
                                        // from levelValues.
                                        if (bestTimes[i] == -1) {
                                            bestTimes[i] = randomInt(ScaledConstants.levelValues[difficulty * 2], 83000);
                                        }
                                    }
                                } else {
                                    for (int i = 0; i < bottomEdges.length; i++) {
                                        if (bestTimes[i] == -1) {
                                            bestTimes[i] = randomInt(ScaledConstants.levelValues[difficulty * 2],
                                                    ScaledConstants.levelValues[difficulty * 2 + 1]);
                                        }
                                    }
                                }
                                sortIndices(bestTimes);
                                bottomEdges = new int[4];
                                // highest result ranks first
                                for (int i = 0; i < entries.length >> 1; i++) {
                                    int swap = entries[entries.length - i - 1];
                                    entries[entries.length - i - 1] = entries[i];
                                    entries[i] = swap;
                                }
                                try {
                                    for (int i = 0; i < bottomEdges.length; i++) {
                                        bottomEdges[i] = ScaledConstants.thresholdTable[indexOf(entries, i)];
                                    }
                                    break;
                                } catch (Exception e) {
                                    System.out.println("Error");
                                    break;
                                }
                            case 4:
                                {
                                    bottomEdges = new int[4];
                                    entries = new int[4];
                                    for (int i = 0; i < bottomEdges.length; i++) {
                                        if (bestTimes[i] == -1) {
                                            // The width of the span between the two delayTable
                                            // percentages of countTable[difficulty]. Generated
                                            // values start at lowest.
                                            int range = -(ScaledConstants.countTable[difficulty] * ScaledConstants.delayTable[difficulty * 2] / 100)
                                                    + ScaledConstants.countTable[difficulty] * ScaledConstants.delayTable[difficulty * 2 + 1] / 100;
                                            int start = randomInt(0, range);
                                            int lowest = ScaledConstants.countTable[difficulty] * ScaledConstants.delayTable[difficulty * 2] / 100;
                                            int candidate = 0;
                                            // pick a value that no other competitor already has
                                            for (int step = 0; step < range && ((candidate = lowest + (start + step) % range)
                                                    == bestTimes[(i + 1) % bottomEdges.length] || candidate == bestTimes[(i + 2) % bottomEdges.length]
                                                    || candidate == bestTimes[(i + 3) % bottomEdges.length]); step++) {}
                                            bestTimes[i] = candidate;
                                        }
                                    }
                                    sortIndices(bestTimes);
                                    for (int i = 0; i < entries.length >> 1; i++) {
                                        int swap = entries[entries.length - i - 1];
                                        entries[entries.length - i - 1] = entries[i];
                                        entries[i] = swap;
                                    }
                                    bottomEdges = new int[4];
                                    try {
                                        for (int i = 0; i < bottomEdges.length; i++) {
                                            bottomEdges[i] = ScaledConstants.thresholdTable[indexOf(entries, i)];
                                        }
                                        break;
                                    } catch (Exception e) {
                                        System.out.println("Error");
                                        break;
                                    }
                                }
                            default:
                                break;
                        }
                        setupList(new int[]{5, topBarImage.getHeight() + 3, 166, 208 - topBarImage.getHeight() - 6 - bottomBarImage.getHeight()}, 4, rowHeight(),
                                0, false, 1, false);
                        initBoard(false);
                        subState = 2;
                        break;
                    case 3:
                        {
                            // Accumulates the points for this event onto the running totals.
                            // Sorting and then reversing puts the highest total first.
                            for (int i = 0; i < cornerFlags.length; i++) {
                                cornerFlags[i] += bottomEdges[i];
                            }
                            sortIndices(cornerFlags);
                            for (int i = 0; i < entries.length >> 1; i++) {
                                int swap = entries[entries.length - i - 1];
                                entries[entries.length - i - 1] = entries[i];
                                entries[i] = swap;
                            }
                            int[] rowHeights = {rowHeight(), rowHeight(), rowHeight(), rowHeight()};
                            setupTable(new int[]{5, topBarImage.getHeight() + 3, 166, 208 - topBarImage.getHeight() - 6 - bottomBarImage.getHeight()}, rowHeights,
                                    0, false, 1, false);
                            initBoard(false);
                            subState = 5;
                            break;
                        }
                    default:
                        break;
                }
                // advance() decides when the shown board is done, and then the substate steps back
                // by one.
                if (subState == 2 && advance()) {
                    subState = 1;
                }
                if (subState == 5 && advance()) {
                    subState = 4;
                }
                // pendingAction 1 and 2 map to moveSelection(1) and moveSelection(0).
                if (pendingAction == 1) {
                    moveSelection(1);
                    return;
                }
                if (pendingAction == 2) {
                    moveSelection(0);
                    return;
                }
                break;
            case 4:
                if (advance()) {
                    // The state pair staged in pendingState and pendingSubState takes effect only
                    // after the transition completes.
                    subState = pendingSubState;
                    state = pendingState;
                    initBoard(false);
                    return;
                }
                break;
            case 5:
                {
                    initBoard(false);
                    // Message text 50 + event - 1, so events 1..4 use texts 50..53.
                    MessageScreen.showModal(0, 1, texts[50 + event - 1].toCharArray(), texts[28].toCharArray(), font, this, 1);
                    changeState((byte) 2, (byte) 0);
                    return;
                }
            case 7:
                raceTime += 40;
                switch (subState) {
                    case 0:
                        initWinScreen();
                        initBoard(false);
                        subState = 4;
                        playSound(winSound);
                        frameCounter = 0;
                        raceTime = 0;
                        break tick;
                    case 1:
                        advanceRacer(0);
                        cameraX = 90112 - athleteState[0];
                        if (frameCounter > 2000) {
                            // The podium rises only if slot 3 of entries does not hold athlete 3.
                            // Otherwise the view holds until 5000 ms and switches to substate 5.
                            if (entries[3] == 3) {
                                if (frameCounter > 5000) {
                                    subState = 5;
                                    athleteState[4] = 4;
                                    break tick;
                                }
                                break;
                            }
                            subState = 2;
                            break tick;
                        }
                        break;
                    case 2:
                        advanceRacer(0);
                        cameraX = 90112 - athleteState[0];
                        // podiumOffset climbs by 10 per frame and is clamped at 0, which ends the
                        // rise.
                        podiumOffset += 10;
                        if (podiumOffset >= 0) {
                            podiumOffset = 0;
                            frameCounter = 0;
                            subState = 3;
                            break tick;
                        }
                        break;
                    case 3:
                    case 5:
                        advanceRacer(0);
                        athleteState[5] += 40;
                        cameraX = 90112 - athleteState[0];
                        break tick;
                    case 4:
                        advanceRacer(0);
                        cameraX = 90112 - athleteState[0];
                        if (advance()) {
                            subState = 1;
                            frameCounter = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Cosine from the sine table.
     * @param angle the angle in degrees
     * @return the scaled cosine of the angle
     */
    private static long cosine(final int angle) {
        // cos(a) = sin(a + 90). For example, cosine(30) reads sine(120), which is sineTable[60].
        return sine(angle + 90);
    }

    /**
     * Sine of an angle, read from the quarter-wave table using its symmetries.
     * @param angle the angle in degrees
     * @return the scaled sine of the angle
     */
    private static long sine(final int angle) {
        // Java's % keeps the sign, so negative angles are shifted up by 360, giving 0..359. Each
        // quadrant is then folded onto 0..90. For example, 210 reads -sineTable[30] and 300 reads
        // -sineTable[60]. The table therefore needs entries 0 through 90.
        int actualAngle = angle % 360;
        int value = 1;
        if(actualAngle < 0) actualAngle = 360 + actualAngle;
        if((actualAngle > 360) || (actualAngle < 0)) {
            System.out.println("Funci\u00f3n seno incorrecta->");
        }
        if((actualAngle > 90) && (actualAngle <= 180)) {
            value = 1;
            actualAngle = (180 - actualAngle);
        }
        else if((actualAngle > 180) && (actualAngle <= 270)) {
            value = -1;
            actualAngle = (actualAngle - 180);
        }
        else if((actualAngle > 270) && (actualAngle <= 360)) {
            actualAngle = (360 - actualAngle);
            value = -1;
        }
        return value * sineTable[actualAngle];
    }

    /**
     * Restarts the step timer and moves the intro on by the given number of steps, which lets
     * callers skip steps.
     */
    private static void addElapsed(final int steps) {
        stepStartTime = elapsedTime;
        introStep += steps;
    }

    /**
     * Runs the steps of the intro sequence each frame.
     */
    private void tickTimer() {
        switch (introStep) {
            case 0:
                reset();
                addElapsed(1);
                return;
            case 1:
                // Without fullIntro, step 2 is skipped.
                if (introEnabled && elapsedTime - stepStartTime > 1000L) {
                    if (Mid.fullIntro) {
                        addElapsed(1);
                        return;
                    }
                    addElapsed(2);
                    return;
                }
                break;
            case 2:
                // 1802 is about 1.76 units per frame with 10 fractional bits. The step ends only
                // when the counter passes both scroll limits.
                introCounter += 1802;
                if (introCounter >> 10 > scrollLimitX && introCounter >> 10 > scrollLimitY) {
                    addElapsed(1);
                    introCounter = 0;
                    return;
                }
                break;
            case 3:
                // The counter counts to 8, one every 100 ms. Without fullIntro, steps 4 and 5 are
                // skipped by jumping to 6.
                if (introEnabled && elapsedTime - stepStartTime > 100L && introCounter < 8) {
                    introCounter++;
                    stepStartTime = elapsedTime;
                }
                if (Mid.fullIntro) {
                    if (introCounter >= 8 && elapsedTime - stepStartTime > 1000L) {
                        addElapsed(1);
                        return;
                    }
                    break;
                }
                if (introCounter >= 8) {
                    addElapsed(3);
                    return;
                }
                break;
            case 4:
                if (introEnabled && elapsedTime - stepStartTime > 100L) {
                    addElapsed(1);
                    return;
                }
                break;
            case 5:
                if (introEnabled && elapsedTime - stepStartTime > 100L) {
                    addElapsed(1);
                    return;
                }
                break;
            case 6:
                if (introEnabled && elapsedTime - stepStartTime > 1000L) {
                    addElapsed(1);
                    return;
                }
                break;
            case 7:
                {
                    initBase();
                    loadResources();
                    byte page;
                    // A soundSetting of -1 means none has been chosen. It is set to 0 and page 3
                    // is opened instead of page 4.
                    if (Mid.soundSetting != -1) {
                        playSound(Mid.soundSetting);
                        recalculateLayout();
                        page = 4;
                    } else {
                        Mid.soundSetting = 0;
                        playSound(Mid.soundSetting);
                        recalculateLayout();
                        page = 3;
                    }
                    changePage(page, (byte) 1);
                    state = 8;
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Slides the menu back into place.
     */
    private static void tickIdle() {
        // From -100 the offset goes -85, -70, ..., -10 and then 5 for one frame, before snapping
        // to 0.
        slideOffset = (slideOffset < 0)? (slideOffset + 15) : 0;
    }

    /**
     * Resets selection and scroll and sets slideOffset to -100, so the new page slides in through
     * tickIdle.
     */
    public final void changePage(final byte page, final byte flags) {
        // flag 4 keeps the current page so it can be returned to
        if((flags & 4) == 4)
            pushPage();
        else
            stackTop = -1;
        slideOffset = -100;
        selection = 0;
        firstVisible = 0;
        currentPage = page;
        pageItems = pageTable[page];
        pageFlags = flags;
        layoutPage();
    }

    private void popPage() {
        slideOffset = -100;
        // Unpacks the position saved by pushPage: the high nibble is the first visible row and the
        // low nibble is the selection.
        firstVisible = positionStack[stackTop] >> 4;
        selection = positionStack[stackTop] & 0xf;
        currentPage = pageStack[stackTop];
        pageItems = pageTable[pageStack[stackTop]];
        pageFlags = flagStack[stackTop];
        layoutPage();
        stackTop--;
    }

    private void layoutPage() {
        // The row pitch is an item height plus lineHeight. The menu block has no gap after its
        // last row and is centred in the space between the bars.
        final int availableHeight = 178 - topBarImage.getHeight() - bottomBarImage.getHeight();
        visibleCount = availableHeight / (digitSprites.getPartHeight(4) + lineHeight);
        if(visibleCount > pageItems.length)
            visibleCount = pageItems.length;
        final int menuHeight = visibleCount * (digitSprites.getPartHeight(4) + lineHeight) - lineHeight;
        listTop = 15 + topBarImage.getHeight() + ((availableHeight - menuHeight) >> 1);
        updateVisibleRange();
    }

    private void pushPage() {
        stackTop++;
        pageStack[stackTop] = currentPage;
        flagStack[stackTop] = pageFlags;
        // first visible row in the high nibble, selection in the low nibble
        positionStack[stackTop] = (byte) (firstVisible << 4);
        // & binds before |, so only the low four bits of selection are merged in.
        positionStack[stackTop] = (byte) (positionStack[stackTop] | selection & 0xf);
    }

    private void updateVisibleRange() {
        // This gives the last visible index as min(firstVisible + visibleCount, length) - 1. For
        // example, with first row 2, 5 visible rows and 6 items it is 5.
        lastVisible = ((firstVisible + visibleCount - 1) < pageItems.length ? (firstVisible + visibleCount) : pageItems.length) - 1;
    }

    private static void playMusic(byte track) {
        if (Mid.soundEnabled) {
            SoundPlayer.getInstance().play(track);
            // The start time feeds the 26000 ms restart check in tickGame.
            musicStartTime = System.currentTimeMillis();
        }
    }

    public final void keyPressed(final int keyCode) {
        // Raw key codes go to the multi-tap decoder, which maps digit keys to letter groups.
        keyInput.keyPressed(keyCode);
    }

    public final void keyReleased(final int keyCode) {
        keyInput.keyReleased(keyCode);
    }
}
