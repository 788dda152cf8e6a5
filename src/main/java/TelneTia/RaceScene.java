package TelneTia;

import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Race logic and the screens around a race.
 */
public final class RaceScene {
    /**
     * Set when runFrame sees KEY_POUND; drawPauseScreen then offers the choice that ends the race,
     * and endRace does not advance raceIndex for a race left this way.
     */
    boolean quitAsked;
    /**
     * Speed added each frame to a computer boat still below its racerMaxSpeed. chooseStage sets it
     * from raceCount, difficulty and raceIndex, and runFrame forces it to 20 while retryPending is
     * set.
     */
    int aiAcceleration;
    /**
     * Heading at 16 times the resolution of heading. The player's steering accumulates here so
     * that small steerRate values are not lost, and updateBoat takes heading as headingFine >> 4.
     */
    int[] headingFine;
    int[] heading;
    /**
     * Direction the boat actually travels, in the same units as heading. updateBoat eases it
     * toward heading, and its value >> 2 becomes racerYaw.
     */
    int[] referenceHeading;
    int[] racerPitch;
    /**
     * Travel direction in degrees, equal to referenceHeading >> 2. The boat's motion, the camera
     * rotation and the choice of sprite frame all read it.
     */
    int[] racerYaw;
    int[] racerBounce;
    long[] fastestLap;
    /**
     * Sprite slot of the boat's art, 9 + racer from resetBoat. updateRider writes it into the
     * boat's face row as the image that drawMesh draws.
     */
    short[] racerSheet;
    /**
     * Marks boats inside the track window last built by advanceCar, plus the viewed boat. Only
     * these boats get wave updates, collisions and drawing.
     */
    boolean[] racerActive;
    short[] racerMoney;
    // 0 = steered by the player, anything else = computer driven
    short[] racerControl;
    /**
     * heading minus referenceHeading, how far the nose points away from the direction of travel.
     * It adds drag in updateBoat, leans the sprite in updateRider and shifts the spray in
     * initSegments.
     */
    int[] headingError;
    /**
     * 1 while the boat faces along the track and -1 while it faces back (trackAngle strictly
     * between 90 and 270). advanceCar uses it to choose which rows to build ahead.
     */
    short[] racerDirection;
    /**
     * Only the followed boat's entry is written, by camera mode 2, as the distance from the camera
     * to that boat.
     */
    int[] racerDistance;
    /**
     * Speed before this frame's steering step, so that updateBoat can damp heading changes by how
     * much the speed has just changed.
     */
    short[] previousSpeed;
    boolean[] racerFinished;
    /**
     * Grows by one each time computePlace is called for a finished racer. drawPlayer reads a
     * positive count as the signal to show the results table.
     */
    int[] finishTicks;
    short[] finishPlace;
    /**
     * Half the height difference between the racer's section and the section four ahead in its
     * direction. placeCamera derives the camera pitch from it.
     */
    short[] racerSlope;
    /**
     * 0 at the start and raised at each pass over the section wrap. A racer finishes once this
     * exceeds raceLaps.
     */
    short[] racerLap;
    long[] lapTime;
    /**
     * Slot in riders that holds the boat's mesh, 10 + racer from resetBoat.
     */
    short[] racerMesh;
    short[] racerPlace;
    short[] racerPoints;
    /**
     * Average of the two section heights under the racer, written by updateWave.
     */
    short[] racerWaveSample;
    /**
     * Smoothed water level under the racer. updateWave moves it halfway to racerWaveSample on each
     * call.
     */
    short[] racerWave;
    /**
     * Index of the racer's track section in the ring of gridRows sections.
     */
    short[] racerSection;
    /**
     * Row of the track window that holds the racer's section, read from sectionRow.
     */
    short[] racerRow;
    /**
     * Cap on computer acceleration: 450 after resetBoat and 150 once the racer has finished.
     */
    short[] racerMaxSpeed;
    /**
     * Steering rate of the player's boat. Key presses add to it, and each frame it roughly halves.
     */
    short[] steerRate;
    long[] lapStartedAt;
    short[] racerTilt;
    short[] racerSpeed;
    /**
     * Vertical velocity subtracted from racerHeight each frame, so a negative value lifts the
     * boat.
     */
    short[] racerFallSpeed;
    /**
     * Four upgrade levels per racer. Level 0 adds to the steering rate, levels 2 and 3 add to
     * acceleration, and levels 1 and 3 enter steerDamping. The garage stops selling at 6.
     */
    short[][] racerUpgrades;
    /**
     * Position in the frame of the racer's current section (x across, z along). updateBoat moves
     * it and setPosition rebuilds it.
     */
    int[] localX;
    /**
     * Track-axis coordinates from rotateCoords: lateralPos across the section and racerProgress
     * along it. Both are local units multiplied by the engine's scaled sine and cosine.
     */
    int[] lateralPos;
    /**
     * Position in the coordinates of the built track window, equal to the row origin plus localX
     * and localZ. updateVisible sets it.
     */
    int[] posX;
    /**
     * Height above the track base. Values under 35 count as on the water for steering and spray.
     */
    int[] racerHeight;
    int[] posY;
    int[] localZ;
    int[] racerProgress;
    int[] posZ;
    /**
     * Volume that fadeVolume moves engine.volume toward. The options menu changes it and saves it
     * as "Sound".
     */
    int targetVolume;
    /**
     * In the shop screens cameraZ is the target angle, cameraY eases toward it and cameraX trails
     * cameraY. All three are degrees around the boats.
     */
    int cameraX;
    int cameraY;
    int cameraZ;
    int statusSplitY;
    /**
     * Radius scale of the language wheel: the screen width by default, and the screen height on
     * screens wider than tall.
     */
    int languageWheelRadius;
    int bonusCounter;
    int aiBoost;
    /**
     * Racer holding recordLap, or 0 while no lap has beaten it.
     */
    int recordHolder;
    long recordLap;
    int partCount;
    /**
     * View-depth limits used by queueRider and projectPoints. runFrame sets nearClip to -2000 for
     * the track pass and to 500 for the boats.
     */
    int farClip;
    int nearClip;
    int shownPlace;
    /**
     * Cup animation counter, cycling 0 to 7.
     */
    int cupFrame;
    /**
     * Racer the camera follows and the HUD describes.
     */
    int viewedRacer;
    int menuReturn;
    int menuCursor;
    /**
     * In the boat shop, the total price of the selected boat. In the garage, the price of the
     * selected stat.
     */
    int itemPrice;
    int menuCount;
    int menuScroll;
    Engine engine;
    /**
     * Counts updateMainMenu calls since the cursor last moved. Past 300 the demo starts.
     */
    int idleTicks;
    /**
     * Ranges 1 to 6. It raises aiAcceleration and is saved as "Level".
     */
    int difficulty;
    boolean awaitingKey;
    short[] racerAtPlace;
    /**
     * True once every racer has finished or the player has ended the race. drawPlayer then counts
     * resultsTimer up, and runFrame ends the race once that passes 100.
     */
    boolean resultsForced;
    /**
     * Frame counter for the results table. drawResults changes column at 25, 50 and 75.
     */
    int resultsTimer;
    /**
     * Previous racerActive value, kept by updateVisible so it can spot boats that have just become
     * active.
     */
    boolean[] racerWasActive;
    /**
     * Scratch value: drawResults keeps the previous results column in it, and drawStatus keeps the
     * previous turn severity.
     */
    int waveOffset;
    int nearAngle;
    int portraitJitter;
    /**
     * Set to 1 or 2 once a screen has chosen to leave. The move itself happens when
     * transitionTimer drops below 0.
     */
    short exitRequested = 0;
    int introTimer;
    int introStep;
    /**
     * Extra computer acceleration from updateSteering. updateChampionshipEnd reuses it as a 0/1
     * phase flag.
     */
    int aiBoostAmount;
    int topLine;
    /**
     * True when the camera looks across the track rather than along it. drawMesh uses it to pick
     * the bank shading.
     */
    boolean sideways;
    int pauseCursor;
    int lastRow;
    /**
     * Scratch value for the computer steering correction, clamped to ±256.
     */
    int steerDelta;
    int pitchTarget;
    /**
     * Camera pitch in pixels, added to startY in drawPanel. It eases toward pitchTarget.
     */
    int viewPitch;
    /**
     * True while the about demo runs. The boats race without a player, and banners from helpLines
     * are shown.
     */
    boolean demoMode = false;
    int demoTimer;
    /**
     * Key codes bound to the five actions. loadKeyBindings and updateKeyConfig set them, and
     * saveKeys stores them.
     */
    int keyBrake;
    int keyLeft;
    int keySpecial;
    int keyRight;
    int keyAccelerate;
    GameCanvas canvas;
    int deltaX;
    int deltaZ;
    Graphics graphics;
    /**
     * Hard bank limit for lateralPos. steerBoat sets it to -134400 (and rightBankLimit to 134400)
     * before pushing a boat back.
     */
    int leftBankLimit;
    String[] languageNames;
    int menuFrame;
    int loadingTicks;
    String[] helpLines;
    int firstRow;
    int sectionFrom;
    String[] softLabels;
    int windowEnd;
    int windowStart;
    short[][] faceType;
    int[][] faceColor;
    int[][] faceExtra;
    short[][] faceVertex1;
    short[][] faceVertex2;
    short[][] faceVertex3;
    short[][] faceVertex4;
    short[] sectionTilt;
    short[] sectionRow;
    short[] sectionAngle;
    short[][] vertexX;
    short[][] vertexY;
    short[][] vertexZ;
    short[] sectionHeight;
    int racerCount;
    int tileColumns;
    int raceLaps;
    int visibleLines;
    int menuItemCount;
    int queueLength;
    int raceCount;
    int leftWidthSteps;
    int rightWidthSteps;
    int gridRows;
    int windowRows;
    int gridColumns;
    int maxProjX;
    int maxProjY;
    String[] menuItems;
    boolean[] menuItemEnabled;
    String[] texts;
    int minProjX;
    int minProjY;
    int queueStart;
    int waterLineY;
    /**
     * 1 follows the viewed boat at a fixed offset, 2 is the trackside view, 3 orbits the viewed
     * boat; see placeCamera.
     */
    int cameraMode;
    /**
     * Orbit radius factor in camera mode 3. A value above 40, or key 9, also makes updateSpectator
     * change camera mode.
     */
    int cameraTimer;
    int replayFrame;
    /**
     * Column shown by drawResults, 1 to 4.
     */
    int resultsColumn;
    String[] keyNames;
    int viewedPlace;
    int farAngle;
    /**
     * Mesh slots: 0 holds the camera point, 1 the track, 2 the box, and 10 + racer the boats.
     */
    Rider[] riders;
    /**
     * Mesh slots queued for drawing, with their sort keys. queueLength counts the entries and must
     * be cleared before each pass.
     */
    short[] drawQueue;
    short[] drawQueueDepth;
    int boxMesh;
    int selectedRider;
    /**
     * Set only by theme 5 in loadLevelArt. buildTrack then places bank objects on every segment
     * instead of every second one, and outer objects on every segment instead of every third.
     */
    boolean denseBankObjects;
    boolean denseOuterObjects;
    int trackMesh;
    /**
     * In the garage, the selected stat (0 to 3). In the shop, the selected boat (0 to racerCount -
     * 2, which is boat cursor + 1).
     */
    int shopCursor;
    int wobblePhase;
    int cameraOffsetX;
    int cameraOffsetZ;
    int wobbleX;
    int wobbleY;
    boolean retryPending;
    int[] trackAngle;
    /**
     * Shift used by the shop camera easing: 2 during the fly-in and 0 afterward, when input is
     * accepted.
     */
    int cameraEaseShift;
    int rightBankLimit;
    /**
     * Makes drawPlayer repaint the top HUD band on the next drawn frame.
     */
    boolean hudDirty;
    int rotatedX;
    int rotatedY;
    int rotatedZ;
    /**
     * Per-row data of the track window: angle, tilt, length and origin. advanceCar fills them from
     * the section tables.
     */
    short[] rowTilt;
    short[] rowLength;
    int obstacleX;
    short[] rowAngle;
    short[] rowOriginX;
    short[] rowOriginY;
    short[] rowOriginZ;
    /**
     * Turn direction and size of the track ahead of the viewed boat, from advanceCar. Negative and
     * positive values select the two arrow frames.
     */
    int turnAhead;
    /**
     * Damping term in the player's heading easing. initRace sets it to 35 minus upgrade 1 plus
     * upgrade 3.
     */
    int steerDamping;
    int skyColor;
    /**
     * Frames since the race started. The countdown and the camera modes depend on it, and boats
     * move only once it passes 70.
     */
    int startTicks;
    /**
     * Size of the upcoming turn, 0 to 3, derived from turnAhead.
     */
    int turnSeverity;
    /**
     * Row of the track window that holds the focus racer's section. It is 6 with 13 rows.
     */
    int centerRow;
    /**
     * storyLines index currently shown in the speech bubble.
     */
    int bubbleMessage;
    int shopRow;
    int bubbleWrapWidth;
    String bubbleLine1;
    String bubbleLine2;
    /**
     * Frames left before the portrait and speech bubble slide away.
     */
    int talkTimer;
    int bubbleWidth;
    String[] storyLines;
    /**
     * How far the portrait has risen above the bottom of the screen. updateTimer animates it.
     */
    int portraitRise;
    int menuBobPhase;
    int sectionTo;
    int[] edgeDx;
    int[] edgeDy;
    String textFile;
    /**
     * Horizontal slide offset of panel texts. Several screens halve it every frame so the text
     * glides in, and drawPlayer reuses it for the start banner.
     */
    int panelInset;
    /**
     * Scratch angle, the negative section angle whose sine and cosine setPosition and rotateCoords
     * use. initStory and updateCredits reuse it as the credits scroll offset.
     */
    int panelTarget;
    int panelSpeed;
    /**
     * Set by steerBoat when a boat has passed the end or the start of its section in its direction
     * of travel.
     */
    boolean pastSectionEnd;
    int rowStart;
    boolean pastSectionStart;
    /**
     * Shared sine and cosine: steerBoat, resetBoat and transformMesh each set these before use, so
     * any call in between changes them.
     */
    int cosY;
    int messageId;
    int stageNumber;
    int popupWidth;
    int cellIndex;
    int popupHeight;
    int unrotatedX;
    int unrotatedZ;
    int drawHeight;
    int circleSize;
    int bannerFrame;
    int wrappedSection;
    int iconAngle;
    int tiltTimer;
    int languageWheelTarget;
    int languageWheelAngle;
    int faceColumn;
    /**
     * True for face types 7 to 10, which skip the back-face test.
     */
    boolean spriteFace;
    int faceFrame;
    int queueIndex;
    int cellOffset;
    int outerIndex;
    int innerIndex;
    int shakeX;
    int lineFade;
    int slideOffset;
    int pointerTargetX;
    int pointerTargetY;
    short sortOuter;
    int soundDelay;
    int transitionTimer;
    int rowIndex;
    int rowLimit;
    short sortInner;
    int meshPoint;
    int faceIndex;
    int optionTop;
    /**
     * Icon ids of the found languages, from index 1 upward.
     */
    int[] languageIcons;
    /**
     * Sprite file numbers that loadLevelArt chooses for object slots 25, 26, 24 and 28.
     */
    int object25Art;
    int object26Art;
    int object24Art;
    int object28Art;
    /**
     * Selected key row, 1 to 5, in the key configuration screen.
     */
    int keySelection;
    /**
     * Racer the player steers. It stays 0 until a boat is bought in the shop.
     */
    int playerRacer;
    /**
     * Index of the current race in the series. It enters the prices and the computer acceleration.
     */
    int raceIndex;
    int vertexIndex;
    /**
     * Computer boat that drives past in the garage scene.
     */
    int passingBoat;
    /**
     * Entry confirmed in a menu, held until the popup countdown ends.
     */
    int menuChoice;
    /**
     * Current angle of the menu wheel in chooseOption.
     */
    int wheelAngle;
    int totalBonus;
    String bannerTitle;
    String bannerText;
    int sinY;
    int resultCount;
    int resultTop;
    int bannerSlide;
    String soundExt;
    String soundType;
    short sortSwap;
    int swapTemp;
    int bounceTimer;
    int bounceHeight;
    int flagX;
    int textX;
    /**
     * Drawn-frame counter that drives the background drift.
     */
    int animTick;
    /**
     * Offset that scrolls the water strip sideways by 2 per drawn frame.
     */
    int waterScroll;
    int pointerY;
    int wakeX;
    int pointX;
    int newX;
    /**
     * Entry 0 is the corner of the popup box used by drawSplash; entries 1 to 15 are the rising
     * rings of drawRain.
     */
    int[] circleX;
    int pointY;
    int captionX;
    int backY;
    int skyY;
    int balloonY;
    int curtainY;
    int horizonShift;
    int tipX;
    int newY;
    int cloudY;
    int tipY;
    int pointZ;
    int[] circleY;
    int captionY;
    int wakeHead;
    int finishFlash;
    int finishX;
    int finishY;

    /**
     * Sizes every per-racer array to racerCount + 1 entries and the track tables to gridRows
     * sections, and gives the menu, text and animation fields their starting values.
     */
    public RaceScene() {
        quitAsked = false;
        partCount = 0;
        difficulty = 1;
        languageIcons = new int[10];
        languageNames = new String[10];
        softLabels = new String[10];
        edgeDx = new int[5];
        edgeDy = new int[5];
        // With racerCount 9 the loops over boats run from 1 to 8, so eight boats race. Entry 0 of
        // each per-racer array belongs to the camera.
        racerCount = 9;
        racerDistance = new int[racerCount + 1];
        racerAtPlace = new short[racerCount + 1];
        racerMaxSpeed = new short[racerCount + 1];
        finishPlace = new short[racerCount + 1];
        racerPlace = new short[racerCount + 1];
        racerLap = new short[racerCount + 1];
        previousSpeed = new short[racerCount + 1];
        racerSpeed = new short[racerCount + 1];
        steerRate = new short[racerCount + 1];
        racerControl = new short[racerCount + 1];
        racerMesh = new short[racerCount + 1];
        racerSheet = new short[racerCount + 1];
        racerPoints = new short[racerCount + 1];
        racerMoney = new short[racerCount + 1];
        racerUpgrades = new short[racerCount + 1][4];
        racerFinished = new boolean[racerCount + 1];
        finishTicks = new int[racerCount + 1];
        racerWasActive = new boolean[racerCount + 1];
        racerActive = new boolean[racerCount + 1];
        headingFine = new int[racerCount + 1];
        heading = new int[racerCount + 1];
        referenceHeading = new int[racerCount + 1];
        headingError = new int[racerCount + 1];
        racerPitch = new int[racerCount + 1];
        racerYaw = new int[racerCount + 1];
        racerBounce = new int[racerCount + 1];
        racerSlope = new short[racerCount + 1];
        racerTilt = new short[racerCount + 1];
        racerFallSpeed = new short[racerCount + 1];
        racerWaveSample = new short[racerCount + 1];
        racerWave = new short[racerCount + 1];
        racerDirection = new short[racerCount + 1];
        lapStartedAt = new long[racerCount + 1];
        lapTime = new long[racerCount + 1];
        fastestLap = new long[racerCount + 1];
        posX = new int[racerCount + 1];
        posY = new int[racerCount + 1];
        posZ = new int[racerCount + 1];
        lateralPos = new int[racerCount + 1];
        racerProgress = new int[racerCount + 1];
        localX = new int[racerCount + 1];
        racerHeight = new int[racerCount + 1];
        localZ = new int[racerCount + 1];
        racerSection = new short[racerCount + 1];
        racerRow = new short[racerCount + 1];
        trackAngle = new int[racerCount + 1];
        // drawQueue holds up to 25 entries, as many as the riders slots created in startGame.
        drawQueue = new short[25];
        drawQueueDepth = new short[25];
        soundExt = "";
        soundType = "";
        // The camera sees windowRows rows centred on row windowRows >> 1, cut from a ring of
        // gridRows sections. Each section has gridColumns vertex columns and tileColumns face
        // columns, and buildTrack leaves column 0 of both unused.
        windowRows = 13;
        gridRows = 100;
        tileColumns = 11;
        gridColumns = 11;
        centerRow = 0;
        selectedRider = 0;
        // Fixed riders slots: trackMesh holds the built track window and boxMesh the garage box.
        trackMesh = 1;
        boxMesh = 2;
        rowAngle = new short[windowRows + 1];
        rowTilt = new short[windowRows + 1];
        rowOriginX = new short[windowRows + 1];
        rowOriginY = new short[windowRows + 1];
        rowOriginZ = new short[windowRows + 1];
        rowLength = new short[windowRows + 1];
        sectionHeight = new short[gridRows];
        sectionRow = new short[gridRows];
        sectionAngle = new short[gridRows];
        sectionTilt = new short[gridRows];
        vertexX = new short[gridRows][gridColumns];
        vertexY = new short[gridRows][gridColumns];
        vertexZ = new short[gridRows][gridColumns];
        faceVertex1 = new short[gridRows][tileColumns];
        faceVertex2 = new short[gridRows][tileColumns];
        faceVertex3 = new short[gridRows][tileColumns];
        faceVertex4 = new short[gridRows][tileColumns];
        faceType = new short[gridRows][tileColumns];
        faceColor = new int[gridRows][tileColumns];
        faceExtra = new int[gridRows][tileColumns];
        menuItems = new String[10];
        menuItemEnabled = new boolean[10];
        bubbleWrapWidth = 100;
        bubbleLine1 = "";
        bubbleLine2 = "";
        storyLines = new String[75];
        introTimer = 0;
        statusSplitY = 0;
        menuFrame = 0;
        rotatedX = 0;
        rotatedY = 0;
        rotatedZ = 0;
        stageNumber = 0;
        soundDelay = 0;
        curtainY = 0;
        languageWheelRadius = 0;
        shakeX = 0;
        lineFade = 0;
        cosY = 0;
        bonusCounter = 0;
        wobblePhase = 0;
        cameraOffsetZ = 0;
        shopCursor = 0;
        turnAhead = 0;
        cameraX = 0;
        cameraY = 0;
        cameraZ = 0;
        wobbleY = 0;
        denseBankObjects = false;
        denseOuterObjects = false;
        object25Art = 0;
        object26Art = 0;
        object24Art = 6;
        object28Art = 0;
        circleX = new int[20];
        circleY = new int[20];
        tiltTimer = 0;
        languageWheelAngle = 0;
        transitionTimer = 0;
        menuCursor = 0;
        pointX = 5;
        tipY = 9;
        circleSize = 0;
        bounceHeight = 0;
        keyNames = new String[6];
        keySelection = 0;
        awaitingKey = false;
        loadingTicks = 0;
        meshPoint = 0;
        pointerY = 0;
        rowStart = 0;
        sortSwap = 0;
        sortOuter = 0;
        sortInner = 0;
        outerIndex = 0;
        innerIndex = 0;
        swapTemp = 0;
        // hudDirty starts true so that the first race frame paints the HUD band.
        hudDirty = true;
        backY = 0;
        wakeHead = 0;
        bounceTimer = 0;
        pointY = 0;
        captionY = 0;
        cellOffset = 0;
        bannerTitle = "";
        bannerText = "";
        popupWidth = 0;
        leftBankLimit = 0;
        cameraEaseShift = 0;
        pointZ = 0;
    }

    // True when the racer's section lies between sectionFrom and sectionTo, wrapping past the lap start.
    final boolean isInSectionRange(int racer, int ignored) {
        // sectionFrom and sectionTo come from the last advanceCar call that rebuilt rows. The
        // comparisons are strict, so the two end sections count as outside. For example, with
        // sectionFrom 95 and sectionTo 3 the wrapped branch accepts sections 96 to 99 and 0 to 2.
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
        // Nothing else in this method runs during the demo.
        if (demoMode) {
            cameraTimer++;
            return;
        }
        // While the preview started by startLevel runs, select, fire or the viewed boat reaching
        // lap 2 ends it. The && binds last, so all three tests wait for transitionTimer to run
        // out.
        if (retryPending) {
            if (transitionTimer <= 0 && engine.canvas.isKeyHeld(canvas.softKey) | engine.canvas.isFireHeld()
                    | racerLap[viewedRacer] > 1) {
                canvas.releaseAll();
                retryPending = false;
                canvas.screenState = 3;
                canvas.screenInitDone = 0;
            }
            return;
        }
        // Key 9, or a cameraTimer above 40, steps cameraMode through 1, 2 and 3 and back to 1.
        // resetCar then places the camera for the new mode straight away instead of easing in.
        if (engine.canvas.isKeyHeld(Canvas.KEY_NUM9) | cameraTimer > 40) {
            cameraTimer = 0;
            engine.canvas.releaseKey(57);
            cameraMode++;
            if (cameraMode > 3) {
                cameraMode = 1;
                if (demoMode) {
                    viewedRacer++;
                    if (viewedRacer >= racerCount) {
                        viewedRacer = 1;
                    }
                }
            }
            resetCar(0);
        }
        // Key 7 moves the view to the next boat, wrapping from racerCount - 1 back to 1.
        if (engine.canvas.isKeyHeld(Canvas.KEY_NUM7)) {
            engine.canvas.releaseKey(55);
            viewedRacer++;
            if (viewedRacer >= racerCount) {
                viewedRacer = 1;
            }
            resetCar(0);
        }
        // After the player has finished, the soft key closes the race for everyone. The &
        // operators bind tighter than &&, so the timer guards the whole test.
        if (transitionTimer <= 0 && engine.canvas.isKeyHeld(canvas.softKey) & racerFinished[playerRacer]
                & !resultsForced) {
            // give every racer still on the water its current place
            for (int racer = 1; racer < racerCount; racer++) {
                if (!racerFinished[racer]) {
                    finishPlace[racer] = (short) computePlace(racer);
                    racerAtPlace[finishPlace[racer]] = (short) racer;
                    placeReward(racer, 0);
                }
            }
            // Every boat is marked finished only after the places loop, so computePlace above
            // still compares the unfinished boats by lap, section and progress.
            for (int racer = 1; racer < racerCount; racer++) {
                racerFinished[racer] = true;
            }
            cameraMode = 2;
            viewedRacer = playerRacer;
            // Setting resultsForced makes drawPlayer count resultsTimer up, and runFrame ends the
            // race once that passes 100.
            resultsForced = true;
            return;
        }
    }

    // Smallest value among the active middle cells of the rows ahead.
    final void computeNearestValue() {
        // Scans columns 3 to 5 of each row strictly between firstRow and lastRow. buildTrack puts
        // the water surface points at those columns, and the smallest screen y is the highest
        // visible water point. If none of them is on screen the value stays 100000.
        waterLineY = 100000;
        rowIndex = firstRow + 1;
        while (rowIndex < lastRow) {
            rowStart = gridColumns * rowIndex + 3;
            cellIndex = rowStart;
            while (cellIndex < rowStart + 3) {
                if (riders[trackMesh].onScreen[cellIndex]
                        && riders[trackMesh].screenY[cellIndex] < waterLineY) {
                    waterLineY = riders[trackMesh].screenY[cellIndex];
                }
                cellIndex++;
            }
            rowIndex++;
        }
    }

    /**
     * A racer's place is 1 plus the number of other boats ahead of it. A boat is ahead when it has
     * finished, is on a higher lap, or is on the same lap in a higher section or with more
     * progress in the same section. For example, a boat on lap 2 in section 40 behind one
     * finisher, one boat on lap 3, one on lap 2 in section 50 and one further along section 40
     * gets place 5. Boats with equal lap, section and progress share a place.
     */
    final int computePlace(int racer) {
        int place = 1;
        // A finished racer keeps its stored place, and each call also counts up finishTicks, which
        // drawPlayer reads.
        if (racerFinished[racer]) {
            finishTicks[racer]++;
            return finishPlace[racer];
        }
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
     * Base rises by 5 per race; stat 1 at race 2 gives 90. Levels outside 0 to 3 give 0.
     */
    final int getStatPrice(int stat) {
        // The garage charges one price per upgrade level, and the boat shop multiplies each price
        // by the boat's level and sums the four.
        int result = 0;
        if (stat == 0) {
            result = 70 + 5 * raceIndex;
        }
        if (stat == 1) {
            result = 80 + 5 * raceIndex;
        }
        if (stat == 2) {
            result = 100 + 5 * raceIndex;
        }
        if (stat == 3) {
            result = 120 + 5 * raceIndex;
        }
        return result;
    }

    // Moves the volume five steps towards targetVolume.
    final void fadeVolume(int channel) {
        // The 5-unit dead band stops the volume within 5 of the target. For example, from 30
        // toward 100 it steps 35, 40 and so on to 95, where 95 < 100 - 5 fails and it stops.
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
        // Checks each pair of active boats whose sections are equal or adjacent, the outer index
        // below the inner, so every pair is tested once.
        outerIndex = 1;
        while (outerIndex < racerCount - 1) {
            if (racerActive[outerIndex]) {
                innerIndex = outerIndex + 1;
                while (innerIndex < racerCount) {
                    if (racerActive[innerIndex] && ((racerSection[outerIndex] == racerSection[innerIndex])
                            | (racerSection[outerIndex] == racerSection[innerIndex] + 1)
                            | (racerSection[outerIndex] + 1 == racerSection[innerIndex]))) {
                        deltaX = posX[outerIndex] - posX[innerIndex];
                        deltaZ = posZ[outerIndex] - posZ[innerIndex];
                        // Distance is approximated as half the Manhattan distance. The shift
                        // applies to the sum, since + binds tighter than >>.
                        int distance = engine.abs(deltaX) + engine.abs(deltaZ) >> 1;
                        // Boats closer than 100 are pushed apart by 32/distance of their offset,
                        // and their speeds are swapped. For example, deltaX 60 and deltaZ -20 give
                        // distance 40 and pushes of 48 in x and -16 in z. The distance > 0 test
                        // keeps boats at the same spot from dividing by zero.
                        if ((distance < 100) & (distance > 0)) {
                            localX[outerIndex] += (deltaX << 5) / distance;
                            localZ[outerIndex] += (deltaZ << 5) / distance;
                            localX[innerIndex] -= (deltaX << 5) / distance;
                            localZ[innerIndex] -= (deltaZ << 5) / distance;
                            swapTemp = racerSpeed[innerIndex];
                            racerSpeed[innerIndex] = racerSpeed[outerIndex];
                            racerSpeed[outerIndex] = (short) swapTemp;
                            // The crash sound plays only when the viewed boat is involved and it
                            // is not already playing.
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
        // The player's boat is driven by the bound keys; every other boat uses the computer branch
        // further down.
        if (racerControl[racer] == PLAYER_STEERED) {
            if (engine.canvas.isKeyHeld(keyAccelerate)) {
                // Acceleration grows with upgrades 2 and 3. Braking feeds the heading error into
                // steerRate and takes 2 off the speed.
                racerSpeed[racer] += 20 + racerUpgrades[racer][2] + racerUpgrades[racer][3];
            } else if (engine.canvas.isKeyHeld(keyBrake)) {
                steerRate[racer] += heading[racer] - referenceHeading[racer];
                racerSpeed[racer] -= 2;
            }
            // Steering works only while the boat is low enough to be on the water. A press against
            // the current turn first zeroes steerRate so that the direction changes at once, then
            // adds 165 plus 8 per level of upgrade 0.
            if (racerHeight[racer] < 35) {
                if (engine.canvas.isKeyHeld(keyLeft)) {
                    if (steerRate[racer] < 0) {
                        steerRate[racer] = 0;
                    }
                    steerRate[racer] += (short) (165 + (racerUpgrades[racer][0] << 3));
                } else if (engine.canvas.isKeyHeld(keyRight)) {
                    if (steerRate[racer] > 0) {
                        steerRate[racer] = 0;
                    }
                    steerRate[racer] -= (short) (165 + (racerUpgrades[racer][0] << 3));
                }
            }
            // steerRate decays by half plus one toward zero each frame. For example, 330 becomes
            // 164 and then 81.
            steerRate[racer] -= (short) (steerRate[racer] >> 1) + engine.sign(steerRate[racer]);
            // The heading follows steerRate minus twice the sine of the angle to the section.
            // Multiplying by the sign of the speed inverts steering while reversing and stops it
            // at speed 0.
            headingFine[racer] += engine.sign(racerSpeed[racer])
                    * (steerRate[racer] - (engine.sinDeg(trackAngle[racer]) << 1));
            return;
        }
        // Boats with higher indices, and all boats when the player is further back, accelerate
        // harder. For example, aiBoost 0, boat 5 and the player in place 2 add 3 to
        // aiAcceleration.
        aiBoostAmount = aiBoost + racer - racerPlace[playerRacer];
        if (racerSpeed[racer] < racerMaxSpeed[racer]) {
            racerSpeed[racer] += aiAcceleration + aiBoostAmount;
        }
        // The computer steers against the sine of its angle to the section and against its lateral
        // offset, which is lateralPos >> 14. For example, a boat aligned with the section at
        // lateralPos 131072 gets steerDelta -8, which turns its heading by 8.
        steerDelta = engine.sinDeg(trackAngle[racer]) - (lateralPos[racer] >> 14);
        if (steerDelta > 256) {
            steerDelta = 256;
        } else if (steerDelta < -256) {
            steerDelta = -256;
        }
        heading[racer] -= steerDelta;
        // headingFine is rewritten from heading, so computer headings stay in whole heading units.
        headingFine[racer] = heading[racer] << 4;
    }

    // Formats milliseconds as mm:ss:hh, keeping only the fields from firstField to lastField.
    final String formatTime(long time, int firstField, int lastField) {
        // resetBoat starts times at 999999, so laps not yet recorded show as dashes.
        if (time > 999990L) {
            return "--:--:--";
        }
        // Splits milliseconds into minutes, seconds and hundredths. For example, 83456 gives 1, 23
        // and 45, which prints "01:23:45" for fields 1 to 3 and "23:45" for fields 2 to 3.
        long minutes = time / 60000L;
        long rest = time - minutes * 60000L;
        long seconds = rest / 1000L;
        long millis = rest - seconds * 1000L;
        long hundredths = millis / 10L;
        String result = "";
        String minutesText;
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
        // Each field is added only inside the requested range, and a colon follows it only when a
        // later field is requested, so the text has no trailing colon.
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
        // The init runs once per visit, on the first call after screenInitDone was cleared.
        if (canvas.screenInitDone == 0) {
            initKeyConfig();
            canvas.screenInitDone = 1;
        }
        if (engine.timeReset) {
            engine.graphics.setColor(0);
            engine.graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
            engine.drawSpriteAt(3, engine.centerX, engine.centerY, engine.spriteAnchor);
            engine.graphics.setClip(0, engine.startY - 75 + (panelInset >> 1), engine.screenWidth, 110 - panelInset);
            drawWaves();
            engine.graphics.setColor(200, 200, 200);
            engine.drawShape(1, -1, engine.startY - 75 + (panelInset >> 1), engine.screenWidth + 2, 109 - panelInset);
            engine.graphics.setColor(255, 255, 255);
            engine.graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
            engine.setFontStyle(0, 1, 8);
            engine.drawText(1, 5 + panelInset, engine.startY - 73, texts[37], 1);
            // Rows 0 to 4 show the actions for keySelection 1 to 5, using labels texts[32] to
            // texts[36] and the names in keyNames[1] to keyNames[5].
            int y = engine.centerX - engine.lineHeight * 2 + 5;
            engine.setFontStyle(0, 1, 8);
            for (int row = 0; row < 5; row++) {
                if (row + 1 == keySelection) {
                    engine.graphics.setColor(255, 155, 155);
                    engine.drawShape(2, 5, y - engine.textPadding, engine.screenWidth - 10, engine.lineHeight);
                }
                engine.graphics.setColor(255, 255, 255);
                // The == comparison binds tighter than &, so this tests the selected row while a
                // key is awaited, and that row shows "???".
                if (row + 1 == keySelection & awaitingKey) {
                    engine.drawText(1, engine.centerX, y, texts[32 + row] + ": ???", 0);
                } else {
                    engine.drawText(1, engine.centerX, y, texts[32 + row] + ":" + keyNames[row + 1], 0);
                }
                y += engine.centerY / 5;
            }
            engine.graphics.setColor(engine.packRgb(255, 200, 0));
            engine.drawText(1, engine.screenWidth - 5, engine.screenHeight - engine.lineHeight, texts[27], -1);
            engine.drawText(1, 5, engine.screenHeight - engine.lineHeight, softLabels[engine.language], 1);
            drawSplash();
        }
        // the next key pressed while waiting is bound to the selected action
        if (canvas.getPressedKey() != 0 & awaitingKey) {
            if (keySelection == 1) {
                keyAccelerate = canvas.getPressedKey();
                keyNames[keySelection] = canvas.getKeyName(keyAccelerate);
            }
            if (keySelection == 2) {
                keyBrake = canvas.getPressedKey();
                keyNames[keySelection] = canvas.getKeyName(keyBrake);
            }
            if (keySelection == 3) {
                keyLeft = canvas.getPressedKey();
                keyNames[keySelection] = canvas.getKeyName(keyLeft);
            }
            if (keySelection == 4) {
                keyRight = canvas.getPressedKey();
                keyNames[keySelection] = canvas.getKeyName(keyRight);
            }
            if (keySelection == 5) {
                keySpecial = canvas.getPressedKey();
                keyNames[keySelection] = canvas.getKeyName(keySpecial);
            }
            // Releasing everything after binding keeps the same press from also moving the
            // selection below in this frame.
            canvas.releaseAll();
            awaitingKey = false;
        }
        // Up and down step the selection through 1 to 5, wrapping at both ends.
        if (engine.canvas.isKeyHeld(Canvas.KEY_NUM2) | engine.canvas.isUpHeld()) {
            keySelection--;
            if (keySelection < 1) {
                keySelection = 5;
            }
            canvas.releaseAll();
        } else if (engine.canvas.isKeyHeld(Canvas.KEY_NUM6) | engine.canvas.isDownHeld()) {
            keySelection++;
            if (keySelection > 5) {
                keySelection = 1;
            }
            canvas.releaseAll();
        }
        // Fire or 5 starts waiting for the next key, which is read on a later frame once these
        // keys are released.
        if (engine.canvas.isFireHeld() | engine.canvas.isKeyHeld(Canvas.KEY_NUM5)) {
            awaitingKey = true;
            canvas.releaseAll();
        }
        // The transition timer guards only KEY_POUND; KEY_STAR and select leave even while it runs.
        if (transitionTimer <= 0 && engine.canvas.isKeyHeld(Canvas.KEY_POUND) | engine.canvas.isKeyHeld(Canvas.KEY_STAR)
                | engine.canvas.isKeyHeld(canvas.softKey)) {
            // The bindings are saved at once, and showPopup starts an 8-step countdown in
            // transitionTimer so that the popup is seen before the screen changes.
            saveKeys();
            showPopup(engine.screenWidth - 15, engine.screenHeight - engine.lineHeight, 30, 15, 8);
            exitRequested = 1;
            canvas.releaseAll();
        }
        // The screen changes only after drawSplash has run transitionTimer below zero. It moves to
        // the same state as the main menu's second entry.
        if (transitionTimer < 0 && exitRequested == 1) {
            canvas.state = 13;
            canvas.screenState = 1;
            canvas.screenInitDone = 0;
            menuReturn = 3;
        }
        fadeVolume(1);
        // updateTiming is given 100 here, as it is by most screens in this class.
        engine.updateTiming(100);
    }

    final void endRace() {
        // Stops the engine loop, the start sound and the crash sound that the race may have left
        // playing.
        engine.stopSound(2);
        engine.stopSound(5);
        engine.stopSound(6);
        engine.currentSound = 0;
        // The screens after the race repaint the whole screen, the race's HUD band included.
        engine.repaintTop = 0;
        canvas.state = 2;
        menuFrame = 0;
        // resultsTimer 200 is past every column threshold in drawResults, so a later results table
        // opens on the money column.
        resultsTimer = 200;
        // Only a real race that was not quit moves the series on. A race ended while retryPending
        // is still set does not count, then state 5 follows while races remain and state 7 after
        // the last one.
        if (!demoMode & !quitAsked) {
            if (!retryPending) {
                raceIndex++;
            }
            if (raceIndex < raceCount) {
                canvas.state = 5;
            } else {
                canvas.state = 7;
            }
        }
        // demoMode is cleared on every path, so the next race starts as a normal one.
        demoMode = false;
        canvas.screenState = 1;
        canvas.screenInitDone = 0;
    }

    // Screen transition: a curtain sliding down until it leaves the screen.
    final void updateCurtain(int x, int y, int width, int height, String text) {
        // On the first call initCurtain sets up the curtain and nothing is drawn. The arguments
        // are passed on in order, so the curtain sprite is loaded and placed only when x is 1.
        if (canvas.screenInitDone == 0) {
            initCurtain(x, y, width, height, text);
            canvas.screenInitDone = 1;
            return;
        }
        if (engine.timeReset) {
            engine.graphics.setColor(24, 32, 82);
            engine.graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
            // Fills the screen above the curtain edge, then draws a red band just above it.
            engine.drawShape(2, 0, 0, engine.screenWidth, curtainY);
            engine.graphics.setColor(100, 0, 0);
            engine.drawShape(2, 0, curtainY - 10, engine.screenWidth, engine.imageHeight(1) >> 2);
            int offset = 0;
            // Draws the curtain sprite in 16-pixel columns with random sideways and vertical
            // jitter. offset grows left of centre and shrinks right of it, which bows the lower
            // edge.
            for (int column = -(engine.imageWidth(1) >> 1); column < engine.screenWidth + (engine.imageWidth(1) >> 1);
                    column += 16) {
                offset += -(column - (engine.centerX + 8) >> 4);
                engine.graphics.setClip(column, 0, 16, engine.screenHeight);
                engine.drawSpriteAt(1, column + (engine.randomBelow(3) + 1 << 4) - engine.imageWidth(1),
                        (offset >> 2) + curtainY + engine.randomBelow(2), engine.imageAnchor);
            }
            // Once the curtain is fully below the screen, screenState 1 moves to 2 and any other
            // value to 0, and the next screen's init is requested.
            if (curtainY > engine.screenHeight + engine.imageHeight(1)) {
                if (canvas.screenState == 1) {
                    canvas.screenState = 2;
                } else {
                    canvas.screenState = 0;
                }
                canvas.screenInitDone = 0;
            }
        }
        // The curtain falls 20 to 29 pixels per call, including calls that do not draw.
        curtainY += 20 + engine.randomBelow(10);
        engine.updateTiming(100);
    }

    /**
     * Sprite slots of the light and the darkened grass. buildTrack chooses between them at random
     * for each bank face.
     */
    final static int F_GRASS0 = 23;
    final static int F_GRASS = 22;
    /**
     * Sprite slot of the cup shown at the championship end.
     */
    final static int F_COPPA = 9;

    final static int PLAYER_STEERED = 0;

    /**
     * Camera modes for placeCamera: MM_1 follows at a fixed offset, MM_2 is the trackside view.
     * Mode 3 is the orbit and has no constant.
     */
    final static int MM_1 = 1;
    final static int MM_2 = 2;


    final void updateChampionshipEnd()
    {
        if(canvas.screenInitDone==0)
        {
            // initChampionshipEnd sorts the final table and loads the cup once per visit.
            initChampionshipEnd();
            canvas.screenInitDone=1;
        }

        // Results screen: aiBoostAmount 0 shows the banner from drawResults, and once it becomes 1
        // the cup, the place number and the place text are drawn instead.
        if(engine.timeReset)
        {
            engine.graphics.setColor( 0 );
            engine.graphics.setClip(0,0,engine.screenWidth,engine.screenHeight);
            engine.drawSpriteAt(3,engine.centerX,engine.centerY,engine.spriteAnchor);

            if(aiBoostAmount>0)
            {
                // The cup frame is drawn only for places 1 to 3 (finishPlace values below 4), and
                // cupFrame>>1 steps the cup animation once every two frames.
                if(finishPlace[playerRacer]<4)
                {   engine.drawTile(F_COPPA,cupFrame>>1,(engine.screenWidth>>2)*3,engine.centerY,0,0);

                    engine.graphics.setClip(0,0,engine.screenWidth,engine.screenHeight);

                    engine.graphics.setColor( 255 ,255,255);
                    engine.setFontStyle(0,1,0);
                    engine.drawText(1,engine.centerX, engine.lineHeight,texts[56],0);
                }

                    // menuScroll gets the view centre here, and nothing else on this screen reads
                    // it.
                    menuScroll = engine.centerY;

                    // place number, then the place text beside it
                    engine.graphics.setColor(engine.packRgb( 255, 200, 0 ));
                    engine.setFontStyle(0,1,16);
                    // Both strings are anchored at the view centre, and the last drawText
                    // argument is -1 for the number and 1 for the text, which puts them on either
                    // side of that point.
                    engine.drawText(1,engine.centerX>>1, engine.centerY>>1,  ""+finishPlace[playerRacer]+".",  -1);
                    engine.graphics.setColor( 255 ,255,255);
                    engine.setFontStyle(0,1,0);
                    // Indexing messages[41+playerRacer] assumes the message table holds one entry
                    // per possible player slot, starting at 41.
                    engine.drawText(1,engine.centerX>>1, engine.centerY>>1,  texts[41+playerRacer], 1);

             }
            else
            {
                engine.graphics.setColor( 255 ,255,255);
                // The first phase shows the sorted final table from drawResults under the title
                // texts[15].
                this.drawResults(texts[15]);
            }

               engine.setFontStyle(0,1,8);
               engine.graphics.setColor(engine.packRgb( 255, 200, 0 ));
               engine.drawText(1,engine.screenWidth-5,engine.screenHeight-engine.lineHeight,texts[27],-1);

               // drawSplash draws the popup burst and counts transitionTimer down, which lets the
               // exit below happen.
               drawSplash();

           }
        cupFrame++;
        // cupFrame cycles through 0..7, so cupFrame>>1 gives cup frames 0..3.
        if(cupFrame>7)
            cupFrame = 0;

        // Key presses are only read while transitionTimer is not positive; both the getPressedKey test
        // and the explicit select and key code 53 tests count as a press.
        if(transitionTimer <= 0)
        {   if ((engine.canvas.getPressedKey() != 0|engine.canvas.isKeyHeld(Canvas.KEY_NUM5)|engine.canvas.isKeyHeld(canvas.softKey)))
            {
              engine.canvas.releaseAll();
              this.showPopup(engine.screenWidth-15,engine.screenHeight-engine.lineHeight,30,15,8);
              // first press shows the results, the second one leaves
              if(aiBoostAmount==0)
                  aiBoostAmount=1;
              else
                exitRequested = 1;
            }
        }

        // Holding resultsTimer at 45 keeps drawResults on its total-points column (25 to 49) on
        // this screen.
        resultsTimer=45;
        // The exit is taken only when transitionTimer is negative, so setting exitRequested alone does not
        // leave the screen until drawSplash drives the countdown below zero.
        if(transitionTimer < 0)
            if(exitRequested == 1)
            {
                // Sets screen 2 with statusSplitY 0, so the next screen runs its own init on its
                // first frame, the same way initChampionshipEnd runs here.
                canvas.state = 2;
                canvas.screenState=1;
                canvas.screenInitDone=0;
            }

        // fadeVolume(1) and updateTiming(100) run every call, drawn or not.
        fadeVolume(1);
        engine.updateTiming(100);

    }

    final void updateBoat(int i)
    {

        // headingFine keeps the heading at 16 times the resolution of heading, and the >>4 drops the
        // fraction; for example 1440 gives 90.
        heading[i] = headingFine[i] >>4;
        // headingError is how far the steered heading is from the travel direction.
        headingError[i]  = heading[i] - referenceHeading[i];
        int dist =headingError[i];

        // Drag removes an eighth of the speed plus one toward zero, plus a share of the heading
        // error. sign(speed >> 5) is 0 for speeds 0 to 31, so the error adds drag only from 32 up
        // when moving forward. For example, speed 400 with error 64 loses 50 + 1 + 2 and drops to
        // 347.
        racerSpeed[i] -=  (racerSpeed[i]>>3)+ engine.sign(racerSpeed[i])+((engine.abs(dist) *engine.sign(racerSpeed[i]>>5)) >> 5);
        // On track, speeds follows heading with a gain of dist*4 divided by a damping term from
        // altitude, previousSpeed and steerDamping; the added sign(dist) ensures a nonzero error
        // always moves speeds by at least one.
        if(racerControl[i] == PLAYER_STEERED)
            referenceHeading[i] += ((dist<<2) / ((engine.abs(racerSpeed[i])>>2) + engine.abs(racerSpeed[i] - previousSpeed[i]) + steerDamping)) + engine.sign(dist);
        else
            referenceHeading[i] +=  (dist / (( engine.abs( racerSpeed[i])>>6 ) + (engine.abs( racerSpeed[i] - previousSpeed[i])>>2) + 3 )) + engine.sign(dist);

        // racerYaw is speeds in whole units, since speeds carries 2 fractional bits; this matches
        // the 1440 wrap in placeCamera, where 1440>>2 gives 360 degrees.
        racerYaw[i] = referenceHeading[i]>>2;

        if( racerActive[i] )
            updateWave( i );

        // Moves the boat along its heading by altitude scaled down by 64, using the engine's sin
        // and cos of racerYaw.
        localX[i] -=(engine.sinDeg( referenceHeading[i]>>2 )*racerSpeed[i])>>6;
        // The boat moves along (-sin, +cos) of its yaw, so camera mode 1, which offsets by (+sin,
        // -cos), sits on the opposite side of the followed boat.
        localZ[i] +=(engine.cosDeg( referenceHeading[i]>>2)*racerSpeed[i])>>6;
    }

    final void steerBoat( int i, boolean withRow, boolean  col )
    {

        // trackAngle is the heading relative to the current track segment, taken modulo 360.
        trackAngle[i] = engine.wrapIndex( racerYaw[i] + sectionAngle[racerSection[i]], 360 );
        // A trackAngle strictly between 90 and 270 means the boat faces back along the track. When
        // the facing changes, advanceCar rebuilds the rows with the new direction, which must
        // already be stored.
        if((trackAngle[i]>90 )&((trackAngle[i]<270 )))
        {
            if( racerDirection[i] == 1)
            {
                racerDirection[i] = -1;
                advanceCar(i, 0, withRow);
            }
            racerDirection[i] = -1;
        }
        else
        {
            if( racerDirection[i] == -1)
            {
                racerDirection[i] = 1;
                advanceCar(i, 0, withRow);
            }
            racerDirection[i] = 1;
        }

        // With col false, as for the camera in runFrame, the bank checks and section wrapping are
        // skipped and only the facing and visibility are updated.
        if(  col )
        do
        {
            // The rotation values are reloaded on every pass, since advanceCar may have changed
            // racerSection[i] and with it the segment angle.
            panelTarget = -sectionAngle[racerSection[i]];
            cosY = engine.cosDeg( panelTarget);
            sinY = engine.sinDeg( panelTarget);

            unrotatedX  = localX[i];
            unrotatedZ  = localZ[i];
            // rotateCoords turns the local position into lateralPos and racerProgress along this
            // section's axes, using the cosY and sinY set just above.
            rotateCoords(i);

         // keep the boat between the banks
         if(engine.timeReset)
         if( racerActive[i] )
         {
            if(lateralPos[i]< -121600)
            {
                leftBankLimit = -134400;

                // Past ±121600 the boat rocks with a random tilt from -16 to -9. sign(speed >> 6)
                // is 0 below speed 64, so slow boats do not rock.
                racerTilt[i] = (short)((engine.randomBelow(8)-16)*engine.sign(racerSpeed[i]>>6));

                // Past ±134400 the boat is placed 50 inside the limit through setPosition, which
                // reuses this section's cosY and sinY, and it loses an eighth of its speed.
                if(lateralPos[i]< leftBankLimit)
                {
                    setPosition(i, leftBankLimit + 50, racerProgress[i]);

                    racerSpeed[i] -= racerSpeed[i]>>3;

                    if( trackAngle[i] > 0 )
                    {
                        // Nudges the heading away from the bank by 4 units of heading, and
                        // headingFine is rewritten so the two stay consistent.
                        heading[i] -=  ( racerDirection[i] <<2);
                        headingFine[i] = heading[i] <<4;
                    }
                }

            }
            else
            if( lateralPos[i]> 121600 )
            {
                rightBankLimit = 134400;
                    racerTilt[i] = (short)((engine.randomBelow(8)-16)*engine.sign(racerSpeed[i]>>6));

                if( lateralPos[i] > rightBankLimit )
                {
                    setPosition(i, rightBankLimit -50 , racerProgress[i]);
                    racerSpeed[i] -= racerSpeed[i]>>3;

                    if( trackAngle[i] < 0)
                    {
                        heading[i] +=  ( racerDirection[i] <<2);
                        headingFine[i] = heading[i] <<4;
                    }

                }
            }
            else
                racerTilt[i] = 0;
         }

            // Only the viewed boat hits the obstacles. It must be low (height under 30), in a
            // section whose column-10 face has a colour (buildTrack gives some sections an object
            // there), and within 200 in x and z of vertex 10 moved to its row.
            if(i == viewedRacer)
            if((racerHeight[i] < 30)&&(faceColor[racerSection[i]][10] != 0)&&(engine.abs(posX[i] - (vertexX[racerSection[i]][10] +rowOriginX[racerRow[i]] ) )<200)&&(engine.abs(posZ[i] - (vertexZ[racerSection[i]][10]+rowOriginZ[racerRow[i]]))<200))
            {
                if(racerHeight[i] < 20)
                {
                    racerHeight[i] = 20;
                }
                // A hit lifts the boat to at least height 20, gives it an upward speed of a
                // quarter of its speed capped at 35, and takes off an eighth of the speed. For
                // example, speed 200 gives -50, which is capped to -35.
                racerFallSpeed[i] = (short)-(racerSpeed[i] >>2);
                if(racerFallSpeed[i] < -35)
                     racerFallSpeed[i] = -35;

                    racerSpeed[i] -= racerSpeed[i]>>3;

                   System.out.println("Collision "+i);
            }

         // wrap the track position when moving past either end
         pastSectionEnd =  racerProgress[i] > 102000 &((( racerSpeed[i] >= 0  ) & (racerDirection[i] > 0)) | (( racerSpeed[i] < 0  )&(racerDirection[i] < 0)));
         pastSectionStart = racerProgress[i] < -102000 & ((( racerSpeed[i] >= 0  ) & (racerDirection[i] < 0)) | (( racerSpeed[i] < 0  ) & (racerDirection[i] > 0)));

        if(pastSectionEnd)
        {
                 // Subtracting 220000 puts the boat at the start of the next section, so progress
                 // 102001 becomes -117999. setPosition rebuilds localX and localZ with the old
                 // section's axes before advanceCar changes the section.
                 racerProgress[i] -= 220000;
                 setPosition(i, lateralPos[i], racerProgress[i]);
                 advanceCar(i, +1, withRow);
        }
        else
        if(pastSectionStart)
            {
               racerProgress[i] += 220000;
                 setPosition(i, lateralPos[i], racerProgress[i]);
                                   advanceCar(i, -1, withRow);
            }
           }while( pastSectionEnd |pastSectionStart);

        // updateVisible runs after all wraps, so posX and posZ use the final section and row.
        updateVisible(i);
    }

    final void placeCamera(int i, int followed)
    {

        // t keeps the camera's section from before this call, so mode 2 can tell whether it
        // jumped.
        short t = racerSection[i];

        {

            if( cameraMode == MM_1 )
            {
                // MM_1: the boat follows the boat followed at a fixed offset of 8 times the sin and cos
                // of their averaged headings.
                racerSection[i] = racerSection[followed];
                racerRow[i] = racerRow[followed];
                heading[i] = heading[followed];
                referenceHeading[i] = heading[followed];
                // heading and referenceHeading are in quarter degrees, so summing two of each and
                // shifting right by 4 gives their average in degrees. For example, 400 and 360
                // give 95.
                racerYaw[i] = ( ( heading[followed] + heading[followed] + referenceHeading[followed] + referenceHeading[followed] )>>4 );
                cameraOffsetX = engine.sinDeg( racerYaw[i])<<3;
                cameraOffsetZ = -(engine.cosDeg( racerYaw[i])<<3);
                localX[i] = (localX[followed] + cameraOffsetX );
                // The camera rides 360 above the followed row's height.
                racerHeight[i] = rowOriginY[racerRow[i]]+360;
                localZ[i] = (localZ[followed] + cameraOffsetZ);
            }
            else
            if( cameraMode == MM_2 )
            {
                // MM_2: keeps boat i within 3 segments of followed, wrapping the segment index by
                // gridRows in both directions.
                if( (racerSection[followed] >  racerSection[i]+3) )
                {
                    racerSection[i] = (short)(racerSection[followed] + 3);
                    if( racerSection[i] > gridRows ) racerSection[i] -= gridRows;
                }

                else
                if( (racerSection[followed] <  racerSection[i]-3) )
                {
                    racerSection[i] = (short)(racerSection[followed] - 3);
                    if( racerSection[i] < 0 )  racerSection[i] += gridRows;
                 }
                // After a jump the camera faces toward the followed boat. The followed boat keeps
                // its window while the camera rebuilds the rows around itself.
                if( t != racerSection[i] )
                {
                    racerDirection[i] = (short)-engine.sign(( racerSection[i] - racerSection[followed] ));
                    advanceCar(followed, 0, false);
                    advanceCar(i, 0, true);

                    updateVisible(followed);
                    updateVisible(i);
                    // This clears timeReset after the segment jump, so the caller skips the
                    // bank checks in steerBoat on this frame.
                    engine.timeReset=false;
                }
                 // The trackside camera stands 8 times the cosine and sine of its row's angle from
                 // the row origin, 400 above the row height.
                 localX[i] = rowOriginX[racerRow[i]]+ (engine.cosDeg(rowAngle[racerRow[i]])<<3);
                 racerHeight[i] = rowOriginY[racerRow[i]]+400;
                 localZ[i] = rowOriginZ[racerRow[i]]+ (engine.sinDeg(rowAngle[racerRow[i]])<<3);
                 deltaX = posX[followed] - posX[i];
                 deltaZ = posZ[followed] - posZ[i];
                 // counts[followed] is the distance from boat i to followed, and the view distance grows with
                 // it but never falls below 5000. The division by counts below needs this distance
                 // to be nonzero.
                 racerDistance[followed] = (engine.isqrt(deltaX * deltaX + deltaZ * deltaZ));
                 // The projection scale grows with the distance to the followed boat and stays at
                 // 5000 until that distance passes 8000. For example, a distance of 12000 gives
                 // 6000.
                 engine.projScaleX = 3000 + (racerDistance[followed] >>2);
                 if( engine.projScaleX< 5000)
                    engine.projScaleX = 5000;

                 engine.projScaleY = engine.projScaleX;
                 // The angleFromCosSin result is shifted left by 2 so it matches the 2 fractional bits that
                 // speeds carries.
                 referenceHeading[i] = ((engine.angleFromCosSin(( deltaZ<<7)/racerDistance[followed],-((deltaX<<7)/racerDistance[followed])))<<2);
                 racerYaw[i] = referenceHeading[i]>>2;
                 racerPitch[i] = 0;

            }
            else
            if( cameraMode == 3 )
            {

                heading[i] = 0;
                racerSection[i] = racerSection[followed];
                racerRow[i] = racerRow[followed];

                // Mode 3 turns the heading down by one unit each call, wrapping at 1440, which is
                // 360 degrees in quarter units, and orbits followed at radius cameraTimer.
                referenceHeading[i] --;
                if(referenceHeading[i] <  0)
                    referenceHeading[i] += 1440;

                racerYaw[i] = referenceHeading[i]>>2;

                // The orbit radius is cameraTimer times the scaled sine and cosine; initRace sets
                // cameraTimer to 10.
                cameraOffsetX = engine.sinDeg( racerYaw[i]) * cameraTimer;
                cameraOffsetZ = -(engine.cosDeg( racerYaw[i]) * cameraTimer );
                localX[i] = (localX[followed] + cameraOffsetX);
                racerHeight[i] = rowOriginY[racerRow[i]]+400;
                localZ[i] = (localZ[followed] + cameraOffsetZ);
                // The orbiting camera rebuilds the rows around itself on every call.
                advanceCar(i, 0, true);
            }

            racerTilt[i] = 0;
            // sideways is true for trackAngle from 45 to 135 and from 225 to 315, edges included,
            // where the camera looks across the track.
            sideways = (( (trackAngle[i] >135 )&((trackAngle[i]<225 ))) |(((trackAngle[i] >315 )|((trackAngle[i]<45 )))))==false;
            // Both section lookups wrap once into 0 to gridRows - 1, since a section index ±4 can
            // fall outside the ring.
            wrappedSection = racerSection[i];
            if(wrappedSection>gridRows-1)
                wrappedSection-=gridRows;
            else
                if(wrappedSection<0)
                    wrappedSection+=gridRows;

            racerSlope[i] = sectionHeight[wrappedSection];

            wrappedSection = racerSection[i] + (racerDirection[i]<<2);

            if(wrappedSection>gridRows-1)
                wrappedSection-=gridRows;
            else
                if(wrappedSection<0)
                    wrappedSection+=gridRows;

             racerSlope[i] -= ((sectionHeight[wrappedSection]));
             racerSlope[i] = (short)(racerSlope[i]>>1);

            if( cameraMode == MM_2 )
            {
                viewPitch = 0;
                pitchTarget = 0;
            }
            else
            {
                // racerPitch eases a quarter of the way toward the slope each frame; MM_2 zeroes
                // the shared slope values instead.
                racerPitch[i] +=  ( (racerSlope[i] >>6) - racerPitch[i] )>>2;
            }
            pitchTarget = racerPitch[i];

            // viewPitch moves halfway to the target each frame. For example, a pitch of 8 from 0
            // gives 4, 6 and 7. In mode 2, racerPitch was zeroed above, so both stay 0.
            viewPitch += (pitchTarget-viewPitch)>>1;

        }
    }

    final void updateEngineSound(int i)
    {
        if( demoMode )
        {
            // In the demo only the theme keeps looping on channel 1.
            if(!engine.isPlaying(1))
            {
                engine.playSound(1, 1, engine.volume, 100 );
            }
            return;
        }
        // The engine loop starts only after the countdown. It stops when the boat is nearly still
        // and restarts above speed 1 only when neither the start sound nor the crash sound is
        // playing. At speed exactly 1 it is left as it is.
        if(startTicks>70)
            try {
                if(engine.isPlaying(2)&(racerSpeed[i]<1))
                    engine.stopSound( 2);
                else
                if((!engine.isPlaying(2))&(!engine.isPlaying(5))&(!engine.isPlaying(6))&(racerSpeed[i]>1))
                    engine.playSound(2, 0, engine.volume, 100 );
            } catch(Exception e) {
                System.out.println("Exception");
                // On any exception during sound handling, all three race sounds are stopped and
                // currentSound is reset.
                engine.stopSound( 2);
                engine.stopSound( 5);
                engine.stopSound( 6);
                engine.currentSound = 0;
            }

    }

    final void updateTimer( )
    {
        if( talkTimer > 0 )
        {
            // The effect grows 5 per frame up to the width of image 36 while talkTimer runs, then
            // shrinks 5 per frame; it can end slightly below zero.
            if(portraitRise < engine.imageWidth(36))
                portraitRise += 5;
             if(portraitRise > engine.imageWidth(36))
                 portraitRise= engine.imageWidth(36);
             talkTimer--;
        }
        else
            if(portraitRise > 0)
                portraitRise -= 5;

    }

    final void resetBoat(int i, boolean resetUpgrades)
    {
        // Clears the race state of one boat and places it on the starting grid.
        racerLap[i] = 0;

        racerActive[i] = false;
        racerMesh[i] = (short)(10+i);
        racerSheet[i] = (short)(9+i);
        racerFinished[i] = false;
        finishTicks[i] = 0;
        // 999999 is above formatTime's limit, so unrecorded times show as dashes.
        this.lapTime[i] = 999999;
        this.fastestLap[i] = 999999;
        lapStartedAt[i] = 0;

        // The boat mesh gets points 0 to 32 and faces 0 to 1. Point 1 is the top and point 2 the
        // bottom of the sprite face from updateRider, and points 3 to 31 are the spray particles
        // from initSegments.
        partCount = 30;
        allocMesh( racerMesh[i], 2+partCount, 1 );

        setPoint( racerMesh[i], 1, 0,  200,  0 );
        setPoint( racerMesh[i], 2, 0,  -50,  0 );
        // Body points from 3 up to partCount+1 are pinned; points 1 and 2 are set just above
        // and stay free.
        for( int j = 3; j < partCount+2; j ++)
           riders[racerMesh[i]].enabled[j]= true;

         // Every boat starts computer driven, and initRace hands playerRacer back to the keys.
         racerControl[i] = 1;
        int k;

        // the player and boat i swap starting slots
        k = 0;
        // Slot 1 takes playerRacer's grid position and playerRacer takes slot 1's, so the player
        // always starts from grid position 1.
        if(i == 1)
            k = playerRacer;
        else
            if(playerRacer == i)
                k = 1;
            else
                k = i;
        int baseX=400;
        int baseY=1000;
        // Two boats share each grid row, starting 10 sections before the wrap. The low bit of k
        // chooses the side. For example, k = 5 gives section 92 with lateral -51200 and progress
        // 128000.
        racerSection[i] = (short)((gridRows-10)+(k>>1));
        k= k % 2;
        // setPosition needs this section's cosY and sinY, so they are set just before the call.
        panelTarget = -sectionAngle[racerSection[i]];
        cosY = engine.cosDeg( panelTarget);
        sinY = engine.sinDeg( panelTarget);
        setPosition(i, (baseX - (baseX*2)*(k))<<7, (baseY*(k))<<7);

        racerDirection[i] = 1;
        // Without rows, advanceCar only wraps the section and sets racerRow from sectionRow.
        advanceCar(i, 0, false);
        // The heading is set to face the segment angle in 1/16 units, matching the headingFine to
        // heading scale.
        headingFine[i] = -(sectionAngle[racerSection[i]]<<6);
        heading[i] = headingFine[i]>>4;
        referenceHeading[i] = heading[i] ;
        racerSpeed[i] = 0;

        previousSpeed[i] = 0;

        steerRate[i] = 0;

        finishPlace[i] = 0;
        // 450 is the computer top speed during the race. advanceCar lowers it to 150 at the
        // finish.
        racerMaxSpeed[i] = 450;

        // Every stat starts at 1. Boat 1 gets 2, 2, 3, 2, and every other boat gets four random
        // +1s, eight levels in all. initModeMenu and initStageMenu seed the generator with 10
        // first, so these stats repeat every time.
        if( resetUpgrades )
        {
            racerUpgrades[i][0] = 1;
            racerUpgrades[i][1] = 1;
            racerUpgrades[i][2] = 1;
            racerUpgrades[i][3] = 1;

            if(i != 1)
            {
                int len =4;
                for(int j =0; j < len; j ++)
                {
                    int last = engine.randomBelow(len);
                    racerUpgrades[i][last]++;
                }
            }
            else
            {
                racerUpgrades[i][0] = 2;
                racerUpgrades[i][1] = 2;
                racerUpgrades[i][2] =3;

            racerUpgrades[i][3] = 2;
            }
        }

        // Each boat's queue slot starts out holding its own index.
        drawQueue [ i ] = (short)i;

    }

    final  void loadLevelArt( int stage, boolean withTrackArt )
    {
        // stage is mapped to a theme from 1 to 6; any theme that sets no field of its own keeps
        // the defaults set just above.
        int theme= engine.wrapIndex(stage,6) + 1 ;

            // Every theme leaves the shared defaults in place unless it overrides them.
            int back = 0;
            int sky = 0;
            int grass = 0;
            int balloon = 0;
            object25Art = 0;
            object26Art = 0;
            object24Art = 6;
            object28Art = 0;
            leftWidthSteps=3;
            rightWidthSteps=3;
             if( theme== 3 )
              {
                  skyColor = engine.packRgb( 180, 205, 255 );

                  back = 1;
                  sky = 1;
                  grass = 1;
                  object25Art = 1;
                  object26Art = 4;
                  balloon = 1;
                  object28Art = 10;
              }

            if( theme== 2 )
            {
                skyColor = engine.packRgb( 49, 74, 82 );
                back = 2;
                sky = 2;
                grass = 6;
                object25Art = 1;
                object26Art = 2;
                balloon = 2;
              }
            if( theme== 1 )
            {
                skyColor = engine.packRgb( 90, 140, 189 );
                back = 3;
                sky = 3;
                grass = 2;
                object25Art = 2;
                object26Art = 5;
                balloon = 1;
               }

            if( theme== 4 )
              {
                  skyColor = engine.packRgb( 100, 174, 234 );
                  back = 4;
                  sky = 4;
                  grass = 4;
                  object25Art = 4;
                  object26Art = 1;
                  balloon = 2;
              }

            if( theme== 5 )
              {
                  skyColor = engine.packRgb( 180, 205, 255 );
                  back = 5;
                  sky = 1;
                  grass = 5;
                  object25Art = 7;
                  object26Art = 8;
                  object24Art = 9;
                  object28Art = 11;
                  // denseBankObjects and denseOuterObjects are only ever set to true here, so a value left over
                  // from an earlier level stays set.
                  denseBankObjects = true;

                  denseOuterObjects = true;
                  balloon = 1;
              }
            if( theme== 6 )
            {
                  skyColor = engine.packRgb( 90, 140, 189 );
                  back = 6;
                  sky = 3;
                  grass = 3;
                  object25Art = 2;
                  object26Art = 5;
                 object28Art = 10;
                  balloon = 2;
            }

            // The background and sky are always loaded. The grass, object and balloon art is
            // loaded only when the track itself is built.
            engine.loadSprite(80,  "/pics/fondo_01/back_0"+back);

            engine.loadSprite(81,  "/pics/fondo_01/sky_0"+sky);
            if(withTrackArt)
            {
                engine.loadSprite( 82,  "/pics/fondo_01/baloon_0"+balloon );
                // F_GRASS gets the texture as stored. F_GRASS0 is loaded once with keepOriginal
                // set, the palette is darkened by 20 per channel, and it is loaded again to give
                // the darker copy.
                engine.loadSprite( F_GRASS,  "/pics/fondo_01/grasstex"+grass);
                engine.customLoad = true;
                engine.keepOriginal = true;
                engine.loadSprite( F_GRASS0,  "/pics/fondo_01/grasstex"+grass);
                engine.keepOriginal= false;
                // darker copy of the grass texture
                shiftPalette( -20, -20,-20 );
                engine.loadSprite( F_GRASS0,  "/pics/fondo_01/grasstex"+grass);
                engine.customLoad = false;
                // Slots 24 to 28 get object art with frame tables. buildTrack stores these slot
                // numbers in type 7 faces, and drawMesh draws them with a frame that depends on
                // distance.
                engine.loadSprite( 24,  "/pics/fondo_01/obj_0"+object24Art);
                engine.loadFrameTable( 24,  "/pics/fondo_01/obj_0"+object24Art,120);

                engine.loadSprite( 25,  "/pics/fondo_01/obj_0"+object25Art);
                engine.loadFrameTable( 25,  "/pics/fondo_01/obj_0"+object25Art,80);

                engine.loadSprite( 26,  "/pics/fondo_01/obj_0"+object26Art);
                engine.loadFrameTable( 26,  "/pics/fondo_01/obj_0"+object26Art,95);

                engine.loadSprite(27,  "/pics/fondo_01/cart");
                engine.loadFrameTable(27,  "/pics/fondo_01/cart", 115);

                engine.loadSprite( 28,  "/pics/fondo_01/obj_"+object28Art);
                engine.loadFrameTable( 28,  "/pics/fondo_01/obj_"+object28Art,140);

             }

    }

    final  void initKeyConfig()
    {
         // The panel band is drawn around startY; drawHeight follows it by 4.
         engine.startY = engine.centerY + 20;
         drawHeight = 4 + engine.startY;
         panelInset = 0;
        transitionTimer = 0;
        keySelection = 1;
        exitRequested = 0;
        engine.canvas.releaseAll();
        engine.resetClock();
        engine.timeReset= true;

    }

    final void initCurtain( int i, int stX, int stY, int w, String s )
    {
        // The curtain is set up only when the first argument is 1, starting one sprite width above
        // the screen.
        if(i==1)
        {
            if(engine.sprites[1] == null)
                engine.loadSprite(1, "/pics/acc/fade_02");
            curtainY = -engine.imageWidth(1);
        }
        transitionTimer=0;
        engine.resetClock();

    }

    final void initChampionshipEnd()
    {
        // Starting panelInset at twice the screen width keeps any text drawn with it off screen
        // until it is halved.
        panelInset = engine.screenWidth<<1;
        engine.startY = engine.centerY + 20;
        drawHeight = 4 + engine.startY;

        resultsTimer = 0;
        cupFrame = 0;
        aiBoostAmount=0;
        transitionTimer = 0;

        if(engine.sprites[3] == null)
            engine.loadSprite(3,  "/pics/acc/splash");

        // Every boat is marked finished so that drawResults lists all of them.
        for(int i =1;i< racerCount;i++)
            racerFinished[i] = true;

        // With no recorded order, each boat is given its own index as its place.
        if(racerAtPlace[1]==0)
            for(int i =1;i< racerCount;i++)
            {
                racerAtPlace[i] = (short)i;
            }

       // sortByPlace adjusts finishPlace by points and rebuilds racerAtPlace from it.
       sortByPlace();

        // the cup is tinted by the player's place
        engine.customLoad = true;
        // Places 1 and 3 load a cup palette, and place 2 turns custom loading off so that the cup
        // keeps its stored colours.
        if(finishPlace[playerRacer] == 1)
            engine.loadPalette(  "/pics/acc/goldcup.pal" );

        if(finishPlace[playerRacer] == 2)
            engine.customLoad = false;

        if(finishPlace[playerRacer] == 3)
             engine.loadPalette(  "/pics/acc/bronzecup.pal" );
        engine.loadSprite( F_COPPA,  "/pics/acc/coppa");
        engine.loadFrameTable( F_COPPA,  "/pics/acc/coppa", 70);
        engine.customLoad = false;

        int it=0;
        // Tries to start the theme up to 10 times, sleeping 100 ms between tries, and stops early
        // once it plays or if the volume is 0.
        while((!engine.isPlaying(1))&(engine.volume>0)&(it < 10))
        { engine.playSound(1, 1, engine.volume, 100);
          pause(100);
          it ++;
        }

        exitRequested = 0;
        engine.canvas.releaseAll();
        engine.resetClock();
        engine.timeReset= true;

    }

    final void startGame( Graphics g )
    {
        System.out.println("InitGame....");
        // Creates the engine for a 176 by 208 view, 25 mesh slots and room for 100 text lines.
        engine = new Engine();
        engine.canvas = canvas;
        engine.graphics = graphics;
        engine.initGame(g,176,208);
        riders = new Rider[25];

        texts = new String[100];

    }

    final void initLogoIntro()
    {
        // The intro text of the current language is wrapped into storyLines, which setLabel later
        // reads for the speech bubbles.
        engine.wrapLines("/tracy0"+engine.language+".txt", -1, -1,storyLines, 0, 640);
        if( engine.sprites[2] == null)
        engine.loadSprite( 2, "/pics/acc/microforum" );
        engine.resetClock();
        menuFrame=0;
        statusSplitY=0;
        introStep=0;
        transitionTimer=0;
    }

    final void loadLanguages()
    {
        boolean found = true;
        engine.languageCount = 1;
        languageWheelRadius = engine.screenWidth;
        transitionTimer = 0;
        // count the language files that exist
        while(found)
        {
            if(found = engine.openResource("/lang0"+engine.languageCount+".txt"))
            {
                engine.releaseBuffers();
                engine.languageCount++;
            }
        }
        engine.languageCount--;
        if(engine.languageCount < 1)
            return;
        engine.resetClock();
        engine.timeReset = true;
        // The language always starts at 1.
        engine.language = 1;
        if(engine.language > engine.languageCount)
            engine.language = 1;
        for(int i = 1; i <= engine.languageCount; i++)
        {
            // Entries 1, 2 and 3 of each language file give its name, icon id and soft-key label.
            // texts is only a buffer here, and the chosen language reloads it later.
            languageNames[i] = engine.wrapLines("/lang0"+i+".txt", 0, 1, texts, 0, 320);
            languageIcons[i] = engine.parseIntOrDefault(engine.wrapLines("/lang0"+i+".txt", 0, 2, texts, 0, 320));
            softLabels[i] = engine.wrapLines("/lang0"+i+".txt", 0, 3, texts, 0, 320);
        }
        engine.loadSprite(3, "/pics/acc/splash");
    }

    final void startLevel() {
        if (engine.sprites[80] == null) {
            loadLevelArt(stageNumber, false);
        }

        // Gestisce l'intro della pista
        loadingTicks = 0;

        // Lato destro per scorrimento
        panelInset = engine.screenWidth << 1;

        // Splash
        engine.startY = engine.centerY + 20;
        drawHeight = 4 + engine.startY;
        transitionTimer = 0;

        // Lo splash viene sempre ricaricato
        engine.sprites[3] = null;
        if (engine.sprites[3] == null) {
            engine.loadSprite(3, "/pics/acc/splash");
        }

        // Non-short-circuit OR, so both operands are always evaluated. The track is rebuilt when
        // menuFrame is 1 or the game is paused. retryPending ends up true only when menuFrame is 1
        // and paused is false.
        if (menuFrame == 1 | demoMode) {
            // retryPending is set only in this branch. A non-demo race reached with menuFrame 1
            // becomes the preview, and with menuFrame 0 the track is not rebuilt and retryPending
            // keeps its old value.
            retryPending = !demoMode;

            System.out.println("Start Make Road:" + stageNumber);

            // The level art is loaded with the true flag before buildTrack builds the road for
            // the same distance. This keeps the art and the track on the same stage number.
            loadLevelArt(stageNumber, true);

            buildTrack(stageNumber);

            System.out.println("End Make Road");
        }

        exitRequested = 0;

        engine.canvas.releaseAll();
        engine.resetClock();
        engine.timeReset = true;
    }

    //////////////////////////////////////////////////////////////////////////
    // MENU' PRINCIPALE
    //////////////////////////////////////////////////////////////////////////
    final void initMenu() {
        System.out.println("InitMenuLoop");
        menuFrame = 0;
        engine.volume = 30;
        targetVolume = 30;
        // Key bindings are loaded before the settings. Missing settings default to volume 30 and
        // level 3.
        loadKeyBindings();
        targetVolume = readSetting("Sound", 30);
        engine.volume = targetVolume;
        difficulty = readSetting("Level", 3);
        menuCursor = 1;
        idleTicks = 0;
        raceIndex = 0;
        menuChoice = 0;
        transitionTimer = 0;
        engine.timeReset = true;

        engine.graphics.setColor(255, 255, 255);

        // Righe del menu'
        menuItems[1] = texts[1];
        menuItems[2] = texts[2];
        menuItems[3] = texts[3];
        menuItems[4] = texts[4];
        menuItems[5] = texts[5];

        menuItemEnabled[1] = true;
        menuItemEnabled[2] = true;
        menuItemEnabled[3] = true;
        menuItemEnabled[4] = true;
        menuItemEnabled[5] = true;
        // The menu wheel starts at angle 180 and turns toward the cursor in chooseOption.
        wheelAngle = 180;
        menuItemCount = 5;

        // Carica le tracce audio
        if (engine.players[1] == null) {

            soundExt = ".mid";
            soundType = "audio/midi";

            engine.loadSound(1, "/sound/theme" + soundExt, soundType);

            soundExt = ".amr";
            soundType = "audio/amr";
            engine.loadSound(5, "/sound/gentlemen" + soundExt, soundType);
            engine.loadSound(6, "/sound/crash1" + soundExt, soundType);

            engine.playSound(2, 1, 1, 1);
            engine.stopSound(2);

            engine.playSound(5, 1, 1, 1);
            engine.stopSound(5);

            engine.playSound(6, 1, 1, 1);
            engine.stopSound(6);
        }

        // Immagine del titolo
        if (engine.sprites[4] == null) {
            engine.loadSprite(4, "/pics/acc/title");
        }

        if (engine.sprites[5] == null) {
            engine.loadSprite(5, "/pics/acc/barr");
        }

        if (engine.sprites[6] == null) {
            engine.loadSprite(6, "/pics/acc/barl");
        }

        if (engine.sprites[36] == null) {
            engine.loadSprite(36, "/pics/acc/tracy");
        }

        // The eight tinted boat images are made once, when slot 10 is still empty.
        if (engine.sprites[10] == null) {
            loadCarSprites();
        }

        demoMode = false;

        // Avvia la musica del menu', al massimo 10 tentativi
        for (int i = 0; !engine.isPlaying(1) &
                engine.volume > 0 &
                i < 10; ++i) {
            engine.playSound(1, 1, engine.volume, 100);
            pause(100);
        }

        exitRequested = 0;

        engine.canvas.releaseAll();
        engine.resetClock();
        engine.timeReset = true;
    }

    /////////////////////////////////////////////////////
    // MENU' OPZIONI
    /////////////////////////////////////////////////////
    final void initOptions() {
        System.out.println("InitOptions....");
        menuCursor = 3;
        transitionTimer = 0;
        engine.timeReset = true;

        engine.graphics.setColor(255, 255, 255);

        // Impostazioni corrente
        menuItems[1] = texts[6] + " ";
        // The volume bar shows one '>' per 16 units, so 30 gives one and 94 gives five; 0 shows "
        // X".
        if (targetVolume > 0) for (int i = 0; i < targetVolume >> 4; ++i) menuItems[1] += ">";
        else menuItems[1] += " X";
        menuItems[2] = texts[7] + " ";
        for (int i = 0; i < difficulty; ++i) menuItems[2] += ">";
        menuItems[3] = texts[37];
        menuItems[4] = texts[5];

        menuItemEnabled[1] = true;
        menuItemEnabled[2] = true;
        menuItemEnabled[3] = true;
        menuItemEnabled[4] = true;

        menuItemCount = 4;

        menuChoice = 0;

        // The bubble shows storyLines[6] for 20 frames.
        setLabel(20, 0, 6);

        // Avvia la musica del menu', al massimo 10 tentativi
        for (int i = 0; !engine.isPlaying(1) &
                engine.volume > 0 &
                i < 10; ++i) {
            engine.playSound(1, 1, engine.volume, 100);
            pause(100);
        }

        exitRequested = 0;

        engine.canvas.releaseAll();
        engine.resetClock();
        engine.timeReset = true;

        // No boat is the player's until one is bought.
        playerRacer = 0;
    }

    //////////////////////////////////////////////////////////
    // SCORE
    //////////////////////////////////////////////////////////
    final void initModeMenu() {
        menuCursor = 3;
        transitionTimer = 0;
        turnSeverity = 0;
        nearAngle = 0;

        engine.timeReset = true;

        engine.graphics.setColor(255, 255, 255);

        menuItems[1] = texts[29];
        menuItems[2] = texts[30];
        menuItems[3] = texts[31];
        menuItems[4] = texts[5];

        menuItemEnabled[1] = true;
        menuItemEnabled[2] = true;
        menuItemEnabled[3] = true;
        menuItemEnabled[4] = true;

        menuItemCount = 4;

        menuChoice = 0;
        raceIndex = 0;

        // Carica barche giocanti con seme fisso
        engine.random.setSeed(10L);
        for (int i = 1; i < racerCount; i++) {
            resetBoat(i, true);
        }
        engine.random.setSeed(System.currentTimeMillis());

        setLabel(20, 0, 6);

        exitRequested = 0;

        engine.canvas.releaseAll();
        engine.resetClock();
        engine.timeReset = true;
        playerRacer = 0;
    }

    // About demo: the stage panel builds the track of a random stage, and the camera follows one of the
    // computer's boats.
    final void prepareRace() {
        // Picks stage 1 to 15 and a viewed boat from 1 to racerCount - 1.
        stageNumber = engine.randomBelow(15) + 1;
        viewedRacer = engine.randomBelow(racerCount - 1) + 1;
    }

    /**
     * Choose stage to play, according to current difficulty
     */
    final void chooseStage() {
        // Scegli tipologia pista secondo la difficoltà
        if (raceCount == 1) {
            // A single race uses a random stage, aiAcceleration 18 + difficulty and 5 laps. Any
            // raceCount other than 1, 3 or 9 leaves the previous settings in place.
            stageNumber = engine.randomBelow(15) + 1;
            aiAcceleration = 18 + difficulty;
            raceLaps = 5;
        }
        else if (raceCount == 3) {
            // A three-race series uses a random stage, acceleration growing with raceIndex, and 4
            // laps.
            stageNumber = engine.randomBelow(15) + 1;
            aiAcceleration = 12 + difficulty + raceIndex;
            raceLaps = 4;
        }
        else if (raceCount == 9) {
            // In this mode the stage follows raceIndex instead of being random. The base phase is
            // capped at 16 before level is added. Example: raceIndex 5 and level 3 give min(18, 16)
            // + 3 = 19.
            stageNumber = raceIndex + 1;
            aiAcceleration = 13 + raceIndex;
            if (aiAcceleration > 16) aiAcceleration = 16;
            aiAcceleration += difficulty;
            raceLaps = 3;
        }
    }

    /**
     * Alloca l'oggetto slot con pointCount + 1 elementi
     * e faceCount + 1 righe da 7 valori ciascuna.
     * @param slot Posizione in riders
     * @param pointCount Elementi dell'oggetto
     * @param faceCount Righe dell'oggetto
     */
    final void allocMesh(int slot, int pointCount, int faceCount) {

        // Each call replaces the object stored at slot, so any previous vertices and faces
        // in that slot are discarded.
        riders[slot] = new Rider();

        // Arrays get one more slot than requested, so the valid point indices run from 0 to pointCount
        // and face indices from 0 to faceCount. The counts are cast to short, so the requested sizes
        // must stay below 32767.
        riders[slot].pointCount = (short) (pointCount + 1);
        riders[slot].faceCount = (short) (faceCount + 1);
        riders[slot].onScreen = new boolean[riders[slot].pointCount];
        riders[slot].enabled = new boolean[riders[slot].pointCount];
        riders[slot].xPositions = new short[riders[slot].pointCount];
        riders[slot].yPositions = new short[riders[slot].pointCount];
        riders[slot].zPositions = new short[riders[slot].pointCount];
        riders[slot].viewX = new short[riders[slot].pointCount];
        riders[slot].viewY = new short[riders[slot].pointCount];
        riders[slot].viewZ = new short[riders[slot].pointCount];
        riders[slot].screenX = new short[riders[slot].pointCount];
        riders[slot].screenY = new short[riders[slot].pointCount];
        riders[slot].faces = new int[riders[slot].faceCount][7];
    }

    final void initPauseScreen() {
        engine.startY = engine.centerY + 20;
        drawHeight = 4 + engine.startY;
        panelInset = 0;
        transitionTimer = 0;
        // repaintTop 0 makes the whole screen repaint, including the race HUD band.
        engine.repaintTop = 0;
        exitRequested = 0;
        engine.canvas.releaseAll();
        engine.resetClock();
        engine.timeReset = true;
    }

    final void initRace() {
        // chooseStage runs first, so raceLaps and aiAcceleration are set before any boat moves.
        chooseStage();
        quitAsked = false;
        // recordLap starts above any real lap, so the first finished lap becomes the record.
        // recordHolder 0 hides the record line.
        recordLap = 999999L;
        recordHolder = 0;
        transitionTimer = 0;
        engine.stopSound(1);
        if (engine.sprites[21] == null) {
            engine.loadSprite(21, "/pics/fondo_01/asf");
        }
        engine.showProgress = false;
        if (engine.sprites[8] == null) {
            engine.loadSprite(8, "/pics/acc/start");
            engine.loadFrameTable(8, "/pics/acc/start", 60);
        }
        // Clears the finishing order so that this race builds its own.
        for (int i = 1; i < racerCount; i++) {
            racerAtPlace[i] = 0;
        }
        // The track mesh gets one point per vertex column of the 13 window rows and one face per
        // face column (143 of each, plus one).
        allocMesh(trackMesh, gridColumns * windowRows, tileColumns * windowRows);
        centerRow = windowRows >> 1;
        rowOriginX[centerRow] = 0;
        rowOriginY[centerRow] = 0;
        rowOriginZ[centerRow] = 0;
        rowIndex = 0;
        while (rowIndex < windowRows) {
            // Each row height is 1500 plus 50 per unit returned by randomBelow for the half-row
            // range.
            rowLength[rowIndex] = (short) (1500 + engine.randomBelow(windowRows - centerRow) * 50);
            rowIndex++;
        }
        // Boats deeper than 25000 are not queued or projected.
        farClip = 25000;
        engine.graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
        engine.timeReset = true;
        engine.startY = engine.centerY + 35;
        drawHeight = 4 + engine.startY;
        // Projected points more than 9 screen widths or 8 screen heights from the view origin are
        // dropped.
        maxProjX = engine.startX + engine.screenWidth * 9;
        maxProjY = engine.startY + engine.screenHeight * 8;
        minProjX = engine.startX - engine.screenWidth * 9;
        minProjY = engine.startY - engine.screenHeight * 8;
        riders[trackMesh].worldX = 0;
        riders[trackMesh].worldY = 0;
        riders[trackMesh].worldZ = 0;
        // The camera mesh is a single point in slot 0.
        allocMesh(selectedRider, 1, 1);
        // The player starts 10 positions before the end of the track, so gridRows must be at
        // least 10 for the sectionAngle lookup to stay in range.
        racerSection[0] = (short) (gridRows - 10);
        // headingFine is kept at 16 times lateral, since lateral is derived with >> 4. The shifts
        // applied below preserve that ratio: 12800 = 800 << 4.
        headingFine[0] = -(sectionAngle[racerSection[0]] << 6);
        // Shifting the angle left by 6 multiplies it by 64, four for quarter degrees and 16 for
        // headingFine. For example, angle 30 gives headingFine -1920, heading -120 and racerYaw
        // -30, which cancels the section angle so trackAngle is 0.
        heading[0] = headingFine[0] >> 4;
        referenceHeading[0] = heading[0];
        racerDirection[0] = 1;
        // The camera orbits during the countdown, and runFrame switches it to mode 1 at startTicks
        // 40.
        cameraMode = 3;
        if (playerRacer == 4) {
            shownPlace = 5;
        } else {
            shownPlace = 4;
        }
        // Turns camera 0 by 800 heading units, 200 degrees of racerYaw, keeping headingFine at 16
        // times heading.
        headingFine[0] += 12800;
        heading[0] += 800;
        referenceHeading[0] = heading[0];
        cameraTimer = 10;
        advanceCar(0, 0, true);
        resultsTimer = 0;
        startTicks = 0;
        // Upgrade 1 lowers the damping and upgrade 3 raises it. For example, boat 1's levels 2 and
        // 2 give 35.
        steerDamping = 35 - racerUpgrades[playerRacer][1] + racerUpgrades[playerRacer][3];
        replayFrame = 0;
        resultsForced = false;
        hudDirty = true;
        for (int i = 1; i < racerCount; i++) {
            resetBoat(i, false);
        }
        // In the demo, initStory loads the banner text and the camera uses the trackside mode.
        if (demoMode) {
            initStory();
            cameraMode = 2;
        } else {
            racerControl[playerRacer] = PLAYER_STEERED;
        }
        // resultsTimer and finished are cleared again because resetBoat, initStory and resetCar run
        // between the first reset and this point.
        resultsTimer = 0;
        resultsForced = false;
        resetCar(0);
        cloudY = (engine.centerY >> 1) + 20;
        hudDirty = true;
        // One physics step runs before the first frame, so headings, local positions and
        // previousSpeed are all derived.
        for (int boat = 1; boat < racerCount; boat++) {
            previousSpeed[boat] = racerSpeed[boat];
            updateSteering(boat);
            updateBoat(boat);
        }
        // The camera starts five sections behind the player's boat.
        racerSection[0] = (short) (racerSection[playerRacer] - 5);
        setLabel(20, 0, 11);
        // Applies the current volume to the engine loop, channel 3, the start sound and the crash
        // sound.
        engine.setVolume(2, engine.volume);
        engine.setVolume(3, engine.volume);
        engine.setVolume(5, engine.volume);
        engine.setVolume(6, engine.volume);
        exitRequested = 0;
        engine.canvas.releaseAll();
        engine.resetClock();
        engine.timeReset = true;
    }

    final void updateHeading() {
        // Stores the camera yaw's cosine and sine for transformMesh, and clears the draw queue
        // before the screen queues its meshes.
        panelSpeed = engine.cosDeg(racerYaw[0]);
        totalBonus = engine.sinDeg(racerYaw[0]);
        queueLength = 0;
    }

    final void initSpareView() {
        if (engine.sprites[21] == null) {
            engine.loadSprite(21, "/pics/fondo_01/asf");
        }
        if (engine.sprites[83] == null) {
            engine.loadSprite(83, "/pics/acc/sparebar");
        }
        if (engine.sprites[84] == null) {
            engine.loadSprite(84, "/pics/acc/sparebarb");
        }
        if (engine.sprites[85] == null) {
            engine.loadSprite(85, "/pics/acc/spareicon");
            engine.loadFrameTable(85, "/pics/acc/spareicon", 75);
        }
        transitionTimer = 0;
        // Resets every boat without touching its upgrades, so the shop shows the stats set by the
        // menu.
        for (int i = 1; i < racerCount; i++) {
            resetBoat(i, false);
        }
        nearClip = 1000;
        farClip = 25000;
        engine.startY = engine.screenHeight - 95;
        drawHeight = 4 + engine.startY;
        engine.projScaleX = 7000;
        engine.projScaleY = 7000;
        cameraEaseShift = 2;
        shopCursor = 0;
        // With shopCursor 0 all three camera angles start at 120. updateBoatMenu then moves them
        // toward the selected boat.
        cameraZ = shopCursor * 45 + 90 + 30;
        cameraY = cameraZ;
        cameraX = cameraY;
        // The camera starts far away with cameraEaseShift 2, so it flies in by a quarter step per
        // frame until updateBoatMenu sets the shift to 0.
        localX[0] = -5000;
        racerHeight[0] = 1000;
        localZ[0] = -5000;
        racerYaw[0] = engine.wrapIndex(cameraY + 180, 360);
        maxProjX = engine.startX + engine.screenWidth * 9;
        maxProjY = engine.startY + engine.screenHeight * 8;
        minProjX = engine.startX - engine.screenWidth * 9;
        minProjY = engine.startY - engine.screenHeight * 8;
        setLabel(20, 0, 10);
        exitRequested = 0;
        engine.canvas.releaseAll();
        engine.resetClock();
        engine.timeReset = true;
    }

    final void initStageMenu() {
        menuCursor = 1;
        transitionTimer = 0;
        turnSeverity = 0;
        nearAngle = 0;
        engine.timeReset = true;
        engine.graphics.setColor(255, 255, 255);
        // The stage shows as stageNumber + 1.
        menuItems[1] = texts[8] + " " + (stageNumber + 1);
        menuItemEnabled[1] = true;
        menuItems[2] = texts[27];
        menuItemEnabled[2] = true;
        menuItems[3] = texts[5];
        menuItemEnabled[3] = true;
        menuItemCount = 3;
        menuChoice = 0;
        transitionTimer = 0;
        // Carica barche giocanti con seme fisso
        engine.random.setSeed(10L);
        for (int i = 1; i < racerCount; i++) {
            resetBoat(i, true);
        }
        engine.random.setSeed(System.currentTimeMillis());
        setLabel(20, 0, 6);
        exitRequested = 0;
        engine.canvas.releaseAll();
        engine.resetClock();
        engine.timeReset = true;
        playerRacer = 0;
    }

    final void initBoxScene() {
        if (engine.sprites[83] == null) {
            engine.loadSprite(83, "/pics/acc/sparebar");
        }
        if (engine.sprites[84] == null) {
            engine.loadSprite(84, "/pics/acc/sparebarb");
        }
        if (engine.sprites[85] == null) {
            engine.loadSprite(85, "/pics/acc/spareicon");
            engine.loadFrameTable(85, "/pics/acc/spareicon", 75);
        }
        // The passing boat is two indices after the player, wrapping within 1 to racerCount - 1.
        // For example, player 3 gives 5 and player 8 gives 2, so it is never the player's boat.
        passingBoat = engine.wrapIndex(1 + playerRacer, racerCount - 1) + 1;
        resetBoat(playerRacer, false);
        resetBoat(passingBoat, false);
        // The passing boat starts at x 3000. updateGarage moves it on before testing x > 3000, so
        // it is sent back on the next drawn frame.
        posX[passingBoat] = 3000;
        posY[passingBoat] = 0;
        posZ[passingBoat] = -2000;
        heading[passingBoat] = -360;
        racerMaxSpeed[passingBoat] = (short) (300 + engine.randomBelow(10) * 10);
        riders[racerMesh[passingBoat]].yaw = -90;
        engine.loadSprite(25, "/pics/fondo_01/box_exit");
        engine.loadSprite(27, "/pics/fondo_01/box_side");
        engine.loadSprite(28, "/pics/fondo_01/box");
        // Modello del box: vertici e facce
        allocMesh(boxMesh, 19, 16);
        setPoint(boxMesh, 1, 1000, 900, -1000);
        setPoint(boxMesh, 2, -1000, 900, -1000);
        setPoint(boxMesh, 3, -1000, 900, 1000);
        setPoint(boxMesh, 4, 1000, 900, 1000);
        setPoint(boxMesh, 5, 1000, 0, -1000);
        setPoint(boxMesh, 6, -1000, 0, -1000);
        setPoint(boxMesh, 7, -1000, 0, 1000);
        setPoint(boxMesh, 8, 1000, 0, 1000);
        setPoint(boxMesh, 9, 500, 800, 0);
        setPoint(boxMesh, 10, -500, 800, 0);
        setPoint(boxMesh, 14, 500, 900, 0);
        setPoint(boxMesh, 15, 700, 0, 700);
        setPoint(boxMesh, 19, -700, 0, -500);
        setShapeRow(boxMesh, 0, -1, 4, 3, 2, 1, engine.packRgb(255, 255, 0), 1);
        setShapeRow(boxMesh, 1, -1, 5, 6, 7, 8, 0, 0);
        setShapeRow(boxMesh, 2, 2, 2, 3, 7, 6, 27, 1);
        setShapeRow(boxMesh, 3, -2, 1, 2, 6, 5, 28, 1);
        setShapeRow(boxMesh, 4, 2, 4, 1, 5, 8, 28, 1);
        setShapeRow(boxMesh, 5, 2, 3, 4, 8, 7, 25, 1);
        setShapeRow(boxMesh, 6, -1, 11, 11, 12, 12, engine.packRgb(50, 50, 50), 1);
        setShapeRow(boxMesh, 7, -1, 12, 12, 13, 13, engine.packRgb(50, 50, 50), 1);
        setShapeRow(boxMesh, 8, -1, 13, 13, 14, 14, engine.packRgb(50, 50, 50), 1);
        setShapeRow(boxMesh, 9, -7, 9, 9, 9, 9, 26, 1);
        setShapeRow(boxMesh, 10, -7, 10, 10, 10, 10, 26, 1);
        setShapeRow(boxMesh, 11, -7, 15, 15, 15, 15, 27, 1);
        setShapeRow(boxMesh, 12, -7, 16, 16, 16, 16, 27, 1);
        setShapeRow(boxMesh, 13, -7, 17, 17, 17, 17, 27, 1);
        setShapeRow(boxMesh, 14, -7, 18, 18, 18, 18, 27, 1);
        setShapeRow(boxMesh, 15, -7, 19, 19, 19, 19, 27, 1);
        nearClip = 500;
        farClip = 25000;
        engine.startY = engine.screenHeight - 95;
        drawHeight = 4 + engine.startY;
        engine.projScaleX = 7000;
        engine.projScaleY = 7000;
        maxProjX = engine.startX + engine.screenWidth * 9;
        maxProjY = engine.startY + engine.screenHeight * 8;
        minProjX = engine.startX - engine.screenWidth * 9;
        minProjY = engine.startY - engine.screenHeight * 8;
        // The player's boat sits at the origin, facing heading 0.
        posX[playerRacer] = 0;
        posY[playerRacer] = 0;
        posZ[playerRacer] = 0;
        heading[playerRacer] = 0;
        riders[boxMesh].worldX = 0;
        riders[boxMesh].worldY = 0;
        riders[boxMesh].worldZ = 0;
        shopCursor = 0;
        // The garage camera starts at angle 15, with cameraY and cameraX slightly ahead.
        cameraZ = shopCursor * 90 + 15;
        cameraY = cameraZ + 15;
        cameraX = cameraY + 15;
        transitionTimer = 0;
        setLabel(20, 0, 12);
        // Avvia la musica, al massimo 10 tentativi
        for (int i = 0; !engine.isPlaying(1) &
                engine.volume > 0 &
                i < 10; ++i) {
            engine.playSound(1, 1, engine.volume, 100);
            pause(100);
        }
        exitRequested = 0;
        engine.canvas.releaseAll();
        engine.resetClock();
        engine.timeReset = true;
    }

    final void showPopup(int centerX, int centerY, int boxWidth, int boxHeight, int countdown) {
        // Records the box where drawSplash scatters its circles, and starts the countdown. A
        // countdown of 8 gives 9 drawn frames (8 down to 0) before transitionTimer reaches -1, the
        // value at which screens act.
        this.popupWidth = boxWidth;
        this.popupHeight = boxHeight;
        circleX[0] = centerX - (this.popupWidth >> 1);
        circleY[0] = centerY - (this.popupHeight >> 1);
        this.transitionTimer = countdown;
    }

    final void setLabel(int duration, int labelStart, int labelIndex) {
        this.shopRow = labelStart;
        this.bubbleMessage = labelIndex;
        // Divide il testo nella parte che entra in bubbleWrapWidth e nel resto
        String left = engine.trimToWidth(storyLines[this.bubbleMessage], bubbleWrapWidth);
        String right = storyLines[this.bubbleMessage].substring(left.length(), storyLines[this.bubbleMessage].length());
        // labelStart becomes the portrait overlay offset, and duration is how many frames the
        // bubble stays.
        this.talkTimer = duration;
        bubbleLine1 = left;
        bubbleLine2 = right;
    }

    final void initStory() {
        helpLines = new String[100];
        engine.canvas.releaseAll();
        engine.setFontStyle(0, 0, 8);
        // Lines of textFile are wrapped to the screen width minus 20, for the credits scroll and
        // the demo banners.
        engine.wrapLines(textFile, -1, -1, helpLines, 0, engine.screenWidth - 20);
        // Starting at line -5 lets the text scroll in from below.
        topLine = -5;
        panelTarget = 0;
        panelInset = engine.screenWidth << 1;
        exitRequested = 0;
        transitionTimer = 0;
        // The visible line count fills the space under title sprite 4 at 10 pixels per line, with
        // a minimum of 3.
        visibleLines = (engine.screenHeight - engine.imageHeight(4) - 10) / 10;
        if (visibleLines < 3) {
            visibleLines = 3;
        }
        engine.canvas.releaseAll();
        engine.resetClock();
        engine.timeReset = true;
    }

    final void runLogoIntro() {
        if (canvas.screenInitDone == 0) {
            initLogoIntro();
            canvas.screenInitDone = 1;
        }
        // Each call advances the intro by 2 ticks and ends with a 100 ms sleep. introTimer passes
        // 80 after 41 calls, roughly four seconds.
        introTimer += 2;
        // The switch to the menu state is made while this call still draws its frame.
        if (introTimer > 80) {
            engine.timeReset = true;
            canvas.state = 2;
            canvas.screenState = 1;
            canvas.screenInitDone = 0;
        }
        if (engine.timeReset) {
            engine.graphics.setColor(245, 245, 245);
            engine.graphics.fillRect(0, 0, engine.screenWidth, engine.screenHeight);
            engine.drawSpriteAt(2, engine.centerX, engine.centerY, engine.spriteAnchor);
            engine.graphics.setColor(205, 205, 205);
            engine.graphics.drawRect(5, 5, engine.screenWidth - 10, engine.screenHeight - 10);
            if (introTimer > 10) {
                // Riflesso che scorre sul logo
                int logoX = engine.centerX - (engine.imageWidth(2) >> 1) + ((introTimer - 15) * engine.imageWidth(2) >> 3);
                int logoY = engine.centerY - (engine.imageHeight(2) >> 1);
                engine.pushClip();
                engine.graphics.setClip(engine.centerX - (engine.imageWidth(2) >> 1), engine.centerY - (engine.imageHeight(2) >> 1),
                        engine.imageWidth(2), engine.imageHeight(2));
                engine.graphics.setColor(225, 225, 225);
                engine.drawShape(0, logoX - 1, logoY + 4, logoX - (engine.imageHeight(2) >> 1) - 1, logoY + engine.imageHeight(2) - 2);
                engine.graphics.setColor(255, 255, 255);
                engine.drawShape(0, logoX, logoY + 4, logoX - (engine.imageHeight(2) >> 1), logoY + engine.imageHeight(2) - 2);
                engine.graphics.setColor(225, 225, 225);
                engine.drawShape(0, logoX + 1, logoY + 4, logoX - (engine.imageHeight(2) >> 1) + 1, logoY + engine.imageHeight(2) - 2);
                engine.popClip();
                // bonusCounter is reused as a fade step, taking the caption from white toward dark
                // blue over the next 49 ticks.
                bonusCounter = introTimer - 10;
                if (bonusCounter < 49) {
                    engine.graphics.setColor(255 - bonusCounter * 5, 255 - bonusCounter * 5, 255 - bonusCounter * 3);
                } else {
                    engine.graphics.setColor(16, 41, 107);
                }
                engine.setFontStyle(64, 1, 8);
                engine.drawText(0, engine.centerX + (engine.imageWidth(2) >> 1), engine.centerY - (engine.imageHeight(2) >> 2) - engine.lineHeight, "", 0);
                engine.setFontStyle(64, 0, 8);
                engine.drawText(0, engine.centerX + (engine.imageWidth(2) >> 3) + 1, engine.centerY + (engine.imageHeight(2) >> 1) + (engine.lineHeight >> 1) + 1, "games", 1);
                engine.drawText(0, engine.centerX + (engine.imageWidth(2) >> 3), engine.centerY + (engine.imageHeight(2) >> 1) + (engine.lineHeight >> 1) + 1, "games", 1);
                engine.drawShape(0, engine.centerX - (engine.imageWidth(2) >> 1), engine.centerY + (engine.imageHeight(2) >> 1) + engine.lineHeight + 1,
                        engine.centerX + (engine.imageWidth(2) >> 3) - 2, engine.centerY + (engine.imageHeight(2) >> 1) + engine.lineHeight + 1);
            }
            if (introTimer > 30) {
                // After tick 30 the second caption fades from white to grey 150.
                bonusCounter = introTimer - 30;
                if (bonusCounter < 43) {
                    engine.graphics.setColor(255 - bonusCounter * 3, 255 - bonusCounter * 3, 255 - bonusCounter * 3);
                } else {
                    engine.graphics.setColor(150, 150, 150);
                }
                engine.setFontStyle(64, 0, 8);
                engine.drawText(0, engine.centerX, engine.screenHeight - (engine.lineHeight << 1), "www.studio.example", 0);
            }
        }
        engine.updateTiming(100);
    }

  final void handleLanguageMenu(int msEnabled, boolean multiplayer) {
    if (this.canvas.screenInitDone == 0) {
        loadLanguages();
        this.canvas.screenInitDone = 1;
    }
    if (this.engine.timeReset) {
        // languageWheelRadius is only set here when the screen is wider than tall, so it is the circle
        // radius scale. Otherwise it keeps its earlier value.
        if (this.engine.screenHeight < this.engine.screenWidth) this.languageWheelRadius = this.engine.screenHeight;
        this.engine.graphics.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);
        this.engine.drawSpriteAt(3, this.engine.centerX, this.engine.centerY, this.engine.spriteAnchor);
        // At rest, the current language's icon ends at angle 90, below the centre. For example,
        // with three languages and language 2, the target is 30, and that icon's angle is -30 +
        // 120 = 90.
        this.languageWheelTarget = ((360 * (this.engine.language - 1)) / this.engine.languageCount) - 90;
        // The wheel turns 10 degrees per frame while more than 20 away, 5 while more than 10 away,
        // then 1.
        if (this.engine.abs(this.languageWheelAngle - this.languageWheelTarget) > 20) {
            this.languageWheelAngle -= this.engine.sign(this.languageWheelAngle - this.languageWheelTarget) * 10;
        } else if (this.engine.abs(this.languageWheelAngle - this.languageWheelTarget) > 10) {
            this.languageWheelAngle -= this.engine.sign(this.languageWheelAngle - this.languageWheelTarget) * 5;
        } else if (this.engine.abs(this.languageWheelAngle - this.languageWheelTarget) > 0) {
            this.languageWheelAngle -= this.engine.sign(this.languageWheelAngle - this.languageWheelTarget);
        }
        // The selected icon wobbles around a circle of about 2 pixels, advancing 30 degrees per
        // frame.
        this.wobblePhase += 30;
        this.wobblePhase = this.engine.wrapIndex(this.wobblePhase, 360);
        this.wobbleX = this.engine.cosDeg(this.wobblePhase) >> 6;
        this.wobbleY = this.engine.sinDeg(this.wobblePhase) >> 6;
        for (int i = 1; i <= this.engine.languageCount; i++) {
            this.iconAngle = this.engine.wrapIndex(-this.languageWheelAngle + (360 * (i - 1)) / this.engine.languageCount, 360);
            this.engine.graphics.setColor(140, 140, 140);
            if (i == this.engine.language) {
                // An icon sits at radius languageWheelRadius / 4 on the scaled cosine and sine, so
                // a radius of 176 gives 44 pixels.
                this.engine.drawIcon(this.languageIcons[i], this.engine.centerX + ((this.engine.cosDeg(this.iconAngle) * this.languageWheelRadius) >> 9) - 7 + this.wobbleX, this.engine.centerY + ((this.engine.sinDeg(this.iconAngle) * this.languageWheelRadius) >> 9) + this.wobbleY, 3 + (this.wobbleX >> 1));
                this.engine.setFontStyle(0, 1, 8);
                this.engine.graphics.setColor(250, 250, 250);
                this.engine.drawText(0, 5, this.engine.screenHeight - 8, this.softLabels[i], 1);
                this.engine.setFontStyle(0, 1, 0);
            } else {
                this.engine.drawIcon(this.languageIcons[i], (this.engine.centerX + ((this.engine.cosDeg(this.iconAngle) * this.languageWheelRadius) >> 9)) - 7, (this.engine.centerY + ((this.engine.sinDeg(this.iconAngle) * this.languageWheelRadius) >> 9)) - 3, 3);
            }
        }
        this.engine.graphics.setColor(250, 250, 250);
        this.engine.setFontStyle(0, 1, 16);
        this.bonusCounter = (this.engine.screenHeight - (this.engine.screenHeight >> 2)) + this.engine.textPadding;
        this.engine.drawText(1, this.engine.centerX, this.bonusCounter, this.languageNames[this.engine.language], 0);
        this.engine.graphics.setColor(200, 200, 255);
        this.engine.drawRoundShape(3, 3, 3, this.engine.screenWidth - 6, this.engine.screenHeight - 6, 8, 8);
    }
    // Wrapping from the first language to the last shifts both angles by 360, so the wheel keeps
    // turning the short way instead of spinning back.
    if (this.canvas.isLeftHeld() | this.canvas.isUpHeld()) {
        this.engine.timeReset = true;
        this.canvas.releaseUp();
        this.canvas.releaseLeft();
        this.engine.language--;
        if (this.engine.language < 1) {
            this.engine.language = this.engine.languageCount;
            this.languageWheelTarget += 360;
            this.languageWheelAngle += 360;
        }
    }
    if (this.canvas.isRightHeld() | this.canvas.isDownHeld()) {
        this.engine.timeReset = true;
        this.canvas.releaseDown();
        this.canvas.releaseRight();
        this.engine.language++;
        if (this.engine.language > this.engine.languageCount) {
            this.engine.language = 1;
            this.languageWheelTarget -= 360;
            this.languageWheelAngle -= 360;
        }
    }
    // Confirming loads the chosen language's text table and moves to state 4.
    if (this.canvas.isFireHeld() | this.canvas.isKeyHeld(Canvas.KEY_NUM5)) {
        this.engine.timeReset = true;
        this.canvas.releaseRight();
        this.canvas.state = 4;
        this.canvas.screenInitDone = 0;
        this.engine.wrapLines(new StringBuffer().append("/lang0").append(this.engine.language).append(".txt").toString(), -1, -1, this.texts, 0, 320);
    }
    this.engine.updateTiming(100);
  }

  final void loadCarSprites() {
    this.engine.customLoad = true;
    this.engine.loadPalette("/pics/cars/moto2.pal");
    // The first tint is applied while customLoad is set and before reloadFile is turned on,
    // so image 10 is loaded with it. Each later tint recolours the same base image into slots 11
    // to 17.
    tintPalette(28, 196, 255, 0);
    this.engine.loadSprite(10, "/pics/cars/moto2");
    this.engine.reloadFile = true;
    tintPalette(255, 60, 30, 0);
    this.engine.loadSprite(11, "/pics/cars/moto2");
    tintPalette(60, 250, 60, 0);
    this.engine.loadSprite(12, "/pics/cars/moto2");
    tintPalette(250, 200, 0, 0);
    this.engine.loadSprite(13, "/pics/cars/moto2");
    tintPalette(200, 200, 200, 0);
    this.engine.loadSprite(14, "/pics/cars/moto2");
    tintPalette(250, 140, 220, 0);
    this.engine.loadSprite(15, "/pics/cars/moto2");
    tintPalette(100, 100, 100, 0);
    this.engine.loadSprite(16, "/pics/cars/moto2");
    tintPalette(250, 150, 30, 0);
    this.engine.loadSprite(17, "/pics/cars/moto2");
    this.engine.reloadFile = false;
    this.engine.loadFrameTable(10, "/pics/cars/moto", 1);
    this.engine.reloadFile = true;
    this.engine.customLoad = false;
    // Slots 11 to 17 hold tinted copies of one base image, and each is marked with 1 in
    // frameStart.
    this.engine.frameStart[11] = 1;
    this.engine.frameStart[12] = 1;
    this.engine.frameStart[13] = 1;
    this.engine.frameStart[14] = 1;
    this.engine.frameStart[15] = 1;
    this.engine.frameStart[16] = 1;
    this.engine.frameStart[17] = 1;
  }

  final void loadKeyBindings() {
    // Defaults bind keys 1, 4, 5, 6 and 5, so left and the special action share key 5 until the
    // player rebinds them.
    this.keyAccelerate = Canvas.KEY_NUM1;
    this.keyBrake = Canvas.KEY_NUM4;
    this.keyLeft = Canvas.KEY_NUM5;
    this.keyRight = Canvas.KEY_NUM6;
    this.keySpecial = Canvas.KEY_NUM5;
    this.engine.openRecordStore("Keys");
    this.keyNames[1] = this.canvas.getKeyName(this.keyAccelerate);
    this.keyNames[2] = this.canvas.getKeyName(this.keyBrake);
    this.keyNames[3] = this.canvas.getKeyName(this.keyLeft);
    this.keyNames[4] = this.canvas.getKeyName(this.keyRight);
    this.keyNames[5] = this.canvas.getKeyName(this.keySpecial);
    // This is a reference comparison with a literal, which matches only when readRecordText returns
    // the same interned "null" string. On that path the method returns before closeStore runs.
    if (this.engine.readRecordText(1) == "null") {
        return;
    }
    // stored key codes are offset by 256
    int newKey = 0;
    try {
        // saveKeys stores each code plus 256, so subtracting 256 restores it. For example,
        // KEY_NUM1, 49, is stored as 305.
        newKey = Integer.parseInt(this.engine.readRecordText(1)) - 256;
    } catch (Exception e) {
    }
    if (newKey > -255) this.keyAccelerate = newKey;
    try {
        newKey = Integer.parseInt(this.engine.readRecordText(2)) - 256;
    } catch (Exception e) {
    }
    if (newKey > -255) this.keyBrake = newKey;
    try {
        newKey = Integer.parseInt(this.engine.readRecordText(3)) - 256;
    } catch (Exception e) {
    }
    if (newKey > -255) this.keyLeft = newKey;
    try {
        newKey = Integer.parseInt(this.engine.readRecordText(4)) - 256;
    } catch (Exception e) {
    }
    if (newKey > -255) this.keyRight = newKey;
    try {
        newKey = Integer.parseInt(this.engine.readRecordText(5)) - 256;
    } catch (Exception e) {
    }
    if (newKey > -255) this.keySpecial = newKey;
    this.engine.closeStore();
    this.keyNames[1] = this.canvas.getKeyName(this.keyAccelerate);
    this.keyNames[2] = this.canvas.getKeyName(this.keyBrake);
    this.keyNames[3] = this.canvas.getKeyName(this.keyLeft);
    this.keyNames[4] = this.canvas.getKeyName(this.keyRight);
    this.keyNames[5] = this.canvas.getKeyName(this.keySpecial);
  }

  final void drawLoadingScreen() {
    if (this.canvas.screenInitDone == 0) {
        // startLevel prepares the art and, when required, the track, once per visit.
        startLevel();
        this.canvas.screenInitDone = 1;
    }
    if (this.engine.timeReset) {
        this.engine.graphics.setColor(0);
        this.engine.graphics.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);
        this.engine.drawSpriteAt(3, this.engine.centerX, this.engine.centerY, this.engine.spriteAnchor);
        this.engine.graphics.setColor(200, 200, 255);
        this.engine.drawRoundShape(3, 3, 3, this.engine.screenWidth - 6, this.engine.screenHeight - 6, 8, 8);
        // The wave band is clipped to 110 - panelInset pixels high and stays centred as
        // panelInset shrinks.
        this.engine.graphics.setClip(0, (this.engine.startY - 75) + (this.panelInset >> 1), this.engine.screenWidth, 110 - this.panelInset);
        drawWaves();
        this.engine.graphics.setColor(255, 255, 255);
        this.engine.drawShape(1, -1, (this.engine.startY - 74) + (this.panelInset >> 1), this.engine.screenWidth + 2, 108 - this.panelInset);
        this.engine.graphics.setColor(255, 255, 255);
        this.engine.graphics.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);
        this.engine.setFontStyle(0, 1, 8);
        // The race counter and the difficulty appear only for a series race outside the demo.
        if (this.menuFrame == 1 & !this.demoMode) {
            this.engine.drawText(1, 5 + this.panelInset, this.engine.startY - 73, new StringBuffer().append(this.texts[11]).append(" ").append(this.raceIndex + 1).append("/").append(this.raceCount).toString(), 1);
            this.engine.drawText(1, 5 + this.panelInset, this.engine.startY + 18 + this.engine.textPadding, new StringBuffer().append(this.texts[7]).append(":").append(this.difficulty).toString(), 1);
        }
        // Halving panelInset on each drawn frame slides the texts in from the right. For example,
        // 352 becomes 176, 88 and so on.
        this.panelInset >>= 1;
        this.engine.setFontStyle(0, 1, 8);
        this.engine.graphics.setColor(255, 255, 255);
        this.engine.drawText(1, (this.engine.screenWidth - this.panelInset) - 5, this.engine.startY + 18 + this.engine.textPadding, this.texts[9], -1);
        fadeVolume(1);
    }
    this.engine.updateTiming(100);
    // After 6 further ticks, the intro hands control on by clearing transition and statusSplitY.
    if (this.loadingTicks > 5) {
        this.canvas.screenState = 0;
        this.canvas.screenInitDone = 0;
    } else {
        // loadingTicks counts calls from 0, so the seventh call moves on.
        this.loadingTicks++;
    }
  }

  final int readSetting(String name, int defaultValue) {
    this.engine.openRecordStore(name);
    // If the record reads as "null", the method returns the default without calling closeStore. A
    // value that is not a number throws NumberFormatException from parseInt.
    if (this.engine.readRecordText(1) == "null") {
        return defaultValue;
    }
    int value = Integer.parseInt(this.engine.readRecordText(1));
    this.engine.closeStore();
    return value;
  }

  final void tintPalette(int red, int green, int blue, int mode) {
    if (mode == 0) {
        // Mode 0 writes the four shades used by the boat images, and any other mode writes entries
        // 4 and 9 to 14 in seven steps from a third of the colour to all of it.
        this.engine.setPaletteEntry(0, red * 2 / 7, green * 2 / 7, blue * 2 / 7);
        this.engine.setPaletteEntry(1, red * 3 / 6, green * 3 / 6, blue * 3 / 6);
        this.engine.setPaletteEntry(2, red * 4 / 5, green * 4 / 5, blue * 4 / 5);
        this.engine.setPaletteEntry(3, red * 5 / 5, green * 5 / 5, blue * 5 / 5);
        return;
    }
    this.engine.setPaletteEntry(4, red * 4 / 12, green * 4 / 12, blue * 4 / 12);
    this.engine.setPaletteEntry(9, red * 5 / 12, green * 5 / 12, blue * 5 / 12);
    this.engine.setPaletteEntry(10, red * 6 / 11, green * 6 / 11, blue * 6 / 11);
    this.engine.setPaletteEntry(11, red * 7 / 11, green * 7 / 11, blue * 7 / 11);
    this.engine.setPaletteEntry(12, red * 8 / 10, green * 8 / 10, blue * 8 / 10);
    this.engine.setPaletteEntry(13, red * 9 / 10, green * 9 / 10, blue * 9 / 10);
    this.engine.setPaletteEntry(14, red * 10 / 10, green * 10 / 10, blue * 10 / 10);
  }

  // Adds the given offsets to the first 16 palette entries, clamped to 0..255.
  final void shiftPalette(int deltaRed, int deltaGreen, int deltaBlue) {
    for (int index = 0; index <= 15; index++) {
        // Palette bytes are masked with 0xff because Java bytes are signed. For example, 250 + 20
        // is clamped to 255.
        int red = (this.engine.palette[index * 3 + 0] & 0xff) + deltaRed;
        int green = (this.engine.palette[index * 3 + 1] & 0xff) + deltaGreen;
        int blue = (this.engine.palette[index * 3 + 2] & 0xff) + deltaBlue;
        if (red > 255) {
            red = 255;
        }
        if (green > 255) {
            green = 255;
        }
        if (blue > 255) {
            blue = 255;
        }
        if (red < 0) {
            red = 0;
        }
        if (green < 0) {
            green = 0;
        }
        if (blue < 0) {
            blue = 0;
        }
        this.engine.setPaletteEntry(index, red, green, blue);
    }
  }

  // Generates the track segments from the given seed; the heading is kept in fixed point (<< 10).
  final void buildTrack(int seed) {
    this.engine.wrapIndex(seed, 4);
    // The same seed always gives the same track, because every randomBelow call below comes from
    // this seed in a fixed order.
    this.engine.random.setSeed(seed * 33);
    int heading = 0;
    int turn = 0;
    int targetLeft = 0;
    int targetRight = 0;
    int leftWidth = 0;
    int rightWidth = 0;
    int tilt = 0;
    int finalHeading = 0;
    this.centerRow = this.windowRows >> 1;
    for (int segment = 0; segment < this.gridRows; segment++) {
        // The heading is kept shifted left by 10, so turn adds fractions of a degree. The
        // whole-degree part is wrapped into 0 to 359 and becomes this segment's angle.
        int segmentAngle = (heading = this.engine.wrapIndex(heading + turn >> 10, 360) << 10) >> 10;
        // Segment 0 keeps angle, tilt and height 0, which matches the heading the loop starts
        // with.
        if (segment > 0) {
            this.sectionAngle[segment] = (short) segmentAngle;
            this.sectionTilt[segment] = (short) tilt;
            this.sectionHeight[segment] = 0;
        }
        // Vertex columns across a section: 1 and 7 are the bank tops at height 100, 2 and 6 the
        // water edges, 3 and 5 the water at ±1050, 4 the centre, 8 and 9 the outer points and 10
        // the obstacle. Extra width moves the banks out by 16 per unit. For example, width 138
        // puts vertex 1 at -3508.
        setVertex(segment, 1, -1300 - (leftWidth << 4), 100, 0);
        setVertex(segment, 4, 0, 0, 0);
        if (turn == 0) {
            setVertex(segment, 2, -1100 - (leftWidth << 4), 0, 0);
            setVertex(segment, 3, -1050, 0, 0);
            setVertex(segment, 5, 1050, 0, 0);
            setVertex(segment, 6, 1100 + (rightWidth << 4), 0, 0);
        } else {
            // On curved segments the water edges move 25 further out and rise by 10.
            setVertex(segment, 2, -1125 - (leftWidth << 4), 10, 0);
            setVertex(segment, 3, -1050, 0, 0);
            setVertex(segment, 5, 1050, 0, 0);
            setVertex(segment, 6, 1125 + (rightWidth << 4), 10, 0);
        }
        setVertex(segment, 7, 1300 + (rightWidth << 4), 100, 0);
        setVertex(segment, 8, -1700 - (leftWidth << 4), 100, 0);
        setVertex(segment, 9, 1700 + (rightWidth << 4), 100, 0);
        if (segment > 0) {
            // Vertex 10 uses the obstacleX chosen on an earlier odd segment.
            setVertex(segment, 10, this.obstacleX, 0, 0);
        }
        if (segment > 0) {
            // rotate this segment's vertices by the previous segment's angle and tilt
            for (int vertex = 1; vertex < this.gridColumns; vertex++) {
                // Each vertex goes through rotatePoint using the previous segment's angle and
                // tilt. The rotated result is read back from rotatedX, rotatedY and rotatedZ, so those
                // three fields are overwritten for every vertex.
                rotatePoint(this.vertexX[segment][vertex], this.vertexY[segment][vertex], this.vertexZ[segment][vertex], 0, 0, 0, 0, this.sectionAngle[segment - 1], this.sectionTilt[segment - 1]);
                this.vertexX[segment][vertex] = (short) this.rotatedX;
                this.vertexY[segment][vertex] = (short) this.rotatedY;
                this.vertexZ[segment][vertex] = (short) this.rotatedZ;
            }
        }
        this.faceColumn = 1;
        // Every face from 1 to tileColumns - 1 is first reset to type -1. Faces that are not set
        // again below therefore keep no data from a previous build.
        while (this.faceColumn < this.tileColumns) {
            setFace(segment, this.faceColumn, -1, 0, 0, 0, 0, 0, 0);
            this.faceColumn++;
        }
        // Faces 1 and 2 are the banks, joining this row to the next one through + gridColumns.
        // Faces 3 and 4 are type 7 objects from slot 24, standing at the two water points. A type
        // 7 face repeats one vertex, because it is drawn as a single scaled tile.
        setFace(segment, 1, 5, 1 + this.gridColumns, 2 + this.gridColumns, 2, 1, F_GRASS + this.engine.randomBelow(2), 0);
        setFace(segment, 2, 6, 6 + this.gridColumns, 7 + this.gridColumns, 7, 6, F_GRASS + this.engine.randomBelow(2), 0);
        setFace(segment, 3, 7, 3, 3, 3, 3, 24, 0);
        setFace(segment, 4, 7, 5, 5, 5, 5, 24, 0);
        // Bank-top objects from slot 25 stand on even segments, or on every segment when
        // denseBankObjects is set. One such segment in ten also gets the slot 28 obstacle, when
        // the theme has that art.
        if (segment % 2 == 0 | this.denseBankObjects) {
            setFace(segment, 8, 7, 1, 1, 1, 1, 25, 0);
            setFace(segment, 9, 7, 7, 7, 7, 7, 25, 0);
            if (this.engine.randomBelow(10) == 0 & this.object28Art != 0) {
                setFace(segment, 10, 7, 10, 10, 10, 10, 28, 0);
            }
            // This result is not kept, but the call still takes a value from the seeded sequence,
            // so every later choice in the track depends on it.
            this.engine.randomBelow(5);
            if (segment == 0) {
                // Segment 0 gets a flat light grey quad across the water between columns 3 and 5.
                setFace(segment, 5, 1, 3 + this.gridColumns, 5 + this.gridColumns, 5, 3, this.engine.packRgb(200, 200, 200), 0);
            }
        } else {
            // This is only reached on odd segments when denseBankObjects is false. It sets the x of vertex
            // 10 for the following segments, to a multiple of 100 from -500 to 400.
            this.obstacleX = (this.engine.randomBelow(10) - 5) * 100;
        }
        // Outer objects from slot 26 stand on every third segment, or on every segment when
        // denseOuterObjects is set.
        if (segment % 3 == 0 | this.denseOuterObjects) {
            setFace(segment, 6, 7, 8, 8 + this.gridColumns, 8, 8, 26, 0);
            setFace(segment, 7, 7, 9, 9 + this.gridColumns, 9, 9, 26, 0);
        }
        // Tilt and widths ease a quarter of the way plus one toward their targets on each segment.
        // For example, a width heading from 0 to 200 goes 51, 89, 117, 138.
        tilt += (0 - tilt >> 2) + this.engine.sign(0 - tilt);
        rightWidth += (targetRight - rightWidth >> 2) + this.engine.sign(targetRight - rightWidth);
        leftWidth += (targetLeft - leftWidth >> 2) + this.engine.sign(targetLeft - leftWidth);
        // Every fifth segment a straight picks a new turn and a curve goes straight. The turn is
        // (r - 2) times 8192, which is -16, -8, 0, 8 or 16 degrees per segment, so a straight can
        // repeat.
        if (segment % 5 == 0) {
            if (turn == 0) {
                turn = (this.engine.randomBelow(5) - 2) * 4 << 11;
            } else {
                turn = 0;
            }
            // A width target is a multiple of 100 below leftWidthSteps * 100 for the left side and rightWidthSteps
            // * 100 for the right side. The widths are shifted << 4 when the vertices are placed.
            targetLeft = this.engine.randomBelow(this.leftWidthSteps) * 100;
            targetRight = this.engine.randomBelow(this.rightWidthSteps) * 100;
        }
        // over the last 32 segments, steer the heading back to zero
        if (segment == this.gridRows - 32) {
            // From segment gridRows - 32 on, the stored heading is unwound about 1/32 per segment,
            // so the lap ends facing the way it started. For example, 64 degrees (65536) gives a
            // turn of -2049, about 2 degrees per segment.
            finalHeading = heading;
        } else if (segment > this.gridRows - 32) {
            if (this.engine.abs(heading) > this.engine.abs(turn)) {
                turn = -(finalHeading >> 5) - this.engine.sign(finalHeading);
            } else {
                turn = 0;
                heading = 0;
            }
        }
    }
    // Reseeding from the clock keeps the race's own randomness from following the track seed.
    this.engine.random.setSeed(System.currentTimeMillis());
  }

  final void setFace(int segment, int face, int type, int vertex1, int vertex2, int vertex3, int vertex4, int color, int extra) {
    // Stores one face of a section: four vertex columns, a type, a colour or sprite slot and an
    // extra value. advanceCar offsets the vertex numbers by the row's first point.
    this.faceVertex1[segment][face] = (short) vertex1;
    this.faceVertex2[segment][face] = (short) vertex2;
    this.faceVertex3[segment][face] = (short) vertex3;
    this.faceVertex4[segment][face] = (short) vertex4;
    this.faceType[segment][face] = (short) type;
    this.faceColor[segment][face] = color;
    this.faceExtra[segment][face] = extra;
  }

  final void setVertex(int segment, int vertex, int x, int y, int z) {
    // Stores a section-local vertex. advanceCar adds the row origin when it copies it into the
    // mesh.
    this.vertexX[segment][vertex] = (short) x;
    this.vertexY[segment][vertex] = (short) y;
    this.vertexZ[segment][vertex] = (short) z;
  }

  final void updateMainMenu() {
    if (this.canvas.screenInitDone == 0) {
        initMenu();
        this.canvas.screenInitDone = 1;
    }
    int previous = this.menuCursor;
    // chooseOption draws the wheel and returns the entry confirmed in this frame, or 0.
    int choice = chooseOption("");
    // A cursor move resets the idle count and shows the tooltip storyLines[31 + menuCursor].
    if (previous != this.menuCursor) {
        this.idleTicks = 0;
        setLabel(20, 0, 31 + this.menuCursor);
    }
    updateTimer();
    // The confirmed entry is held, so the popup countdown can finish before the screen changes.
    if (this.menuChoice == 0) {
        this.menuChoice = choice;
    }
    // after a long idle time the third entry is chosen
    if (this.idleTicks++ > 300) {
        this.menuChoice = 3;
        this.transitionTimer = 0;
    }
    // Screens change only once transitionTimer is below 1.
    if (this.transitionTimer < 1 & this.menuChoice != 0) {
        this.idleTicks = 0;
        if (this.menuChoice == 1) {
            this.canvas.state = 8;
            this.canvas.screenState = 1;
            this.canvas.screenInitDone = 0;
            return;
        }
        if (this.menuChoice == 2) {
            this.canvas.state = 13;
            this.canvas.screenState = 1;
            this.canvas.screenInitDone = 0;
            return;
        }
        // The demo resets the boats with fixed upgrades, picks a stage and a boat to watch, and
        // runs as a nine-race series from race 1 with no player.
        if (this.menuChoice == 3) {
            this.idleTicks = 0;
            this.textFile = new StringBuffer().append("/about0").append(this.engine.language).append(".txt").toString();
            initModeMenu();
            prepareRace();
            this.canvas.state = 3;
            this.canvas.screenState = 1;
            this.canvas.screenInitDone = 0;
            this.demoMode = true;
            this.demoTimer = 0;
            this.tiltTimer = 0;
            this.retryPending = false;
            this.raceCount = 9;
            this.raceIndex = 1;
            return;
        }
        if (this.menuChoice == 4) {
            this.textFile = new StringBuffer().append("/help0").append(this.engine.language).append(".txt").toString();
            this.canvas.state = 6;
            this.canvas.screenState = 1;
            this.canvas.screenInitDone = 0;
            return;
        }
        if (this.menuChoice == 5) {
            // State -1 tells the canvas to leave.
            this.canvas.state = -1;
            this.canvas.screenState = 1;
        }
    }
  }

  final void updateOptionsMenu() {
    if (this.canvas.screenInitDone == 0) {
        initOptions();
        this.canvas.screenInitDone = 1;
    }
    int previous = this.menuCursor;
    int choice = chooseOption("");
    if (previous != this.menuCursor) {
        this.idleTicks = 0;
        setLabel(20, 0, 36 + this.menuCursor);
    }
    updateTimer();
    if (this.menuChoice == 0) {
        this.menuChoice = choice;
    }
    // Entry 1 adds 16 to the volume and wraps past 100 to 0. For example, from 30 it goes 46, 62,
    // 78, 94, then 0.
    if (this.menuChoice == 1) {
        this.menuChoice = 0;
        this.targetVolume += 16;
        if (this.targetVolume > 100) {
            this.targetVolume = 0;
        }
        this.menuItems[1] = new StringBuffer().append(this.texts[6]).append(" ").toString();
        if (this.targetVolume > 0) {
            for (int i = 0; i < this.targetVolume >> 4; i++) {
                this.menuItems[1] = new StringBuffer().append(this.menuItems[1]).append(">").toString();
            }
        } else {
            this.menuItems[1] = new StringBuffer().append(this.menuItems[1]).append(" X").toString();
        }
    } else if (this.menuChoice == 2) {
        this.menuChoice = 0;
        // Entry 2 cycles difficulty through 1 to 6.
        this.difficulty++;
        if (this.difficulty > 6) {
            this.difficulty = 1;
        }
        this.menuItems[2] = new StringBuffer().append(this.texts[7]).append(" ").toString();
        for (int i = 0; i < this.difficulty; i++) {
            this.menuItems[2] = new StringBuffer().append(this.menuItems[2]).append(">").toString();
        }
    }
    if (this.transitionTimer < 1 & this.menuChoice != 0) {
        if (this.menuChoice == 3) {
            this.canvas.state = 11;
            this.canvas.screenState = 1;
            this.canvas.screenInitDone = 0;
            return;
        }
        // Leaving saves both settings and applies the volume.
        if (this.menuChoice == 4) {
            saveRecord("Sound", this.targetVolume);
            saveRecord("Level", this.difficulty);
            this.engine.volume = this.targetVolume;
            this.canvas.state = 2;
            this.canvas.screenState = 1;
            this.canvas.screenInitDone = 0;
        }
    }
  }

  final void updateModeMenu() {
    if (this.canvas.screenInitDone == 0) {
        initModeMenu();
        this.canvas.screenInitDone = 1;
    }
    int previous = this.menuCursor;
    int choice = chooseOption("");
    if (previous != this.menuCursor) {
        this.idleTicks = 0;
        // The tooltip index is 36 for entry 4 and 6 + menuCursor for the others.
        if (this.menuCursor == 4) {
            setLabel(20, 0, 32 + this.menuCursor);
        } else {
            setLabel(20, 0, 6 + this.menuCursor);
        }
    }
    updateTimer();
    if (this.menuChoice == 0) {
        this.menuChoice = choice;
    }
    // Entry 1 starts a nine-race series, entry 2 a single race and entry 3 a three-race series;
    // entry 4 returns. The single race goes to state 14 and the others to state 9.
    if (this.transitionTimer < 1 & this.menuChoice != 0) {
        this.canvas.state = 9;
        this.canvas.screenState = 1;
        this.canvas.screenInitDone = 0;
        this.menuFrame = 0;
        if (this.menuChoice == 1) {
            this.raceCount = 9;
        } else if (this.menuChoice == 2) {
            this.canvas.state = 14;
            this.raceCount = 1;
        } else if (this.menuChoice == 3) {
            this.raceCount = 3;
        } else if (this.menuChoice == 4) {
            this.canvas.state = 2;
        }
        // Energy is reset only when raceIndex is 0, to 1650 at difficulty 1 and 850 otherwise.
        // Index 0 is skipped.
        if (this.raceIndex == 0) {
            // Points are cleared for every boat, and the starting money depends on the number of
            // races.
            for (int i = 1; i < this.racerCount; i++) {
                this.racerPoints[i] = 0;
                if (this.raceCount == 1) {
                    this.racerMoney[i] = 1650;
                } else {
                    this.racerMoney[i] = 850;
                }
            }
            return;
        }
    }
  }

    final void drawPauseScreen() {
        // initPauseScreen runs only once per visit, on the first frame while statusSplitY is still 0.
        if (this.canvas.screenInitDone == 0) {
            this.initPauseScreen();
            this.canvas.screenInitDone = 1;
        }
        if (this.engine.timeReset) {
            this.engine.graphics.setColor(0);
            this.engine.graphics.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);
            this.engine.drawSpriteAt(3, this.engine.centerX, this.engine.centerY, this.engine.spriteAnchor);
            // The band is shifted down by half of panelInset and shortened by all of panelInset, so it shrinks
            // evenly about its middle. For example, panelInset = 10 moves the top down 5 and gives a
            // height of 100.
            this.engine.graphics.setClip(0, this.engine.startY - 75 + (this.panelInset >> 1), this.engine.screenWidth, 110 - this.panelInset);
            this.drawWaves();
            this.engine.graphics.setColor(200, 200, 200);
            this.engine.drawShape(1, -1, this.engine.startY - 75 + (this.panelInset >> 1), this.engine.screenWidth + 2, 109 - this.panelInset);
            this.engine.graphics.setColor(255, 255, 255);
            this.engine.graphics.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);
            this.engine.setFontStyle(0, 1, 8);
            // The quit prompt uses texts 52 and 53; otherwise the pause title is texts[51].
            if (this.quitAsked) {
                this.engine.drawText(1, 5 + this.panelInset, this.engine.startY - 73, this.texts[52], 1);
                this.engine.drawText(1, this.engine.centerX, this.engine.centerY, this.texts[53], 0);
            } else {
                this.engine.drawText(1, 5 + this.panelInset, this.engine.startY - 73, this.texts[51], 1);
            }
            this.engine.drawText(1, 5 + this.panelInset, this.engine.startY + 22 + this.engine.lineHeight, new StringBuffer().append(this.texts[7]).append(":").append(this.difficulty).toString(), 1);
            this.engine.setFontStyle(0, 1, 8);
            this.engine.graphics.setColor(this.engine.packRgb(255, 200, 0));
            if (this.quitAsked) {
                this.engine.drawText(1, 5, this.engine.screenHeight - this.engine.lineHeight, this.texts[54], 1);
                this.engine.drawText(1, this.engine.screenWidth - 5, this.engine.screenHeight - this.engine.lineHeight, this.texts[55], -1);
            } else {
                this.engine.drawText(1, this.engine.screenWidth - 5, this.engine.screenHeight - this.engine.lineHeight, this.texts[27], -1);
            }
            this.drawSplash();
        }
        if (this.quitAsked) {
            if (this.transitionTimer <= 0) {
                // The non-short-circuit | checks both keys on every frame. When the game is over,
                // select or key 53 sets exitRequested 2, which restarts the race, and softKey sets
                // exitRequested 1, which goes to the menu.
                if (this.engine.canvas.isFireHeld() | this.engine.canvas.isKeyHeld(Canvas.KEY_NUM5)) {
                    this.showPopup(15, this.engine.screenHeight - this.engine.lineHeight, 30, 15, 8);
                    this.exitRequested = 2;
                }
                if (this.engine.canvas.isKeyHeld(this.canvas.softKey)) {
                    this.showPopup(this.engine.screenWidth - 15, this.engine.screenHeight - this.engine.lineHeight, 30, 15, 8);
                    this.exitRequested = 1;
                }
                this.canvas.releaseAll();
            }
        } else if (this.transitionTimer <= 0) {
            // Without a game over, any of the three keys leads to the menu, so exitRequested 2 is never
            // set on this path.
            if (this.engine.canvas.isFireHeld() | this.engine.canvas.isKeyHeld(Canvas.KEY_NUM5) | this.engine.canvas.isKeyHeld(this.canvas.softKey)) {
                this.showPopup(this.engine.screenWidth - 15, this.engine.screenHeight - this.engine.lineHeight, 30, 15, 8);
                this.exitRequested = 1;
                this.canvas.releaseAll();
            }
        }
        // the chosen action runs once the splash countdown has finished
        if (this.transitionTimer < 0) {
            // Returning to the race restores the race's startY and forces a HUD repaint.
            // screenInitDone stays 1, so runFrame resumes without running initRace again.
            if (this.exitRequested == 1) {
                this.engine.startY = this.engine.centerY + 35;
                this.drawHeight = 4 + this.engine.startY;
                this.canvas.state = this.canvas.previousScreen;
                this.hudDirty = true;
            } else if (this.exitRequested == 2 && this.quitAsked) {
                this.endRace();
            }
        }
        this.fadeVolume(1);
        this.engine.updateTiming(100);
    }

    final void drawRain() {
        // circleX and circleY are indexed up to 15, so both need at least 16 entries.
        for (int i = 1; i <= 15; i++) {
            // The first ring is drawn at grey 128 and all later ones at 255.
            this.rowStart = i << 7;
            if (this.rowStart > 255) {
                this.rowStart = 255;
            }
            this.engine.graphics.setColor(this.rowStart, this.rowStart, this.rowStart);
            this.circleSize = i;
            // menuReturn and menuCount are scratch coordinates here, and other methods reuse them
            // for unrelated values.
            this.menuReturn = this.circleX[i] + (this.engine.randomBelow(3) - 1);
            this.menuCount = this.circleY[i] + (this.engine.randomBelow(3) - 1);
            this.engine.graphics.drawRoundRect(this.menuReturn - this.circleSize, this.menuCount - this.circleSize, this.circleSize, this.circleSize, this.circleSize, this.circleSize);
            // Ring i rises (i >> 1) + 1 pixels per call and respawns below the bottom right corner
            // after leaving the top.
            this.circleY[i] = this.circleY[i] - ((i >> 1) + 1);
            if (this.circleY[i] < 0) {
                this.circleX[i] = this.engine.screenWidth - 25 + this.engine.randomBelow(20);
                this.circleY[i] = this.engine.screenHeight + 10 + this.engine.randomBelow(15);
            }
        }
        // transitionTimer also drops here, so chooseOption, which calls both this and drawSplash,
        // counts a popup down two steps per drawn frame.
        this.transitionTimer--;
    }

    final void drawSplash() {
        if (this.transitionTimer < 0) {
            return;
        }
        // The shade fades as the count runs down. For example, transitionTimer = 2 gives 128, 3 gives 192, and
        // 4 or more is clamped to 255.
        this.rowStart = this.transitionTimer << 6;
        if (this.rowStart > 255) {
            this.rowStart = 255;
        }
        this.engine.graphics.setColor(this.rowStart, this.rowStart, this.rowStart);
        // transitionTimer also sets how many circles are drawn, so the burst thins out each frame. At 0 no
        // circle is drawn, but transitionTimer still drops to -1, which ends the splash.
        for (int i = 1; i <= this.transitionTimer; i++) {
            this.circleSize = i;
            this.menuReturn = this.circleX[0] + this.engine.randomBelow(this.popupWidth);
            this.menuCount = this.circleY[0] + this.engine.randomBelow(this.popupHeight);
            this.engine.graphics.drawRoundRect(this.menuReturn - this.circleSize, this.menuCount - this.circleSize, this.circleSize, this.circleSize, this.circleSize, this.circleSize);
        }
        this.transitionTimer--;
    }

    final void queueRider(int i, int rider, boolean checkVisibility) {
        // Clearing projected lets projectPoints project this mesh again in this frame.
        this.riders[rider].projected = false;
        // Only point 0 is transformed here (pointCount 1), which is enough for the depth test.
        // drawMesh then builds every other point from it.
        this.transformMesh(rider, 0, 1, this.riders[rider].worldX, this.riders[rider].worldY, this.riders[rider].worldZ, this.localX[i], this.racerHeight[i], this.localZ[i], 0, this.racerYaw[i], this.racerBounce[i]);
        this.riders[rider].queued = false;
        // below the far limit, and either beyond the near limit or forced
        if (this.riders[rider].viewZ[0] < this.farClip && this.riders[rider].viewZ[0] > this.nearClip | checkVisibility) {
            this.drawQueue[this.queueLength] = (short) rider;
            // The sort key is depth plus the absolute side offset, stored as a short. queueLength
            // keeps growing, so the caller must reset it before a new pass, and drawQueue and
            // drawQueueDepth must have room for every queued rider.
            this.drawQueueDepth[this.queueLength] = (short) (this.riders[rider].viewZ[0] + this.engine.abs(this.riders[rider].viewX[0]));
            this.riders[rider].queued = true;
            this.queueLength++;
        }
    }

    final void initSegments(int i, int rider, int rotDepth, int rotVal) {
        // baseY is how far the smoothed wave lies above the boat, less 50, so particles rise
        // higher the deeper the boat sits.
        int flatSeg = this.racerHeight[rider] + 50;
        int baseY = this.racerWave[rider] - flatSeg;
        // hrScale shifts the particles sideways by half the heading error. For example, an error
        // of 40 moves the x range to -120 to 79.
        int hrScale = this.headingError[rider] >> 1;
        // Parts 3 through partCount + 1 are scattered, so parts 0 to 2 stay as they are.
        for (int c = 3; c < this.partCount + 2; c++) {
            // xPositions falls in [-100 - hrScale, 99 - hrScale]. Because yPositions adds the absolute value
            // of xPositions, parts far to either side sit lower.
            this.riders[i].xPositions[c] = (short) (this.engine.randomBelow(200) - 100 - hrScale);
            this.riders[i].yPositions[c] = (short) (this.engine.randomBelow(200) - 450 + this.engine.abs(this.riders[i].xPositions[c]));
            this.riders[i].zPositions[c] = (short) (baseY + (this.engine.randomBelow(25) + (hrScale * this.engine.cosDeg(this.riders[i].xPositions[c]) >> 2)));
            if (this.riders[i].zPositions[c] < 0) {
                this.riders[i].zPositions[c] = 0;
            }
        }
    }

    final void drawPanel(int racer, int rollIndex) {
        if (this.demoMode) {
            // A paused scene lifts the panel 10 pixels higher and also sets the top band height
            // cloudY to a quarter of centerY.
            this.engine.startY = this.engine.screenHeight + this.viewPitch - 80;
            this.cloudY = this.engine.centerY >> 2;
        } else {
            // The horizon follows viewPitch, so the backdrop moves up and down with the track
            // slope.
            this.engine.startY = this.engine.screenHeight + this.viewPitch - 70;
        }
        this.drawHeight = 4 + this.engine.startY;
        // The horizon centre moves one pixel with the fractional part of headingFine. Remainders 0
        // to 7 give -1 and 8 to 15 give 0.
        this.engine.startX = this.engine.centerX + (this.engine.wrapIndex(this.headingFine[racer], 16) - 8 >> 3);
        // Each backdrop layer scrolls with the view yaw at its own rate. The distant image moves 1
        // pixel per degree, the sky 2 plus a slow drift, the balloon 2 minus a faster drift, and
        // the water strip offset 4 plus the camera's z.
        this.swapTemp = this.engine.wrapIndex(this.racerYaw[rollIndex], this.engine.imageWidth(80));
        this.backY = this.drawHeight - 25;
        this.bounceTimer = this.engine.wrapIndex((this.racerYaw[rollIndex] << 2) + (this.engine.wrapIndex(this.localZ[0], 128) << 5), this.engine.imageWidth(21));
        this.bounceHeight = this.engine.wrapIndex((this.racerYaw[rollIndex] << 1) + (this.animTick >> 2), this.engine.imageWidth(81));
        this.skyY = this.drawHeight - 40;
        this.flagX = this.engine.wrapIndex((this.racerYaw[rollIndex] << 1) - (this.animTick << 1), this.engine.screenWidth << 2) - this.engine.centerX;
        this.balloonY = this.skyY;
        // Clipping the sky at waterLineY keeps the backdrop above the water. The value comes from
        // the previous frame's drawMesh, since the track is drawn after this.
        this.engine.graphics.setClip(0, this.cloudY, this.engine.screenWidth, this.waterLineY - this.cloudY);
        this.engine.graphics.setColor(this.skyColor);
        this.engine.drawShape(2, 0, this.cloudY, this.engine.screenWidth, this.backY + 25 - this.cloudY);
        this.engine.drawSpriteAt(81, this.bounceHeight, this.skyY, this.engine.imageAnchor);
        this.engine.drawSpriteAt(81, this.bounceHeight, this.skyY, this.engine.rightAnchor);
        this.engine.drawSpriteAt(80, this.swapTemp, this.backY, this.engine.imageAnchor);
        this.engine.drawSpriteAt(80, this.swapTemp, this.backY, this.engine.rightAnchor);
        this.engine.drawSpriteAt(82, this.flagX, this.balloonY, this.engine.imageAnchor);
        // This restores the clip to everything below cloudY, so later drawing is not cut off at
        // bottom.
        this.engine.graphics.setClip(0, this.cloudY, this.engine.screenWidth, this.engine.screenHeight - this.cloudY);
    }

    final void drawPortrait(int x, int y, int depth, int jitterRange) {
        // Every clip change below sits between pushClip and popClip, so the caller's clip
        // comes back unchanged.
        this.engine.pushClip();
        this.engine.drawSpriteAt(36, x, y, this.engine.imageAnchor);
        // The two clipped overlays are drawn only once portraitRise reaches the sprite's height.
        if (this.portraitRise >= this.engine.imageHeight(36)) {
            // The first overlay redraws a 7 by 2 strip shifted up by a random 0 to jitterRange - 1
            // pixels. The second redraws an 8 by 4 strip shifted by depth.
            this.optionTop = this.engine.randomBelow(jitterRange);
            this.engine.graphics.setClip(x + 23, y + 27, 7, 2);
            this.engine.drawSpriteAt(36, x, y - this.optionTop, this.engine.imageAnchor);
            this.engine.graphics.setClip(x + 20, y + 12 + depth, 8, 4);
            this.engine.drawSpriteAt(36, x, y + depth, this.engine.imageAnchor);
        }
        this.engine.popClip();
    }

    final void updateRider(int i, int rider, int rotIndexR, int mesh) {
        // Copies the boat's position and yaw into its mesh.
        this.riders[i].worldX = this.posX[rider];
        this.riders[i].worldY = this.posY[rider];
        this.riders[i].worldZ = this.posZ[rider];
        this.riders[i].yaw = this.heading[rider] >> 2;
        // rotY is the angle from which the camera sees the boat: camera yaw minus boat yaw, plus a
        // term from the sprite's last screen position, plus 8. For example, equal yaws with the
        // sprite centred give 8, which is frame 0.
        int rotY = -(this.riders[i].screenX[1] - this.engine.centerX >> 2) - this.riders[i].yaw + this.racerYaw[rotIndexR] + 8;
        // Only the viewed boat leans, and only while moving forward, by at most 2 either way.
        if ((this.racerSpeed[rider] > 0) & (rider == this.viewedRacer)) {
            this.riders[i].skew = (this.headingError[rider] + 32) * this.engine.sinDeg(rotY) >> 12;
            if (this.riders[i].skew > 2) {
                this.riders[i].skew = 2;
            } else if (this.riders[i].skew < -2) {
                this.riders[i].skew = -2;
            }
        } else {
            this.riders[i].skew = 0;
        }
        // The angle is wrapped and cut into 36 sprite frames of 10 degrees. For example, -2
        // becomes 358, which is frame 35.
        rotY = (this.engine.wrapIndex(rotY, 360) * 36) / 360;
        // Face row 0 is a type 9 sprite between points 1 and 2, with the boat's sheet as image and
        // rotY as frame.
        this.setShapeRow(i, 0, 9, 1, 2, 1, 2, mesh, rotY);
    }

    final void drawPlayer(int rider) {
        this.engine.graphics.setColor(255, 255, 255);
        // While results are forced this counts resultsTimer up toward the end of the race.
        if (this.resultsForced) {
            this.resultsTimer++;
        } else if (this.portraitRise < 0) {
            this.engine.setFontStyle(0, 1, 8);
            this.engine.drawText(0, 15, this.engine.screenHeight - (this.engine.lineHeight << 1), new StringBuffer().append("").append(this.engine.abs(this.racerSpeed[rider] >> 2)).toString(), 0);
            this.engine.setFontStyle(0, 0, 8);
            this.engine.drawText(0, 15, this.engine.screenHeight - this.engine.lineHeight, "knots", 0);
            if (!this.racerFinished[rider]) {
                // The lap time runs from the last crossing until the boat finishes.
                this.lapTime[rider] = this.engine.nowMillis - this.lapStartedAt[rider];
                this.engine.drawText(0, this.engine.screenWidth - 5, this.engine.screenHeight - this.engine.lineHeight, formatTime(this.lapTime[rider], 1, 3), -1);
            }
        }
        // computePlace runs every frame and also counts finishTicks for a finished boat.
        this.racerPlace[rider] = (short) this.computePlace(rider);
        this.viewedPlace = this.racerPlace[rider];
        // The slide offsets are 0 for startTicks from 10 to 70 and grow toward both ends. Past 80
        // nothing is drawn.
        if (this.startTicks < 80) {
            if (this.startTicks > 70) {
                this.panelInset = this.startTicks - 70;
            } else if (this.startTicks < 10) {
                this.panelInset = 10 - this.startTicks;
            } else {
                this.panelInset = 0;
            }
            // The offset grows with the square of panelInset. For example, panelInset = 10 and centerX = 120
            // give 10·10·120/50 = 240, which is twice centerX and pushes both halves fully off
            // screen.
            int offset = (this.panelInset * this.panelInset * this.engine.centerX) / 50;
            this.engine.drawTile(8, 0, this.engine.centerX - offset, this.engine.centerY, 0, 0);
            this.engine.graphics.setClip(0, this.cloudY, this.engine.screenWidth, this.engine.screenHeight - this.cloudY);
            this.engine.drawTile(8, 1, this.engine.centerX + offset, this.engine.centerY, 0, 0);
            // The countdown image shows frame 2 + startTicks / 15 for 11 of every 15 ticks, so it
            // blinks. For example, startTicks 20 shows frame 3.
            if (this.engine.wrapIndex(this.startTicks, 15) > 3) {
                this.engine.drawTile(8, 2 + (this.startTicks / 15), this.engine.centerX + offset + 2, this.engine.centerY, 0, 0);
            }
        }
        // The top band is repainted only when something changed. repaintTop 0 makes that repaint
        // reach the top of the screen.
        if ((this.hudDirty | this.viewedPlace != this.shownPlace)) {
            this.engine.repaintTop = 0;
            this.shownPlace = this.viewedPlace;
            this.hudDirty = false;
            this.engine.graphics.setClip(0, 0, this.engine.screenWidth, this.cloudY);
            this.engine.graphics.setColor(this.skyColor);
            this.engine.drawShape(2, 0, 0, this.engine.screenWidth, this.cloudY);
            if (((!this.resultsForced) & (this.finishTicks[rider] < 1))) {
                this.engine.drawSpriteAt(5, this.engine.screenWidth - 15, 8, this.engine.labelAnchor);
                this.engine.drawSpriteAt(6, 30, 2, this.engine.labelAnchor);
                this.drawBadge(rider, this.engine.screenWidth - 20, 17);
                this.engine.setFontStyle(0, 1, 16);
                this.engine.graphics.setColor(255, 200, 0);
                this.engine.drawText(1, this.engine.centerX - 5, 35, new StringBuffer().append("").append(this.shownPlace).toString(), -1);
                this.engine.setFontStyle(0, 1, 8);
                this.engine.graphics.setColor(0, 0, 0);
                // racerLap reaches raceLaps + 1 at the finish, so the display is capped at
                // raceLaps.
                if (this.racerLap[rider] <= (short) this.raceLaps) {
                    this.engine.drawText(0, 10, 12, new StringBuffer().append(this.texts[12]).append(":").append(this.racerLap[rider]).append("/").append(this.raceLaps).toString(), 1);
                } else {
                    this.engine.drawText(0, 10, 12, new StringBuffer().append(this.texts[12]).append(":").append(this.raceLaps).append("/").append(this.raceLaps).toString(), 1);
                }
                this.engine.graphics.setColor(255, 255, 255);
                this.engine.drawText(1, 5, 37, new StringBuffer().append(this.texts[8]).append(this.stageNumber).toString(), 1);
                // The total shown is count - 1 because racerAtPlace is read from index 1.
                this.engine.drawText(1, this.engine.centerX - 5, 37, new StringBuffer().append("/").append(this.racerCount - 1).toString(), 1);
                this.engine.graphics.setColor(255, 150, 0);
                this.engine.setFontStyle(0, 0, 8);
                this.engine.drawText(1, this.engine.screenWidth - 5, 37, new StringBuffer().append(this.texts[40]).append(":").append(formatTime(this.fastestLap[rider], 1, 3)).toString(), -1);
                this.engine.graphics.setColor(255, 200, 0);
                if (this.recordHolder != 0) {
                    // The record holder's name is texts[41 + holder].
                    this.engine.drawText(1, this.engine.screenWidth - 5, 43 + this.engine.lineHeight, new StringBuffer().append("(").append(this.texts[41 + this.recordHolder]).append(")").append(this.texts[41]).append(":").append(formatTime(this.recordLap, 1, 3)).toString(), -1);
                }
            }
        }
        // Above 75, the results overlay takes over from the start banner once this rider has
        // frames, and a frames count of 0 or less shows frame 27 chosen by the sign of turnAhead.
        if (this.startTicks > 75) {
            if (this.finishTicks[rider] > 0) {
                drawResults(this.texts[10]);
                this.engine.graphics.setColor(255, 200, 0);
                if (this.recordHolder != 0) {
                    this.engine.drawText(1, this.engine.centerX, this.engine.lineHeight << 1, new StringBuffer().append("(").append(this.texts[41 + this.recordHolder]).append(")").append(this.texts[41]).append(":").append(formatTime(this.recordLap, 1, 3)).toString(), 0);
                }
                // The hint for ending the race matches updateSpectator's soft-key test.
                if ((!this.resultsForced) & (this.racerFinished[this.playerRacer])) {
                    this.engine.graphics.setColor(this.engine.packRgb(255, 200, 0));
                    this.engine.setFontStyle(0, 1, 8);
                    this.engine.drawText(1, this.engine.screenWidth - 5, this.engine.screenHeight - this.engine.lineHeight, this.texts[27], -1);
                }
            } else if (this.turnAhead < 0) {
                this.engine.drawTile(27, 0, this.engine.centerX, this.engine.centerY, 0, 0);
            } else if (this.turnAhead > 0) {
                this.engine.drawTile(27, 1, this.engine.centerX, this.engine.centerY, 0, 0);
            }
        }
    }

    final void drawBadge(int number, int bx, int by) {
        // Draws the number in a round white badge with a dark outline, 18 pixels wide.
        this.engine.setFontStyle(0, 1, 16);
        this.engine.graphics.setColor(255, 255, 255);
        this.engine.drawRoundShape(4, bx - 9, by - 11, 18, 18, 8, 8);
        this.engine.graphics.setColor(50, 50, 5);
        this.engine.drawRoundShape(3, bx - 9, by - 11, 18, 18, 8, 8);
        this.engine.graphics.setColor(0, 0, 0);
        this.engine.drawText(0, bx, by, new StringBuffer().append("").append(number).toString(), 0);
    }

    final void drawWaves() {
        this.engine.graphics.setColor(this.skyColor);
        this.engine.drawShape(2, 0, 0, this.engine.screenWidth, this.engine.screenHeight);
        // In the menus the backdrop scrolls with -cameraY, and the sky drifts with animTick.
        this.swapTemp = this.engine.wrapIndex(-this.cameraY, this.engine.imageWidth(80));
        this.bounceTimer = this.engine.wrapIndex(-this.cameraY + this.animTick, this.engine.imageWidth(80));
        this.engine.drawSpriteAt(81, this.bounceTimer, this.engine.startY + 10, this.engine.bottomLeftAnchor);
        this.engine.drawSpriteAt(81, this.bounceTimer, this.engine.startY + 10, this.engine.bottomRightAnchor);
        this.engine.drawSpriteAt(80, this.swapTemp, this.engine.startY + 50, this.engine.bottomLeftAnchor);
        this.engine.drawSpriteAt(80, this.swapTemp, this.engine.startY + 50, this.engine.bottomRightAnchor);
    }

    final void drawResults(String title) {
        this.menuCount = this.engine.lineHeight;
        this.engine.graphics.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);
        this.engine.graphics.setColor(255, 200, 0);
        this.engine.setFontStyle(0, 1, 8);
        this.engine.graphics.setColor(200, 200, 255);
        this.engine.drawRoundShape(3, 3, 3, this.engine.screenWidth - 6, this.engine.screenHeight - 6, 8, 8);
        this.engine.drawText(1, this.engine.centerX, this.menuCount, title, 0);
        // The table starts a quarter of centerY plus a line below the title.
        this.menuCount += (this.engine.centerY >> 2) + this.engine.lineHeight;
        this.engine.setFontStyle(0, 0, 8);
        this.engine.graphics.setColor(255, 255, 255);
        this.waveOffset = this.resultsColumn;
        int row = 0;
        // Ranks start at racerAtPlace[1]. Riders that are not airborne are skipped, but they still use
        // up a rank number.
        for (int i = 1; i < this.racerCount; i++) {
            short rider = this.racerAtPlace[i];
            if (!this.racerFinished[rider]) {
                continue;
            }
            if (rider == this.playerRacer) {
                this.engine.graphics.setColor(255, 200, 0);
            } else {
                this.engine.graphics.setColor(255, 255, 255);
            }
            this.menuCount += this.engine.lineHeight;
            // Each row shows the place number and the boat's name, texts[41 + rider], in gold for
            // the player.
            this.engine.drawText(0, this.engine.centerX >> 2, this.menuCount, new StringBuffer().append(i).append(") ").append(this.texts[41 + rider]).toString(), 1);
            // the shown column changes as the timer advances
            if (this.resultsTimer < 25) {
                this.engine.drawText(0, (this.engine.centerX >> 2) + this.engine.centerX - 10, this.menuCount, "Pts:", 1);
                this.engine.drawText(0, this.engine.screenWidth - (this.engine.centerX >> 2), this.menuCount, new StringBuffer().append("").append(placeReward(rider, 1)).toString(), -1);
                this.resultsColumn = 1;
            } else if (this.resultsTimer < 50) {
                this.engine.drawText(0, (this.engine.centerX >> 2) + this.engine.centerX - 10, this.menuCount, "Tot:", 1);
                this.engine.drawText(0, this.engine.screenWidth - (this.engine.centerX >> 2), this.menuCount, new StringBuffer().append("").append(this.racerPoints[rider]).toString(), -1);
                this.resultsColumn = 2;
            } else if (this.resultsTimer < 75) {
                this.engine.drawText(0, (this.engine.centerX >> 2) + this.engine.centerX - 10, this.menuCount, new StringBuffer().append(this.texts[28]).append(":").toString(), 1);
                this.engine.drawText(0, this.engine.screenWidth - (this.engine.centerX >> 2), this.menuCount, new StringBuffer().append("").append(placeReward(rider, 2)).toString(), -1);
                this.resultsColumn = 3;
            } else {
                this.engine.drawText(0, (this.engine.centerX >> 2) + this.engine.centerX - 10, this.menuCount, new StringBuffer().append(this.texts[24]).append(":").toString(), 1);
                this.engine.drawText(0, this.engine.screenWidth - (this.engine.centerX >> 2), this.menuCount, new StringBuffer().append("").append(this.racerMoney[rider]).toString(), -1);
                this.resultsColumn = 4;
            }
        }
        // resultsColumn records which column is shown. When the column changes, dirty makes drawPlayer
        // repaint the HUD band on the next frame.
        this.hudDirty = this.waveOffset != this.resultsColumn;
    }

    final void drawBanners() {
        // demoTimer cycles from 0 to 51. The next pair is loaded at 10, slides in before 25, and
        // slides out after 40.
        this.demoTimer++;
        this.engine.graphics.setColor(0);
        this.engine.graphics.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);
        // Black bars of centerY / 4 frame the demo view at the top and bottom.
        this.engine.drawShape(2, 0, 0, this.engine.screenWidth, this.engine.centerY >> 2);
        this.engine.drawShape(2, 0, this.engine.screenHeight - (this.engine.centerY >> 2), this.engine.screenWidth, this.engine.centerY >> 2);
        if (this.demoTimer == 10) {
            this.bannerSlide = this.engine.screenWidth << 1;
            this.engine.setFontStyle(0, 2, 8);
            this.bannerFrame = this.engine.textPadding;
            // Banner pairs come from helpLines, title then text.
            this.bannerTitle = this.helpLines[this.messageId];
            this.bannerText = this.helpLines[this.messageId + 1];
            this.messageId += 2;
            // a null entry ends the list
            if (this.bannerTitle == null) {
                // resultsTimer is set to 250 and messageId wraps to 0, so the next load restarts
                // from the first pair.
                this.resultsTimer = 250;
                this.messageId = 0;
            }
        } else if (this.demoTimer > 50) {
            this.demoTimer = 0;
        } else if (this.demoTimer > 10) {
            // After the first pair (indices 0 and 1) is loaded, messageId is exactly 2, so that
            // pair shows sprite 4 and only later pairs show text.
            if (this.messageId > 2) {
                this.engine.graphics.setColor(250, 100, 0);
                this.engine.setFontStyle(0, 2, 8);
                // The title bar slides in from the left, its right-aligned text ending at
                // captionX. The title flashes white on frames 25 and 26.
                this.captionX = this.engine.screenWidth - this.bannerSlide;
                this.captionY = (this.engine.screenHeight / 3) - this.engine.lineHeight;
                this.engine.drawRoundShape(4, -10, this.captionY + 1, this.captionX + 5, this.engine.textPadding, 10, 10);
                if (((this.demoTimer > 24) & (this.demoTimer < 27))) {
                    this.engine.graphics.setColor(255, 255, 255);
                } else {
                    this.engine.graphics.setColor(255, 160, 0);
                }
                this.engine.drawText(0, this.captionX - 1, this.captionY, new StringBuffer().append(this.bannerTitle).append("  ").toString(), -1);
                this.engine.drawText(1, this.captionX, this.captionY, new StringBuffer().append(this.bannerTitle).append("  ").toString(), -1);
                if (this.bannerFrame > 0) {
                    this.engine.graphics.setColor(250, 100, 0);
                    this.engine.drawRoundShape(4, -10, this.captionY - this.bannerFrame, this.captionX + 5, (this.bannerFrame << 1) + 1, 10, 10);
                }
                this.engine.graphics.setColor(155, 155, 155);
                this.engine.setFontStyle(0, 2, 8);
                // The second line slides in from the right, starting at bannerSlide, and flashes
                // white on frames 28 and 29.
                this.captionX = this.bannerSlide;
                this.captionY = (this.engine.screenHeight / 3) + this.engine.lineHeight;
                this.engine.drawRoundShape(4, this.captionX + 5, this.captionY + 1, this.engine.screenWidth - this.captionX, this.engine.textPadding, 10, 10);
                this.engine.graphics.setColor(0, 0, 0);
                if (((this.demoTimer > 27) & (this.demoTimer < 30))) {
                    this.engine.graphics.setColor(255, 255, 255);
                } else {
                    this.engine.graphics.setColor(220, 220, 220);
                }
                this.engine.drawText(1, this.captionX - 1, this.captionY, new StringBuffer().append("  ").append(this.bannerText).toString(), 1);
                this.engine.graphics.setColor(0, 0, 0);
                this.engine.drawText(0, this.captionX + 1, this.captionY, new StringBuffer().append("  ").append(this.bannerText).toString(), 1);
                if (((this.demoTimer > 27) & (this.demoTimer < 30))) {
                    this.engine.graphics.setColor(255, 255, 255);
                } else {
                    this.engine.graphics.setColor(220, 220, 220);
                }
                this.engine.drawText(1, this.captionX, this.captionY, new StringBuffer().append("  ").append(this.bannerText).toString(), 1);
                if (this.bannerFrame > 0) {
                    this.engine.graphics.setColor(160, 160, 160);
                    this.engine.drawRoundShape(4, this.captionX + 5, this.captionY - this.bannerFrame, this.engine.screenWidth - this.captionX, (this.bannerFrame << 1) + 1, 10, 10);
                }
            } else {
                this.engine.drawSpriteAt(4, this.engine.centerX + this.bannerSlide, this.engine.screenHeight / 3 - this.engine.lineHeight, this.engine.spriteAnchor);
            }
            // slide in first, then slide back out
            if (this.demoTimer < 25) {
                // The offset halves each frame until it reaches 1. Only then does bannerFrame, the
                // framing height taken from the large font, also halve toward 0.
                if (this.bannerSlide >> 1 > 0) {
                    this.bannerSlide >>= 1;
                } else if (this.bannerFrame > 0) {
                    this.bannerFrame >>= 1;
                }
            } else if (this.demoTimer > 40 && this.bannerSlide >> 1 < this.engine.screenWidth << 1) {
                // Sliding out doubles the offset plus one each frame, 1, 3, 7 and so on, until
                // half of it reaches twice the screen width.
                this.bannerSlide = 1 + (this.bannerSlide << 1);
            }
        }
        this.engine.drawSpriteAt(2, this.engine.centerX, this.engine.screenHeight - (this.engine.centerY >> 2), this.engine.spriteAnchor);
    }

    final void drawStatus() {
        // The status layout draws from the top of the screen, with no HUD band kept.
        this.cloudY = 0;
        this.engine.repaintTop = this.cloudY;
        this.statusSplitY = this.engine.centerY >> 1;
        this.engine.graphics.setClip(0, 0, this.engine.screenWidth, this.statusSplitY);
        this.engine.drawSpriteAt(3, this.engine.centerX, this.engine.centerY, this.engine.spriteAnchor);
        this.engine.graphics.setColor(this.engine.packRgb(255, 200, 0));
        this.engine.setFontStyle(0, 1, 0);
        this.engine.drawText(1, 5 + this.panelInset, this.engine.lineHeight + 5,
                new StringBuffer().append(this.texts[11]).append(" ").append(this.raceIndex + 1).append("/").append(this.raceCount).toString(), 1);
        this.engine.graphics.setClip(0, this.statusSplitY, this.engine.screenWidth, this.engine.screenHeight - this.statusSplitY);
        this.engine.graphics.setColor(255, 255, 255);
        this.engine.drawShape(1, -1, this.statusSplitY, this.engine.screenWidth + 2, this.engine.screenHeight - this.statusSplitY);
        this.engine.setFontStyle(0, 1, 8);
        this.engine.graphics.setColor(255, 255, 255);
        this.engine.graphics.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);
        this.engine.drawText(1, 5 + this.panelInset, this.statusSplitY, new StringBuffer().append(this.texts[8]).append(" ").append(this.stageNumber).toString(), 1);
        this.engine.graphics.setColor(this.engine.packRgb(255, 200, 0));
        this.engine.drawText(1, this.engine.screenWidth - 5, this.engine.screenHeight - this.engine.lineHeight, this.texts[27], -1);
        // Turn severity is a quarter of turnAhead, capped at 3. For example, turnAhead 10 gives 2.
        this.turnSeverity = this.engine.abs(this.turnAhead >> 2);
        if (this.turnSeverity > 3) {
            this.turnSeverity = 3;
        }
        this.engine.pushClip();
        if (this.turnAhead < 0) {
            if (this.turnSeverity > this.waveOffset) {
                this.storyLines[72] = new StringBuffer().append(this.storyLines[28]).append(", ").append(this.storyLines[1 + this.turnSeverity]).toString();
                setLabel(25, 0, 72);
            }
            this.engine.drawTile(27, 0, this.engine.centerX, this.engine.centerY, 0, 0);
        } else if (this.turnAhead > 0) {
            if (this.turnSeverity > this.waveOffset) {
                this.storyLines[73] = new StringBuffer().append(this.storyLines[29]).append(", ").append(this.storyLines[1 + this.turnSeverity]).toString();
                setLabel(25, 0, 73);
            }
            this.engine.drawTile(27, 1, this.engine.centerX, this.engine.centerY, 0, 0);
        } else if (this.turnAhead == 0) {
            this.storyLines[74] = this.storyLines[30];
            if (this.bubbleMessage != 74) {
                setLabel(25, 0, 74);
            }
        }
        this.waveOffset = this.turnSeverity;
        this.engine.popClip();
    }

    final void drawNameBox(int x, int y) {
        if (this.portraitRise > 0) {
            // About one frame in five (random 8 or 9) picks a new jitter of -1 or 0 for the
            // portrait overlay.
            if (this.engine.randomBelow(10) > 7) {
                this.portraitJitter = this.engine.randomBelow(2) - 1;
            }
            drawPortrait(x, y, this.shopRow + this.portraitJitter, 3);
            // The speech box is drawn only once portraitRise has reached the portrait height.
            // portraitRise is then clamped to that height, so the box sits at a fixed offset.
            if (this.portraitRise >= this.engine.imageHeight(36)) {
                this.engine.setFontStyle(0, 0, 8);
                this.portraitRise = this.engine.imageHeight(36);
                int boxX = x + (this.engine.imageWidth(36) + 5);
                this.engine.graphics.setColor(255, 255, 255);
                // The bubble is 4 pixels wider than the longer of its two lines.
                this.bubbleWidth = this.engine.stringWidth(this.bubbleLine1) + 4;
                int secondWidth;
                if ((secondWidth = this.engine.stringWidth(this.bubbleLine2) + 4) > this.bubbleWidth) {
                    this.bubbleWidth = secondWidth;
                }
                this.engine.drawRoundShape(4, boxX, y + 2, this.bubbleWidth, (this.engine.lineHeight << 1) + 2, 10, 10);
                // speech-bubble tail
                this.engine.drawShape(0, boxX - 5, y + (this.engine.lineHeight << 1) + 3, boxX + 0, y + (this.engine.lineHeight << 1) + 1);
                this.engine.drawShape(0, boxX - 5, y + (this.engine.lineHeight << 1) + 3, boxX + 1, y + (this.engine.lineHeight << 1) + 2);
                this.engine.drawShape(0, boxX - 5, y + (this.engine.lineHeight << 1) + 3, boxX + 2, y + (this.engine.lineHeight << 1) + 3);
                this.engine.graphics.setColor(0);
                // A single line sits one line lower, centred in the two-line box.
                if (this.bubbleLine2.equals("")) {
                    this.engine.drawText(0, boxX + (this.bubbleWidth >> 1), 4 + y + this.engine.lineHeight, this.bubbleLine1, 0);
                } else {
                    this.engine.drawText(0, boxX + (this.bubbleWidth >> 1), 4 + y + this.engine.textPadding, this.bubbleLine1, 0);
                    this.engine.drawText(0, boxX + (this.bubbleWidth >> 1), 4 + y + this.engine.textPadding + this.engine.lineHeight, this.bubbleLine2, 0);
                }
                this.engine.setFontStyle(0, 1, 8);
            }
        }
    }

    final void runFrame() {
        int rider;
        // Stage 0 means the race has not been set up yet. initRace runs once, and then the stage
        // moves to 1.
        if (this.canvas.screenInitDone == 0) {
            initRace();
            this.canvas.screenInitDone = 1;
        }
        // The demo skips the countdown and uses the trackside camera.
        if (this.demoMode) {
            this.startTicks = 200;
            this.cameraMode = 2;
        }
        // The preview skips the countdown and uses the following camera, with the computer
        // acceleration fixed at 20.
        if (this.retryPending) {
            this.aiAcceleration = 20;
            this.startTicks = 200;
            this.cameraMode = 1;
        }
        // AI riders run their physics only while startTicks is above 70. Pause and demo set it to
        // 200, so the boats keep moving then.
        if (this.startTicks > 70) {
            rider = 1;
            while (rider < this.racerCount) {
                // previousSpeed is stored before steering, so updateBoat damps by this frame's
                // change of speed.
                this.previousSpeed[rider] = this.racerSpeed[rider];
                updateSteering(rider);
                updateBoat(rider);
                rider++;
            }
        }
        // startTicks counts up from below 80. Below 40 the mode is 3, with sound 5 starting once
        // past 30 if it isn't already playing. From 40 to 79 the mode is 1 and the camera follows
        // playerRacer. Car 0 is reset on every one of these frames.
        if (this.startTicks < 80) {
            if (this.startTicks < 40) {
                this.cameraMode = 3;
                if (this.startTicks > 30 && !this.engine.isPlaying(5)) {
                    this.engine.playSound(5, 1, this.engine.volume, 1);
                }
            } else {
                this.cameraMode = 1;
                this.viewedRacer = this.playerRacer;
            }
            this.startTicks++;
            resetCar(0);
        }
        updateTimer();
        // In modes 1 and 3 the viewed boat rebuilds the track window. The camera and the other
        // boats only update their facing and visibility, and the camera is placed last. Mode 2
        // places the camera first, and the camera rebuilds the window.
        if (this.cameraMode == 1 | this.cameraMode == 3) {
            steerBoat(0, false, false);
            steerBoat(this.viewedRacer, true, true);
            rider = 1;
            while (rider < this.racerCount) {
                if (rider != this.viewedRacer) {
                    steerBoat(rider, false, true);
                }
                rider++;
            }
            placeCamera(0, this.viewedRacer);
        } else if (this.cameraMode == 2) {
            placeCamera(0, this.viewedRacer);
            steerBoat(0, true, false);
            rider = 1;
            while (rider < this.racerCount) {
                steerBoat(rider, false, true);
                rider++;
            }
        }
        if (this.engine.timeReset) {
            // drawSpray needs DirectGraphics from DirectUtils for its colour-filled triangles.
            this.engine.directGfx = DirectUtils.getDirectGraphics(this.engine.graphics);
            if (!this.hudDirty) {
                // With the HUD unchanged, repainting starts at cloudY, so the band above is left
                // as it is.
                engine.repaintTop = cloudY;
            }
            this.animTick++;
            drawPanel(this.viewedRacer, 0);
            this.engine.pushClip();
            this.queueLength = 0;
            // index is set to -2000 for the background pass and to 500 for the rider pass.
            // queueLength is cleared before each pass, so each pass builds its own queue.
            this.nearClip = -2000;
            // The camera point mesh sits at the camera position.
            this.riders[this.selectedRider].worldX = this.localX[0];
            this.riders[this.selectedRider].worldY = this.racerHeight[0];
            this.riders[this.selectedRider].worldZ = this.localZ[0];
            updateHeading();
            queueRider(0, this.selectedRider, true);
            queueRider(0, this.trackMesh, true);
            drawMesh(0, this.trackMesh);
            this.queueLength = 0;
            this.nearClip = 500;
            if (!this.retryPending) {
                updateEngineSound(this.viewedRacer);
                rider = 1;
                while (rider < this.racerCount) {
                    if (this.racerActive[rider]) {
                        // Each active boat gets its sprite face, is queued by depth and gets a
                        // particle count. The viewed boat uses 5 + speed / 4, capped at 30, so
                        // speed 60 gives 20; other boats use 10.
                        updateRider(this.racerMesh[rider], rider, 0, this.racerSheet[rider]);
                        queueRider(0, this.racerMesh[rider], false);
                        if (rider == this.viewedRacer) {
                            this.partCount = 5 + (this.racerSpeed[rider] >> 2);
                            if (this.partCount > 30) {
                                this.partCount = 30;
                            }
                        } else {
                            this.partCount = 10;
                        }
                        // Spray is scattered and drawn only for queued boats low enough to touch
                        // the water. projectPoints runs between the two steps because drawSpray
                        // reads screen positions.
                        if (this.racerHeight[rider] < 35) {
                            if (this.riders[this.racerMesh[rider]].queued) {
                                initSegments(this.racerMesh[rider], rider, 0, this.racerSheet[rider]);
                            }
                        }
                        projectPoints(this.racerMesh[rider]);
                        if (this.racerHeight[rider] < 35) {
                            if (this.riders[this.racerMesh[rider]].queued) {
                                drawSpray(this.racerMesh[rider], rider, 0, this.racerSheet[rider], 1157627903);
                            }
                        }
                    }
                    rider++;
                }
                // The queue is sorted farthest first, so nearer boats are drawn over farther ones.
                sortByDepth();
                // Outside mode 2 only the last four, nearest, queued meshes are drawn.
                if (this.cameraMode != 2) {
                    this.queueStart = this.queueLength - 4;
                    if (this.queueStart < 0) {
                        this.queueStart = 0;
                    }
                } else {
                    this.queueStart = 0;
                }
                this.queueIndex = queueStart;
                while (this.queueIndex < this.queueLength) {
                    drawMesh(0, this.drawQueue[this.queueIndex]);
                    this.queueIndex++;
                }
            }
            this.engine.popClip();
            if (!this.demoMode) {
                if (this.retryPending) {
                    drawStatus();
                } else {
                    drawPlayer(this.viewedRacer);
                    this.engine.graphics.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);
                    resolveCollisions();
                }
                // The portrait and bubble rise from the bottom of the screen by portraitRise.
                drawNameBox(10, this.engine.screenHeight - this.portraitRise);
            } else {
                drawBanners();
                this.engine.graphics.setColor(250, 250, 250);
                this.engine.setFontStyle(0, 1, 8);
                this.engine.drawText(0, this.engine.screenWidth - 5, this.engine.screenHeight - 4, this.texts[5], -1);
            }
            // This is true when KEY_POUND is pressed, or when the exit key is pressed while paused.
            // Because & binds tighter than |, KEY_POUND leaves even when the game isn't paused.
            if (this.engine.canvas.isKeyHeld(Canvas.KEY_POUND) | this.engine.canvas.isKeyHeld(this.canvas.softKey) & this.demoMode) {
                this.canvas.releaseAll();
                // previousScreen lets drawPauseScreen return to the race.
                this.canvas.previousScreen = this.canvas.state;
                this.canvas.state = 10;
                this.canvas.screenInitDone = 0;
                this.quitAsked = true;
                this.engine.stopSound(2);
                this.engine.stopSound(5);
                this.engine.stopSound(6);
                if (this.demoMode) {
                    endRace();
                }
            } else if (this.resultsTimer > 100) {
                this.quitAsked = false;
                endRace();
            } else if (this.engine.canvas.isKeyHeld(Canvas.KEY_STAR)) {
                this.engine.stopSound(2);
                this.engine.stopSound(5);
                this.engine.stopSound(6);
                this.canvas.previousScreen = this.canvas.state;
                this.canvas.state = 10;
                this.canvas.screenInitDone = 0;
            } else {
                updateSpectator();
            }
        }
        this.engine.updateTiming(100);
    }

    // Converts a point into coordinates along the rotated track axes.
    final void setPosition(int index, int x, int y) {
        // Solves the two rotation equations for the track-axis coordinate: projects (x, y) onto
        // the axis (sinY, cosY) and divides by its squared length. With sinY = 3, cosY = 4
        // and point (6, 8) the result is (18 + 32) / 25 = 2. Integer division truncates toward
        // zero, so the result is exact only for points that land on whole axis steps.
        this.unrotatedZ = (x * this.sinY + y * this.cosY) / (this.cosY * this.cosY + this.sinY * this.sinY);
        // The first component is recovered by dividing by cosY where possible. When cosY
        // is zero the other equation divides by sinY instead, so sinY must be non-zero whenever
        // cosY is zero, or this throws ArithmeticException.
        if (this.cosY != 0) {
            this.unrotatedX = (x - this.unrotatedZ * this.sinY) / this.cosY;
        } else {
            this.unrotatedX = (this.unrotatedZ * this.cosY - y) / this.sinY;
        }
        this.localX[index] = this.unrotatedX;
        this.localZ[index] = this.unrotatedZ;
        rotateCoords(index);
    }

    final void rotateCoords(int index) {
        // Rotates (unrotatedX, unrotatedZ) forward by the same axis pair. For axis (3, 4) with unrotatedX = 0
        // and unrotatedZ = 2 this gives lateralPos = 6 and racerProgress = 8, the point passed to setPosition. It
        // reads the fields last written by setPosition, so other callers must set unrotatedX and
        // unrotatedZ first.
        this.lateralPos[index] = this.unrotatedX * this.cosY + this.unrotatedZ * this.sinY;
        this.racerProgress[index] = this.unrotatedZ * this.cosY - this.unrotatedX * this.sinY;
    }

    // Samples the wave under the rider and lets the rider's height follow it.
    final void updateWave(int index) {
        // Samples the water under the boat and moves the boat's height and fall speed toward it.
        this.racerWaveSample[index] = 0;
        this.cellOffset = -1;
        // Sums the wave levels of the cells at racerSection - 1 and racerSection, wrapping around the
        // ring so that cell -1 reads the last cell. The loop stops before offset 1, so exactly two
        // cells are added.
        while (this.cellOffset < 1) {
            this.rowStart = this.racerSection[index] + this.cellOffset;
            if (this.rowStart > this.gridRows - 1) {
                this.rowStart -= this.gridRows;
            } else if (this.rowStart < 0) {
                this.rowStart += this.gridRows;
            }
            this.racerWaveSample[index] += this.sectionHeight[this.rowStart];
            this.cellOffset++;
        }
        // For example, a sample of 40 with racerWave 0 moves racerWave to 20, 30 and then 35 over
        // three calls.
        this.racerWaveSample[index] = (short) (this.racerWaveSample[index] >> 1);
        this.racerWave[index] += this.racerWaveSample[index] - this.racerWave[index] >> 1;
        // A racerHeight below the smoothed surface means the rider is under the water. racerHeight is
        // clamped to at most 35 below the surface, and racerFallSpeed becomes more negative, which
        // pushes the rider upward. More speed gives more lift, and the lift is capped at -15 per
        // frame.
        if (this.racerHeight[index] < this.racerWave[index]) {
            if (this.racerHeight[index] < this.racerWave[index] - 35) {
                this.racerHeight[index] = this.racerWave[index] - 35;
            }
            this.racerFallSpeed[index] -= 2 + (this.engine.isqrt(this.racerSpeed[index] >> 1) << 1);
            if (this.racerFallSpeed[index] < -15) {
                this.racerFallSpeed[index] = -15;
            }
        } else {
            this.racerFallSpeed[index] += 5;
        }
        // Above the wave, the fall speed grows by 5 each frame, so the boat drops 5, 10, 15 and so
        // on.
        this.racerHeight[index] -= this.racerFallSpeed[index];
    }

    final int placeReward(int index, int mode) {
        int points = 0;
        int prize = 0;
        // Maps places 1..4 to points and a prize, most at place 1. Any other place gives 0 and
        // 0.
        if (this.finishPlace[index] == 1) {
            points = 6;
            prize = 250;
        } else if (this.finishPlace[index] == 2) {
            points = 4;
            prize = 125;
        } else if (this.finishPlace[index] == 3) {
            points = 2;
            prize = 75;
        } else if (this.finishPlace[index] == 4) {
            points = 1;
            prize = 50;
        }
        // Mode 0 awards them and returns 0. Modes 1 and 2 only report the points or the
        // prize, and any other mode returns 0.
        if (mode == 0) {
            this.racerPoints[index] += points;
            this.racerMoney[index] += prize;
            // Riders other than playerRacer keep only half of their money total. This is a
            // shift of the whole sum, not only the prize.
            if (index != this.playerRacer) {
                this.racerMoney[index] = (short) (this.racerMoney[index] >> 1);
            }
            return 0;
        }
        if (mode == 1) {
            return points;
        }
        if (mode == 2) {
            return prize;
        }
        return 0;
    }

    final void updateVisible(int index) {
        // racerWasActive temporarily holds the previous active flag, so that a rider who has just become
        // active can be detected.
        this.racerWasActive[index] = this.racerActive[index];
        // The assignment in the condition stores the new active flag. A boat is active inside the
        // window range from advanceCar, and the viewed boat always is.
        if (this.racerActive[index] = isInSectionRange(index, 0) | index == this.viewedRacer) {
            // On the first frame active, racerWave is snapped to the sampled wave, and the wave
            // is sampled again. This stops the damping in updateWave from easing in from an old
            // height.
            if (!this.racerWasActive[index]) {
                updateWave(index);
                this.racerWave[index] = this.racerWaveSample[index];
                updateWave(index);
            }
            // The screen position is the ring cell's slot origin plus the rider's track-local
            // offset. posY keeps this frame's depth for later comparisons.
            this.racerRow[index] = this.sectionRow[this.racerSection[index]];
            this.posX[index] = this.rowOriginX[this.racerRow[index]] + this.localX[index];
            this.posY[index] = this.racerHeight[index];
            this.posZ[index] = this.rowOriginZ[this.racerRow[index]] + this.localZ[index];
        }
    }

    final void drawMesh(int camera, int riderIdx) {
        // mode 1 leaves point 0 as queueRider computed it this frame, so queueRider must run on a
        // mesh before drawMesh. The rotation is the camera yaw minus the mesh's own yaw.
        transformMesh(riderIdx, 1, this.riders[riderIdx].pointCount, this.riders[riderIdx].worldX, this.riders[riderIdx].worldY, this.riders[riderIdx].worldZ, this.localX[camera], this.racerHeight[camera], this.localZ[camera], 0, this.racerYaw[camera] - this.riders[riderIdx].yaw, this.racerBounce[camera]);
        projectPoints(riderIdx);
        // The track pass also finds the waterline and draws the scrolling water strip across it.
        if (riderIdx == this.trackMesh) {
            computeNearestValue();
            this.waterScroll += 2;
            // The strip image scrolls by waterScroll, which wraps at the image width. It is drawn with
            // left and right anchors so that the two copies tile across the screen.
            int waveX = this.engine.wrapIndex(this.bounceTimer + this.waterScroll, this.engine.imageWidth(21));
            this.engine.graphics.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);
            this.engine.drawSpriteAt(21, waveX, this.waterLineY, this.engine.imageAnchor);
            this.engine.drawSpriteAt(21, waveX, this.waterLineY, this.engine.rightAnchor);
            // While the viewed boat is nearly still, the lower half of the strip is cut into 10
            // columns that bob on a sine, which makes a ripple.
            if (this.racerSpeed[this.viewedRacer] < 10) {
                int clipX = 0;
                int sliceW = this.engine.imageWidth(21) / 10;
                int sliceH = this.engine.imageHeight(21) >> 1;
                for (int row = 0; row < 10; row++) {
                    int rowBottom = this.waterLineY + (this.engine.sinDeg(this.waterScroll + row << 4) >> 6);
                    this.engine.graphics.setClip(clipX, this.waterLineY + sliceH, sliceW, sliceH);
                    this.engine.drawSpriteAt(21, waveX, rowBottom, this.engine.imageAnchor);
                    this.engine.drawSpriteAt(21, waveX, rowBottom, this.engine.rightAnchor);
                    clipX += sliceW;
                }
            }
        }
        // Faces are drawn in array order, and only when all four of their points are on screen.
        // advanceCar stores the farther track rows earlier in the array.
        for (int faceIdx = 0; faceIdx < this.riders[riderIdx].faceCount; faceIdx++) {
            if (this.riders[riderIdx].faces[faceIdx][0] != -1 && this.riders[riderIdx].onScreen[this.riders[riderIdx].faces[faceIdx][1]] && this.riders[riderIdx].onScreen[this.riders[riderIdx].faces[faceIdx][2]] && this.riders[riderIdx].onScreen[this.riders[riderIdx].faces[faceIdx][3]] && this.riders[riderIdx].onScreen[this.riders[riderIdx].faces[faceIdx][4]]) {
                // The edge vectors from points 1 to 2 and 2 to 3 give the screen winding.
                // Sprite-like faces skip the test, so stale edge values do not matter for them.
                this.spriteFace = this.riders[riderIdx].faces[faceIdx][0] >= 7 & this.riders[riderIdx].faces[faceIdx][0] <= 10;
                if (!this.spriteFace) {
                    this.edgeDx[1] = this.riders[riderIdx].screenX[this.riders[riderIdx].faces[faceIdx][1]] - this.riders[riderIdx].screenX[this.riders[riderIdx].faces[faceIdx][2]];
                    this.edgeDy[1] = this.riders[riderIdx].screenY[this.riders[riderIdx].faces[faceIdx][1]] - this.riders[riderIdx].screenY[this.riders[riderIdx].faces[faceIdx][2]];
                    this.edgeDx[2] = this.riders[riderIdx].screenX[this.riders[riderIdx].faces[faceIdx][2]] - this.riders[riderIdx].screenX[this.riders[riderIdx].faces[faceIdx][3]];
                    this.edgeDy[2] = this.riders[riderIdx].screenY[this.riders[riderIdx].faces[faceIdx][2]] - this.riders[riderIdx].screenY[this.riders[riderIdx].faces[faceIdx][3]];
                }
                this.engine.graphics.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);
                // back-face test, skipped for the special face types 7..10
                if (this.edgeDx[1] * this.edgeDy[2] - this.edgeDy[1] * this.edgeDx[2] > 0 | this.spriteFace) {
                    if (this.riders[riderIdx].faces[faceIdx][0] == 10) {
                        if (this.riders[riderIdx].viewZ[this.riders[riderIdx].faces[faceIdx][1]] > 1000) {
                            this.vertexIndex = 0;
                            while (this.vertexIndex < 2) {
                                this.engine.polyXs[this.vertexIndex] = this.riders[riderIdx].screenX[this.riders[riderIdx].faces[faceIdx][this.vertexIndex + 1]];
                                this.engine.polyYs[this.vertexIndex] = this.riders[riderIdx].screenY[this.riders[riderIdx].faces[faceIdx][this.vertexIndex + 1]];
                                this.vertexIndex++;
                            }
                        }
                    } else if (this.riders[riderIdx].faces[faceIdx][0] == 9) {
                        if (this.riders[riderIdx].viewZ[this.riders[riderIdx].faces[faceIdx][1]] > 500) {
                            this.vertexIndex = 0;
                            while (this.vertexIndex < 2) {
                                this.engine.polyXs[this.vertexIndex] = this.riders[riderIdx].screenX[this.riders[riderIdx].faces[faceIdx][this.vertexIndex + 1]];
                                this.engine.polyYs[this.vertexIndex] = this.riders[riderIdx].screenY[this.riders[riderIdx].faces[faceIdx][this.vertexIndex + 1]];
                                this.vertexIndex++;
                            }
                            this.engine.drawSkewedSprite(this.riders[riderIdx].faces[faceIdx][5], this.riders[riderIdx].faces[faceIdx][6], this.engine.polyXs[0], this.engine.polyYs[0], this.engine.polyYs[1], this.riders[riderIdx].skew);
                        }
                    } else {
                        // Type 8 draws a line from point 1 to point 4 in the face colour.
                        if (this.riders[riderIdx].faces[faceIdx][0] == 8) {
                            this.vertexIndex = 0;
                            while (this.vertexIndex < 4) {
                                this.engine.polyXs[this.vertexIndex] = this.riders[riderIdx].screenX[this.riders[riderIdx].faces[faceIdx][this.vertexIndex + 1]];
                                this.engine.polyYs[this.vertexIndex] = this.riders[riderIdx].screenY[this.riders[riderIdx].faces[faceIdx][this.vertexIndex + 1]];
                                this.vertexIndex++;
                            }
                            this.engine.graphics.setColor(this.riders[riderIdx].faces[faceIdx][5]);
                            this.engine.graphics.drawLine(this.engine.polyXs[0], this.engine.polyYs[0], this.engine.polyXs[3], this.engine.polyYs[3]);
                        } else if (this.riders[riderIdx].faces[faceIdx][0] == 7) {
                            if (this.riders[riderIdx].viewZ[this.riders[riderIdx].faces[faceIdx][2]] > 1000) {
                                this.vertexIndex = 0;
                                while (this.vertexIndex < 4) {
                                    this.engine.polyXs[this.vertexIndex] = this.riders[riderIdx].screenX[this.riders[riderIdx].faces[faceIdx][this.vertexIndex + 1]];
                                    this.engine.polyYs[this.vertexIndex] = this.riders[riderIdx].screenY[this.riders[riderIdx].faces[faceIdx][this.vertexIndex + 1]];
                                    this.vertexIndex++;
                                }
                                this.faceFrame = this.riders[riderIdx].viewZ[this.riders[riderIdx].faces[faceIdx][1]] >> 10;
                                if (this.faceFrame < 1) {
                                    this.faceFrame = 1;
                                } else if (this.faceFrame > 13) {
                                    this.faceFrame = 13;
                                }
                                int color = this.riders[riderIdx].faces[faceIdx][5];
                                this.engine.drawTile(color, this.faceFrame, this.engine.polyXs[2], this.engine.polyYs[2], 0, -1);
                            }
                        } else {
                            if (this.riders[riderIdx].faces[faceIdx][0] == 6) {
                                this.vertexIndex = 0;
                                while (this.vertexIndex < 4) {
                                    this.engine.polyXs[this.vertexIndex] = this.riders[riderIdx].screenX[this.riders[riderIdx].faces[faceIdx][this.vertexIndex + 1]];
                                    this.engine.polyYs[this.vertexIndex] = this.riders[riderIdx].screenY[this.riders[riderIdx].faces[faceIdx][this.vertexIndex + 1]];
                                    this.vertexIndex++;
                                }
                                // For types 6 and 5, a crashed rider is shaded by the screen slope
                                // of the quad. Otherwise racerDirection -1 or 1 selects the shade side,
                                // and type 5 uses the opposite sign to type 6.
                                if (this.engine.polyYs[0] - this.engine.polyYs[3] > 0 & this.sideways || this.racerDirection[camera] == -1 & !this.sideways) {
                                    this.engine.drawBandedSpans(this.riders[riderIdx].faces[faceIdx][5], 0, 3, -1);
                                } else if (this.engine.polyYs[0] - this.engine.polyYs[3] < 0 & this.sideways || this.racerDirection[camera] == 1 & !this.sideways) {
                                    this.engine.drawBandedSpans(this.riders[riderIdx].faces[faceIdx][5], 0, 3, 1);
                                } else {
                                    this.engine.drawStripedSpans(this.riders[riderIdx].faces[faceIdx][5], 0, 3);
                                }
                            } else if (this.riders[riderIdx].faces[faceIdx][0] == 5) {
                                this.vertexIndex = 0;
                                while (this.vertexIndex < 4) {
                                    this.engine.polyXs[this.vertexIndex] = this.riders[riderIdx].screenX[this.riders[riderIdx].faces[faceIdx][this.vertexIndex + 1]];
                                    this.engine.polyYs[this.vertexIndex] = this.riders[riderIdx].screenY[this.riders[riderIdx].faces[faceIdx][this.vertexIndex + 1]];
                                    this.vertexIndex++;
                                }
                                if (this.engine.polyYs[1] - this.engine.polyYs[2] < 0 & this.sideways || this.racerDirection[camera] == 1 & !this.sideways) {
                                    this.engine.drawBandedSpans(this.riders[riderIdx].faces[faceIdx][5], 0, 3, -1);
                                } else if (this.engine.polyYs[1] - this.engine.polyYs[2] > 0 & this.sideways || this.racerDirection[camera] == -1 & !this.sideways) {
                                    this.engine.drawBandedSpans(this.riders[riderIdx].faces[faceIdx][5], 0, 3, 1);
                                } else {
                                    this.engine.drawStripedSpans(this.riders[riderIdx].faces[faceIdx][5], 0, 3);
                                }
                            } else if (this.riders[riderIdx].faces[faceIdx][0] == 4) {
                                this.vertexIndex = 0;
                                while (this.vertexIndex < 4) {
                                    this.engine.polyXs[this.vertexIndex] = this.riders[riderIdx].screenX[this.riders[riderIdx].faces[faceIdx][this.vertexIndex + 1]];
                                    this.engine.polyYs[this.vertexIndex] = this.riders[riderIdx].screenY[this.riders[riderIdx].faces[faceIdx][this.vertexIndex + 1]];
                                    this.vertexIndex++;
                                }
                                this.engine.drawTiledSpans(this.riders[riderIdx].faces[faceIdx][5], 0, 3, 0);
                            } else if (this.riders[riderIdx].faces[faceIdx][0] == 3) {
                                this.vertexIndex = 0;
                                while (this.vertexIndex < 4) {
                                    this.engine.polyXs[this.vertexIndex] = this.riders[riderIdx].screenX[this.riders[riderIdx].faces[faceIdx][this.vertexIndex + 1]];
                                    this.engine.polyYs[this.vertexIndex] = this.riders[riderIdx].screenY[this.riders[riderIdx].faces[faceIdx][this.vertexIndex + 1]];
                                    this.vertexIndex++;
                                }
                                this.engine.drawDottedSpans(this.riders[riderIdx].faces[faceIdx][5], 0, 3, 0);
                            } else if (this.riders[riderIdx].faces[faceIdx][0] == 2) {
                                this.vertexIndex = 0;
                                while (this.vertexIndex < 4) {
                                    this.engine.polyXs[this.vertexIndex] = this.riders[riderIdx].screenX[this.riders[riderIdx].faces[faceIdx][this.vertexIndex + 1]];
                                    this.engine.polyYs[this.vertexIndex] = this.riders[riderIdx].screenY[this.riders[riderIdx].faces[faceIdx][this.vertexIndex + 1]];
                                    this.vertexIndex++;
                                }
                                this.engine.drawSlicedSprite(this.riders[riderIdx].faces[faceIdx][5], this.engine.polyXs[0], this.engine.polyXs[1], this.engine.polyYs[0], this.engine.polyYs[1], this.engine.polyYs[3], this.engine.polyYs[2]);
                            } else if (this.riders[riderIdx].faces[faceIdx][0] == 1) {
                                this.vertexIndex = 0;
                                while (this.vertexIndex < 4) {
                                    this.engine.polyXs[this.vertexIndex] = this.riders[riderIdx].screenX[this.riders[riderIdx].faces[faceIdx][this.vertexIndex + 1]];
                                    this.engine.polyYs[this.vertexIndex] = this.riders[riderIdx].screenY[this.riders[riderIdx].faces[faceIdx][this.vertexIndex + 1]];
                                    this.vertexIndex++;
                                }
                                this.engine.graphics.setColor(this.riders[riderIdx].faces[faceIdx][5]);
                                this.engine.fillSpans(0, 0, 3, 0);
                            } else if (this.riders[riderIdx].faces[faceIdx][0] == 0) {
                                this.vertexIndex = 0;
                                while (this.vertexIndex < 4) {
                                    this.engine.polyXs[this.vertexIndex] = this.riders[riderIdx].screenX[this.riders[riderIdx].faces[faceIdx][this.vertexIndex + 1]];
                                    this.engine.polyYs[this.vertexIndex] = this.riders[riderIdx].screenY[this.riders[riderIdx].faces[faceIdx][this.vertexIndex + 1]];
                                    this.vertexIndex++;
                                }
                                this.engine.graphics.setColor(this.riders[riderIdx].faces[faceIdx][5]);
                                this.engine.drawPolygon(0, 0, 3, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    final void drawSpray(int riderIdx, int boatIdx, int offX, int offY, int color) {
        this.engine.graphics.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);
        int sprayHeight;
        // The spray height follows how far the boat is below the smoothed wave. It is limited to
        // partCount + 2 and is at least 15.
        if ((sprayHeight = this.racerWave[boatIdx] - this.racerHeight[boatIdx] + 15) > this.partCount + 2) {
            sprayHeight = this.partCount + 2;
        }
        if (sprayHeight < 15) {
            sprayHeight = 15;
        }
        // The number of drawn particles shrinks with distance but stays at least 10. For example,
        // sprayHeight 20 at viewZ 2560 gives 10. sprayHeight is capped at partCount + 2, which
        // keeps step within the boat's 33 points.
        int sides = sprayHeight - (this.riders[riderIdx].viewZ[4] >> 8);
        if (sides < 10) {
            sides = 10;
        }
        // Each triangle runs from a base below the boat's sprite centre to a particle, widening
        // and brightening with the particle index.
        short baseX = this.riders[riderIdx].screenX[2];
        int baseY = (this.riders[riderIdx].screenY[2] + this.riders[riderIdx].screenY[1] >> 1) + 5;
        for (int step = 3; step < sides - 1; step++) {
            if (this.riders[riderIdx].onScreen[step]) {
                this.tipX = this.riders[riderIdx].screenX[step];
                this.tipY = this.riders[riderIdx].screenY[step];
                this.engine.directGfx.fillTriangle(
                        baseX, baseY,
                        this.tipX - (step >> 1), this.tipY + (step >> 2),
                        this.tipX + (step >> 1), this.tipY + (step >> 2),
                        this.engine.packArgb(255, 120 + (step << 2), 130 + (step << 2), 190 + (step << 1)));
            }
        }
    }

    /**
     * Sort by score
     * */

    final void sortByDepth()
    {
        // Descending selection-style sort over queueLength entries. drawQueue is swapped together
        // with drawQueueDepth so that each order entry stays paired with its score.
        sortOuter = 0;
        while(sortOuter < queueLength - 1)
        {
            for(sortInner = (short)(sortOuter + 1); sortInner < queueLength; sortInner++)
            {
                if(drawQueueDepth[sortOuter] < drawQueueDepth[sortInner])
                {
                    sortSwap = drawQueue[sortOuter];
                    drawQueue[sortOuter] = drawQueue[sortInner];
                    drawQueue[sortInner] = sortSwap;
                    sortSwap = drawQueueDepth[sortOuter];
                    drawQueueDepth[sortOuter] = drawQueueDepth[sortInner];
                    drawQueueDepth[sortInner] = sortSwap;
                }
            }
            sortOuter++;
        }
    }

    /**
     * Sort by place
     * */

    final void sortByPlace()
    {
        for(int i = 1; i < racerCount - 1; i++)
        {
            for(int j = i + 1; j < racerCount; j++)
            {
                // Rider i takes rider j's better place when i has more points. For example, rider
                // 2 with 10 points in place 5 and rider 4 with 6 points in place 3 swap places.
                if((racerPoints[i] > racerPoints[j]) & (finishPlace[i] > finishPlace[j]))
                {
                    short swap = finishPlace[i];
                    finishPlace[i] = finishPlace[j];
                    finishPlace[j] = swap;
                }
            }
        }

        // Builds the inverse table: for each rank it records the rider that holds it. For example,
        // if rider 3 holds rank 1, then racerAtPlace[1] becomes 3.
        for(int i = 1; i < racerCount; i++)
        {
            racerAtPlace[finishPlace[i]] = (short)i;
        }
    }

    /**
     * Resets the car
     * @param car the car
     * */

    final void resetCar(int car)
    {
        engine.projScaleX = 5000;
        engine.projScaleY = 5000;

        // Every boat's smoothed wave is snapped to its sample, so no boat eases in from an old
        // water level.
        for(int j = 1; j < racerCount; j++)
        {
            updateWave(j);
            racerWave[j] = racerWaveSample[j];
        }

        // headings is kept at four times the scale of angles, as updateBoatMenu shows by storing
        // (angle + 75) << 2. Shifting right by 2 converts the heading back to the angle scale.
        racerYaw[car] = heading[viewedRacer] >> 2;

        // placeCamera positions racer 0 for the current camera mode around viewedRacer.
        placeCamera(0, viewedRacer);

        // Pitch is set from the slope at once, with no easing, and viewPitch follows it.
        racerPitch[car] = racerSlope[car] >> 6;

        pitchTarget = racerPitch[car];
        viewPitch = pitchTarget;

        // The rows are rebuilt around the car with its current direction.
        advanceCar(car, 0, true);
    }

    /**
     * Transforms a mesh; in mode 0 the origin point is moved first and
     * every other point is rotated around it.
     * */

    final void transformMesh(int riderIndex, int mode, int pointCount, int px, int py, int pz, int ox, int oy, int oz, int useX, int angleY, int useZ)
    {
        // panelSpeed, totalBonus, messageId and resultCount are not computed here. They must already hold the values for
        // the current frame before this method is called. Only the Y rotation is recomputed on
        // each call.
        meshPoint = 0;

        cosY = engine.cosDeg(angleY);
        sinY = engine.sinDeg(angleY);

        if(mode == 0)
        {
            pointX = riders[riderIndex].xPositions[meshPoint] + (px - ox);
            pointY = riders[riderIndex].yPositions[meshPoint] + (py - oy);
            pointZ = riders[riderIndex].zPositions[meshPoint] + (pz - oz);

            if(angleY != 0)
            {
                // Sine and cosine are fixed point scaled by 128, so each rotated product is
                // shifted right by 7. For example, with cos = 128 and sin = 0, pointX is unchanged.
                newX = (cosY * pointX + sinY * pointZ) >> 7;
                pointZ = (cosY * pointZ - sinY * pointX) >> 7;
                pointX = newX;
            }

            if(useX != 0)
            {
                newY = (panelSpeed * pointY + totalBonus * pointZ) >> 7;
                pointZ = (panelSpeed * pointZ - totalBonus * pointY) >> 7;
                pointY = newY;
            }

            if(useZ != 0)
            {
                newX = (messageId * pointX + resultCount * pointY) >> 7;
                pointY = (messageId * pointY - resultCount * pointX) >> 7;
                pointX = newX;
            }

            riders[riderIndex].viewX[meshPoint] = (short)pointX;
            riders[riderIndex].viewY[meshPoint] = (short)pointY;
            riders[riderIndex].viewZ[meshPoint] = (short)pointZ;
        }

        // Points from 1 up are rotated about the mesh origin and then offset by point 0. The
        // (short) casts wrap any value beyond the short range.
        for(meshPoint = 1; meshPoint < pointCount; meshPoint++)
        {
            pointX = riders[riderIndex].xPositions[meshPoint];
            pointY = riders[riderIndex].yPositions[meshPoint];
            pointZ = riders[riderIndex].zPositions[meshPoint];

            if(angleY != 0)
            {
                newX = (cosY * pointX + sinY * pointZ) >> 7;
                pointZ = (cosY * pointZ - sinY * pointX) >> 7;
                pointX = newX;
            }

            if(useX != 0)
            {
                newY = (panelSpeed * pointY + totalBonus * pointZ) >> 7;
                pointZ = (panelSpeed * pointZ - totalBonus * pointY) >> 7;
                pointY = newY;
            }

            if(useZ != 0)
            {
                newX = (messageId * pointX + resultCount * pointY) >> 7;
                pointY = (messageId * pointY - resultCount * pointX) >> 7;
                pointX = newX;
            }

            riders[riderIndex].viewX[meshPoint] = (short)(pointX + riders[riderIndex].viewX[0]);
            riders[riderIndex].viewY[meshPoint] = (short)(pointY + riders[riderIndex].viewY[0]);
            riders[riderIndex].viewZ[meshPoint] = (short)(pointZ + riders[riderIndex].viewZ[0]);
        }
    }

    /**
     * Rotates point around a center; the result is left in rotatedX, rotatedY and rotatedZ
     * */

    final void rotatePoint(int x, int y, int z, int cx, int cy, int cz, int fx, int fy, int fz)
    {
        // For example, with a 90 degree y rotation, where the cosine is 0 and the sine 128, the
        // point (128, 0, 0) becomes (0, 0, -128).
        pointX = x - cx;
        pointY = y - cy;
        pointZ = z - cz;

        if(fx != 0)
        {
            newY = (engine.cosDeg(fx) * pointY + engine.sinDeg(fx) * pointZ) >> 7;
            pointZ = (engine.cosDeg(fx) * pointZ - engine.sinDeg(fx) * pointY) >> 7;
            pointY = newY;
        }

        if(fy != 0)
        {
            newX = (engine.cosDeg(fy) * pointX + engine.sinDeg(fy) * pointZ) >> 7;
            pointZ = (engine.cosDeg(fy) * pointZ - engine.sinDeg(fy) * pointX) >> 7;
            pointX = newX;
        }

        if(fz != 0)
        {
            newX = (engine.cosDeg(fz) * pointX + engine.sinDeg(fz) * pointY) >> 7;
            pointY = (engine.cosDeg(fz) * pointY - engine.sinDeg(fz) * pointX) >> 7;
            pointX = newX;
        }

        rotatedX = pointX + cx;
        rotatedY = pointY + cy;
        rotatedZ = pointZ + cz;
    }


    /**
     * Saves the keys
     * */

    final void saveKeys()
    {
        // Deleting the store first leaves exactly five records, in the order loadKeyBindings reads
        // them.
        engine.deleteStore("Keys");
        engine.openRecordStore("Keys");
        engine.appendRecord(Integer.toString(keyAccelerate + 256));
        engine.appendRecord(Integer.toString(keyBrake + 256));
        engine.appendRecord(Integer.toString(keyLeft + 256));
        engine.appendRecord(Integer.toString(keyRight + 256));
        engine.appendRecord(Integer.toString(keySpecial + 256));
        engine.closeStore();
    }

    /**
     * Saves a record
     * @param key the key
     * @param value the value
     * */

    final void saveRecord(String key, int value)
    {
        // Deleting first leaves a single record, which readSetting reads as record 1.
        engine.deleteStore(key);
        engine.openRecordStore(key);
        engine.appendRecord(Integer.toString(value));
        engine.closeStore();
    }

    /**
     * Advances the car along the track, counting laps and lap times
     * @param car the car
     * @param step the step
     * @param withRow if we should rebuild the track rows around it or not
     * */

    final void advanceCar(int car, int step, boolean withRow)
    {
        // racerSection wraps around the ring of gridRows segments. This only works if the step is
        // smaller than gridRows in magnitude, because a single add or subtract is applied.
        racerSection[car] += step;

        // Passing the wrap is the finish line. Boats start 10 sections before it, so their first
        // crossing starts lap 1 and records no lap time.
        if(racerSection[car] > gridRows - 1)
        {
            racerSection[car] -= gridRows;

            // A lap time is recorded only after the first crossing. lapStartedAt[car] holds the time
            // of the last crossing, not a best time.
            if(racerLap[car] > 0)
            {
                lapTime[car] = engine.nowMillis - lapStartedAt[car];

                if(lapTime[car] < fastestLap[car])
                {
                    fastestLap[car] = lapTime[car];

                    if(fastestLap[car] < recordLap)
                    {
                        recordLap = fastestLap[car];
                        recordHolder = car;
                        hudDirty = true;
                    }
                }
            }

            // The crossing time starts the next lap even on the first crossing.
            lapStartedAt[car] = engine.nowMillis;

            if(!racerFinished[car])
            {
                racerLap[car]++;

                // A boat finishes on the crossing that takes racerLap past raceLaps. With raceLaps
                // 3 that is the fourth crossing. It gets its place and reward, slows to 150, and
                // drives itself from then on.
                if(racerLap[car] > raceLaps)
                {
                    finishPlace[car] = (short)computePlace(car);
                    racerPlace[car] = finishPlace[car];
                    racerAtPlace[finishPlace[car]] = (short)car;
                    racerMaxSpeed[car] = 150;
                    racerControl[car] = 1;
                    racerFinished[car] = true;
                    placeReward(car, 0);

                    // If the finishing rank is 7 or more, the end mode switches and the player
                    // index moves to playerRacer.
                    if(finishPlace[car] >= 7)
                    {
                        cameraMode = 2;
                        viewedRacer = playerRacer;
                        racerControl[viewedRacer] = 1;
                    }

                    resultsForced = true;

                    // resultsForced becomes true only once every rider from 1 to count - 1 has
                    // finished.
                    for(int i = 1; i < racerCount; i++)
                    {
                        resultsForced &= racerFinished[i];
                    }
                }
            }

            // The HUD is repainted when the viewed boat crosses.
            hudDirty = car == viewedRacer | hudDirty;
        }

        if(racerSection[car] < 0)
        {
            racerSection[car] += gridRows;
        }

        // menuCount is scratch here, holding the section of each row being built.
        menuCount = 0;

        if(withRow)
        {
            // Facing forward builds rows 5 to 12, sections s - 1 to s + 6. Facing back builds rows
            // 1 to 7, sections s - 5 to s + 1. Row 6 is the car's section in both cases.
            if(racerDirection[car] == 1)
            {
                lastRow = windowRows;
                firstRow = centerRow - 2;
            }
            else
            {
                lastRow = centerRow + 2;
                firstRow = 0;
            }

            // For example, facing forward in section 97 gives sectionFrom 95 and sectionTo 3, so
            // isInSectionRange marks boats in sections 96 to 99 and 0 to 2 as active.
            windowEnd = racerSection[car] + lastRow - centerRow;
            windowStart = racerSection[car] + firstRow - centerRow;
            sectionFrom = engine.wrapIndex(windowStart, gridRows);
            sectionTo = engine.wrapIndex(windowEnd - 1, gridRows);

            // rows ahead of the center, built forwards
            rowIndex = centerRow;

            while(rowIndex < lastRow)
            {
                // Maps a row to its ring segment, wrapping once in each direction. This assumes
                // |row - centerRow| is less than gridRows.
                menuCount = racerSection[car] + rowIndex - centerRow;

                if(menuCount < 0)
                {
                    menuCount += gridRows;
                }

                if(menuCount > gridRows - 1)
                {
                    menuCount -= gridRows;
                }

                // sectionRow maps a section to its row. Sections outside the window keep the row
                // from an earlier build.
                sectionRow[menuCount] = (short)rowIndex;

                rowOriginY[rowIndex] = sectionHeight[menuCount];
                rowAngle[rowIndex] = sectionAngle[menuCount];
                rowTilt[rowIndex] = sectionTilt[menuCount];

                // The center row keeps its previous rowOriginX and rowOriginZ. Each later row extends the
                // previous row by rowLength along the previous row's angle.
                if(rowIndex > centerRow)
                {
                    rowOriginX[rowIndex] = (short)(rowOriginX[rowIndex - 1] + ((rowLength[rowIndex] * engine.sinDeg(rowAngle[rowIndex - 1])) >> 7));
                    rowOriginZ[rowIndex] = (short)(rowOriginZ[rowIndex - 1] + ((rowLength[rowIndex] * engine.cosDeg(rowAngle[rowIndex - 1])) >> 7));
                }

                // Each row owns 11 consecutive points. Faces of rows ahead go to 11 * (18 - row),
                // so row 6 starts at 132 and row 11 at 77, and farther rows come earlier in the
                // face array.
                int rowVertexBase = gridColumns * rowIndex;
                int rowFaceBase = tileColumns * (windowRows - rowIndex - 1 + centerRow);

                for(rowLimit = 1; rowLimit < gridColumns; rowLimit++)
                {
                    vertexIndex = rowLimit + rowVertexBase;
                    riders[trackMesh].xPositions[vertexIndex] = (short)(vertexX[menuCount][rowLimit] + rowOriginX[rowIndex]);
                    riders[trackMesh].yPositions[vertexIndex] = (short)(vertexY[menuCount][rowLimit] + rowOriginY[rowIndex]);
                    riders[trackMesh].zPositions[vertexIndex] = (short)(vertexZ[menuCount][rowLimit] + rowOriginZ[rowIndex]);
                    riders[trackMesh].enabled[vertexIndex] = true;
                }

                // The last row gets no faces, because its faces would reach into a row that does
                // not exist.
                if(rowIndex < windowRows - 1)
                {
                    shakeX = 1;
                    while(shakeX < tileColumns)
                    {
                        faceIndex = shakeX + rowFaceBase;
                        riders[trackMesh].faces[faceIndex][0] = faceType[menuCount][shakeX];
                        // Face vertices are offset by the row's first point, so buildTrack's +
                        // gridColumns reaches the next row.
                        riders[trackMesh].faces[faceIndex][1] = (short)(rowVertexBase + faceVertex1[menuCount][shakeX]);
                        riders[trackMesh].faces[faceIndex][2] = (short)(rowVertexBase + faceVertex2[menuCount][shakeX]);
                        riders[trackMesh].faces[faceIndex][3] = (short)(rowVertexBase + faceVertex3[menuCount][shakeX]);
                        riders[trackMesh].faces[faceIndex][4] = (short)(rowVertexBase + faceVertex4[menuCount][shakeX]);
                        riders[trackMesh].faces[faceIndex][5] = faceColor[menuCount][shakeX];
                        riders[trackMesh].faces[faceIndex][6] = faceExtra[menuCount][shakeX];
                        shakeX++;
                    }
                }

                rowIndex++;
            }

            if(car == viewedRacer)
            {
                turnAhead = 0;

                if(retryPending)
                {
                    // nearAngle is taken from the second-to-last row when the demo has started, and
                    // from the center row otherwise.
                    farAngle = engine.wrapIndex(rowAngle[lastRow - 1], 360);
                    nearAngle = engine.wrapIndex(rowAngle[lastRow - 2], 360);
                }
                else
                {
                    farAngle = engine.wrapIndex(rowAngle[lastRow - 1], 360);
                    nearAngle = engine.wrapIndex(rowAngle[centerRow], 360);
                }

                // Handles wraparound at 0 and 360. For example, farAngle = 10 and nearAngle = 350
                // differ by 340, and the result is turnAhead = 340. A difference over 180 that
                // does not cross 0 leaves turnAhead at 0.
                if(engine.abs(farAngle - nearAngle) > 180)
                {
                    if((nearAngle > 270) & (farAngle < 90))
                    {
                        turnAhead = -engine.abs(farAngle - nearAngle);
                    }
                    else if((farAngle > 270) & (nearAngle < 90))
                    {
                        turnAhead = engine.abs(farAngle - nearAngle);
                    }
                }
                else
                {
                    if(nearAngle < farAngle)
                    {
                        turnAhead = -engine.abs(farAngle - nearAngle);
                    }
                    else if(nearAngle > farAngle)
                    {
                        turnAhead = engine.abs(farAngle - nearAngle);
                    }
                }
            }

            // hide the faces and vertices past the last built row
            for(shakeX = tileColumns * lastRow; shakeX < tileColumns * windowRows; shakeX++)
            {
                riders[trackMesh].faces[shakeX][0] = -1;
            }

            // Points of rows from lastRow on are disabled, so projectPoints skips them and
            // drawMesh drops any face that uses them.
            for(rowLimit = gridColumns * lastRow; rowLimit < gridColumns * windowRows; rowLimit++)
            {
                riders[trackMesh].enabled[rowLimit] = false;
            }

            // rows behind the center, built backwards
            rowIndex = centerRow;

            while(rowIndex > firstRow)
            {
                menuCount = racerSection[car] + rowIndex - centerRow;

                if(menuCount < 0)
                {
                    menuCount += gridRows;
                }

                if(menuCount > gridRows - 1)
                {
                    menuCount -= gridRows;
                }

                sectionRow[menuCount] = (short)rowIndex;

                rowOriginY[rowIndex] = sectionHeight[menuCount];
                rowAngle[rowIndex] = sectionAngle[menuCount];
                rowTilt[rowIndex] = sectionTilt[menuCount];

                // Rows behind the center step back by the length of the row in front of them along
                // their own angle, the exact inverse of the step that builds rows ahead, so the
                // center row stays at zero.
                rowOriginX[rowIndex] = (short)(rowOriginX[rowIndex + 1] - ((rowLength[rowIndex + 1] * engine.sinDeg(rowAngle[rowIndex])) >> 7));
                rowOriginZ[rowIndex] = (short)(rowOriginZ[rowIndex + 1] - ((rowLength[rowIndex + 1] * engine.cosDeg(rowAngle[rowIndex])) >> 7));

                int rowVertexBase = gridColumns * rowIndex;
                // Faces of rows behind the centre go to 11 * (row - 1), row 1 at 0 and row 5 at
                // 44.
                int rowFaceBase = tileColumns * (rowIndex - 1);

                for(rowLimit = 1; rowLimit < gridColumns; rowLimit++)
                {
                    vertexIndex = rowLimit + rowVertexBase;
                    riders[trackMesh].xPositions[vertexIndex] = (short)(vertexX[menuCount][rowLimit] + rowOriginX[rowIndex]);
                    riders[trackMesh].yPositions[vertexIndex] = (short)(vertexY[menuCount][rowLimit] + rowOriginY[rowIndex]);
                    riders[trackMesh].zPositions[vertexIndex] = (short)(vertexZ[menuCount][rowLimit] + rowOriginZ[rowIndex]);
                    riders[trackMesh].enabled[vertexIndex] = true;
                }

                shakeX = 1;
                while(shakeX < tileColumns)
                {
                    faceIndex = shakeX + rowFaceBase;
                    riders[trackMesh].faces[faceIndex][0] = faceType[menuCount][shakeX];
                    riders[trackMesh].faces[faceIndex][1] = (short)(rowVertexBase + faceVertex1[menuCount][shakeX]);
                    riders[trackMesh].faces[faceIndex][2] = (short)(rowVertexBase + faceVertex2[menuCount][shakeX]);
                    riders[trackMesh].faces[faceIndex][3] = (short)(rowVertexBase + faceVertex3[menuCount][shakeX]);
                    riders[trackMesh].faces[faceIndex][4] = (short)(rowVertexBase + faceVertex4[menuCount][shakeX]);
                    riders[trackMesh].faces[faceIndex][5] = faceColor[menuCount][shakeX];
                    riders[trackMesh].faces[faceIndex][6] = faceExtra[menuCount][shakeX];
                    shakeX++;
                }

                rowIndex--;
            }

            // hide the faces and vertices before the first built row
            for(shakeX = 0; shakeX < tileColumns * firstRow; shakeX++)
            {
                riders[trackMesh].faces[shakeX][0] = -1;
            }

            // Points of rows before firstRow are disabled as well.
            for(rowLimit = 0; rowLimit < gridColumns * firstRow; rowLimit++)
            {
                riders[trackMesh].enabled[rowLimit] = false;
            }
        }

        // sectionRow must already hold an entry for the car's segment. When withRow is false, that
        // entry comes from an earlier rebuild.
        racerRow[car] = sectionRow[racerSection[car]];
    }



    /**
     * Draws the boat selection screen and handles buying a boat
     * */

    final void updateBoatMenu()
    {
        if(canvas.screenInitDone == 0)
        {
            initSpareView();
            canvas.screenInitDone = 1;
        }

        animTick++;

        if(engine.timeReset)
        {
            // tilt is twice the gap between the camera's target and its angle. It slides the stat
            // rows out while the view turns, with lower rows moving further.
            int tilt = engine.abs(cameraZ - cameraY) << 1;

            engine.graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
            drawWaves();
            bounceTimer = engine.centerX + engine.wrapIndex(cameraY << 10, engine.imageWidth(21) >> 1);
            engine.graphics.setClip(0, engine.startY + 15, engine.screenWidth, engine.screenHeight - (engine.startY + 10));
            waterScroll += 2;
            int waveX = engine.wrapIndex(bounceTimer + waterScroll, engine.imageWidth(21));
            engine.drawSpriteAt(21, waveX, engine.startY + 15, engine.rightAnchor);
            engine.drawSpriteAt(21, waveX, engine.startY + 15, engine.imageAnchor);
            int stripX = 0;
            int stripW = engine.imageWidth(21) / 10;
            int stripH = engine.imageHeight(21) >> 1;
            // Ten vertical strips, each offset by a cosine term, give the water its ripple.
            for(int s = 0; s < 10; s++)
            {
                int stripY = engine.startY + 15 + (engine.cosDeg((waterScroll + s) << 4) >> 6);
                engine.graphics.setClip(stripX, engine.startY + 15 + stripH, stripW, stripH);
                engine.drawSpriteAt(21, waveX, stripY, engine.rightAnchor);
                engine.drawSpriteAt(21, waveX, stripY, engine.imageAnchor);
                stripX += stripW;
            }

            engine.graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);

            // Eases each value toward its target by 1/2^cameraEaseShift per frame. When the
            // remaining error is under 128, cameraEaseShift is reset to 0, which re-enables input.
            localX[0] += (9 * engine.sinDeg(-cameraY) - localX[0]) >> cameraEaseShift;
            racerHeight[0] += (530 - racerHeight[0]) >> cameraEaseShift;
            localZ[0] += (9 * engine.cosDeg(-cameraY) - localZ[0]) >> cameraEaseShift;
            if(((9 * engine.sinDeg(-cameraY)) - localX[0]) >> 7 == 0)
            {
                cameraEaseShift = 0;
            }
            racerYaw[0] = engine.wrapIndex(cameraY + 180, 360);
            engine.setFontStyle(0, 1, 8);
            engine.drawSpriteAt(5, engine.screenWidth - 15, 15, engine.spriteAnchor);
            engine.drawSpriteAt(6, 30, 9, engine.spriteAnchor);
            engine.graphics.setColor(0);
            engine.drawText(0, 5, 9, texts[14], 1);

            drawBadge(shopCursor + 1, engine.screenWidth - 20, 15);

            engine.graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
            updateHeading();

            // boats placed on a circle
            int angle = 0;
            for (int j = 1; j < racerCount; j++)
            {
                updateWave(j);

                angle += 360 / (racerCount - 1);

                posX[j] = (engine.cosDeg(angle) * 5);
                posY[j] = racerHeight[j];
                posZ[j] = (engine.sinDeg(angle) * 5);

                // Heading is stored in quarter degrees, turned 75 degrees from the boat's angle on
                // the circle.
                heading[j] = ((angle) + 75) << 2;
                updateRider(racerMesh[j], j, 0, racerSheet[j]);
                queueRider(0, racerMesh[j], false);
                drawMesh(0, racerMesh[j]);
            }

            int bannerY = (engine.centerY >> 1) + 15;
            engine.graphics.setClip(0, 0, engine.screenWidth, bannerY);
            drawNameBox(40, (bannerY - portraitRise) - 8);
            engine.graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
            for (int stat = 0; stat < 4; stat++)
            {
                engine.pushClip();
                int labelX = 30 - (tilt * (stat + 1)) - (stat * 5);
                if (stat == 0)
                {
                    labelX = 30;
                }

                engine.drawSpriteAt(5, engine.screenWidth - 20 + (tilt * (stat + 1)), bannerY + 8, engine.spriteAnchor);
                engine.drawSpriteAt(6, labelX, bannerY, engine.spriteAnchor);
                engine.drawTile(85, stat, 25 - (tilt << 1), bannerY + 8, 0, -1);
                engine.graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
                engine.graphics.setColor(0);
                engine.setFontStyle(0, 1, 8);

                engine.drawText(0, 100 - (stat * 5) - (tilt * (stat + 1)), bannerY, texts[(stat + 18)], -1);

                int barX = (engine.screenWidth - 60) + (tilt << 1);
                engine.graphics.setClip(barX, bannerY + 2, 58, 10);
                engine.drawSpriteAt(84, barX, bannerY + 2, engine.imageAnchor);
                engine.graphics.setColor(engine.packRgb(255, 255, 255)); // white
                engine.drawShape(1, barX, bannerY + 2, 57, 9);

                // The bar is clipped to 8 pixels per upgrade level, so level 3 shows 24 pixels.
                engine.graphics.setClip(barX + 3, bannerY + 5, racerUpgrades[(shopCursor + 1)][stat] << 3, engine.screenHeight);

                engine.drawSpriteAt(83, barX + 3, bannerY + 5, engine.imageAnchor);
                bannerY += 25;
                engine.popClip();
            }

            engine.graphics.setColor(0);
            engine.setFontStyle(0, 1, 8);
            engine.graphics.setColor(engine.packRgb(255, 200, 0)); //yellow
            engine.graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
            engine.drawText(1, engine.screenWidth - 5, engine.screenHeight - engine.lineHeight, texts[27], -1);
            engine.graphics.setColor(engine.packRgb(255, 200, 0));
            engine.drawText(1, engine.screenWidth - 5, (engine.centerY >> 1) + 14 - engine.textPadding, texts[42 + shopCursor], -1);

            engine.graphics.setColor(engine.packRgb(255, 255, 255)); // white
            engine.drawText(1, 5, (bannerY - engine.lineHeight) + 5, texts[26] + ":" + itemPrice, 1);
            engine.drawText(1, 5, engine.screenHeight - engine.lineHeight, texts[24] + ":" + racerMoney[shopCursor + 1], 1);

            updateTimer();
        }

        // Input is read only after the fly-in, once cameraEaseShift is 0. Wrapping the cursor
        // shifts cameraY by 360, so the view turns the short way.
        if(cameraEaseShift == 0)
        {
            if((engine.canvas.isKeyHeld(Canvas.KEY_NUM4)) | (engine.canvas.isLeftHeld()))
            {
                canvas.releaseAll();
                shopCursor--;
                if(shopCursor < 0)
                {
                    cameraY += 360;
                    shopCursor = racerCount - 2;
                }

                // chooseBestSlot shows a tooltip about the new boat's strongest stat.
                chooseBestSlot(shopCursor + 1, 1);
            }

            if((engine.canvas.isKeyHeld(Canvas.KEY_NUM1)) | (engine.canvas.isRightHeld()))
            {
                canvas.releaseAll();
                shopCursor++;
                if(shopCursor > racerCount - 2)
                {
                    cameraY -= 360;
                    shopCursor = 0;
                }

                chooseBestSlot(shopCursor + 1, 1);
            }
        }

        itemPrice = 0;

        for(int i = 0; i < 4; i++)
        {
            // The price is the sum over the four stats of getStatPrice(i) times the boat's stat
            // value.
            itemPrice += (getStatPrice(i) * racerUpgrades[shopCursor + 1][i]);
        }

        // buy the boat if there is enough money
        if((transitionTimer <= 0) && (racerMoney[shopCursor + 1] > itemPrice) && ((engine.canvas.isKeyHeld(canvas.softKey)) | (engine.canvas.isFireHeld())))
        {
            engine.canvas.releaseAll();
            showPopup(engine.screenWidth - 15, engine.screenHeight - engine.lineHeight, 30, 15, 8);
            // The bought boat becomes the player's, and its money pays for it.
            playerRacer = shopCursor + 1;
            racerMoney[playerRacer] -= itemPrice;
            exitRequested = 1;
        }

        if(exitRequested == 1 && (transitionTimer < 0))
        {
            // A single race goes to state 5 with menuFrame 0, and a series to state 3 with
            // menuFrame 1, which makes startLevel build the track. Choosing boat 1 sets aiBoost to
            // 1.
            if(raceCount == 1)
            {
                canvas.state = 5;
            }
            else
            {
                canvas.state = 3;
            }

            aiBoost = 0;

            if(playerRacer == 1)
            {
                aiBoost = 1;
            }

            canvas.screenState = 1;
            canvas.screenInitDone = 0;

            if(raceCount == 1)
            {
                menuFrame = 0;
            }
            else
            {
                menuFrame = 1;
            }
        }

        // The target angle is 45 degrees per boat plus 140. cameraY eases a quarter plus one
        // toward it, and cameraX trails cameraY the same way. For example, 140 toward 185 moves to
        // 152.
        cameraZ = shopCursor * (360 / (racerCount - 1)) + 90 + 50;

        cameraY += ((cameraZ - cameraY) >> 2) + engine.sign(cameraZ - cameraY);
        cameraX += ((cameraY - cameraX) >> 2) + engine.sign(cameraY - cameraX);

        drawSplash();
        fadeVolume(1);
        engine.updateTiming(100);
    }

    /**
     * Updates the menu
     * */

    final void updateStageMenu()
    {
        if(canvas.screenInitDone == 0)
        {
            initStageMenu();
            canvas.screenInitDone = 1;
        }

        int pick = chooseOption("");

        engine.graphics.setClip(0, (engine.centerY >> 2), engine.centerX + (engine.centerX >> 1), 72);
        // The stage preview box shows the water scenery and the theme number, 1 to 6.
        engine.startY = (engine.centerY * 4 / 5);

        drawWaves();
        engine.graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
        engine.graphics.setColor(255, 255, 255);
        engine.drawRoundShape(3, -5, (engine.centerY >> 2), engine.centerX + (engine.centerX >> 1) + 5, 72, 3, 3);
        engine.setFontStyle(0, 1, 0);
        engine.drawText(2, 8, (engine.centerY >> 2), texts[16] + " " + ((engine.wrapIndex(stageNumber, 6) + 1)), 1);

        if(menuChoice == 0)
        {
            menuChoice = pick;
        }

        if((transitionTimer < 1) & (menuChoice != 0))
        {
            // Entry 1 cycles the stage through 0 to 15 and reloads only the backdrop art, so the
            // preview shows the new theme.
            if(menuChoice == 1)
            {
                menuChoice = 0;
                stageNumber++;
                if(stageNumber > 15)
                {
                    stageNumber = 0;
                }

                loadLevelArt(stageNumber, false);
                engine.resetClock();
                menuItems[1] = texts[8] + " " + (stageNumber + 1);
                menuItemEnabled[1] = true;
            }
            else
            if(menuChoice == 2)
            {
                canvas.screenState = 1;
                canvas.screenInitDone = 0;
                canvas.state = 9;
            }
            else
            if(menuChoice == 3)
            {
                canvas.screenState = 1;
                canvas.screenInitDone = 0;
                menuFrame = 0;
                canvas.state = 2;
            }

            // The choice is cleared after any action, so each press acts once.
            menuChoice = 0;
        }
    }

    final void updateGarage() {
        if (canvas.screenInitDone == 0) {
            initBoxScene();
            canvas.screenInitDone = 1;
        }
        animTick++;
        if (engine.timeReset) {
            textX = 5;
            wakeX = 9;

            // slideOffset is twice the gap between the camera's target and its angle. It slides
            // the stat panel out while the view turns.
            slideOffset = 2 * engine.abs(cameraZ - cameraY);
            resultCount = 0;

            engine.graphics.setClip(0, engine.startY - 55, engine.screenWidth, 70);

            drawWaves();
            bounceTimer = (engine.centerX + engine.wrapIndex(cameraY << 10, 5)) - 2;
            engine.graphics.setClip(0, 0, engine.screenWidth, engine.startY - 40);
            engine.graphics.setColor(skyColor);
            engine.drawShape(2, 0, 0, engine.screenWidth, engine.screenHeight);
            engine.graphics.setClip(0, engine.startY + 15, engine.screenWidth, engine.screenHeight - (engine.startY + 10));
            waterScroll += 2;
            // Here waterScroll wraps at 100.
            if (waterScroll > 100)
                waterScroll = 0;
            int sway = engine.wrapIndex(bounceTimer + waterScroll, engine.imageWidth(21));
            engine.drawSpriteAt(21, sway, engine.startY + 15, engine.rightAnchor);
            engine.drawSpriteAt(21, sway, engine.startY + 15, engine.imageAnchor);
            int stripX = 0;
            int stripW = engine.imageWidth(21) / 10;
            int stripH = engine.imageHeight(21) >> 1;
            // the lower half of the water is drawn in wavy vertical strips
            for (int k = 0; k < 10; k++) {
                int stripY = engine.startY + 15 + (engine.sinDeg((waterScroll + k) << 4) >> 6);
                engine.graphics.setClip(stripX, engine.startY + 15 + stripH, stripW, stripH);
                engine.drawSpriteAt(21, sway, stripY, engine.rightAnchor);
                engine.drawSpriteAt(21, sway, stripY, engine.imageAnchor);
                stripX += stripW;
            }

            engine.graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
            // The camera circles the box at radius 13 times the scaled cosine, at height 430.
            localX[0] = 13 * engine.cosDeg(cameraY);
            racerHeight[0] = 430;
            localZ[0] = 13 * engine.sinDeg(cameraY);
            racerYaw[0] = engine.wrapIndex(-cameraY - 180, 360);
            updateHeading();

            // The & binds tighter than the |, so the comment on the weakest stat appears when the
            // opening bubble is nearly gone, or on 1 frame in 100 (random value 99).
            if ((bubbleMessage == 12) & (portraitRise < 10) | (engine.randomBelow(100) > 98)) {
                chooseBestSlot(playerRacer, 0);
            }

            // the passing rider is respawned behind once it has gone far enough
            if (posX[passingBoat] > 3000) {
                passingBoat = engine.randomBelow(racerCount - 1) + 1;
                for (; passingBoat == playerRacer; passingBoat = engine.randomBelow(racerCount - 1) + 1) ;
                posY[passingBoat] = 0;
                posZ[passingBoat] = -2000;
                heading[passingBoat] = -360;
                posX[passingBoat] -= 6000;
                racerMaxSpeed[passingBoat] = (short) (300 + engine.randomBelow(10) * 10);
                riders[racerMesh[passingBoat]].yaw = -90;
            }
            // The passing boat moves by its max speed, 300 to 390, per drawn frame.
            posX[passingBoat] += racerMaxSpeed[passingBoat];
            updateRider(racerMesh[passingBoat], passingBoat, 0, racerSheet[passingBoat]);
            queueRider(0, racerMesh[passingBoat], false);
            drawMesh(0, racerMesh[passingBoat]);
            // Draw order is fixed: the passing boat, then the box, then the player's boat.
            queueRider(0, boxMesh, true);
            drawMesh(0, boxMesh);
            updateRider(racerMesh[playerRacer], playerRacer, 0, racerSheet[playerRacer]);
            queueRider(0, racerMesh[playerRacer], false);
            drawMesh(0, racerMesh[playerRacer]);

            engine.graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);

            engine.setFontStyle(0, 1, 8);
            engine.drawSpriteAt(5, engine.screenWidth - 20, wakeX + 6, engine.spriteAnchor);
            engine.drawSpriteAt(6, 20, wakeX, engine.spriteAnchor);
            // The price and the bar both belong to the selected stat.
            itemPrice = getStatPrice(shopCursor);

            resultCount = racerUpgrades[playerRacer][shopCursor];
            updateWave(playerRacer);
            posY[playerRacer] = racerHeight[playerRacer];
            wakeX += 56;
            engine.graphics.setClip(0, 0, engine.screenWidth, wakeX - 9);
            drawNameBox(40, wakeX - 8 - portraitRise);
            engine.graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
            engine.drawSpriteAt(5, (engine.screenWidth - 20) + slideOffset, wakeX + 6, engine.spriteAnchor);
            engine.drawSpriteAt(6, 20, wakeX, engine.spriteAnchor);
            engine.pushClip();
            engine.drawTile(85, shopCursor, 25 - (slideOffset << 1), wakeX + 6, 0, -1);
            engine.popClip();
            engine.setFontStyle(0, 1, 8);
            engine.graphics.setColor(engine.packRgb(255, 200, 0));
            engine.drawText(1, 5, (wakeX + 10) + engine.lineHeight, texts[41 + playerRacer], 1);
            engine.graphics.setColor(0);
            engine.drawText(0, (textX + 86) - slideOffset, wakeX, texts[shopCursor + 18], -1);
            engine.drawText(0, engine.screenWidth - 5 + slideOffset, wakeX + 6, (new StringBuffer()).append(texts[26]).append(":").append(itemPrice).toString(), -1);
            wakeX = 9;
            engine.drawText(0, textX, wakeX, texts[17], 1);
            engine.drawText(0, engine.screenWidth - 5, wakeX + 6, (new StringBuffer()).append(texts[24]).append(":").append(racerMoney[playerRacer]).toString(), -1);
            wakeX = 9;
            wakeX += 88;
            wakeX += engine.lineHeight;
            // Each stat has its own point on the boat for the pointer, which eases halfway there
            // each frame.
            if (shopCursor == 0) {
                pointerTargetX = engine.centerX - 5;
                pointerTargetY = (-25 + engine.startY) + 85;
            } else if (shopCursor == 1) {
                pointerTargetX = engine.centerX - 29;
                pointerTargetY = (-8 + engine.startY) + 85;
            } else if (shopCursor == 2) {
                pointerTargetX = engine.centerX;
                pointerTargetY = (-16 + engine.startY) + 85;
            } else if (shopCursor == 3) {
                pointerTargetX = engine.centerX - 5;
                pointerTargetY = (-15 + engine.startY) + 85;
            }

            // the pointer eases halfway towards its target each frame
            flagX += (pointerTargetX - flagX) >> 1;
            pointerY += (pointerTargetY - pointerY) >> 1;
            engine.graphics.setColor(engine.packRgb(255, 255, 255));
            engine.graphics.setClip((engine.centerX >> 1) + 10, engine.centerY, 58, 10);
            engine.drawSpriteAt(84, (engine.centerX >> 1) + 10, engine.centerY, engine.imageAnchor);
            engine.drawShape(1, (engine.centerX >> 1) + 10, engine.centerY, 57, 9);
            engine.graphics.setClip((engine.centerX >> 1) + 16, engine.centerY - 1, resultCount << 3, engine.screenHeight);
            engine.drawSpriteAt(83, (engine.centerX >> 1) + 16, engine.centerY + 2, engine.imageAnchor);
            engine.graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
            engine.drawShape(0, (engine.centerX >> 1) + 10, engine.centerY + 4, engine.centerX >> 1, engine.centerY + 4);
            engine.drawShape(0, engine.centerX >> 1, engine.centerY + 4, engine.centerX >> 1, pointerY);
            engine.drawShape(0, engine.centerX >> 1, pointerY, flagX, pointerY);
            engine.drawShape(1, flagX, pointerY - 7, 15, 15);
            engine.graphics.setColor(engine.packRgb(255, 200, 0));
            engine.drawText(1, engine.screenWidth - 5, engine.screenHeight - engine.lineHeight, texts[27], -1);
            if (racerMoney[playerRacer] >= itemPrice)
                engine.graphics.setColor(engine.packRgb(255, 200, 0));
            else
                engine.graphics.setColor(engine.packRgb(100, 100, 100));
            engine.drawText(1, 5, engine.screenHeight - engine.lineHeight, texts[25], 1);
            drawSplash();
        }
        updateTimer();
        int prevCursor = shopCursor;
        // Cursor moves wrap through stats 0 to 3 and shift cameraY by 360 at the ends.
        if (engine.canvas.isKeyHeld(Canvas.KEY_NUM1) | engine.canvas.isUpHeld() || engine.canvas.isLeftHeld()) {
            canvas.releaseAll();
            shopCursor--;
            if (shopCursor < 0) {
                cameraY += 360;
                shopCursor = 3;
            }
        }
        if (engine.canvas.isKeyHeld(Canvas.KEY_NUM4) | engine.canvas.isDownHeld() | engine.canvas.isRightHeld()) {
            canvas.releaseAll();
            shopCursor++;
            if (shopCursor > 3) {
                cameraY -= 360;
                shopCursor = 0;
            }
        }
        if (engine.canvas.isFireHeld()) {
            canvas.releaseAll();
            // Fire buys one level of the selected stat when the money covers it and the level is
            // below 6.
            if ((racerMoney[playerRacer] >= itemPrice) & (racerUpgrades[playerRacer][shopCursor] < 6)) {
                showPopup(15, engine.screenHeight - engine.lineHeight, 30, 15, 8);
                racerMoney[playerRacer] -= itemPrice;
                racerUpgrades[playerRacer][shopCursor]++;
            }
        }
        // A cursor move shows the stat's tooltip, storyLines[13 + shopCursor].
        if (prevCursor != shopCursor)
            setLabel(15, 0, 13 + shopCursor);
        if ((transitionTimer <= 0) && engine.canvas.isKeyHeld(canvas.softKey)) {
            canvas.releaseAll();
            showPopup(engine.screenWidth - 15, engine.screenHeight - engine.lineHeight, 30, 15, 8);
            exitRequested = 1;
        }
        // After the popup the race loads with menuFrame 1.
        if (exitRequested == 1 && transitionTimer < 0) {
            canvas.state = 3;
            canvas.screenState = 1;
            canvas.screenInitDone = 0;
            menuFrame = 1;
        }
        // The camera target is 90 degrees per stat plus 15, and the angles ease toward it as in
        // the boat shop.
        cameraZ = shopCursor * 90 + 15;
        cameraY += (cameraZ - cameraY >> 2) + engine.sign(cameraZ - cameraY);
        cameraX += (cameraY - cameraX >> 2) + engine.sign(cameraY - cameraX);
        engine.updateTiming(150);
    }

    final int chooseOption(String text) {
        if (engine.timeReset) {
            engine.graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
            engine.setFontStyle(0, 1, 8);
            engine.graphics.setColor(0, 0, 0);
            engine.drawShape(2, 0, 0, engine.screenWidth, engine.screenHeight);
            engine.drawSpriteAt(3, engine.centerX, engine.centerY, engine.spriteAnchor);
            engine.graphics.setColor(250, 50, 50);
            engine.drawText(1, engine.centerX, engine.lineHeight + 1, text, 0);
            engine.graphics.setColor(255, 255, 255);
        }
        // For example, with 5 entries the step is 72, and cursor 1 gives a target of 288. From 180
        // the wheel moves 13 + 1 to 194, and at rest the selected entry sits at angle 0.
        int step = 360 / menuItemCount;
        int target = engine.wrapIndex(-menuCursor * 360 / menuItemCount, 360);
        int diff = (target - wheelAngle >> 3) + engine.sign(target - wheelAngle);
        int hintX = 0;
        int hintY = 0;
        wheelAngle += diff;
        if (engine.timeReset) {
            drawRain();
            // menu items are laid out around a rotating wheel
            for (int item = 1; item <= menuItemCount; item++) {
                int itemAngle = engine.wrapIndex(wheelAngle + item * step, 360);
                engine.cosDeg(menuBobPhase + itemAngle);
                int itemBase = engine.sinDeg(menuBobPhase + itemAngle) >> 6;
                if ((itemAngle > 320) | (itemAngle < 40))
                    engine.setFontStyle(0, 1, 8);
                else
                    engine.setFontStyle(0, 1, 8);
                int labelX = engine.screenWidth - 5;
                // An entry's height follows the sine of its angle plus a small bob. Entries other
                // than the selected one are shaded lighter or darker by their angle.
                int labelY = (engine.sinDeg(itemAngle + 20) >> 1) + itemBase + engine.centerY;
                int labelColor;
                if (item == menuCursor) {
                    hintX = labelX;
                    hintY = labelY;
                    labelColor = engine.packRgb(200, 150, 0);
                } else {
                    int shade;
                    if ((shade = engine.sinDeg(itemAngle + 180) + 128 >> 1) > 60)
                        shade = 60;
                    if (shade < 0)
                        shade = 0;
                    labelColor = engine.packRgb(shade + 82, shade + 129, shade + 188);
                }
                // menuBobPhase advances on every drawn item, so the bobbing phase shifts while the menu
                // stays on screen.
                menuBobPhase += 3;
                menuBobPhase = engine.wrapIndex(menuBobPhase, 360);
                engine.graphics.setColor(80, 85, 150);
                // A shadow copy is drawn 15 pixels lower, without the bob, before the coloured
                // label.
                engine.drawText(3, labelX, (labelY - itemBase) + 15, menuItems[item], -1);
                engine.graphics.setColor(labelColor);
                if (item == menuCursor)
                    engine.drawText(2, labelX, labelY, menuItems[item], -1);
                else
                    engine.drawText(1, labelX, labelY, menuItems[item], -1);
            }

            engine.graphics.setColor(200, 200, 255);
            engine.drawRoundShape(3, 3, 3, engine.screenWidth - 6, engine.screenHeight - 6, 8, 8);
            engine.drawSpriteAt(4, 0, engine.centerY, engine.imageAnchor);
            engine.graphics.setColor(250, 250, 250);
            engine.drawText(0, 5, engine.screenHeight - 8, softLabels[engine.language], 1);
            drawNameBox(10, engine.screenHeight - portraitRise);
            drawSplash();
        }
        // disabled entries are skipped, wrapping around the ends
        if (canvas.isUpHeld() | canvas.isLeftHeld() | canvas.isKeyHeld(Canvas.KEY_NUM2) | canvas.isKeyHeld(Canvas.KEY_NUM4)) {
            engine.timeReset = true;
            canvas.releaseAll();
            menuCursor--;
            if (menuCursor < 1) {
                menuCursor = menuItemCount;
                wheelAngle -= 360;
            }
            // Disabled entries are skipped; if no menuItemEnabled entry from 1 to menuItemCount is true,
            // this loop never ends.
            while (!menuItemEnabled[menuCursor]) {
                menuCursor--;
                if (menuCursor < 1) {
                    menuCursor = menuItemCount;
                    wheelAngle -= 360;
                }
            }
        }
        if (canvas.isDownHeld() | canvas.isRightHeld() | canvas.isKeyHeld(Canvas.KEY_NUM6) | canvas.isKeyHeld(Canvas.KEY_NUM8)) {
            engine.timeReset = true;
            canvas.releaseAll();
            menuCursor++;
            if (menuCursor > menuItemCount) {
                menuCursor = 1;
                wheelAngle += 360;
            }
            while (!menuItemEnabled[menuCursor]) {
                menuCursor++;
                if (menuCursor > menuItemCount) {
                    menuCursor = 1;
                    wheelAngle += 360;
                }
            }
        }
        // The && binds last, so both confirm keys wait for the countdown. The popup covers the
        // right-aligned label: centerX is the label's right edge minus half its width.
        if ((transitionTimer <= 0) && canvas.isFireHeld() | canvas.isKeyHeld(Canvas.KEY_NUM5)) {
            engine.timeReset = true;
            canvas.releaseAll();
            showPopup(hintX - (engine.stringWidth(menuItems[menuCursor]) >> 1), hintY, engine.stringWidth(menuItems[menuCursor]), 15, 8);
            return menuCursor;
        } else {
            fadeVolume(1);
            engine.updateTiming(125);
            return 0;
        }
    }

    final void chooseBestSlot(int rider, int mode) {
        int best = 0;
        // Mode 1 picks the highest stat and mode 0 the lowest. Ties replace the pick 4 times in
        // 10, since & binds tighter than |.
        if (mode == 1) {
            short bestValue = 0;
            for (int k = 0; k < 4; k++)
                if ((racerUpgrades[rider][k] > bestValue) | (racerUpgrades[rider][k] == bestValue) & (engine.randomBelow(10) > 5)) {
                    bestValue = racerUpgrades[rider][k];
                    best = k;
                }

            if (rider == 1)
                setLabel(20, 0, 26);
            else if (best == 0)
                setLabel(20, 0, 23);
            else if (best == 1)
                setLabel(20, 0, 22);
            else if (best == 2)
                setLabel(20, 0, 21);
            else if (best == 3)
                setLabel(20, 0, 24);
        } else {
            short bestValue = 100;
            for (int k = 0; k < 4; k++)
                if ((racerUpgrades[rider][k] < bestValue) | (racerUpgrades[rider][k] == bestValue) & (engine.randomBelow(10) > 5)) {
                    bestValue = racerUpgrades[rider][k];
                    best = k;
                }

            if (best == 0)
                setLabel(20, 0, 17);
            else if (best == 1)
                setLabel(20, 0, 18);
            else if (best == 2)
                setLabel(20, 0, 19);
            else if (best == 3)
                setLabel(20, 0, 20);
        }
    }

    final void updateCredits() {
        if (canvas.screenInitDone == 0) {
            initStory();
            canvas.screenInitDone = 1;
        }
        engine.setFontStyle(0, 0, 8);
        engine.graphics.setColor(0, 0, 0);
        engine.drawShape(2, 0, 0, engine.screenWidth, engine.screenHeight);
        engine.drawSpriteAt(3, engine.centerX, engine.centerY, engine.spriteAnchor);
        // The title slides in from the left as panelInset halves each frame.
        engine.drawSpriteAt(4, engine.centerX - panelInset, 5, engine.labelAnchor);
        panelInset >>= 1;
        engine.pushClip();
        engine.graphics.setClip(5, 10 + engine.imageHeight(4), engine.screenWidth - 10, engine.screenHeight - 10);
        int row = 0;
        // Draws visibleLines + 2 lines from topLine, shifted up one pixel per frame by
        // panelTarget.
        for (int line = topLine; line < topLine + visibleLines + 2; line++) {
            row++;
            // lines fade out towards the top and bottom of the view
            lineFade = 320 - engine.abs(row - (visibleLines >> 1) - 1) * 512 / visibleLines;
            if (lineFade > 240) {
                lineFade = 240;
            }
            if (lineFade < 10) {
                lineFade = 10;
            }
            engine.graphics.setColor(255 - lineFade, 255 - lineFade, 255 - (lineFade >> 1));
            if ((line >= 0) & (line < engine.lineIndex)) {
                engine.drawText(0, 8, engine.imageHeight(4) + row * engine.lineHeight - panelTarget, helpLines[line], 1);
            }
        }
        panelTarget++;
        // Each full line of scrolling advances topLine. The screen closes on its own once topLine
        // reaches engine.lineIndex - visibleLines / 2 + 2.
        if (panelTarget > engine.lineHeight) {
            panelTarget -= engine.lineHeight;
            topLine++;
            if (topLine >= engine.lineIndex - (visibleLines >> 1) + 2) {
                exitRequested = 1;
            }
        }
        engine.popClip();
        if (engine.canvas.isDownHeld()) {
            panelTarget = engine.lineHeight;
            engine.canvas.releaseDown();
            if (topLine < engine.lineIndex - visibleLines) {
                topLine++;
            }
        }
        if (engine.canvas.isUpHeld()) {
            panelTarget = 0;
            engine.canvas.releaseUp();
            if (topLine > 0) {
                topLine--;
            }
        }
        // Any of these keys closes the credits.
        if (engine.canvas.isKeyHeld(Canvas.KEY_POUND) | engine.canvas.isKeyHeld(Canvas.KEY_NUM5) | engine.canvas.isKeyHeld(-5) | engine.canvas.isKeyHeld(-7) | engine.canvas.isKeyHeld(32) | engine.canvas.isKeyHeld(-32) | engine.canvas.isKeyHeld(13)) {
            exitRequested = 1;
            engine.canvas.releaseAll();
        }
        engine.graphics.setColor(255, 255, 255);
        engine.drawText(1, engine.screenWidth - 2, engine.screenHeight - (engine.lineHeight - 1), texts[27], -1);
        if (exitRequested == 1) {
            // The text array is dropped on exit; initStory runs again when statusSplitY is next
            // 0.
            helpLines = null;
            canvas.state = 2;
            canvas.screenState = 1;
            canvas.screenInitDone = 0;
        }
        fadeVolume(1);
        engine.updateTiming(100);
    }

    final void setShapeRow(int rider, int row, int col0, int col1, int col2, int col3, int col4, int col5,
                           int col6) {
        // Writes one face row of a mesh, in the layout drawMesh reads: type, four point indices,
        // colour or sprite slot, and extra value.
        riders[rider].faces[row][0] = (short) col0;
        riders[rider].faces[row][1] = (short) col1;
        riders[rider].faces[row][2] = (short) col2;
        riders[rider].faces[row][3] = (short) col3;
        riders[rider].faces[row][4] = (short) col4;
        riders[rider].faces[row][5] = col5;
        riders[rider].faces[row][6] = col6;
    }

    final void setPoint(int rider, int index, int x, int y, int z) {
        // Setting a point also enables it, so projectPoints will project it.
        riders[rider].xPositions[index] = (short) x;
        riders[rider].yPositions[index] = (short) y;
        riders[rider].zPositions[index] = (short) z;
        riders[rider].enabled[index] = true;
    }

    final void pause(int duration) {
        try {
            // Sleeps for the given milliseconds; an interruption just ends the pause early.
            Thread.sleep(duration);
        } catch (Exception ex) {
        }
    }

    // projects a rider's enabled points to the screen once, marking those that land inside the view
    final void projectPoints(int rider) {
        if (riders[rider].projected) {
            return;
        }
        riders[rider].projected = true;
        for (int k = 0; k < riders[rider].pointCount; k++) {
            riders[rider].onScreen[k] = false;
            if (riders[rider].enabled[k]) {
                // Points are kept within a side range that widens with depth. For example, depth
                // 8000 allows x within ±5000.
                bounceHeight = 4000 + (riders[rider].viewZ[k] >> 3);
                if ((riders[rider].viewZ[k] < farClip) & (riders[rider].viewZ[k] > nearClip) &&
                        (riders[rider].viewX[k] < bounceHeight) & (riders[rider].viewX[k] > -bounceHeight)) {
                    engine.projDepth = riders[rider].viewZ[k] * engine.depthScale + engine.depthOffset;
                    // Depth is floored at minDepth so the division below never uses a smaller
                    // value, which keeps it from dividing by zero.
                    if (engine.projDepth < engine.minDepth)
                        engine.projDepth = engine.minDepth;
                    // Perspective divides by the scaled depth and adds the view origin, and screen
                    // y is inverted because view y points up.
                    engine.projX = riders[rider].viewX[k] * engine.projScaleX / engine.projDepth + engine.startX;
                    if ((engine.projX < maxProjX) & (engine.projX > minProjX)) {
                        engine.projY = -(riders[rider].viewY[k] * engine.projScaleY / engine.projDepth) + engine.startY;
                        if ((engine.projY < maxProjY) & (engine.projY > minProjY)) {
                            riders[rider].screenX[k] = (short) engine.projX;
                            riders[rider].screenY[k] = (short) engine.projY;
                            riders[rider].onScreen[k] = true;
                        }
                    }
                }
            }
        }

    }
}
