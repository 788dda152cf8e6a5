package TelneTia;

public final class RaceScene {

    boolean gameOver;
    int mode;
    int[] headingFine;
    int[] posY;
    int[] auxValues;
    int[] angle2;
    int[] baseX;
    long[] lapTimes;
    short[] shortStats;
    short[] boostEnergy;
    int[] distances;
    int[] paramValues;
    short[] shortFlags;
    boolean[] airborne;
    int[] frames;
    short[] flashLevels;
    long[] currentLapTime;
    short[] animFrame2;
    short[] counts;
    short[] baseY;
    short[] extraShorts;
    short[] spareShorts;
    long[] bestTime;
    short[] reserveShorts;
    short[] altitude;
    int[] barLeft;
    int[] worldX;
    int[] accels;
    int[] bonusY;
    int[] barRight;
    int[] drawTopY;
    int camAngle;
    int bonusType;
    long bestTime2;
    int bodyPartCount;
    int maxSpeed;
    int camSpeed;
    int lastPosn;
    int playerIndex;
    int drawX;
    int drawY;
    GameCanvas canvas;
    int level;
    short[] checkPt;
    boolean allRetired;
    int hudTimer;
    int lastRank;
    short exitFlag = 0;
    int baseOffset;
    boolean paused = false;
    int AboutNo;
    GameState state;
    String[] levelNames;
    int count;
    int capacity;
    int numRiders;
    String[] messages;
    int bottom;
    int rStep;
    int rRPM;
    Rider[] riders;
    short[] bodyOrder;
    short[] sortedScores;
    boolean dirty;
    int hudX;
    int colour;
    int checkPtNo;
    int effectLevel;
    int ddd;
    int shade;
    int creditIndex;
    int distance;
    int boxWidth;
    int boxHeight;
    int ybase;
    int radius;
    int NMGrav;
    int rrr;
    int hudOffset;
    int focusIndex;
    String Temp;
    String className;
    int bannerOffset;
    int coinX;
    int coinX2;
    int cameraOffset;
    int sparkCount;
    int frameNo;
    int[] boxX;
    int ave;
    int yc;
    int shadowY;
    int pivotY;
    int cameraX4;
    int[] boxY;
    int ppow;

    final void drawFinishScreen() {
        // prepareScreen runs only once per visit, on the first frame while screenStage is still 0.
        if (this.state.screenStage == 0) {
            this.prepareScreen();
            this.state.screenStage = 1;
        }
        if (this.canvas.needsRedraw) {
            this.canvas.graphics.setColor(0);
            this.canvas.graphics.setClip(0, 0, this.canvas.width, this.canvas.height);
            this.canvas.drawSprite(3, this.canvas.centerX, this.canvas.centerY, this.canvas.centerAnchor);
            // The band is shifted down by half of ddd and shortened by all of ddd, so it shrinks
            // evenly about its middle. For example, ddd = 10 moves the top down 5 and gives a
            // height of 100.
            this.canvas.graphics.setClip(0, this.canvas.panelY - 75 + (this.ddd >> 1), this.canvas.width, 110 - this.ddd);
            this.drawWaves();
            this.canvas.graphics.setColor(200, 200, 200);
            this.canvas.drawRect(1, -1, this.canvas.panelY - 75 + (this.ddd >> 1), this.canvas.width + 2, 109 - this.ddd);
            this.canvas.graphics.setColor(255, 255, 255);
            this.canvas.graphics.setClip(0, 0, this.canvas.width, this.canvas.height);
            this.canvas.setFont(0, 1, 8);
            if (this.gameOver) {
                this.canvas.drawText(1, 5 + this.ddd, this.canvas.panelY - 73, this.messages[52], 1);
                this.canvas.drawText(1, this.canvas.centerX, this.canvas.centerY, this.messages[53], 0);
            } else {
                this.canvas.drawText(1, 5 + this.ddd, this.canvas.panelY - 73, this.messages[51], 1);
            }
            this.canvas.drawText(1, 5 + this.ddd, this.canvas.panelY + 22 + this.canvas.fontHeight, new StringBuffer().append(this.messages[7]).append(":").append(this.level).toString(), 1);
            this.canvas.setFont(0, 1, 8);
            this.canvas.graphics.setColor(this.canvas.flashColor(255, 200, 0));
            if (this.gameOver) {
                this.canvas.drawText(1, 5, this.canvas.height - this.canvas.fontHeight, this.messages[54], 1);
                this.canvas.drawText(1, this.canvas.width - 5, this.canvas.height - this.canvas.fontHeight, this.messages[55], -1);
            } else {
                this.canvas.drawText(1, this.canvas.width - 5, this.canvas.height - this.canvas.fontHeight, this.messages[27], -1);
            }
            this.drawSplash();
        }
        if (this.gameOver) {
            if (this.rrr <= 0) {
                // The non-short-circuit | checks both keys on every frame. When the game is over,
                // select or key 53 sets exitFlag 2, which restarts the race, and selectKey sets
                // exitFlag 1, which goes to the menu.
                if (this.canvas.input.isSelectPressed() | this.canvas.input.isKeyPressed(53)) {
                    this.setBox(15, this.canvas.height - this.canvas.fontHeight, 30, 15, 8);
                    this.exitFlag = 2;
                }
                if (this.canvas.input.isKeyPressed(this.state.selectKey)) {
                    this.setBox(this.canvas.width - 15, this.canvas.height - this.canvas.fontHeight, 30, 15, 8);
                    this.exitFlag = 1;
                }
                this.state.clearInput();
            }
        } else if (this.rrr <= 0) {
            // Without a game over, any of the three keys leads to the menu, so exitFlag 2 is never
            // set on this path.
            if (this.canvas.input.isSelectPressed() | this.canvas.input.isKeyPressed(53) | this.canvas.input.isKeyPressed(this.state.selectKey)) {
                this.setBox(this.canvas.width - 15, this.canvas.height - this.canvas.fontHeight, 30, 15, 8);
                this.exitFlag = 1;
                this.state.clearInput();
            }
        }
        // the chosen action runs once the splash countdown has finished
        if (this.rrr < 0) {
            if (this.exitFlag == 1) {
                this.canvas.panelY = this.canvas.centerY + 35;
                this.ybase = 4 + this.canvas.panelY;
                this.state.nextScreen = this.state.menuScreen;
                this.dirty = true;
            } else if (this.exitFlag == 2 && this.gameOver) {
                this.restartRace();
            }
        }
        this.stepTowardCenter(1);
        this.canvas.delay(100);
    }

    final void drawRain() {
        // boxX and boxY are indexed up to 15, so both need at least 16 entries.
        for (int i = 1; i <= 15; i++) {
            // Only i = 1 is grey, since 1 << 7 = 128. Every later drop already clamps to 255.
            this.shade = i << 7;
            if (this.shade > 255) {
                this.shade = 255;
            }
            this.canvas.graphics.setColor(this.shade, this.shade, this.shade);
            this.radius = i;
            this.drawX = this.boxX[i] + (this.canvas.random(3) - 1);
            this.drawY = this.boxY[i] + (this.canvas.random(3) - 1);
            this.canvas.graphics.drawRoundRect(this.drawX - this.radius, this.drawY - this.radius, this.radius, this.radius, this.radius, this.radius);
            // Larger drops rise faster: i = 1 moves 1 pixel per frame and i = 15 moves 8. A drop
            // above the top respawns below the bottom edge near the right side.
            this.boxY[i] = this.boxY[i] - ((i >> 1) + 1);
            if (this.boxY[i] < 0) {
                this.boxX[i] = this.canvas.width - 25 + this.canvas.random(20);
                this.boxY[i] = this.canvas.height + 10 + this.canvas.random(15);
            }
        }
        this.rrr--;
    }

    final void drawSplash() {
        if (this.rrr < 0) {
            return;
        }
        // The shade fades as the count runs down. For example, rrr = 2 gives 128, 3 gives 192, and
        // 4 or more is clamped to 255.
        this.shade = this.rrr << 6;
        if (this.shade > 255) {
            this.shade = 255;
        }
        this.canvas.graphics.setColor(this.shade, this.shade, this.shade);
        // rrr also sets how many circles are drawn, so the burst thins out each frame. At 0 no
        // circle is drawn, but rrr still drops to -1, which ends the splash.
        for (int i = 1; i <= this.rrr; i++) {
            this.radius = i;
            this.drawX = this.boxX[0] + this.canvas.random(this.boxWidth);
            this.drawY = this.boxY[0] + this.canvas.random(this.boxHeight);
            this.canvas.graphics.drawRoundRect(this.drawX - this.radius, this.drawY - this.radius, this.radius, this.radius, this.radius, this.radius);
        }
        this.rrr--;
    }

    final void queueRider(int i, int rider, boolean checkVisibility) {
        this.riders[rider].visible = false;
        this.transformMesh(rider, 0, 1, this.riders[rider].posX, this.riders[rider].posY, this.riders[rider].posZ, this.barLeft[i], this.accels[i], this.barRight[i], 0, this.angle2[i], this.baseX[i]);
        this.riders[rider].queued = false;
        // below the far limit, and either beyond the near limit or forced
        if (this.riders[rider].depth[0] < this.maxSpeed && this.riders[rider].depth[0] > this.camSpeed | checkVisibility) {
            this.bodyOrder[this.numRiders] = (short) rider;
            // The sort key is depth plus the absolute side offset, stored as a short. numRiders
            // keeps growing, so the caller must reset it before a new pass, and bodyOrder and
            // sortedScores must have room for every queued rider.
            this.sortedScores[this.numRiders] = (short) (this.riders[rider].depth[0] + this.canvas.abs(this.riders[rider].offsets[0]));
            this.riders[rider].queued = true;
            this.numRiders++;
        }
    }

    final void initSegments(int i, int rider, int rotDepth, int rotVal) {
        int flatSeg = this.accels[rider] + 50;
        int baseY = this.baseY[rider] - flatSeg;
        int hrScale = this.distances[rider] >> 1;
        // Parts 3 through bodyPartCount + 1 are scattered, so parts 0 to 2 stay as they are.
        for (int c = 3; c < this.bodyPartCount + 2; c++) {
            // partX falls in [-100 - hrScale, 99 - hrScale]. Because partY adds the absolute value
            // of partX, parts far to either side sit lower.
            this.riders[i].partX[c] = (short) (this.canvas.random(200) - 100 - hrScale);
            this.riders[i].partY[c] = (short) (this.canvas.random(200) - 450 + this.canvas.abs(this.riders[i].partX[c]));
            this.riders[i].partZ[c] = (short) (baseY + (this.canvas.random(25) + (hrScale * this.canvas.cos(this.riders[i].partX[c]) >> 2)));
            // Scattered parts never go below height 0.
            if (this.riders[i].partZ[c] < 0) {
                this.riders[i].partZ[c] = 0;
            }
        }
    }

    final void drawPanel(int paceAngle, int rpmAngle) {
        if (this.paused) {
            // A paused scene lifts the panel 10 pixels higher and also sets the top band height
            // cameraX4 to a quarter of centerY.
            this.canvas.panelY = this.canvas.height + this.baseOffset - 80;
            this.cameraX4 = this.canvas.centerY >> 2;
        } else {
            this.canvas.panelY = this.canvas.height + this.baseOffset - 70;
        }
        this.ybase = 4 + this.canvas.panelY;
        // - binds before >>, so this is (mod - 8) >> 3. That gives -1 for remainders 0 to 7 and 0
        // for 8 to 15, a one-pixel wobble around centerX.
        this.canvas.panelX = this.canvas.centerX + (this.canvas.mod(this.headingFine[paceAngle], 16) - 8 >> 3);
        this.coinX = this.canvas.mod(this.angle2[rpmAngle], this.canvas.spriteWidth(80));
        this.yc = this.ybase - 25;
        this.coinX2 = this.canvas.mod((this.angle2[rpmAngle] << 2) + (this.canvas.mod(this.barRight[0], 128) << 5), this.canvas.spriteWidth(21));
        // Layer 81 scrolls at twice the angle rate plus a slow frame-based drift. Layer 80 scrolls
        // at the plain angle rate, which gives a parallax effect.
        this.cameraOffset = this.canvas.mod((this.angle2[rpmAngle] << 1) + (this.frameNo >> 2), this.canvas.spriteWidth(81));
        this.shadowY = this.ybase - 40;
        // Wrapping over four screen widths and then subtracting centerX lets sprite 82 start left
        // of the screen and drift across it slowly.
        this.sparkCount = this.canvas.mod((this.angle2[rpmAngle] << 1) - (this.frameNo << 1), this.canvas.width << 2) - this.canvas.centerX;
        this.pivotY = this.shadowY;
        this.canvas.graphics.setClip(0, this.cameraX4, this.canvas.width, this.bottom - this.cameraX4);
        this.canvas.graphics.setColor(this.colour);
        this.canvas.drawRect(2, 0, this.cameraX4, this.canvas.width, this.yc + 25 - this.cameraX4);
        this.canvas.drawSprite(81, this.cameraOffset, this.shadowY, this.canvas.sceneAnchor);
        this.canvas.drawSprite(81, this.cameraOffset, this.shadowY, this.canvas.sceneOverlayAnchor);
        this.canvas.drawSprite(80, this.coinX, this.yc, this.canvas.sceneAnchor);
        this.canvas.drawSprite(80, this.coinX, this.yc, this.canvas.sceneOverlayAnchor);
        this.canvas.drawSprite(82, this.sparkCount, this.pivotY, this.canvas.sceneAnchor);
        // This restores the clip to everything below cameraX4, so later drawing is not cut off at
        // bottom.
        this.canvas.graphics.setClip(0, this.cameraX4, this.canvas.width, this.canvas.height - this.cameraX4);
    }

    final void drawIcon(int ncx, int ncy, int depth, int stroke) {
        // Every clip change below sits between saveClip and restoreClip, so the caller's clip
        // comes back unchanged.
        this.canvas.saveClip();
        this.canvas.drawSprite(36, ncx, ncy, this.canvas.sceneAnchor);
        // The two clipped overlays are drawn only once effectLevel reaches the sprite's height.
        if (this.effectLevel >= this.canvas.spriteHeight(36)) {
            this.hudOffset = this.canvas.random(stroke);
            this.canvas.graphics.setClip(ncx + 23, ncy + 27, 7, 2);
            this.canvas.drawSprite(36, ncx, ncy - this.hudOffset, this.canvas.sceneAnchor);
            this.canvas.graphics.setClip(ncx + 20, ncy + 12 + depth, 8, 4);
            this.canvas.drawSprite(36, ncx, ncy + depth, this.canvas.sceneAnchor);
        }
        this.canvas.restoreClip();
    }

    final void updateRider(int i, int rider, int rotIndexR, int mesh) {
        this.riders[i].posX = this.worldX[rider];
        this.riders[i].posY = this.bonusY[rider];
        this.riders[i].posZ = this.drawTopY[rider];
        this.riders[i].baseAngle = this.posY[rider] >> 2;
        int rotY = -(this.riders[i].screenPos[1] - this.canvas.centerX >> 2) - this.riders[i].baseAngle + this.angle2[rotIndexR] + 8;
        // & evaluates both sides. Only the player with altitude above zero leans, and the lean is
        // capped at plus or minus 2.
        if ((this.altitude[rider] > 0) & (rider == this.playerIndex)) {
            this.riders[i].lean = (this.distances[rider] + 32) * this.canvas.sin(rotY) >> 12;
            if (this.riders[i].lean > 2) {
                this.riders[i].lean = 2;
            } else if (this.riders[i].lean < -2) {
                this.riders[i].lean = -2;
            }
        } else {
            this.riders[i].lean = 0;
        }
        // This maps any angle, including negative ones, onto 36 frames of 10 degrees each. For
        // example, -5 becomes 355, which gives frame 35, and 95 gives frame 9.
        rotY = (this.canvas.mod(rotY, 360) * 36) / 360;
        this.setShapeRow(i, 0, 9, 1, 2, 1, 2, mesh, rotY);
    }

    final void drawPlayer(int rider) {
        this.canvas.graphics.setColor(255, 255, 255);
        if (this.allRetired) {
            this.hudTimer++;
        } else if (this.effectLevel < 0) {
            this.canvas.setFont(0, 1, 8);
            this.canvas.drawText(0, 15, this.canvas.height - (this.canvas.fontHeight << 1), new StringBuffer().append("").append(this.canvas.abs(this.altitude[rider] >> 2)).toString(), 0);
            this.canvas.setFont(0, 0, 8);
            this.canvas.drawText(0, 15, this.canvas.height - this.canvas.fontHeight, "knots", 0);
            if (!this.airborne[rider]) {
                this.currentLapTime[rider] = this.canvas.now - this.bestTime[rider];
                this.canvas.drawText(0, this.canvas.width - 5, this.canvas.height - this.canvas.fontHeight, formatTime(this.currentLapTime[rider], 1, 3), -1);
            }
        }
        this.animFrame2[rider] = (short) this.rankOf(rider);
        this.rRPM = this.animFrame2[rider];
        // The slide offsets are 0 for checkPtNo from 10 to 70 and grow toward both ends. Past 80
        // nothing is drawn.
        if (this.checkPtNo < 80) {
            if (this.checkPtNo > 70) {
                this.ddd = this.checkPtNo - 70;
            } else if (this.checkPtNo < 10) {
                this.ddd = 10 - this.checkPtNo;
            } else {
                this.ddd = 0;
            }
            // The offset grows with the square of ddd. For example, ddd = 10 and centerX = 120
            // give 10·10·120/50 = 240, which is twice centerX and pushes both halves fully off
            // screen.
            int offset = (this.ddd * this.ddd * this.canvas.centerX) / 50;
            this.canvas.drawFrame(8, 0, this.canvas.centerX - offset, this.canvas.centerY, 0, 0);
            this.canvas.graphics.setClip(0, this.cameraX4, this.canvas.width, this.canvas.height - this.cameraX4);
            this.canvas.drawFrame(8, 1, this.canvas.centerX + offset, this.canvas.centerY, 0, 0);
            // The overlay frame advances every 15 ticks and is hidden for the first 4 ticks of
            // each group, which makes it blink.
            if (this.canvas.mod(this.checkPtNo, 15) > 3) {
                this.canvas.drawFrame(8, 2 + (this.checkPtNo / 15), this.canvas.centerX + offset + 2, this.canvas.centerY, 0, 0);
            }
        }
        // The top HUD band is repainted only when it is marked dirty or the rank has changed,
        // which avoids redrawing static text every frame.
        if ((this.dirty | this.rRPM != this.lastPosn)) {
            this.canvas.refreshCount = 0;
            this.lastPosn = this.rRPM;
            this.dirty = false;
            this.canvas.graphics.setClip(0, 0, this.canvas.width, this.cameraX4);
            this.canvas.graphics.setColor(this.colour);
            this.canvas.drawRect(2, 0, 0, this.canvas.width, this.cameraX4);
            if (((!this.allRetired) & (this.frames[rider] < 1))) {
                this.canvas.drawSprite(5, this.canvas.width - 15, 8, this.canvas.hudAnchor);
                this.canvas.drawSprite(6, 30, 2, this.canvas.hudAnchor);
                this.drawBadge(rider, this.canvas.width - 20, 17);
                this.canvas.setFont(0, 1, 16);
                this.canvas.graphics.setColor(255, 200, 0);
                this.canvas.drawText(1, this.canvas.centerX - 5, 35, new StringBuffer().append("").append(this.lastPosn).toString(), -1);
                this.canvas.setFont(0, 1, 8);
                this.canvas.graphics.setColor(0, 0, 0);
                // The shown count is capped at capacity, so it never reads above
                // capacity/capacity.
                if (this.flashLevels[rider] <= (short) this.capacity) {
                    this.canvas.drawText(0, 10, 12, new StringBuffer().append(this.messages[12]).append(":").append(this.flashLevels[rider]).append("/").append(this.capacity).toString(), 1);
                } else {
                    this.canvas.drawText(0, 10, 12, new StringBuffer().append(this.messages[12]).append(":").append(this.capacity).append("/").append(this.capacity).toString(), 1);
                }
                this.canvas.graphics.setColor(255, 255, 255);
                this.canvas.drawText(1, 5, 37, new StringBuffer().append(this.messages[8]).append(this.distance).toString(), 1);
                // The total shown is count - 1 because checkPt is read from index 1.
                this.canvas.drawText(1, this.canvas.centerX - 5, 37, new StringBuffer().append("/").append(this.count - 1).toString(), 1);
                this.canvas.graphics.setColor(255, 150, 0);
                this.canvas.setFont(0, 0, 8);
                this.canvas.drawText(1, this.canvas.width - 5, 37, new StringBuffer().append(this.messages[40]).append(":").append(formatTime(this.lapTimes[rider], 1, 3)).toString(), -1);
                this.canvas.graphics.setColor(255, 200, 0);
                if (this.bonusType != 0) {
                    this.canvas.drawText(1, this.canvas.width - 5, 43 + this.canvas.fontHeight, new StringBuffer().append("(").append(this.messages[41 + this.bonusType]).append(")").append(this.messages[41]).append(":").append(formatTime(this.bestTime2, 1, 3)).toString(), -1);
                }
            }
        }
        // Above 75, the results overlay takes over from the start banner once this rider has
        // frames, and a frames count of 0 or less shows frame 27 chosen by the sign of hudX.
        if (this.checkPtNo > 75) {
            if (this.frames[rider] > 0) {
                drawResults(this.messages[10]);
                this.canvas.graphics.setColor(255, 200, 0);
                if (this.bonusType != 0) {
                    this.canvas.drawText(1, this.canvas.centerX, this.canvas.fontHeight << 1, new StringBuffer().append("(").append(this.messages[41 + this.bonusType]).append(")").append(this.messages[41]).append(":").append(formatTime(this.bestTime2, 1, 3)).toString(), 0);
                }
                if ((!this.allRetired) & (this.airborne[this.focusIndex])) {
                    this.canvas.graphics.setColor(this.canvas.flashColor(255, 200, 0));
                    this.canvas.setFont(0, 1, 8);
                    this.canvas.drawText(1, this.canvas.width - 5, this.canvas.height - this.canvas.fontHeight, this.messages[27], -1);
                }
            } else if (this.hudX < 0) {
                this.canvas.drawFrame(27, 0, this.canvas.centerX, this.canvas.centerY, 0, 0);
            } else if (this.hudX > 0) {
                this.canvas.drawFrame(27, 1, this.canvas.centerX, this.canvas.centerY, 0, 0);
            }
        }
    }

    final void drawBadge(int args, int bx, int by) {
        this.canvas.setFont(0, 1, 16);
        this.canvas.graphics.setColor(255, 255, 255);
        // This draws an 18 by 18 box centred on bx and by - 2. The lighter outline goes first and
        // the darker fill second.
        this.canvas.drawRoundRect(4, bx - 9, by - 11, 18, 18, 8, 8);
        this.canvas.graphics.setColor(50, 50, 5);
        this.canvas.drawRoundRect(3, bx - 9, by - 11, 18, 18, 8, 8);
        this.canvas.graphics.setColor(0, 0, 0);
        this.canvas.drawText(0, bx, by, new StringBuffer().append("").append(args).toString(), 0);
    }

    final void drawWaves() {
        this.canvas.graphics.setColor(this.colour);
        this.canvas.drawRect(2, 0, 0, this.canvas.width, this.canvas.height);
        this.coinX = this.canvas.mod(-this.camAngle, this.canvas.spriteWidth(80));
        this.coinX2 = this.canvas.mod(-this.camAngle + this.frameNo, this.canvas.spriteWidth(80));
        this.canvas.drawSprite(81, this.coinX2, this.canvas.panelY + 10, this.canvas.waveAnchor);
        this.canvas.drawSprite(81, this.coinX2, this.canvas.panelY + 10, this.canvas.waveOverlayAnchor);
        this.canvas.drawSprite(80, this.coinX, this.canvas.panelY + 50, this.canvas.waveAnchor);
        this.canvas.drawSprite(80, this.coinX, this.canvas.panelY + 50, this.canvas.waveOverlayAnchor);
    }

    final void drawResults(String title) {
        this.drawY = this.canvas.fontHeight;
        this.canvas.graphics.setClip(0, 0, this.canvas.width, this.canvas.height);
        this.canvas.graphics.setColor(255, 200, 0);
        this.canvas.setFont(0, 1, 8);
        this.canvas.graphics.setColor(200, 200, 255);
        this.canvas.drawRoundRect(3, 3, 3, this.canvas.width - 6, this.canvas.height - 6, 8, 8);
        this.canvas.drawText(1, this.canvas.centerX, this.drawY, title, 0);
        this.drawY += (this.canvas.centerY >> 2) + this.canvas.fontHeight;
        this.canvas.setFont(0, 0, 8);
        this.canvas.graphics.setColor(255, 255, 255);
        this.lastRank = this.rStep;
        int row = 0;
        // Ranks start at checkPt[1]. Riders that are not airborne are skipped, but they still use
        // up a rank number.
        for (int i = 1; i < this.count; i++) {
            short rider = this.checkPt[i];
            if (!this.airborne[rider]) {
                continue;
            }
            if (rider == this.focusIndex) {
                this.canvas.graphics.setColor(255, 200, 0);
            } else {
                this.canvas.graphics.setColor(255, 255, 255);
            }
            this.drawY += this.canvas.fontHeight;
            this.canvas.drawText(0, this.canvas.centerX >> 2, this.drawY, new StringBuffer().append(i).append(") ").append(this.messages[41 + rider]).toString(), 1);
            // the shown column changes as the timer advances
            if (this.hudTimer < 25) {
                this.canvas.drawText(0, (this.canvas.centerX >> 2) + this.canvas.centerX - 10, this.drawY, "Pts:", 1);
                this.canvas.drawText(0, this.canvas.width - (this.canvas.centerX >> 2), this.drawY, new StringBuffer().append("").append(getBoost(rider, 1)).toString(), -1);
                this.rStep = 1;
            } else if (this.hudTimer < 50) {
                this.canvas.drawText(0, (this.canvas.centerX >> 2) + this.canvas.centerX - 10, this.drawY, "Tot:", 1);
                this.canvas.drawText(0, this.canvas.width - (this.canvas.centerX >> 2), this.drawY, new StringBuffer().append("").append(this.counts[rider]).toString(), -1);
                this.rStep = 2;
            } else if (this.hudTimer < 75) {
                this.canvas.drawText(0, (this.canvas.centerX >> 2) + this.canvas.centerX - 10, this.drawY, new StringBuffer().append(this.messages[28]).append(":").toString(), 1);
                this.canvas.drawText(0, this.canvas.width - (this.canvas.centerX >> 2), this.drawY, new StringBuffer().append("").append(getBoost(rider, 2)).toString(), -1);
                this.rStep = 3;
            } else {
                this.canvas.drawText(0, (this.canvas.centerX >> 2) + this.canvas.centerX - 10, this.drawY, new StringBuffer().append(this.messages[24]).append(":").toString(), 1);
                this.canvas.drawText(0, this.canvas.width - (this.canvas.centerX >> 2), this.drawY, new StringBuffer().append("").append(this.boostEnergy[rider]).toString(), -1);
                this.rStep = 4;
            }
        }
        // rStep records which column is shown. When the column changes, dirty makes drawPlayer
        // repaint the HUD band on the next frame.
        this.dirty = this.lastRank != this.rStep;
    }

    final void drawBanners() {
        // AboutNo cycles from 0 to 51. The next pair is loaded at 10, slides in before 25, and
        // slides out after 40.
        this.AboutNo++;
        this.canvas.graphics.setColor(0);
        this.canvas.graphics.setClip(0, 0, this.canvas.width, this.canvas.height);
        // Black bars, each a quarter of centerY tall, cover the top and bottom edges on every
        // frame.
        this.canvas.drawRect(2, 0, 0, this.canvas.width, this.canvas.centerY >> 2);
        this.canvas.drawRect(2, 0, this.canvas.height - (this.canvas.centerY >> 2), this.canvas.width, this.canvas.centerY >> 2);
        if (this.AboutNo == 10) {
            this.bannerOffset = this.canvas.width << 1;
            this.canvas.setFont(0, 2, 8);
            this.NMGrav = this.canvas.largeFontHeight;
            this.Temp = this.levelNames[this.creditIndex];
            // The slot after a null entry must still exist, because it is read before the null
            // check.
            this.className = this.levelNames[this.creditIndex + 1];
            this.creditIndex += 2;
            // a null entry ends the list
            if (this.Temp == null) {
                // hudTimer is set to 250 and creditIndex wraps to 0, so the next load restarts
                // from the first pair.
                this.hudTimer = 250;
                this.creditIndex = 0;
            }
        } else if (this.AboutNo > 50) {
            this.AboutNo = 0;
        } else if (this.AboutNo > 10) {
            // After the first pair (indices 0 and 1) is loaded, creditIndex is exactly 2, so that
            // pair shows sprite 4 and only later pairs show text.
            if (this.creditIndex > 2) {
                this.canvas.graphics.setColor(250, 100, 0);
                this.canvas.setFont(0, 2, 8);
                this.ave = this.canvas.width - this.bannerOffset;
                this.ppow = (this.canvas.height / 3) - this.canvas.fontHeight;
                this.canvas.drawRoundRect(4, -10, this.ppow + 1, this.ave + 5, this.canvas.largeFontHeight, 10, 10);
                if (((this.AboutNo > 24) & (this.AboutNo < 27))) {
                    this.canvas.graphics.setColor(255, 255, 255);
                } else {
                    this.canvas.graphics.setColor(255, 160, 0);
                }
                this.canvas.drawText(0, this.ave - 1, this.ppow, new StringBuffer().append(this.Temp).append("  ").toString(), -1);
                this.canvas.drawText(1, this.ave, this.ppow, new StringBuffer().append(this.Temp).append("  ").toString(), -1);
                if (this.NMGrav > 0) {
                    this.canvas.graphics.setColor(250, 100, 0);
                    this.canvas.drawRoundRect(4, -10, this.ppow - this.NMGrav, this.ave + 5, (this.NMGrav << 1) + 1, 10, 10);
                }
                this.canvas.graphics.setColor(155, 155, 155);
                this.canvas.setFont(0, 2, 8);
                this.ave = 0 + this.bannerOffset;
                this.ppow = (this.canvas.height / 3) + this.canvas.fontHeight;
                this.canvas.drawRoundRect(4, this.ave + 5, this.ppow + 1, this.canvas.width - this.ave, this.canvas.largeFontHeight, 10, 10);
                this.canvas.graphics.setColor(0, 0, 0);
                if (((this.AboutNo > 27) & (this.AboutNo < 30))) {
                    this.canvas.graphics.setColor(255, 255, 255);
                } else {
                    this.canvas.graphics.setColor(220, 220, 220);
                }
                this.canvas.drawText(1, this.ave - 1, this.ppow, new StringBuffer().append("  ").append(this.className).toString(), 1);
                this.canvas.graphics.setColor(0, 0, 0);
                this.canvas.drawText(0, this.ave + 1, this.ppow, new StringBuffer().append("  ").append(this.className).toString(), 1);
                if (((this.AboutNo > 27) & (this.AboutNo < 30))) {
                    this.canvas.graphics.setColor(255, 255, 255);
                } else {
                    this.canvas.graphics.setColor(220, 220, 220);
                }
                this.canvas.drawText(1, this.ave, this.ppow, new StringBuffer().append("  ").append(this.className).toString(), 1);
                if (this.NMGrav > 0) {
                    this.canvas.graphics.setColor(160, 160, 160);
                    this.canvas.drawRoundRect(4, this.ave + 5, this.ppow - this.NMGrav, this.canvas.width - this.ave, (this.NMGrav << 1) + 1, 10, 10);
                }
            } else {
                this.canvas.drawSprite(4, this.canvas.centerX + this.bannerOffset, this.canvas.height / 3 - this.canvas.fontHeight, this.canvas.centerAnchor);
            }
            // slide in first, then slide back out
            if (this.AboutNo < 25) {
                // The offset halves each frame until it reaches 1. Only then does NMGrav, the
                // framing height taken from the large font, also halve toward 0.
                if (this.bannerOffset >> 1 > 0) {
                    this.bannerOffset >>= 1;
                } else if (this.NMGrav > 0) {
                    this.NMGrav >>= 1;
                }
            } else if (this.AboutNo > 40 && this.bannerOffset >> 1 < this.canvas.width << 1) {
                this.bannerOffset = 1 + (this.bannerOffset << 1);
            }
        }
        this.canvas.drawSprite(2, this.canvas.centerX, this.canvas.height - (this.canvas.centerY >> 2), this.canvas.centerAnchor);
    }
}
