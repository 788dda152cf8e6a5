package TelneTia;

import javax.microedition.lcdui.Canvas;

public final class RaceScene {

  boolean gameOver;
  int phase;
  int[] headingFine;
  int[] speeds;
  int[] angle2;
  int[] baseX;
  long[] lapTimes;
  short[] jumpPower;
  boolean[] active;
  short[] boostEnergy;
  short[] carState;
  int[] distances;
  short[] directions;
  short[] lightLevels;
  short[] animFrame2;
  short[] gridX2;
  short[] amounts;
  short[] baseY;
  short[] distanceCounters;
  short[] colorIdx;
  short[] bounce;
  int centerLine;
  int clipHeight;
  int cameraX2;
  int camSpeed;
  int menuState;
  GameCanvas engine;
  int idleTicks;
  int level;
  boolean paused = false;
  int aboutPage;
  int keyA;
  int keyAccel;
  int keyPause;
  int keyBrake;
  int keyAccel2;
  GameState screen;
  String[] langNames;
  int exitCode;
  int introTicks;
  String[] carNames;
  short[][] faceBase;
  int[][] faceTexU;
  int[][] faceTexV;
  short[][] faceEdge1;
  short[][] faceEdge2;
  short[][] faceEdge3;
  short[][] faceEdge4;
  short[] prevCurve;
  short[] heightTable;
  short[][] hitOffsetX;
  short[][] ringOffsetP;
  short[][] hitOffsetY;
  short[] ringPosition;
  int count;
  int bonusRate;
  int difficulty;
  int gridSlot;
  int gridX;
  int baseLane;
  int maxRows;
  int maxBandSize;
  String[] hudLabels;
  String[] messages;
  String[] keyNames;
  boolean isTrackA;
  boolean hasBonus;
  int camYaw;
  int camOffsetX;
  int camOffsetY;
  boolean demoStarted;
  int nextLap;
  int holdTicks;
  int outZ;
  int noiseOffset;
  int centerIndex;
  String pageUrl;
  int labelOffsetX;
  int currentAngle;
  int bestLap;
  int targetAngle2;
  int angle;
  int hitTile;
  int countdown2;
  int[] langVersions;
  int hasLevel;
  int lapIndex;
  int infoCol;

  final void handleLanguageMenu(int msEnabled, boolean multiplayer) {
    if (this.screen.initState == 0) {
        loadLanguages();
        this.screen.initState = 1;
    }
    if (this.engine.needsRedraw) {
        // clipHeight is only set here when the screen is wider than tall, so it is the circle
        // radius scale. Otherwise it keeps its earlier value.
        if (this.engine.screenHeight < this.engine.screenWidth) this.clipHeight = this.engine.screenHeight;
        this.engine.graphics.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);
        this.engine.drawImage(3, this.engine.centerX, this.engine.centerY, this.engine.centerAnchor);
        // Languages sit at equal angles on a circle, with language 1 at -90 degrees. For example,
        // 4 languages place language 2 at 0 degrees.
        this.targetAngle2 = ((360 * (this.engine.language - 1)) / this.engine.languageCount) - 90;
        // The wheel turns by 10, then 5, then 1 degree per frame as it nears the target. This
        // settles on the target exactly, with no overshoot.
        if (this.engine.abs(this.angle - this.targetAngle2) > 20) {
            this.angle -= this.engine.sign(this.angle - this.targetAngle2) * 10;
        } else if (this.engine.abs(this.angle - this.targetAngle2) > 10) {
            this.angle -= this.engine.sign(this.angle - this.targetAngle2) * 5;
        } else if (this.engine.abs(this.angle - this.targetAngle2) > 0) {
            this.angle -= this.engine.sign(this.angle - this.targetAngle2);
        }
        this.camYaw += 30;
        this.camYaw = this.engine.mod(this.camYaw, 360);
        // The selected icon wobbles on a small circle that advances 30 degrees each frame.
        this.camOffsetX = this.engine.cos(this.camYaw) >> 6;
        this.camOffsetY = this.engine.sin(this.camYaw) >> 6;
        for (int i = 1; i <= this.engine.languageCount; i++) {
            this.currentAngle = this.engine.mod(-this.angle + (360 * (i - 1)) / this.engine.languageCount, 360);
            this.engine.graphics.setColor(140, 140, 140);
            if (i == this.engine.language) {
                this.engine.drawIcon(this.langVersions[i], this.engine.centerX + ((this.engine.cos(this.currentAngle) * this.clipHeight) >> 9) - 7 + this.camOffsetX, this.engine.centerY + ((this.engine.sin(this.currentAngle) * this.clipHeight) >> 9) + this.camOffsetY, 3 + (this.camOffsetX >> 1));
                this.engine.setFont(0, 1, 8);
                this.engine.graphics.setColor(250, 250, 250);
                this.engine.drawString(0, 5, this.engine.screenHeight - 8, this.carNames[i], 1);
                this.engine.setFont(0, 1, 0);
            } else {
                this.engine.drawIcon(this.langVersions[i], (this.engine.centerX + ((this.engine.cos(this.currentAngle) * this.clipHeight) >> 9)) - 7, (this.engine.centerY + ((this.engine.sin(this.currentAngle) * this.clipHeight) >> 9)) - 3, 3);
            }
        }
        this.engine.graphics.setColor(250, 250, 250);
        this.engine.setFont(0, 1, 16);
        this.cameraX2 = (this.engine.screenHeight - (this.engine.screenHeight >> 2)) + this.engine.fontOffset;
        this.engine.drawString(1, this.engine.centerX, this.cameraX2, this.langNames[this.engine.language], 0);
        this.engine.graphics.setColor(200, 200, 255);
        this.engine.drawFrame(3, 3, 3, this.engine.screenWidth - 6, this.engine.screenHeight - 6, 8, 8);
    }
    if (this.screen.isLeft() | this.screen.isUp()) {
        this.engine.needsRedraw = true;
        this.screen.releaseLeft();
        this.screen.releaseUp();
        this.engine.language--;
        if (this.engine.language < 1) {
            this.engine.language = this.engine.languageCount;
            // On wrap-around, angle and target move by a full turn. The wheel then keeps spinning
            // the same way instead of rolling back across every entry.
            this.targetAngle2 += 360;
            this.angle += 360;
        }
    }
    if (this.screen.isRight() | this.screen.isDown()) {
        this.engine.needsRedraw = true;
        this.screen.releaseRight();
        this.screen.releaseDown();
        this.engine.language++;
        if (this.engine.language > this.engine.languageCount) {
            this.engine.language = 1;
            this.targetAngle2 -= 360;
            this.angle -= 360;
        }
    }
    if (this.screen.isFire() | this.screen.isKeyPressed(Canvas.KEY_NUM5)) {
        this.engine.needsRedraw = true;
        this.screen.releaseFire();
        this.screen.state = 4;
        this.screen.initState = 0;
        // The message file name is built from the language number. For example, language 2 loads
        // /lang02.txt.
        this.engine.loadText(new StringBuffer().append("/lang0").append(this.engine.language).append(".txt").toString(), -1, -1, this.messages, 0, 320);
    }
    this.engine.delay(100);
  }

  final void loadCarSprites() {
    this.engine.paletteLoading = true;
    this.engine.loadPalette("/pics/cars/moto2.pal");
    // The first tint is applied while paletteLoading is set and before applyPalette is turned on,
    // so image 10 is loaded with it. Each later tint recolours the same base image into slots 11
    // to 17.
    tintPalette(28, 196, 255, 0);
    this.engine.loadImage(10, "/pics/cars/moto2");
    this.engine.applyPalette = true;
    tintPalette(255, 60, 30, 0);
    this.engine.loadImage(11, "/pics/cars/moto2");
    tintPalette(60, 250, 60, 0);
    this.engine.loadImage(12, "/pics/cars/moto2");
    tintPalette(250, 200, 0, 0);
    this.engine.loadImage(13, "/pics/cars/moto2");
    tintPalette(200, 200, 200, 0);
    this.engine.loadImage(14, "/pics/cars/moto2");
    tintPalette(250, 140, 220, 0);
    this.engine.loadImage(15, "/pics/cars/moto2");
    tintPalette(100, 100, 100, 0);
    this.engine.loadImage(16, "/pics/cars/moto2");
    tintPalette(250, 150, 30, 0);
    this.engine.loadImage(17, "/pics/cars/moto2");
    this.engine.applyPalette = false;
    this.engine.loadImageFrames(10, "/pics/cars/moto", 1);
    this.engine.applyPalette = true;
    this.engine.paletteLoading = false;
    // Slots 11 to 17 hold tinted copies of one base image, and each is marked with 1 in
    // sharedImages.
    this.engine.sharedImages[11] = 1;
    this.engine.sharedImages[12] = 1;
    this.engine.sharedImages[13] = 1;
    this.engine.sharedImages[14] = 1;
    this.engine.sharedImages[15] = 1;
    this.engine.sharedImages[16] = 1;
    this.engine.sharedImages[17] = 1;
  }

  final void loadKeyBindings() {
    this.keyAccel2 = Canvas.KEY_NUM1;
    this.keyA = Canvas.KEY_NUM4;
    this.keyAccel = Canvas.KEY_NUM5;
    this.keyBrake = Canvas.KEY_NUM6;
    this.keyPause = Canvas.KEY_NUM5;
    this.engine.openRecord("Keys");
    this.keyNames[1] = ((Canvas) this.screen).getKeyName(this.keyAccel2);
    this.keyNames[2] = ((Canvas) this.screen).getKeyName(this.keyA);
    this.keyNames[3] = ((Canvas) this.screen).getKeyName(this.keyAccel);
    this.keyNames[4] = ((Canvas) this.screen).getKeyName(this.keyBrake);
    this.keyNames[5] = ((Canvas) this.screen).getKeyName(this.keyPause);
    // This is a reference comparison with a literal, which matches only when readRecord returns
    // the same interned "null" string. On that path the method returns before closeRecord runs.
    if (this.engine.readRecord(1) == "null") {
        return;
    }
    // stored key codes are offset by 256
    int newKey = 0;
    // If parsing fails, newKey keeps the last value that parsed. That can copy the previous
    // binding into this slot; only the first slot falls back to 0, which is rejected.
    try {
        newKey = Integer.parseInt(this.engine.readRecord(1)) - 256;
    } catch (Exception destroyWorld) {
    }
    // A stored value of 1 or less gives -255 or below and is ignored, keeping the default key.
    if (newKey > -255) this.keyAccel2 = newKey;
    try {
        newKey = Integer.parseInt(this.engine.readRecord(2)) - 256;
    } catch (Exception destroyWorld2) {
    }
    if (newKey > -255) this.keyA = newKey;
    try {
        newKey = Integer.parseInt(this.engine.readRecord(3)) - 256;
    } catch (Exception destroyWorld3) {
    }
    if (newKey > -255) this.keyAccel = newKey;
    try {
        newKey = Integer.parseInt(this.engine.readRecord(4)) - 256;
    } catch (Exception destroyWorld4) {
    }
    if (newKey > -255) this.keyBrake = newKey;
    try {
        newKey = Integer.parseInt(this.engine.readRecord(5)) - 256;
    } catch (Exception destroyWorld5) {
    }
    if (newKey > -255) this.keyPause = newKey;
    this.engine.closeRecord();
    this.keyNames[1] = ((Canvas) this.screen).getKeyName(this.keyAccel2);
    this.keyNames[2] = ((Canvas) this.screen).getKeyName(this.keyA);
    this.keyNames[3] = ((Canvas) this.screen).getKeyName(this.keyAccel);
    this.keyNames[4] = ((Canvas) this.screen).getKeyName(this.keyBrake);
    this.keyNames[5] = ((Canvas) this.screen).getKeyName(this.keyPause);
  }

  final void drawRaceHud() {
    if (this.screen.initState == 0) {
        startLevel();
        this.screen.initState = 1;
    }
    if (this.engine.needsRedraw) {
        this.engine.graphics.setColor(0);
        this.engine.graphics.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);
        this.engine.drawImage(3, this.engine.centerX, this.engine.centerY, this.engine.centerAnchor);
        this.engine.graphics.setColor(200, 200, 255);
        this.engine.drawFrame(3, 3, 3, this.engine.screenWidth - 6, this.engine.screenHeight - 6, 8, 8);
        // The wave band is clipped to 110 - labelOffsetX pixels high and stays centred as
        // labelOffsetX shrinks.
        this.engine.graphics.setClip(0, (this.engine.menuY - 75) + (this.labelOffsetX >> 1), this.engine.screenWidth, 110 - this.labelOffsetX);
        drawWaves();
        this.engine.graphics.setColor(255, 255, 255);
        this.engine.fillBox(1, -1, (this.engine.menuY - 74) + (this.labelOffsetX >> 1), this.engine.screenWidth + 2, 108 - this.labelOffsetX);
        this.engine.graphics.setColor(255, 255, 255);
        this.engine.graphics.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);
        this.engine.setFont(0, 1, 8);
        if (this.exitCode == 1 & !this.paused) {
            this.engine.drawString(1, 5 + this.labelOffsetX, this.engine.menuY - 73, new StringBuffer().append(this.messages[11]).append(" ").append(this.lapIndex + 1).append("/").append(this.difficulty).toString(), 1);
            this.engine.drawString(1, 5 + this.labelOffsetX, this.engine.menuY + 18 + this.engine.fontOffset, new StringBuffer().append(this.messages[7]).append(":").append(this.level).toString(), 1);
        }
        // Halving each redraw slides the labels in from the right, toward an offset of 0.
        this.labelOffsetX >>= 1;
        this.engine.setFont(0, 1, 8);
        this.engine.graphics.setColor(255, 255, 255);
        this.engine.drawString(1, (this.engine.screenWidth - this.labelOffsetX) - 5, this.engine.menuY + 18 + this.engine.fontOffset, this.messages[9], -1);
        stepTowardCenter(1);
    }
    this.engine.delay(100);
    // After 6 further ticks, the intro hands control on by clearing transition and initState.
    if (this.introTicks > 5) {
        this.screen.transition = 0;
        this.screen.initState = 0;
    } else {
        this.introTicks++;
    }
  }

  final int readSetting(String name, int defaultValue) {
    this.engine.openRecord(name);
    // If the record reads as "null", the method returns the default without calling closeRecord. A
    // value that is not a number throws NumberFormatException from parseInt.
    if (this.engine.readRecord(1) == "null") {
        return defaultValue;
    }
    int value = Integer.parseInt(this.engine.readRecord(1));
    this.engine.closeRecord();
    return value;
  }

  final void tintPalette(int red, int green, int blue, int mode) {
    if (mode == 0) {
        // Mode 0 fills entries 0 to 3 with 2/7, 1/2, 4/5 and full intensity of the tint. For
        // example, red 255 gives 72, 127, 204 and 255. Any other mode fills entries 4 and 9 to 14
        // with seven steps instead.
        this.engine.setPaletteColor(0, red * 2 / 7, green * 2 / 7, blue * 2 / 7);
        this.engine.setPaletteColor(1, red * 3 / 6, green * 3 / 6, blue * 3 / 6);
        this.engine.setPaletteColor(2, red * 4 / 5, green * 4 / 5, blue * 4 / 5);
        this.engine.setPaletteColor(3, red * 5 / 5, green * 5 / 5, blue * 5 / 5);
        return;
    }
    this.engine.setPaletteColor(4, red * 4 / 12, green * 4 / 12, blue * 4 / 12);
    this.engine.setPaletteColor(9, red * 5 / 12, green * 5 / 12, blue * 5 / 12);
    this.engine.setPaletteColor(10, red * 6 / 11, green * 6 / 11, blue * 6 / 11);
    this.engine.setPaletteColor(11, red * 7 / 11, green * 7 / 11, blue * 7 / 11);
    this.engine.setPaletteColor(12, red * 8 / 10, green * 8 / 10, blue * 8 / 10);
    this.engine.setPaletteColor(13, red * 9 / 10, green * 9 / 10, blue * 9 / 10);
    this.engine.setPaletteColor(14, red * 10 / 10, green * 10 / 10, blue * 10 / 10);
  }

  // Adds the given offsets to the first 16 palette entries, clamped to 0..255.
  final void shiftPalette(int deltaRed, int deltaGreen, int deltaBlue) {
    for (int index = 0; index <= 15; index++) {
        // Each colour is masked with 0xff so signed palette bytes read as 0 to 255 before the
        // offset is added.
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
        this.engine.setPaletteColor(index, red, green, blue);
    }
  }

  // Generates the track segments from the given seed; the heading is kept in fixed point (<< 10).
  final void buildTrack(int seed) {
    // The result of this call is discarded, and the seed itself is not changed.
    this.engine.mod(seed, 4);
    // The same seed always gives the same track, because every randomInt call below comes from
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
    this.centerIndex = this.maxRows >> 1;
    for (int segment = 0; segment < this.baseLane; segment++) {
        // Turn is held in units of 1/1024 degree. The heading is wrapped to 0..359 whole degrees
        // and shifted back up, so its fraction is dropped every segment. The result is the
        // segment's angle in whole degrees.
        int segmentAngle = (heading = this.engine.mod(heading + turn >> 10, 360) << 10) >> 10;
        if (segment > 0) {
            this.heightTable[segment] = (short) segmentAngle;
            this.prevCurve[segment] = (short) tilt;
            this.ringPosition[segment] = 0;
        }
        setVertex(segment, 1, -1300 - (leftWidth << 4), 100, 0);
        setVertex(segment, 4, 0, 0, 0);
        if (turn == 0) {
            setVertex(segment, 2, -1100 - (leftWidth << 4), 0, 0);
            setVertex(segment, 3, -1050, 0, 0);
            setVertex(segment, 5, 1050, 0, 0);
            setVertex(segment, 6, 1100 + (rightWidth << 4), 0, 0);
        } else {
            setVertex(segment, 2, -1125 - (leftWidth << 4), 10, 0);
            setVertex(segment, 3, -1050, 0, 0);
            setVertex(segment, 5, 1050, 0, 0);
            setVertex(segment, 6, 1125 + (rightWidth << 4), 10, 0);
        }
        setVertex(segment, 7, 1300 + (rightWidth << 4), 100, 0);
        setVertex(segment, 8, -1700 - (leftWidth << 4), 100, 0);
        setVertex(segment, 9, 1700 + (rightWidth << 4), 100, 0);
        if (segment > 0) {
            setVertex(segment, 10, this.noiseOffset, 0, 0);
        }
        if (segment > 0) {
            // rotate this segment's vertices by the previous segment's angle and tilt
            for (int vertex = 1; vertex < this.maxBandSize; vertex++) {
                // Each vertex goes through rotatePoint using the previous segment's angle and
                // tilt. The rotated result is read back from nextLap, holdTicks and outZ, so those
                // three fields are overwritten for every vertex.
                rotatePoint(this.hitOffsetX[segment][vertex], this.ringOffsetP[segment][vertex], this.hitOffsetY[segment][vertex], 0, 0, 0, 0, this.heightTable[segment - 1], this.prevCurve[segment - 1]);
                this.hitOffsetX[segment][vertex] = (short) this.nextLap;
                this.ringOffsetP[segment][vertex] = (short) this.holdTicks;
                this.hitOffsetY[segment][vertex] = (short) this.outZ;
            }
        }
        this.hitTile = 1;
        // Every face from 1 to bonusRate - 1 is first reset to type -1. Faces that are not set
        // again below therefore keep no data from a previous build.
        while (this.hitTile < this.bonusRate) {
            setFace(segment, this.hitTile, -1, 0, 0, 0, 0, 0, 0);
            this.hitTile++;
        }
        setFace(segment, 1, 5, 1 + this.maxBandSize, 2 + this.maxBandSize, 2, 1, 22 + this.engine.randomInt(2), 0);
        setFace(segment, 2, 6, 6 + this.maxBandSize, 7 + this.maxBandSize, 7, 6, 22 + this.engine.randomInt(2), 0);
        setFace(segment, 3, 7, 3, 3, 3, 3, 24, 0);
        setFace(segment, 4, 7, 5, 5, 5, 5, 24, 0);
        if (segment % 2 == 0 | this.isTrackA) {
            setFace(segment, 8, 7, 1, 1, 1, 1, 25, 0);
            setFace(segment, 9, 7, 7, 7, 7, 7, 25, 0);
            if (this.engine.randomInt(10) == 0 & this.hasLevel != 0) {
                setFace(segment, 10, 7, 10, 10, 10, 10, 28, 0);
            }
            // The return value is unused, but the call still advances the seeded generator.
            // Removing it would change every later random draw and so the whole track layout.
            this.engine.randomInt(5);
            if (segment == 0) {
                setFace(segment, 5, 1, 3 + this.maxBandSize, 5 + this.maxBandSize, 5, 3, this.engine.rgb(200, 200, 200), 0);
            }
        } else {
            // This is only reached on odd segments when isTrackA is false. It sets the x of vertex
            // 10 for the following segments, to a multiple of 100 from -500 to 400.
            this.noiseOffset = (this.engine.randomInt(10) - 5) * 100;
        }
        if (segment % 3 == 0 | this.hasBonus) {
            setFace(segment, 6, 7, 8, 8 + this.maxBandSize, 8, 8, 26, 0);
            setFace(segment, 7, 7, 9, 9 + this.maxBandSize, 9, 9, 26, 0);
        }
        // Each value eases toward its target by a quarter of the gap plus one unit, so it still
        // arrives when the gap is under 4. For example, a width of 0 and a target of 300 gives 76,
        // then 133, then 176, and so on.
        tilt += (0 - tilt >> 2) + this.engine.sign(0 - tilt);
        rightWidth += (targetRight - rightWidth >> 2) + this.engine.sign(targetRight - rightWidth);
        leftWidth += (targetLeft - leftWidth >> 2) + this.engine.sign(targetLeft - leftWidth);
        if (segment % 5 == 0) {
            if (turn == 0) {
                // A turn is either 0 or a multiple of 8192 from -16384 to 16384, that is -16 to 16
                // degrees after the >> 10. A straight always follows a curved five-segment run.
                turn = (this.engine.randomInt(5) - 2) * 4 << 11;
            } else {
                turn = 0;
            }
            // A width target is a multiple of 100 below gridSlot * 100 for the left side and gridX
            // * 100 for the right side. The widths are shifted << 4 when the vertices are placed.
            targetLeft = this.engine.randomInt(this.gridSlot) * 100;
            targetRight = this.engine.randomInt(this.gridX) * 100;
        }
        // over the last 32 segments, steer the heading back to zero
        if (segment == this.baseLane - 32) {
            finalHeading = heading;
        } else if (segment > this.baseLane - 32) {
            if (this.engine.abs(heading) > this.engine.abs(turn)) {
                // The correction per segment is about 1/32 of the heading captured 32 segments
                // before the end, plus one unit so it never rounds down to zero. For example,
                // finalHeading = 64000 gives a turn of -2001. It stops once the heading is no
                // larger than the turn, and then the heading is forced to 0.
                turn = -(finalHeading >> 5) - this.engine.sign(finalHeading);
            } else {
                turn = 0;
                heading = 0;
            }
        }
    }
    // The generator was seeded from the track seed so the layout repeats for the same seed.
    // Reseeding from the clock keeps gameplay randomness from repeating the track sequence.
    this.engine.random.setSeed(System.currentTimeMillis());
  }

  final void setFace(int segment, int face, int type, int vertex1, int vertex2, int vertex3, int vertex4, int color, int extra) {
    this.faceEdge1[segment][face] = (short) vertex1;
    this.faceEdge2[segment][face] = (short) vertex2;
    this.faceEdge3[segment][face] = (short) vertex3;
    this.faceEdge4[segment][face] = (short) vertex4;
    this.faceBase[segment][face] = (short) type;
    this.faceTexU[segment][face] = color;
    this.faceTexV[segment][face] = extra;
  }

  final void setVertex(int segment, int vertex, int x, int y, int z) {
    this.hitOffsetX[segment][vertex] = (short) x;
    this.ringOffsetP[segment][vertex] = (short) y;
    this.hitOffsetY[segment][vertex] = (short) z;
  }

  final void updateMainMenu() {
    if (this.screen.initState == 0) {
        initMainMenu();
        this.screen.initState = 1;
    }
    int previous = this.menuState;
    int choice = handleMenuInput("");
    if (previous != this.menuState) {
        this.idleTicks = 0;
        showTooltip(20, 0, 31 + this.menuState);
    }
    drawMenu();
    if (this.infoCol == 0) {
        this.infoCol = choice;
    }
    // after a long idle time the third entry is chosen
    if (this.idleTicks++ > 300) {
        this.infoCol = 3;
        this.countdown2 = 0;
    }
    if (this.countdown2 < 1 & this.infoCol != 0) {
        this.idleTicks = 0;
        if (this.infoCol == 1) {
            this.screen.state = 8;
            this.screen.transition = 1;
            this.screen.initState = 0;
            return;
        }
        if (this.infoCol == 2) {
            this.screen.state = 13;
            this.screen.transition = 1;
            this.screen.initState = 0;
            return;
        }
        if (this.infoCol == 3) {
            this.idleTicks = 0;
            this.pageUrl = new StringBuffer().append("/about0").append(this.engine.language).append(".txt").toString();
            initModeMenu();
            prepareRace();
            this.screen.state = 3;
            this.screen.transition = 1;
            this.screen.initState = 0;
            this.paused = true;
            this.aboutPage = 0;
            this.bestLap = 0;
            this.demoStarted = false;
            this.difficulty = 9;
            this.lapIndex = 1;
            return;
        }
        if (this.infoCol == 4) {
            this.pageUrl = new StringBuffer().append("/help0").append(this.engine.language).append(".txt").toString();
            this.screen.state = 6;
            this.screen.transition = 1;
            this.screen.initState = 0;
            return;
        }
        if (this.infoCol == 5) {
            this.screen.state = -1;
            this.screen.transition = 1;
        }
    }
  }

  final void updateOptionsMenu() {
    if (this.screen.initState == 0) {
        initOptionsMenu();
        this.screen.initState = 1;
    }
    int previous = this.menuState;
    int choice = handleMenuInput("");
    if (previous != this.menuState) {
        this.idleTicks = 0;
        showTooltip(20, 0, 36 + this.menuState);
    }
    drawMenu();
    if (this.infoCol == 0) {
        this.infoCol = choice;
    }
    if (this.infoCol == 1) {
        this.infoCol = 0;
        // Sound volume steps 0, 16, and so on up to 96, then wraps to 0. Each 16 adds one ">" and
        // 0 shows " X".
        this.centerLine += 16;
        if (this.centerLine > 100) {
            this.centerLine = 0;
        }
        this.hudLabels[1] = new StringBuffer().append(this.messages[6]).append(" ").toString();
        if (this.centerLine > 0) {
            for (int i = 0; i < this.centerLine >> 4; i++) {
                this.hudLabels[1] = new StringBuffer().append(this.hudLabels[1]).append(">").toString();
            }
        } else {
            this.hudLabels[1] = new StringBuffer().append(this.hudLabels[1]).append(" X").toString();
        }
    } else if (this.infoCol == 2) {
        this.infoCol = 0;
        this.level++;
        // The level cycles from 1 to 6.
        if (this.level > 6) {
            this.level = 1;
        }
        this.hudLabels[2] = new StringBuffer().append(this.messages[7]).append(" ").toString();
        for (int i = 0; i < this.level; i++) {
            this.hudLabels[2] = new StringBuffer().append(this.hudLabels[2]).append(">").toString();
        }
    }
    if (this.countdown2 < 1 & this.infoCol != 0) {
        if (this.infoCol == 3) {
            this.screen.state = 11;
            this.screen.transition = 1;
            this.screen.initState = 0;
            return;
        }
        if (this.infoCol == 4) {
            // The settings are saved only when entry 4 is chosen. Entry 3 leaves without saving.
            saveSetting("Sound", this.centerLine);
            saveSetting("Level", this.level);
            this.engine.soundVolume = this.centerLine;
            this.screen.state = 2;
            this.screen.transition = 1;
            this.screen.initState = 0;
        }
    }
  }

  final void updateModeMenu() {
    if (this.screen.initState == 0) {
        initModeMenu();
        this.screen.initState = 1;
    }
    int previous = this.menuState;
    int choice = handleMenuInput("");
    if (previous != this.menuState) {
        this.idleTicks = 0;
        // The tooltip index is 36 for entry 4 and 6 + menuState for the others.
        if (this.menuState == 4) {
            showTooltip(20, 0, 32 + this.menuState);
        } else {
            showTooltip(20, 0, 6 + this.menuState);
        }
    }
    drawMenu();
    if (this.infoCol == 0) {
        this.infoCol = choice;
    }
    if (this.countdown2 < 1 & this.infoCol != 0) {
        this.screen.state = 9;
        this.screen.transition = 1;
        this.screen.initState = 0;
        this.exitCode = 0;
        if (this.infoCol == 1) {
            this.difficulty = 9;
        } else if (this.infoCol == 2) {
            this.screen.state = 14;
            this.difficulty = 1;
        } else if (this.infoCol == 3) {
            this.difficulty = 3;
        } else if (this.infoCol == 4) {
            this.screen.state = 2;
        }
        // Energy is reset only when lapIndex is 0, to 1650 at difficulty 1 and 850 otherwise.
        // Index 0 is skipped.
        if (this.lapIndex == 0) {
            for (int i = 1; i < this.count; i++) {
                this.gridX2[i] = 0;
                if (this.difficulty == 1) {
                    this.boostEnergy[i] = 1650;
                } else {
                    this.boostEnergy[i] = 850;
                }
            }
            return;
        }
    }
  }
}
