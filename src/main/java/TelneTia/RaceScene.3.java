package TelneTia;

// Schermate di gioco: inizializzazione di menu, opzioni, piste, gara e logo iniziale.
public final class RaceScene {
    boolean gameOver;
    int phase;
    int[] lateralFine;
    int[] lateral;
    int[] lateralTarget;
    int[] lateralSpeed;
    int[] heading;
    int[] headingSpeed;
    long[] lapTimes;
    short[] damage;
    short[] energy;
    short[] penalties;
    int[] scores;
    short[] laps;
    int[] throttle;
    short[] targetSpeed;
    boolean[] active;
    int[] distances;
    short[] bonusFlags;
    short[] steering;
    short[] tilt;
    long[] bestLapTimes;
    short[] modelIndex;
    short[] colors;
    short[] skins;
    short[] trackPos;
    short[] boatSpeed;
    short[] topSpeed;
    short[][] carStats;
    int[] camX;
    int[] boatX;
    int[] camY;
    int[] boatY;
    int[] camZ;
    int[] boatZ;
    int centerLine;
    int angleHigh;
    int angleMid;
    int angleLow;
    int fade;
    int frameCount;
    int raceTimer;
    long bestTime;
    int viewDistance;
    int zoom;
    int startCount;
    int menuState;
    GameCanvas engine;
    int idleTicks;
    int level;
    short[] raceStatus;
    boolean finished;
    int crashTimer;
    int cursorX;
    int bottomY;
    short exitFlag = 0;
    int logoTicks;
    int cursorY;
    int scrollY;
    int scrollSpeed;
    boolean paused = false;
    int blinkTimer;
    ScreenState screen;
    int exitCode;
    int introTicks;
    String[] textLines;
    short[] trackCurve;
    int count;
    int trackDepth;
    int capacity;
    int visibleLines;
    int menuLength;
    int turnRate;
    int difficulty;
    int trackLength;
    int trackRows;
    int trackColumns;
    int boundMaxX;
    int boundMaxY;
    String[] hudLabels;
    boolean[] hudFlags;
    String[] messages;
    int boundMinX;
    int boundMinY;
    int cameraMode;
    int startDelay;
    int collisionCount;
    Rider[] riders;
    int boxModel;
    int markerModel;
    int trackModel;
    int viewIndex;
    boolean demoStarted;
    int cameraStep;
    boolean firstFrame;
    short[] rowHeights;
    short[] rowOffsetX;
    short[] rowOffsetY;
    short[] rowOffsetZ;
    int handling;
    int scoreBonus;
    int choice;
    int centerRow;
    int labelIndex;
    int labelStart;
    int labelWidth;
    String labelLeft;
    String labelRight;
    int labelBase;
    String[] labelTexts;
    String storyText;
    int labelOffsetX;
    int scrollLine;
    int cosHeading;
    int distance;
    int boxWidth;
    int boxHeight;
    int baseY22;
    int countdown2;
    int rowIndex;
    int focusIndex;
    int lapIndex;
    int rivalIndex;
    int infoCol;
    int angleStart2;
    int sinHeading;
    String extension;
    String labelB;
    int[] boxX;
    int horizonY;
    int[] boxY;

    final void startLevel() {
        if (engine.images[80] == null) {
            loadLevelArt(distance, false);
        }

        // Gestisce l'intro della pista
        introTicks = 0;

        // Lato destro per scorrimento
        labelOffsetX = engine.screenWidth << 1;

        // Splash
        engine.originY = engine.centerY + 20;
        baseY22 = 4 + engine.originY;
        countdown2 = 0;

        // Lo splash viene sempre ricaricato
        engine.images[3] = null;
        // The slot is cleared just above, so this branch always runs and the splash is always
        // reloaded from the resource.
        if (engine.images[3] == null) {
            int i = 0;
            engine.loadImage(3, "/pics/acc/splash");
        }

        // Non-short-circuit OR, so both operands are always evaluated. The track is rebuilt when
        // exitCode is 1 or the game is paused. demoStarted ends up true only when exitCode is 1
        // and paused is false.
        if (exitCode == 1 | paused) {
            demoStarted = !paused;

            System.out.println("Start Make Road:" + distance);

            // The level art is loaded with the true flag before generateTrack builds the road for
            // the same distance. This keeps the art and the track on the same stage number.
            loadLevelArt(distance, true);

            generateTrack(distance);

            System.out.println("End Make Road");
        }

        exitFlag = 0;

        engine.input.clear();
        engine.resetKeys();
        engine.needsRepaint = true;
    }

    //////////////////////////////////////////////////////////////////////////
    // MENU' PRINCIPALE
    //////////////////////////////////////////////////////////////////////////
    final void initMenu() {
        System.out.println("InitMenuLoop");
        exitCode = 0;
        engine.volume = 30;
        centerLine = 30;
        loadKeyBindings();
        centerLine = readIntSetting("Sound", 30);
        engine.volume = centerLine;
        level = readIntSetting("Level", 3);
        menuState = 1;
        idleTicks = 0;
        lapIndex = 0;
        infoCol = 0;
        countdown2 = 0;
        engine.needsRepaint = true;

        engine.graphics.setColor(255, 255, 255);

        // Righe del menu'
        hudLabels[1] = messages[1];
        hudLabels[2] = messages[2];
        hudLabels[3] = messages[3];
        hudLabels[4] = messages[4];
        hudLabels[5] = messages[5];

        hudFlags[1] = true;
        hudFlags[2] = true;
        hudFlags[3] = true;
        hudFlags[4] = true;
        hudFlags[5] = true;
        angleStart2 = 180;
        menuLength = 5;

        // Carica le tracce audio
        if (engine.players[1] == null) {

            extension = ".mid";
            labelB = "audio/midi";

            engine.loadSound(1, "/sound/theme" + extension, labelB);

            extension = ".amr";
            labelB = "audio/amr";
            engine.loadSound(5, "/sound/gentlemen" + extension, labelB);
            engine.loadSound(6, "/sound/crash1" + extension, labelB);

            engine.playSound(2, 1, 1, 1);
            engine.stopSound(2);

            engine.playSound(5, 1, 1, 1);
            engine.stopSound(5);

            engine.playSound(6, 1, 1, 1);
            engine.stopSound(6);
        }

        // Immagine del titolo
        if (engine.images[4] == null) {
            engine.loadImage(4, "/pics/acc/title");
        }

        if (engine.images[5] == null) {
            engine.loadImage(5, "/pics/acc/barr");
        }

        if (engine.images[6] == null) {
            engine.loadImage(6, "/pics/acc/barl");
        }

        if (engine.images[36] == null) {
            engine.loadImage(36, "/pics/acc/tracy");
        }

        if (engine.images[10] == null) {
            loadCarSprites();
        }

        paused = false;

        // Avvia la musica del menu', al massimo 10 tentativi
        for (int i = 0; !engine.isPlaying(1) &
                engine.volume > 0 &
                i < 10; ++i) {
            engine.playSound(1, 1, engine.volume, 100);
            pause(100);
        }

        exitFlag = 0;

        engine.input.clear();
        engine.resetKeys();
        engine.needsRepaint = true;
    }

    /////////////////////////////////////////////////////
    // MENU' OPZIONI
    /////////////////////////////////////////////////////
    final void initOptions() {
        System.out.println("InitOptions....");
        menuState = 3;
        countdown2 = 0;
        engine.needsRepaint = true;

        engine.graphics.setColor(255, 255, 255);

        // Impostazioni corrente
        hudLabels[1] = messages[6] + " ";
        // One ">" is drawn per 16 units of volume, so 30 gives one marker and 64 gives four. A
        // volume of zero shows " X" instead. Any volume from 1 to 15 shows no marker at all.
        if (centerLine > 0) for (int i = 0; i < centerLine >> 4; ++i) hudLabels[1] += ">";
        else hudLabels[1] += " X";
        hudLabels[2] = messages[7] + " ";
        // One ">" is drawn per difficulty level, so level 3 shows ">>>".
        for (int i = 0; i < level; ++i) hudLabels[2] += ">";
        hudLabels[3] = messages[37];
        hudLabels[4] = messages[5];

        hudFlags[1] = true;
        hudFlags[2] = true;
        hudFlags[3] = true;
        hudFlags[4] = true;

        menuLength = 4;

        infoCol = 0;

        setLabel(20, 0, 6);

        // Avvia la musica del menu', al massimo 10 tentativi
        for (int i = 0; !engine.isPlaying(1) &
                engine.volume > 0 &
                i < 10; ++i) {
            engine.playSound(1, 1, engine.volume, 100);
            pause(100);
        }

        exitFlag = 0;

        engine.input.clear();
        engine.resetKeys();
        engine.needsRepaint = true;

        focusIndex = 0;
    }

    //////////////////////////////////////////////////////////
    // SCORE
    //////////////////////////////////////////////////////////
    final void initScoreMenu() {
        menuState = 3;
        countdown2 = 0;
        choice = 0;
        bottomY = 0;

        engine.needsRepaint = true;

        engine.graphics.setColor(255, 255, 255);

        hudLabels[1] = messages[29];
        hudLabels[2] = messages[30];
        hudLabels[3] = messages[31];
        hudLabels[4] = messages[5];

        hudFlags[1] = true;
        hudFlags[2] = true;
        hudFlags[3] = true;
        hudFlags[4] = true;

        menuLength = 4;

        infoCol = 0;
        lapIndex = 0;

        // Carica barche giocanti con seme fisso
        engine.random.setSeed(10L);
        for (int i = 1; i < count; i++) {
            resetBoat(i, true);
        }
        engine.random.setSeed(System.currentTimeMillis());

        setLabel(20, 0, 6);

        exitFlag = 0;

        engine.input.clear();
        engine.resetKeys();
        engine.needsRepaint = true;
        focusIndex = 0;
    }

    /**
     * Choose stage to play, according to current difficulty
     */
    final void chooseStage() {
        // Scegli tipologia pista secondo la difficoltà
        if (difficulty == 1) {
            distance = engine.randomInt(15) + 1;
            phase = 18 + level;
            capacity = 5;
        }
        else if (difficulty == 3) {
            distance = engine.randomInt(15) + 1;
            phase = 12 + level + lapIndex;
            capacity = 4;
        }
        else if (difficulty == 9) {
            // In this mode the stage follows lapIndex instead of being random. The base phase is
            // capped at 16 before level is added. Example: lapIndex 5 and level 3 give min(18, 16)
            // + 3 = 19.
            distance = lapIndex + 1;
            phase = 13 + lapIndex;
            if (phase > 16) phase = 16;
            phase += level;
            capacity = 3;
        }
    }

    /**
     * Alloca l'oggetto trackIndex con tiles + 1 elementi
     * e height + 1 righe da 7 valori ciascuna.
     * @param trackIndex Posizione in riders
     * @param tiles Elementi dell'oggetto
     * @param height Righe dell'oggetto
     */
    final void allocTrack(int trackIndex, int tiles, int height) {

        // Each call replaces the object stored at trackIndex, so any previous vertices and faces
        // in that slot are discarded.
        riders[trackIndex] = new Rider();

        // Arrays get one more slot than requested, so the valid point indices run from 0 to tiles
        // and face indices from 0 to height. The counts are cast to short, so the requested sizes
        // must stay below 32767.
        riders[trackIndex].pointCount = (short) (tiles + 1);
        riders[trackIndex].faceCount = (short) (height + 1);
        riders[trackIndex].clipped = new boolean[riders[trackIndex].pointCount];
        riders[trackIndex].visible = new boolean[riders[trackIndex].pointCount];
        riders[trackIndex].vertexX = new short[riders[trackIndex].pointCount];
        riders[trackIndex].vertexY = new short[riders[trackIndex].pointCount];
        riders[trackIndex].vertexZ = new short[riders[trackIndex].pointCount];
        riders[trackIndex].worldX = new short[riders[trackIndex].pointCount];
        riders[trackIndex].worldY = new short[riders[trackIndex].pointCount];
        riders[trackIndex].worldZ = new short[riders[trackIndex].pointCount];
        riders[trackIndex].screenX = new short[riders[trackIndex].pointCount];
        riders[trackIndex].screenY = new short[riders[trackIndex].pointCount];
        // Each face row holds exactly 7 ints.
        riders[trackIndex].faces = new int[riders[trackIndex].faceCount][7];
    }

    final void initResultScreen() {
        engine.originY = engine.centerY + 20;
        baseY22 = 4 + engine.originY;
        labelOffsetX = 0;
        countdown2 = 0;
        engine.elapsed = 0;
        exitFlag = 0;
        engine.input.clear();
        engine.resetKeys();
        engine.needsRepaint = true;
    }

    final void initRace() {
        chooseStage();
        gameOver = false;
        bestTime = 999999L;
        raceTimer = 0;
        countdown2 = 0;
        engine.stopSound(1);
        if (engine.images[21] == null) {
            engine.loadImage(21, "/pics/fondo_01/asf");
        }
        engine.pauseRequested = false;
        if (engine.images[8] == null) {
            engine.loadImage(8, "/pics/acc/start");
            engine.loadImageStrip(8, "/pics/acc/start", 60);
        }
        for (int i = 1; i < count; i++) {
            raceStatus[i] = 0;
        }
        // The track mesh gets columns*rows points and depth*rows faces. Example: 10 columns, 4
        // depth and 8 rows give 81 points and 33 faces.
        allocTrack(trackModel, trackColumns * trackRows, trackDepth * trackRows);
        // The middle row is the reference row and is given a zero offset on all three axes.
        centerRow = trackRows >> 1;
        rowOffsetX[centerRow] = 0;
        rowOffsetY[centerRow] = 0;
        rowOffsetZ[centerRow] = 0;
        rowIndex = 0;
        while (rowIndex < trackRows) {
            // Each row height is 1500 plus 50 per unit returned by randomOffset for the half-row
            // range.
            rowHeights[rowIndex] = (short) (1500 + engine.randomOffset(trackRows - centerRow) * 50);
            rowIndex++;
        }
        viewDistance = 25000;
        engine.graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
        engine.needsRepaint = true;
        engine.originY = engine.centerY + 35;
        baseY22 = 4 + engine.originY;
        // The drawing bounds extend nine screen widths and eight screen heights on each side of
        // the origin.
        boundMaxX = engine.originX + engine.screenWidth * 9;
        boundMaxY = engine.originY + engine.screenHeight * 8;
        boundMinX = engine.originX - engine.screenWidth * 9;
        boundMinY = engine.originY - engine.screenHeight * 8;
        riders[trackModel].angleX = 0;
        riders[trackModel].angleY = 0;
        riders[trackModel].angleZ = 0;
        allocTrack(markerModel, 1, 1);
        // The player starts 10 positions before the end of the track, so trackLength must be at
        // least 10 for the trackCurve lookup to stay in range.
        trackPos[0] = (short) (trackLength - 10);
        // lateralFine is kept at 16 times lateral, since lateral is derived with >> 4. The shifts
        // applied below preserve that ratio: 12800 = 800 << 4.
        lateralFine[0] = -(trackCurve[trackPos[0]] << 6);
        lateral[0] = lateralFine[0] >> 4;
        lateralTarget[0] = lateral[0];
        laps[0] = 1;
        cameraMode = 3;
        if (focusIndex == 4) {
            startCount = 5;
        } else {
            startCount = 4;
        }
        lateralFine[0] += 12800;
        lateral[0] += 800;
        lateralTarget[0] = lateral[0];
        startDelay = 10;
        resetPosition(0, 0, true);
        crashTimer = 0;
        scoreBonus = 0;
        // Example: stats of 10 at index 1 and 5 at index 3 give 35 - 10 + 5 = 30.
        handling = 35 - carStats[focusIndex][1] + carStats[focusIndex][3];
        collisionCount = 0;
        finished = false;
        firstFrame = true;
        for (int i = 1; i < count; i++) {
            resetBoat(i, false);
        }
        if (paused) {
            initStory();
            cameraMode = 2;
        } else {
            penalties[focusIndex] = 0;
        }
        // crashTimer and finished are cleared again because resetBoat, initStory and resetCar run
        // between the first reset and this point.
        crashTimer = 0;
        finished = false;
        resetCar(0);
        horizonY = (engine.centerY >> 1) + 20;
        int i = 0;
        int j = 0;
        int k = 0;
        firstFrame = true;
        // Each opponent is started at its top speed and advanced by one physics and boat update,
        // so its position is valid before the first frame is drawn.
        for (int boat = 1; boat < count; boat++) {
            targetSpeed[boat] = topSpeed[boat];
            updatePhysics(boat);
            updateBoat(boat);
        }
        // This runs after the opponents are placed. It overrides the earlier start position and
        // puts slot 0 five positions behind the focused boat.
        trackPos[0] = (short) (trackPos[focusIndex] - 5);
        setLabel(20, 0, 11);
        engine.setVolume(2, engine.volume);
        engine.setVolume(3, engine.volume);
        engine.setVolume(5, engine.volume);
        engine.setVolume(6, engine.volume);
        exitFlag = 0;
        engine.input.clear();
        engine.resetKeys();
        engine.needsRepaint = true;
    }

    final void updateHeading() {
        cosHeading = engine.cos(heading[0]);
        sinHeading = engine.sin(heading[0]);
        turnRate = 0;
    }

    final void initSpareView() {
        if (engine.images[21] == null) {
            engine.loadImage(21, "/pics/fondo_01/asf");
        }
        if (engine.images[83] == null) {
            engine.loadImage(83, "/pics/acc/sparebar");
        }
        if (engine.images[84] == null) {
            engine.loadImage(84, "/pics/acc/sparebarb");
        }
        if (engine.images[85] == null) {
            engine.loadImage(85, "/pics/acc/spareicon");
            engine.loadImageStrip(85, "/pics/acc/spareicon", 75);
        }
        countdown2 = 0;
        for (int i = 1; i < count; i++) {
            resetBoat(i, false);
        }
        zoom = 1000;
        viewDistance = 25000;
        engine.originY = engine.screenHeight - 95;
        baseY22 = 4 + engine.originY;
        engine.fogStart = 7000;
        engine.fogEnd = 7000;
        cameraStep = 2;
        viewIndex = 0;
        // At view 0 all three angles are 120, so heading becomes (120 + 180) wrapped to 360, which
        // is 300.
        angleLow = viewIndex * 45 + 90 + 30;
        angleMid = angleLow;
        angleHigh = angleMid;
        camX[0] = -5000;
        camY[0] = 1000;
        camZ[0] = -5000;
        heading[0] = engine.wrap(angleMid + 180, 360);
        boundMaxX = engine.originX + engine.screenWidth * 9;
        boundMaxY = engine.originY + engine.screenHeight * 8;
        boundMinX = engine.originX - engine.screenWidth * 9;
        boundMinY = engine.originY - engine.screenHeight * 8;
        setLabel(20, 0, 10);
        exitFlag = 0;
        engine.input.clear();
        engine.resetKeys();
        engine.needsRepaint = true;
    }

    final void initStageMenu() {
        menuState = 1;
        countdown2 = 0;
        choice = 0;
        bottomY = 0;
        engine.needsRepaint = true;
        engine.graphics.setColor(255, 255, 255);
        hudLabels[1] = messages[8] + " " + (distance + 1);
        hudFlags[1] = true;
        hudLabels[2] = messages[27];
        hudFlags[2] = true;
        hudLabels[3] = messages[5];
        hudFlags[3] = true;
        menuLength = 3;
        infoCol = 0;
        countdown2 = 0;
        // Carica barche giocanti con seme fisso
        engine.random.setSeed(10L);
        for (int i = 1; i < count; i++) {
            resetBoat(i, true);
        }
        engine.random.setSeed(System.currentTimeMillis());
        setLabel(20, 0, 6);
        exitFlag = 0;
        engine.input.clear();
        engine.resetKeys();
        engine.needsRepaint = true;
        focusIndex = 0;
    }

    final void initBoxScene() {
        if (engine.images[83] == null) {
            engine.loadImage(83, "/pics/acc/sparebar");
        }
        if (engine.images[84] == null) {
            engine.loadImage(84, "/pics/acc/sparebarb");
        }
        if (engine.images[85] == null) {
            engine.loadImage(85, "/pics/acc/spareicon");
            engine.loadImageStrip(85, "/pics/acc/spareicon", 75);
        }
        // Adding 1 after the wrap keeps slot 0 out of the result, as long as wrap returns a value
        // from 0 to count - 2.
        rivalIndex = engine.wrap(1 + focusIndex, count - 1) + 1;
        resetBoat(focusIndex, false);
        resetBoat(rivalIndex, false);
        boatX[rivalIndex] = 3000;
        boatY[rivalIndex] = 0;
        boatZ[rivalIndex] = -2000;
        lateral[rivalIndex] = -360;
        boatSpeed[rivalIndex] = (short) (300 + engine.randomInt(10) * 10);
        riders[modelIndex[rivalIndex]].baseAngle = -90;
        // These three images are loaded on every call, with no null check.
        engine.loadImage(25, "/pics/fondo_01/box_exit");
        engine.loadImage(27, "/pics/fondo_01/box_side");
        engine.loadImage(28, "/pics/fondo_01/box");
        // Modello del box: vertici e facce
        allocTrack(boxModel, 19, 16);
        setPoint(boxModel, 1, 1000, 900, -1000);
        setPoint(boxModel, 2, -1000, 900, -1000);
        setPoint(boxModel, 3, -1000, 900, 1000);
        setPoint(boxModel, 4, 1000, 900, 1000);
        setPoint(boxModel, 5, 1000, 0, -1000);
        setPoint(boxModel, 6, -1000, 0, -1000);
        setPoint(boxModel, 7, -1000, 0, 1000);
        setPoint(boxModel, 8, 1000, 0, 1000);
        setPoint(boxModel, 9, 500, 800, 0);
        setPoint(boxModel, 10, -500, 800, 0);
        setPoint(boxModel, 14, 500, 900, 0);
        setPoint(boxModel, 15, 700, 0, 700);
        setPoint(boxModel, 19, -700, 0, -500);
        // The argument after the vertices is either an rgb color or an image slot number. For
        // example, faces 2 to 5 use the box_side, box and box_exit images loaded above, in slots
        // 27, 28 and 25.
        setFace(boxModel, 0, -1, 4, 3, 2, 1, engine.rgb(255, 255, 0), 1);
        setFace(boxModel, 1, -1, 5, 6, 7, 8, 0, 0);
        setFace(boxModel, 2, 2, 2, 3, 7, 6, 27, 1);
        setFace(boxModel, 3, -2, 1, 2, 6, 5, 28, 1);
        setFace(boxModel, 4, 2, 4, 1, 5, 8, 28, 1);
        setFace(boxModel, 5, 2, 3, 4, 8, 7, 25, 1);
        setFace(boxModel, 6, -1, 11, 11, 12, 12, engine.rgb(50, 50, 50), 1);
        setFace(boxModel, 7, -1, 12, 12, 13, 13, engine.rgb(50, 50, 50), 1);
        setFace(boxModel, 8, -1, 13, 13, 14, 14, engine.rgb(50, 50, 50), 1);
        // These faces repeat a single vertex four times.
        setFace(boxModel, 9, -7, 9, 9, 9, 9, 26, 1);
        setFace(boxModel, 10, -7, 10, 10, 10, 10, 26, 1);
        setFace(boxModel, 11, -7, 15, 15, 15, 15, 27, 1);
        setFace(boxModel, 12, -7, 16, 16, 16, 16, 27, 1);
        setFace(boxModel, 13, -7, 17, 17, 17, 17, 27, 1);
        setFace(boxModel, 14, -7, 18, 18, 18, 18, 27, 1);
        setFace(boxModel, 15, -7, 19, 19, 19, 19, 27, 1);
        zoom = 500;
        viewDistance = 25000;
        engine.originY = engine.screenHeight - 95;
        baseY22 = 4 + engine.originY;
        engine.fogStart = 7000;
        engine.fogEnd = 7000;
        boundMaxX = engine.originX + engine.screenWidth * 9;
        boundMaxY = engine.originY + engine.screenHeight * 8;
        boundMinX = engine.originX - engine.screenWidth * 9;
        boundMinY = engine.originY - engine.screenHeight * 8;
        boatX[focusIndex] = 0;
        boatY[focusIndex] = 0;
        boatZ[focusIndex] = 0;
        lateral[focusIndex] = 0;
        riders[boxModel].angleX = 0;
        riders[boxModel].angleY = 0;
        riders[boxModel].angleZ = 0;
        viewIndex = 0;
        // At view 0 the three angles are 15, 30 and 45, each 15 degrees above the previous one.
        angleLow = viewIndex * 90 + 15;
        angleMid = angleLow + 15;
        angleHigh = angleMid + 15;
        countdown2 = 0;
        setLabel(20, 0, 12);
        // Avvia la musica, al massimo 10 tentativi
        for (int i = 0; !engine.isPlaying(1) &
                engine.volume > 0 &
                i < 10; ++i) {
            engine.playSound(1, 1, engine.volume, 100);
            pause(100);
        }
        exitFlag = 0;
        engine.input.clear();
        engine.resetKeys();
        engine.needsRepaint = true;
    }

    /**
     * Stores a box centered on the given point. Example: a width of 100 centered at x 88 gives a
     * left edge of 38.
     */
    final void showPopup(int centerX, int centerY, int boxWidth, int boxHeight, int countdown2) {
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;
        boxX[0] = centerX - (this.boxWidth >> 1);
        boxY[0] = centerY - (this.boxHeight >> 1);
        this.countdown2 = countdown2;
    }

    final void setLabel(int labelBase, int labelStart, int labelIndex) {
        this.labelStart = labelStart;
        this.labelIndex = labelIndex;
        // Divide il testo nella parte che entra in labelWidth e nel resto
        String left = engine.fitToWidth(labelTexts[this.labelIndex], labelWidth);
        String right = labelTexts[this.labelIndex].substring(left.length(), labelTexts[this.labelIndex].length());
        this.labelBase = labelBase;
        labelLeft = left;
        labelRight = right;
    }

    final void initStory() {
        // The wrapped story can hold at most 100 lines.
        textLines = new String[100];
        engine.input.clear();
        engine.setFont(0, 0, 8);
        engine.wrapText(storyText, -1, -1, textLines, 0, engine.screenWidth - 20);
        scrollY = -5;
        scrollLine = 0;
        labelOffsetX = engine.screenWidth << 1;
        exitFlag = 0;
        countdown2 = 0;
        // The space left below the title image is divided into 10-pixel lines, with a floor of 3.
        // Example: a height of 208 and an image height of 48 give (208 - 48 - 10) / 10 = 15.
        visibleLines = (engine.screenHeight - engine.imageHeight(4) - 10) / 10;
        if (visibleLines < 3) {
            visibleLines = 3;
        }
        engine.input.clear();
        engine.resetKeys();
        engine.needsRepaint = true;
    }

    final void runLogoIntro() {
        if (screen.loaded == 0) {
            prepareIntro();
            screen.loaded = 1;
        }
        screen.nextMode = 2;
        screen.transition = 1;
        screen.loaded = 0;
        // Each call advances the intro by 2 ticks and ends with a 100 ms sleep. logoTicks passes
        // 80 after 41 calls, roughly four seconds.
        logoTicks += 2;
        if (logoTicks > 80) {
            engine.needsRepaint = true;
            screen.nextMode = 2;
            screen.transition = 1;
            screen.loaded = 0;
        }
        if (engine.needsRepaint) {
            engine.graphics.setColor(245, 245, 245);
            engine.graphics.fillRect(0, 0, engine.screenWidth, engine.screenHeight);
            engine.drawImage(2, engine.centerX, engine.centerY, engine.anchorCenter);
            engine.graphics.setColor(205, 205, 205);
            engine.graphics.drawRect(5, 5, engine.screenWidth - 10, engine.screenHeight - 10);
            if (logoTicks > 10) {
                // Riflesso che scorre sul logo
                int logoX = engine.centerX - (engine.imageWidth(2) >> 1) + ((logoTicks - 15) * engine.imageWidth(2) >> 3);
                int logoY = engine.centerY - (engine.imageHeight(2) >> 1);
                // The clip is narrowed to the logo so the three diagonal shine lines only appear
                // over the image. It is then restored so later text is not cut off.
                engine.saveClip();
                engine.graphics.setClip(engine.centerX - (engine.imageWidth(2) >> 1), engine.centerY - (engine.imageHeight(2) >> 1),
                        engine.imageWidth(2), engine.imageHeight(2));
                engine.graphics.setColor(225, 225, 225);
                engine.drawLine(0, logoX - 1, logoY + 4, logoX - (engine.imageHeight(2) >> 1) - 1, logoY + engine.imageHeight(2) - 2);
                engine.graphics.setColor(255, 255, 255);
                engine.drawLine(0, logoX, logoY + 4, logoX - (engine.imageHeight(2) >> 1), logoY + engine.imageHeight(2) - 2);
                engine.graphics.setColor(225, 225, 225);
                engine.drawLine(0, logoX + 1, logoY + 4, logoX - (engine.imageHeight(2) >> 1) + 1, logoY + engine.imageHeight(2) - 2);
                engine.restoreClip();
                fade = logoTicks - 10;
                if (fade < 49) {
                    // The text color darkens by 5, 5 and 3 units per tick. At fade 48 it reaches
                    // 15, 15 and 111, and from then on it stays fixed at 16, 41 and 107.
                    engine.graphics.setColor(255 - fade * 5, 255 - fade * 5, 255 - fade * 3);
                } else {
                    engine.graphics.setColor(16, 41, 107);
                }
                engine.setFont(64, 1, 8);
                engine.drawText(0, engine.centerX + (engine.imageWidth(2) >> 1), engine.centerY - (engine.imageHeight(2) >> 2) - engine.lineHeight, "", 0);
                engine.setFont(64, 0, 8);
                // The same word is drawn twice, one pixel apart horizontally, so it appears bold.
                engine.drawText(0, engine.centerX + (engine.imageWidth(2) >> 3) + 1, engine.centerY + (engine.imageHeight(2) >> 1) + (engine.lineHeight >> 1) + 1, "games", 1);
                engine.drawText(0, engine.centerX + (engine.imageWidth(2) >> 3), engine.centerY + (engine.imageHeight(2) >> 1) + (engine.lineHeight >> 1) + 1, "games", 1);
                engine.drawLine(0, engine.centerX - (engine.imageWidth(2) >> 1), engine.centerY + (engine.imageHeight(2) >> 1) + engine.lineHeight + 1,
                        engine.centerX + (engine.imageWidth(2) >> 3) - 2, engine.centerY + (engine.imageHeight(2) >> 1) + engine.lineHeight + 1);
            }
            if (logoTicks > 30) {
                fade = logoTicks - 30;
                if (fade < 43) {
                    // The grey darkens by 3 units per tick to 129 at fade 42. From then on it is
                    // set to 150, 150, 150.
                    engine.graphics.setColor(255 - fade * 3, 255 - fade * 3, 255 - fade * 3);
                } else {
                    engine.graphics.setColor(150, 150, 150);
                }
                engine.setFont(64, 0, 8);
                engine.drawText(0, engine.centerX, engine.screenHeight - (engine.fontHeight << 1), "www.studio.example", 0);
            }
        }
        engine.sleep(100);
    }
}
