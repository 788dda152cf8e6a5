package TelneTia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Race logic and the screens around a race.
 */
public final class RaceScene {
    boolean singleRace;
    int aiAcceleration;
    int[] headingFine;
    int[] heading;
    int[] referenceHeading;
    int[] racerPitch;
    int[] racerRoll;
    int[] racerBounce;
    long[] lapStartTime;
    short[] racerBoost;
    boolean[] racerActive;
    short[] racerDamage;
    // 0 = steered by the player, anything else = computer driven
    short[] racerControl;
    int[] racerTimer;
    short[] racerState;
    int[] racerScore;
    short[] racerFrame;
    boolean[] racerFinished;
    int[] finishTicks;
    short[] finishPlace;
    short[] racerSprite;
    short[] racerLap;
    long[] bestLapTime;
    short[] racerCheckpoint;
    short[] racerHandicap;
    short[] racerColor;
    short[] racerSkill;
    short[] racerWave;
    short[] racerSection;
    short[] racerLastSection;
    short[] racerMaxSpeed;
    short[] steerRate;
    long[] totalTime;
    short[] racerTilt;
    short[] racerSpeed;
    short[] racerSplash;
    short[][] racerUpgrades;
    int[] velocityX;
    int[] lateralPos;
    int[] posX;
    int[] racerHeight;
    int[] posY;
    int[] velocityZ;
    int[] racerProgress;
    int[] posZ;
    int targetVolume;
    int cameraX;
    int cameraY;
    int cameraZ;
    int frameCounter;
    int scrollOffset;
    int bonusCounter;
    int aiBoost;
    int startDelay;
    long raceStartTime;
    int pauseState;
    int cameraDistance;
    int cameraHeight;
    int cameraAngle;
    int horizonY;
    int viewedRacer;
    int menuReturn;
    int menuCursor;
    int menuTop;
    int menuCount;
    int menuScroll;
    Engine engine;
    int trackId;
    int difficulty;
    boolean awaitingKey;
    short[] racerAtPlace;
    boolean resultsForced;
    int screenDelay;
    boolean[] racerVisible;
    int waveOffset;
    int wavePhase;
    int waveHeight;
    short exitRequested = 0;
    int introTimer;
    int introStep;
    int aiBoostAmount;
    int tiltAmount;
    boolean paused;
    int pauseCursor;
    int lastRow;
    int steerDelta;
    int drawStart;
    int drawEnd;
    boolean demoMode = false;
    int demoTimer;
    int keyBrake;
    int keyLeft;
    int keySpecial;
    int keyRight;
    int keyAccelerate;
    GameCanvas canvas;
    int deltaX;
    int deltaZ;
    Graphics graphics;
    int textScroll;
    String[] menuLabels;
    int menuFrame;
    int helpPage;
    String[] helpLines;
    int firstRow;
    int sectionFrom;
    String[] softLabels;
    int helpLineCount;
    int helpTop;
    short[][] tileTypes;
    int[][] tileX;
    int[][] tileY;
    short[][] tileHeight;
    short[][] tileShade;
    short[][] tileLeft;
    short[][] tileRight;
    short[] rowCurve;
    short[] rowSlope;
    short[] rowWidth;
    short[][] objectTypes;
    short[][] objectX;
    short[][] objectY;
    short[] rowFlags;
    int racerCount;
    int tileColumns;
    int visibleRows;
    int rowHeight;
    int tileWidth;
    int trackLength;
    int raceCount;
    int lapCount;
    int checkpointCount;
    int gridRows;
    int propCount;
    int gridColumns;
    int startRow;
    int finishRow;
    String[] trackNames;
    boolean[] trackUnlocked;
    String[] texts;
    int championshipPoints;
    int bestPlace;
    int money;
    int minCellValue;
    int cameraMode;
    int cameraTimer;
    int replayFrame;
    int replayLength;
    String[] keyNames;
    int weatherType;
    int weatherTimer;
    Track[] tracks;
    short[] buoyX;
    short[] buoyZ;
    int laneCount;
    int selectedRider;
    boolean vibrationEnabled;
    boolean cheatEnabled;
    int currentTrack;
    int bonusTimer;
    int bonusType;
    int bonusX;
    int bonusCount;
    int bonusZ;
    int hitCount;
    boolean retryPending;
    int[] trackAngle;
    int creditsOffset;
    int creditsLine;
    boolean firstFrame;
    int splashTimer;
    int splashX;
    int splashY;
    short[] propX;
    short[] propType;
    int propVisible;
    short[] propZ;
    short[] propY;
    short[] propFrame;
    short[] propState;
    int windSpeed;
    int windDirection;
    int lightningTimer;
    int rainLevel;
    int fogLevel;
    int weatherMode;
    int shopColumn;
    int shopRow;
    int shopPrice;
    String playerName;
    String statusText;
    int shopItem;
    int shopCost;
    String[] storyLines;
    int storyLine;
    int storyCount;
    int sectionTo;
    int[] highScores;
    int[] highScoreTracks;
    String recordName;
    int panelInset;
    int panelTarget;
    int panelSpeed;
    boolean recordBroken;
    int rowStart;
    boolean lapRecord;
    int messageTimer;
    int messageId;
    int countdownTimer;
    int countdownValue;
    int cellIndex;
    int drawX;
    int drawY;
    int drawWidth;
    int drawHeight;
    int drawColor;
    int projectedX;
    int projectedY;
    int projectedScale;
    int tiltTimer;
    int jumpHeight;
    int jumpTimer;
    int jumpSpeed;
    boolean inAir;
    int landingTimer;
    int spinAngle;
    int spinCount;
    int outerIndex;
    int innerIndex;
    int shakeX;
    int shakeY;
    int trailLength;
    int trailStart;
    int trailEnd;
    short lastSound;
    int soundDelay;
    int transitionTimer;
    int rowIndex;
    int rowLimit;
    short menuSound;
    int optionCursor;
    int optionCount;
    int optionTop;
    int[] optionValues;
    int lapFlash;
    int lapFlashTimer;
    int positionsShown;
    int positionScroll;
    int keySelection;
    int playerRacer;
    int raceIndex;
    int raceScore;
    int raceBonus;
    int timeBonus;
    int placeBonus;
    int totalBonus;
    String resultTitle;
    String resultText;
    int resultLine;
    int resultCount;
    int resultTop;
    int resultScroll;
    String inputText;
    String inputPrompt;
    short inputCursor;
    int swapTemp;
    int bounceTimer;
    int bounceHeight;
    int flagX;
    int flagY;
    int flagFrame;
    int wakeLength;
    int wakeTimer;
    int wakeX;
    int wakeCount;
    int wakeZ;
    int[] wakePointsX;
    int wakeIndex;
    int sprayX;
    int sprayTimer;
    int sprayY;
    int sprayFrame;
    int curtainY;
    int horizonShift;
    int skyOffset;
    int cloudX;
    int cloudY;
    int cloudCount;
    int creditsTimer;
    int[] wakePointsZ;
    int sprayCount;
    int wakeHead;
    int finishFlash;
    int finishX;
    int finishY;

    public RaceScene() {
        singleRace = false;
        pauseState = 0;
        difficulty = 1;
        optionValues = new int[10];
        menuLabels = new String[10];
        softLabels = new String[10];
        highScores = new int[5];
        highScoreTracks = new int[5];
        // Per-racer arrays hold racerCount + 1 entries and the loops run from 1 to racerCount - 1,
        // so index 0 and the last index are never visited as racers.
        racerCount = 9;
        racerScore = new int[racerCount + 1];
        racerAtPlace = new short[racerCount + 1];
        racerMaxSpeed = new short[racerCount + 1];
        finishPlace = new short[racerCount + 1];
        racerHandicap = new short[racerCount + 1];
        racerLap = new short[racerCount + 1];
        racerFrame = new short[racerCount + 1];
        racerSpeed = new short[racerCount + 1];
        steerRate = new short[racerCount + 1];
        racerControl = new short[racerCount + 1];
        racerCheckpoint = new short[racerCount + 1];
        racerBoost = new short[racerCount + 1];
        racerColor = new short[racerCount + 1];
        racerDamage = new short[racerCount + 1];
        racerUpgrades = new short[racerCount + 1][4];
        racerFinished = new boolean[racerCount + 1];
        finishTicks = new int[racerCount + 1];
        racerVisible = new boolean[racerCount + 1];
        racerActive = new boolean[racerCount + 1];
        headingFine = new int[racerCount + 1];
        heading = new int[racerCount + 1];
        referenceHeading = new int[racerCount + 1];
        racerTimer = new int[racerCount + 1];
        racerPitch = new int[racerCount + 1];
        racerRoll = new int[racerCount + 1];
        racerBounce = new int[racerCount + 1];
        racerSprite = new short[racerCount + 1];
        racerTilt = new short[racerCount + 1];
        racerSplash = new short[racerCount + 1];
        racerSkill = new short[racerCount + 1];
        racerWave = new short[racerCount + 1];
        racerState = new short[racerCount + 1];
        totalTime = new long[racerCount + 1];
        bestLapTime = new long[racerCount + 1];
        lapStartTime = new long[racerCount + 1];
        posX = new int[racerCount + 1];
        posY = new int[racerCount + 1];
        posZ = new int[racerCount + 1];
        lateralPos = new int[racerCount + 1];
        racerProgress = new int[racerCount + 1];
        velocityX = new int[racerCount + 1];
        racerHeight = new int[racerCount + 1];
        velocityZ = new int[racerCount + 1];
        racerSection = new short[racerCount + 1];
        racerLastSection = new short[racerCount + 1];
        trackAngle = new int[racerCount + 1];
        buoyX = new short[25];
        buoyZ = new short[25];
        inputText = "";
        inputPrompt = "";
        propCount = 13;
        gridRows = 100;
        tileColumns = 11;
        gridColumns = 11;
        weatherMode = 0;
        selectedRider = 0;
        currentTrack = 1;
        laneCount = 2;
        propZ = new short[propCount + 1];
        propX = new short[propCount + 1];
        propY = new short[propCount + 1];
        propFrame = new short[propCount + 1];
        propState = new short[propCount + 1];
        propType = new short[propCount + 1];
        rowFlags = new short[gridRows];
        rowSlope = new short[gridRows];
        rowWidth = new short[gridRows];
        rowCurve = new short[gridRows];
        objectTypes = new short[gridRows][gridColumns];
        objectX = new short[gridRows][gridColumns];
        objectY = new short[gridRows][gridColumns];
        tileHeight = new short[gridRows][tileColumns];
        tileShade = new short[gridRows][tileColumns];
        tileLeft = new short[gridRows][tileColumns];
        tileRight = new short[gridRows][tileColumns];
        tileTypes = new short[gridRows][tileColumns];
        tileX = new int[gridRows][tileColumns];
        tileY = new int[gridRows][tileColumns];
        trackNames = new String[10];
        trackUnlocked = new boolean[10];
        shopPrice = 100;
        playerName = "";
        statusText = "";
        storyLines = new String[75];
        introTimer = 0;
        frameCounter = 0;
        menuFrame = 0;
        splashTimer = 0;
        splashX = 0;
        splashY = 0;
        countdownTimer = 0;
        soundDelay = 0;
        curtainY = 0;
        scrollOffset = 0;
        shakeX = 0;
        shakeY = 0;
        messageTimer = 0;
        bonusCounter = 0;
        bonusType = 0;
        bonusCount = 0;
        bonusTimer = 0;
        windSpeed = 0;
        cameraX = 0;
        cameraY = 0;
        cameraZ = 0;
        hitCount = 0;
        vibrationEnabled = false;
        cheatEnabled = false;
        lapFlash = 0;
        lapFlashTimer = 0;
        positionsShown = 6;
        positionScroll = 0;
        wakePointsX = new int[20];
        wakePointsZ = new int[20];
        tiltTimer = 0;
        jumpTimer = 0;
        transitionTimer = 0;
        menuCursor = 0;
        wakeCount = 5;
        cloudCount = 9;
        drawColor = 0;
        bounceHeight = 0;
        keyNames = new String[6];
        keySelection = 0;
        awaitingKey = false;
        helpPage = 0;
        optionCursor = 0;
        wakeTimer = 0;
        rowStart = 0;
        inputCursor = 0;
        lastSound = 0;
        menuSound = 0;
        outerIndex = 0;
        innerIndex = 0;
        swapTemp = 0;
        firstFrame = true;
        sprayTimer = 0;
        wakeHead = 0;
        bounceTimer = 0;
        wakeIndex = 0;
        sprayCount = 0;
        spinCount = 0;
        resultTitle = "";
        resultText = "";
        countdownValue = 0;
        textScroll = 0;
        creditsOffset = 0;
        creditsTimer = 0;
    }

    // True when the racer's section lies between sectionFrom and sectionTo, wrapping past the lap start.
    final boolean isInSectionRange(int racer, int ignored) {
        // When sectionFrom is below sectionTo the range is a plain open interval; otherwise it
        // wraps, so with sectionFrom 20 and sectionTo 3 both section 25 and section 1 count. The
        // bounds themselves are excluded.
        if (sectionFrom < sectionTo) {
            if (racerSection[racer] < sectionTo && racerSection[racer] > sectionFrom) {
                return true;
            }
        } else if ((racerSection[racer] > sectionFrom) | (racerSection[racer] < sectionTo)) {
            return true;
        }
        return false;
    }

    // Camera cycling after the finish and skipping to the results.
    final void updateSpectator() {
        if (demoMode) {
            cameraTimer++;
            return;
        }
        if (retryPending) {
            // Mixes && with |, so the transition timer guards only the select key; fire or the
            // viewed racer passing lap 1 end the retry wait even while the timer runs.
            if (transitionTimer <= 0 && engine.input.isKeyDown(canvas.selectKey) | engine.input.isFirePressed()
                    | racerLap[viewedRacer] > 1) {
                canvas.resetKeys();
                retryPending = false;
                canvas.transition = 3;
                canvas.screenStage = 0;
            }
            return;
        }
        // Key 57 or about 40 calls without a press advances the camera mode, which cycles through
        // 1, 2, 3.
        if (engine.input.isKeyDown(57) | cameraTimer > 40) {
            cameraTimer = 0;
            engine.input.clearKey(57);
            cameraMode++;
            if (cameraMode > 3) {
                cameraMode = 1;
                // Inside the early demo return, so demoMode is always false here and this branch
                // never runs.
                if (demoMode) {
                    viewedRacer++;
                    if (viewedRacer >= racerCount) {
                        viewedRacer = 1;
                    }
                }
            }
            applyCameraMode(0);
        }
        if (engine.input.isKeyDown(55)) {
            engine.input.clearKey(55);
            viewedRacer++;
            // Viewed racer wraps from racerCount - 1 back to 1, never reaching 0.
            if (viewedRacer >= racerCount) {
                viewedRacer = 1;
            }
            applyCameraMode(0);
        }
        // Only after the player has finished, and only once, since resultsForced blocks repeats.
        if (transitionTimer <= 0 && engine.input.isKeyDown(canvas.selectKey) & racerFinished[playerRacer]
                & !resultsForced) {
            // give every racer still on the water its current place
            for (int racer = 1; racer < racerCount; racer++) {
                if (!racerFinished[racer]) {
                    // Places are computed before any racer is marked finished, so unfinished
                    // racers still rank against each other by lap, section and progress.
                    finishPlace[racer] = (short) computePlace(racer);
                    racerAtPlace[finishPlace[racer]] = (short) racer;
                    storeResult(racer, 0);
                }
            }
            for (int racer = 1; racer < racerCount; racer++) {
                racerFinished[racer] = true;
            }
            cameraMode = 2;
            viewedRacer = playerRacer;
            resultsForced = true;
            return;
        }
    }

    // Smallest value among the active middle cells of the rows ahead.
    final void computeNearestValue() {
        // Stays 100000 when no scanned cell is active or the row range is empty.
        minCellValue = 100000;
        rowIndex = firstRow + 1;
        while (rowIndex < lastRow) {
            // Each row is gridColumns cells wide; the three cells from column 3 to 5 are scanned,
            // only for rows strictly between firstRow and lastRow.
            rowStart = gridColumns * rowIndex + 3;
            cellIndex = rowStart;
            while (cellIndex < rowStart + 3) {
                if (tracks[currentTrack].cellActive[cellIndex]
                        && tracks[currentTrack].cellValue[cellIndex] < minCellValue) {
                    minCellValue = tracks[currentTrack].cellValue[cellIndex];
                }
                cellIndex++;
            }
            rowIndex++;
        }
    }

    final int computePlace(int racer) {
        int place = 1;
        if (racerFinished[racer]) {
            // Counts the ticks since finishing on every call, so calling this for a finished racer
            // has a side effect.
            finishTicks[racer]++;
            return finishPlace[racer];
        }
        // A racer already finished keeps its stored place; any other racer drops one place for
        // every finished racer, every racer on a later lap, a later section on the same lap, or
        // more progress in the same section. Ties on all three leave both racers the same place.
        for (int other = 1; other < racerCount; other++) {
            if (racer != other) {
                if (racerFinished[other]) {
                    place++;
                } else if (racerLap[racer] < racerLap[other]) {
                    place++;
                } else if (racerLap[racer] == racerLap[other]) {
                    if (racerSection[racer] < racerSection[other]) {
                        place++;
                    } else if (racerSection[racer] == racerSection[other]
                            && racerProgress[racer] < racerProgress[other]) {
                        place++;
                    }
                }
            }
        }
        return place;
    }

    /**
     * Base rises by 5 per race; level 1 at race 2 gives 90. Levels outside 0 to 3 give 0.
     */
    final int getDifficultyBase(int level) {
        int result = 0;
        if (level == 0) {
            result = 70 + 5 * raceIndex;
        }
        if (level == 1) {
            result = 80 + 5 * raceIndex;
        }
        if (level == 2) {
            result = 100 + 5 * raceIndex;
        }
        if (level == 3) {
            result = 120 + 5 * raceIndex;
        }
        return result;
    }

    // Moves the volume five steps towards targetVolume.
    final void fadeVolume(int channel) {
        // The five-unit dead band stops the volume from overshooting and oscillating around the
        // target; within it nothing changes.
        if (engine.volume > targetVolume + 5) {
            engine.volume -= 5;
            engine.setVolume(channel, engine.volume);
            return;
        }
        if (engine.volume < targetVolume - 5) {
            engine.volume += 5;
            engine.setVolume(channel, engine.volume);
        }
    }

    // Pushes apart racers that touch and swaps their speeds.
    final void resolveCollisions() {
        int i = 0;
        outerIndex = 1;
        // Each unordered pair is visited once: outer runs 1 to racerCount - 2, inner from outer +
        // 1, so the pushes below are applied to each pair exactly once.
        while (outerIndex < racerCount - 1) {
            if (racerActive[outerIndex]) {
                innerIndex = outerIndex + 1;
                while (innerIndex < racerCount) {
                    // Only racers in the same or an adjacent section are tested, which keeps the
                    // distance check from comparing racers on far parts of the course.
                    if (racerActive[innerIndex] && ((racerSection[outerIndex] == racerSection[innerIndex])
                            | (racerSection[outerIndex] == racerSection[innerIndex] + 1)
                            | (racerSection[outerIndex] + 1 == racerSection[innerIndex]))) {
                        deltaX = posX[outerIndex] - posX[innerIndex];
                        deltaZ = posZ[outerIndex] - posZ[innerIndex];
                        // Distance is half the Manhattan distance, e.g. deltas 60 and -40 give 50.
                        int distance = engine.abs(deltaX) + engine.abs(deltaZ) >> 1;
                        // Zero distance is excluded because it is used as a divisor below.
                        if ((distance < 100) & (distance > 0)) {
                            // The push is scaled by deltaX * 32 / distance, so closer racers are
                            // pushed harder; with deltaX 60 and distance 50 the push is 38. Both
                            // racers get equal and opposite pushes.
                            velocityX[outerIndex] += (deltaX << 5) / distance;
                            velocityZ[outerIndex] += (deltaZ << 5) / distance;
                            velocityX[innerIndex] -= (deltaX << 5) / distance;
                            velocityZ[innerIndex] -= (deltaZ << 5) / distance;
                            swapTemp = racerSpeed[innerIndex];
                            racerSpeed[innerIndex] = racerSpeed[outerIndex];
                            racerSpeed[outerIndex] = (short) swapTemp;
                            // The crash sound plays only when the viewed racer is involved and is
                            // not already playing, so repeated contacts don't restart it.
                            if (((outerIndex == viewedRacer) | (innerIndex == viewedRacer)) && !engine.isPlaying(6)) {
                                engine.playSound(6, 1, engine.volume, 1);
                            }
                        }
                    }
                    innerIndex++;
                }
            }
            outerIndex++;
        }
    }

    final void updateSteering(int racer) {
        // Player-steered racer. Accelerating adds 20 plus upgrades 2 and 3 to speed each call;
        // braking instead feeds the gap between heading and reference heading into the steer rate.
        if (racerControl[racer] == 0) {
            if (engine.input.isKeyDown(keyAccelerate)) {
                racerSpeed[racer] += 20 + racerUpgrades[racer][2] + racerUpgrades[racer][3];
            } else if (engine.input.isKeyDown(keyBrake)) {
                steerRate[racer] += heading[racer] - referenceHeading[racer];
                racerSpeed[racer] -= 2;
            }
            // Steering input only counts while the racer's height is below 35, so it can't turn in
            // the air.
            if (racerHeight[racer] < 35) {
                if (engine.input.isKeyDown(keyLeft)) {
                    // Reversing direction first zeroes any opposite steer rate so the turn
                    // responds at once.
                    if (steerRate[racer] < 0) {
                        steerRate[racer] = 0;
                    }
                    steerRate[racer] += (short) (165 + (racerUpgrades[racer][0] << 3));
                } else if (engine.input.isKeyDown(keyRight)) {
                    if (steerRate[racer] > 0) {
                        steerRate[racer] = 0;
                    }
                    steerRate[racer] -= (short) (165 + (racerUpgrades[racer][0] << 3));
                }
            }
            // Decays the steer rate by half plus one step towards zero each call, e.g. 400 becomes
            // 199.
            steerRate[racer] -= (short) (steerRate[racer] >> 1) + engine.sign(steerRate[racer]);
            // Heading changes against the direction of travel when speed is negative, and the
            // track angle pulls it sideways.
            headingFine[racer] += engine.sign(racerSpeed[racer])
                    * (steerRate[racer] - (engine.sin(trackAngle[racer]) << 1));
            return;
        }
        // AI acceleration grows with the racer's index and falls with the player's handicap.
        aiBoostAmount = aiBoost + racer - racerHandicap[playerRacer];
        if (racerSpeed[racer] < racerMaxSpeed[racer]) {
            racerSpeed[racer] += aiAcceleration + aiBoostAmount;
        }
        // AI turns towards the track angle corrected by its lateral offset, limited to 256 per
        // call.
        steerDelta = engine.sin(trackAngle[racer]) - (lateralPos[racer] >> 14);
        if (steerDelta > 256) {
            steerDelta = 256;
        } else if (steerDelta < -256) {
            steerDelta = -256;
        }
        heading[racer] -= steerDelta;
        // AI racers keep the fine heading exactly 16 times the coarse heading.
        headingFine[racer] = heading[racer] << 4;
    }

    // Formats milliseconds as mm:ss:hh, keeping only the fields from firstField to lastField.
    final String formatTime(long time, int firstField, int lastField) {
        // Times above 999990 ms show as dashes instead of a number.
        if (time > 999990L) {
            return "--:--:--";
        }
        // Example: 83456 ms gives 1 minute, 23 seconds, 456 ms, so 45 hundredths, shown as
        // 01:23:45 for fields 1 to 3.
        long minutes = time / 60000L;
        long rest = time - minutes * 60000L;
        long seconds = rest / 1000L;
        long millis = rest - seconds * 1000L;
        long hundredths = millis / 10L;
        String result = "";
        String minutesText;
        // Minutes of 100 or more are never reached because of the limit above, so two digits
        // always suffice.
        if (minutes < 10L) {
            minutesText = "0" + minutes;
        } else {
            minutesText = "" + minutes;
        }
        String secondsText;
        if (seconds < 10L) {
            secondsText = "0" + seconds;
        } else {
            secondsText = "" + seconds;
        }
        String hundredthsText;
        if (hundredths < 10L) {
            hundredthsText = "0" + hundredths;
        } else {
            hundredthsText = "" + hundredths;
        }
        // A colon follows a field only when a later field is requested, so fields 2 to 3 give
        // 23:45.
        if ((firstField <= 1) & (lastField >= 1)) {
            result = result + minutesText;
            if (lastField > 1) {
                result = result + ":";
            }
        }
        if ((firstField <= 2) & (lastField >= 2)) {
            result = result + secondsText;
            if (lastField > 2) {
                result = result + ":";
            }
        }
        if ((firstField <= 3) & (lastField >= 3)) {
            result = result + hundredthsText;
            if (lastField > 3) {
                result = result + ":";
            }
        }
        return result;
    }

    // Key configuration screen.
    final void updateKeyConfig() {
        if (canvas.screenStage == 0) {
            initKeyConfig();
            canvas.screenStage = 1;
        }
        if (engine.needsRedraw) {
            engine.graphics.setColor(0);
            engine.graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
            engine.drawImage(3, engine.centerX, engine.centerY, engine.centerAnchor);
            engine.graphics.setClip(0, engine.panelY - 75 + (panelInset >> 1), engine.screenWidth, 110 - panelInset);
            drawMenuBackground();
            engine.graphics.setColor(200, 200, 200);
            engine.drawRect(1, -1, engine.panelY - 75 + (panelInset >> 1), engine.screenWidth + 2, 109 - panelInset);
            engine.graphics.setColor(255, 255, 255);
            engine.graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
            engine.setFont(0, 1, 8);
            engine.drawString(1, 5 + panelInset, engine.panelY - 73, texts[37], 1);
            int y = engine.centerX - engine.fontHeight * 2 + 5;
            engine.setFont(0, 1, 8);
            for (int row = 0; row < 5; row++) {
                if (row + 1 == keySelection) {
                    engine.graphics.setColor(255, 155, 155);
                    engine.drawRect(2, 5, y - engine.fontAscent, engine.screenWidth - 10, engine.fontHeight);
                }
                engine.graphics.setColor(255, 255, 255);
                if (row + 1 == keySelection & awaitingKey) {
                    engine.drawString(1, engine.centerX, y, texts[32 + row] + ": ???", 0);
                } else {
                    engine.drawString(1, engine.centerX, y, texts[32 + row] + ":" + keyNames[row + 1], 0);
                }
                y += engine.centerY / 5;
            }
            engine.graphics.setColor(engine.rgb(255, 200, 0));
            engine.drawString(1, engine.screenWidth - 5, engine.screenHeight - engine.fontHeight, texts[27], -1);
            engine.drawString(1, 5, engine.screenHeight - engine.fontHeight, softLabels[engine.softLabelIndex], 1);
            drawOverlay();
        }
        // the next key pressed while waiting is bound to the selected action
        if (canvas.getLastKey() != 0 & awaitingKey) {
            if (keySelection == 1) {
                keyAccelerate = canvas.getLastKey();
                keyNames[keySelection] = ((Canvas) canvas).getKeyName(keyAccelerate);
            }
            if (keySelection == 2) {
                keyBrake = canvas.getLastKey();
                keyNames[keySelection] = ((Canvas) canvas).getKeyName(keyBrake);
            }
            if (keySelection == 3) {
                keyLeft = canvas.getLastKey();
                keyNames[keySelection] = ((Canvas) canvas).getKeyName(keyLeft);
            }
            if (keySelection == 4) {
                keyRight = canvas.getLastKey();
                keyNames[keySelection] = ((Canvas) canvas).getKeyName(keyRight);
            }
            if (keySelection == 5) {
                keySpecial = canvas.getLastKey();
                keyNames[keySelection] = ((Canvas) canvas).getKeyName(keySpecial);
            }
            canvas.resetKeys();
            awaitingKey = false;
        }
        // Keys 50 and 54 move the selection up and down, wrapping between 1 and 5.
        if (engine.input.isKeyDown(50) | engine.input.isPreviousPressed()) {
            keySelection--;
            if (keySelection < 1) {
                keySelection = 5;
            }
            canvas.resetKeys();
        } else if (engine.input.isKeyDown(54) | engine.input.isNextPressed()) {
            keySelection++;
            if (keySelection > 5) {
                keySelection = 1;
            }
            canvas.resetKeys();
        }
        if (engine.input.isFirePressed() | engine.input.isKeyDown(53)) {
            awaitingKey = true;
            canvas.resetKeys();
        }
        // The transition timer guards only key 35; keys 42 and select leave even while it runs.
        if (transitionTimer <= 0 && engine.input.isKeyDown(35) | engine.input.isKeyDown(42)
                | engine.input.isKeyDown(canvas.selectKey)) {
            saveKeySettings();
            startSoftKeyFlash(engine.screenWidth - 15, engine.screenHeight - engine.fontHeight, 30, 15, 8);
            exitRequested = 1;
            canvas.resetKeys();
        }
        // Leaving waits until the soft key flash has let the timer go negative.
        if (transitionTimer < 0 && exitRequested == 1) {
            canvas.screen = 13;
            canvas.transition = 1;
            canvas.screenStage = 0;
            menuReturn = 3;
        }
        fadeVolume(1);
        engine.waitFrame(100);
    }

    final void endRace() {
        engine.stopSound(2);
        engine.stopSound(5);
        engine.stopSound(6);
        engine.loopingSound = 0;
        canvas.screen = 2;
        menuFrame = 0;
        screenDelay = 200;
        if (!demoMode & !singleRace) {
            // A retried race keeps the same index so it is run again.
            if (!retryPending) {
                raceIndex++;
            }
            // After the last race of the series the finished championship screen is shown instead
            // of the next race.
            if (raceIndex < raceCount) {
                canvas.screen = 5;
            } else {
                canvas.screen = 7;
            }
        }
        demoMode = false;
        canvas.transition = 1;
        canvas.screenStage = 0;
    }

    // Screen transition: a curtain sliding down until it leaves the screen.
    final void updateCurtain(int x, int y, int width, int height, String text) {
        if (canvas.screenStage == 0) {
            initCurtain(x, y, width, height, text);
            canvas.screenStage = 1;
            return;
        }
        if (engine.needsRedraw) {
            engine.graphics.setColor(24, 32, 82);
            engine.graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
            engine.drawRect(2, 0, 0, engine.screenWidth, curtainY);
            engine.graphics.setColor(100, 0, 0);
            engine.drawRect(2, 0, curtainY - 10, engine.screenWidth, engine.imageHeight(1) >> 2);
            int offset = 0;
            // Drawn in 16-pixel columns each with its own clip; the offset accumulates so columns
            // further from centre sag lower, and random jitter makes the edge ripple.
            for (int column = -(engine.imageWidth(1) >> 1); column < engine.screenWidth + (engine.imageWidth(1) >> 1);
                    column += 16) {
                offset += -(column - (engine.centerX + 8) >> 4);
                engine.graphics.setClip(column, 0, 16, engine.screenHeight);
                engine.drawImage(1, column + (engine.random(3) + 1 << 4) - engine.imageWidth(1),
                        (offset >> 2) + curtainY + engine.random(2), engine.topAnchor);
            }
            // Once the curtain has fully passed the bottom, transition 1 moves on to 2 and any
            // other value ends at 0.
            if (curtainY > engine.screenHeight + engine.imageHeight(1)) {
                if (canvas.transition == 1) {
                    canvas.transition = 2;
                } else {
                    canvas.transition = 0;
                }
                canvas.screenStage = 0;
            }
        }
        // Moves 20 to 29 pixels per call, so the curtain crosses the screen in a varying number of
        // frames.
        curtainY += 20 + engine.random(10);
        engine.waitFrame(100);
    }
}
