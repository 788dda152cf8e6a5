package TelneTia;

import com.nokia.mid.ui.DirectUtils;

public final class RaceScene {
    boolean gameOver;
    int phase;
    int[] lapCounts;
    int[] places;
    int[] targets;
    int[] offsets;
    int[] angle2;
    int[] headingFine;
    long[] lapTimes;
    short[] jumpPower;
    boolean[] active;
    short[] boostEnergy;
    short[] penalties;
    int[] ranks;
    short[] carState;
    short[] throttle;
    boolean[] finished;
    int[] scores;
    short[] lightLevels;
    short[] ringSlot;
    short[] gridX2;
    short[] waveHeight;
    short[] smoothHeight;
    short[] ringIndex;
    short[] slot;
    short[] speed;
    short[] fallSpeed;
    short[][] paths;
    int[] localX;
    int[] mapX;
    int[] drawX;
    int[] depthY;
    int[] prevDepth;
    int[] localY;
    int[] mapY;
    int[] drawY;
    int raceTime;
    int bestTime;
    int lapTime;
    int totalTime;
    int splitY;
    int bodyPartCount;
    int index;
    int playerIndex;
    GameCanvas engine;
    int hudTimer;
    boolean[] lapDone;
    int lastTrend;
    int jitter;
    boolean crashed;
    boolean paused = false;
    int selection;
    int scrollOffset;
    GameState state;
    short[] cellSlots;
    short[] waveLevels;
    int count;
    int visibleCount;
    int roundTotal;
    int waveCellCount;
    String[] messages;
    int startIdx;
    int bottom;
    int boatMode;
    Model[] riders;
    short[] bodyOrder;
    int leadCell;
    int activeIdx;
    boolean demoStarted;
    boolean dirty;
    short[] slotX;
    short[] slotY;
    int scoreDelta;
    int checkpoint2;
    int trendLevel;
    int shownMessage;
    int portraitFrame;
    String nameLine1;
    String nameLine2;
    int boxWidth;
    String[] commentary;
    int effectLevel;
    int[] edgeDx;
    int[] edgeDy;
    int textOffset;
    int waveCell;
    int cosValue;
    int points;
    int prevX;
    int doneCount;
    boolean isSpecial;
    int lapSector;
    int crashCount;
    int waveOffset;
    int focusIndex;
    int roundIndex;
    int demoFrame;
    int dirY;
    int coinX2;
    int frameTicks;
    int fxTicks;
    int checkpointRank;
    int cameraX4;
    int prevRank2;

    final void drawStatus() {
        this.cameraX4 = 0;
        this.engine.viewOffset = this.cameraX4;
        // The screen is split at half of centerY, with the round banner clipped above the split
        // and the white panel below it. The clip is reset to full screen before the points and
        // prompt text are drawn.
        this.splitY = this.engine.centerY >> 1;
        this.engine.graphics.setClip(0, 0, this.engine.width, this.splitY);
        this.engine.drawImage(3, this.engine.centerX, this.engine.centerY, this.engine.anchorCenter);
        this.engine.graphics.setColor(this.engine.rgb(255, 200, 0));
        this.engine.setFont(0, 1, 0);
        this.engine.drawText(1, 5 + this.textOffset, this.engine.fontHeight + 5,
                new StringBuffer().append(this.messages[11]).append(" ").append(this.roundIndex + 1).append("/").append(this.roundTotal).toString(), 1);
        this.engine.graphics.setClip(0, this.splitY, this.engine.width, this.engine.height - this.splitY);
        this.engine.graphics.setColor(255, 255, 255);
        this.engine.drawShape(1, -1, this.splitY, this.engine.width + 2, this.engine.height - this.splitY);
        this.engine.setFont(0, 1, 8);
        this.engine.graphics.setColor(255, 255, 255);
        this.engine.graphics.setClip(0, 0, this.engine.width, this.engine.height);
        this.engine.drawText(1, 5 + this.textOffset, this.splitY, new StringBuffer().append(this.messages[8]).append(" ").append(this.points).toString(), 1);
        this.engine.graphics.setColor(this.engine.rgb(255, 200, 0));
        this.engine.drawText(1, this.engine.width - 5, this.engine.height - this.engine.fontHeight, this.messages[27], -1);
        // The trend is the size of the score change divided by 4, capped at 3, so it can index
        // commentary entries 1..4. A new commentary line is shown only when the trend rises above
        // last frame's value. This stops the message repeating every frame.
        this.trendLevel = this.engine.abs(this.scoreDelta >> 2);
        if (this.trendLevel > 3) {
            this.trendLevel = 3;
        }
        this.engine.beginDraw();
        if (this.scoreDelta < 0) {
            if (this.trendLevel > this.lastTrend) {
                this.commentary[72] = new StringBuffer().append(this.commentary[28]).append(", ").append(this.commentary[1 + this.trendLevel]).toString();
                showMessage(25, 0, 72);
            }
            this.engine.drawFrame(27, 0, this.engine.centerX, this.engine.centerY, 0, 0);
        } else if (this.scoreDelta > 0) {
            if (this.trendLevel > this.lastTrend) {
                this.commentary[73] = new StringBuffer().append(this.commentary[29]).append(", ").append(this.commentary[1 + this.trendLevel]).toString();
                showMessage(25, 0, 73);
            }
            this.engine.drawFrame(27, 1, this.engine.centerX, this.engine.centerY, 0, 0);
        } else if (this.scoreDelta == 0) {
            // A score change of zero always rewrites entry 74. It is shown only if it isn't
            // already the current message.
            this.commentary[74] = this.commentary[30];
            if (this.shownMessage != 74) {
                showMessage(25, 0, 74);
            }
        }
        this.lastTrend = this.trendLevel;
        this.engine.endDraw();
    }

    final void drawNameBox(int x, int y) {
        if (this.effectLevel > 0) {
            // A random value above 7 (two outcomes of ten) picks a new jitter of -1 or 0. This
            // makes the portrait frame flicker now and then.
            if (this.engine.random(10) > 7) {
                this.jitter = this.engine.random(2) - 1;
            }
            drawPortrait(x, y, this.portraitFrame + this.jitter, 3);
            // The speech box is drawn only once effectLevel has reached the portrait height.
            // effectLevel is then clamped to that height, so the box sits at a fixed offset.
            if (this.effectLevel >= this.engine.imageHeight(36)) {
                this.engine.setFont(0, 0, 8);
                this.effectLevel = this.engine.imageHeight(36);
                int boxX = x + (this.engine.imageWidth(36) + 5);
                this.engine.graphics.setColor(255, 255, 255);
                // The bubble is sized to the wider of the two name lines, plus 4 pixels of
                // padding.
                this.boxWidth = this.engine.textWidth(this.nameLine1) + 4;
                int secondWidth;
                if ((secondWidth = this.engine.textWidth(this.nameLine2) + 4) > this.boxWidth) {
                    this.boxWidth = secondWidth;
                }
                this.engine.drawBox(4, boxX, y + 2, this.boxWidth, (this.engine.fontHeight << 1) + 2, 10, 10);
                // speech-bubble tail
                this.engine.drawShape(0, boxX - 5, y + (this.engine.fontHeight << 1) + 3, boxX + 0, y + (this.engine.fontHeight << 1) + 1);
                this.engine.drawShape(0, boxX - 5, y + (this.engine.fontHeight << 1) + 3, boxX + 1, y + (this.engine.fontHeight << 1) + 2);
                this.engine.drawShape(0, boxX - 5, y + (this.engine.fontHeight << 1) + 3, boxX + 2, y + (this.engine.fontHeight << 1) + 3);
                this.engine.graphics.setColor(0);
                // With no second line, the single line is moved down by one font height so that it
                // sits centred in the two-line box.
                if (this.nameLine2.equals("")) {
                    this.engine.drawText(0, boxX + (this.boxWidth >> 1), 4 + y + this.engine.fontHeight, this.nameLine1, 0);
                } else {
                    this.engine.drawText(0, boxX + (this.boxWidth >> 1), 4 + y + this.engine.lineOffset, this.nameLine1, 0);
                    this.engine.drawText(0, boxX + (this.boxWidth >> 1), 4 + y + this.engine.lineOffset + this.engine.fontHeight, this.nameLine2, 0);
                }
                this.engine.setFont(0, 1, 8);
            }
        }
    }

    final void runFrame() {
        int rider;
        // Stage 0 means the race has not been set up yet. startRace runs once, and then the stage
        // moves to 1.
        if (this.state.stage == 0) {
            startRace();
            this.state.stage = 1;
        }
        if (this.paused) {
            this.checkpoint2 = 200;
            this.boatMode = 2;
        }
        if (this.demoStarted) {
            this.phase = 20;
            this.checkpoint2 = 200;
            this.boatMode = 1;
        }
        // AI riders run their physics only while checkpoint2 is above 70. Pause and demo set it to
        // 200, so the boats keep moving then.
        if (this.checkpoint2 > 70) {
            rider = 1;
            while (rider < this.count) {
                this.throttle[rider] = this.speed[rider];
                updatePhysics(rider);
                updateBoat(rider);
                rider++;
            }
        }
        // checkpoint2 counts up from below 80. Below 40 the mode is 3, with sound 5 starting once
        // past 30 if it isn't already playing. From 40 to 79 the mode is 1 and the camera follows
        // focusIndex. Car 0 is reset on every one of these frames.
        if (this.checkpoint2 < 80) {
            if (this.checkpoint2 < 40) {
                this.boatMode = 3;
                if (this.checkpoint2 > 30 && !this.engine.isPlaying(5)) {
                    this.engine.playSound(5, 1, this.engine.volume, 1);
                }
            } else {
                this.boatMode = 1;
                this.playerIndex = this.focusIndex;
            }
            this.checkpoint2++;
            resetCar(0);
        }
        updateTimer();
        // Modes 1 and 3 steer the boats before placing the camera car. Mode 2 places the camera
        // first and then steers, so the view lags one step behind.
        if (this.boatMode == 1 | this.boatMode == 3) {
            steerBoat(0, false, false);
            steerBoat(this.playerIndex, true, true);
            rider = 1;
            while (rider < this.count) {
                if (rider != this.playerIndex) {
                    steerBoat(rider, false, true);
                }
                rider++;
            }
            placeBoat(0, this.playerIndex);
        } else if (this.boatMode == 2) {
            placeBoat(0, this.playerIndex);
            steerBoat(0, true, false);
            rider = 1;
            while (rider < this.count) {
                steerBoat(rider, false, true);
                rider++;
            }
        }
        if (this.engine.canPaint) {
            this.engine.directGraphics = DirectUtils.getDirectGraphics(this.engine.graphics);
            if (!this.dirty) {
                engine.viewOffset = cameraX4;
            }
            this.frameTicks++;
            drawPanel(this.playerIndex, 0);
            this.engine.beginDraw();
            this.visibleCount = 0;
            // index is set to -2000 for the background pass and to 500 for the rider pass.
            // visibleCount is cleared before each pass, so each pass builds its own queue.
            this.index = -2000;
            this.riders[this.leadCell].x = this.localX[0];
            this.riders[this.leadCell].y = this.depthY[0];
            this.riders[this.leadCell].z = this.localY[0];
            loadTileInfo();
            queueRider(0, this.leadCell, true);
            queueRider(0, this.activeIdx, true);
            drawSprite(0, this.activeIdx);
            this.visibleCount = 0;
            this.index = 500;
            if (!this.demoStarted) {
                handleInput(this.playerIndex);
                rider = 1;
                while (rider < this.count) {
                    if (this.active[rider]) {
                        updateRider(this.ringSlot[rider], rider, 0, this.jumpPower[rider]);
                        queueRider(0, this.ringSlot[rider], false);
                        if (rider == this.playerIndex) {
                            // The player's body segment count grows with speed (5 + speed / 4) and
                            // is capped at 30. Other riders always use 10.
                            this.bodyPartCount = 5 + (this.speed[rider] >> 2);
                            if (this.bodyPartCount > 30) {
                                this.bodyPartCount = 30;
                            }
                        } else {
                            this.bodyPartCount = 10;
                        }
                        // Segments and spray are built only for riders whose depth is below 35 and
                        // whose model is visible.
                        if (this.depthY[rider] < 35) {
                            if (this.riders[this.ringSlot[rider]].visible) {
                                initSegments(this.ringSlot[rider], rider, 0, this.jumpPower[rider]);
                            }
                        }
                        projectPoints(this.ringSlot[rider]);
                        if (this.depthY[rider] < 35) {
                            if (this.riders[this.ringSlot[rider]].visible) {
                                drawSpray(this.ringSlot[rider], rider, 0, this.jumpPower[rider], 1157627903);
                            }
                        }
                    }
                    rider++;
                }
                sortByScore();
                if (this.boatMode != 2) {
                    // Outside mode 2, only the last four entries of the sorted queue are drawn.
                    // Mode 2 draws every entry.
                    this.startIdx = this.visibleCount - 4;
                    if (this.startIdx < 0) {
                        this.startIdx = 0;
                    }
                } else {
                    this.startIdx = 0;
                }
                this.crashCount = startIdx;
                while (this.crashCount < this.visibleCount) {
                    drawSprite(0, this.bodyOrder[this.crashCount]);
                    this.crashCount++;
                }
            }
            this.engine.endDraw();
            if (!this.paused) {
                if (this.demoStarted) {
                    drawStatus();
                } else {
                    drawPlayer(this.playerIndex);
                    this.engine.graphics.setClip(0, 0, this.engine.width, this.engine.height);
                    resolveCollisions();
                }
                drawNameBox(10, this.engine.height - this.effectLevel);
            } else {
                drawMessages();
                this.engine.graphics.setColor(250, 250, 250);
                this.engine.setFont(0, 1, 8);
                this.engine.drawText(0, this.engine.width - 5, this.engine.height - 4, this.messages[5], -1);
            }
            int i2 = 1;
            // This is true when key 35 is pressed, or when the exit key is pressed while paused.
            // Because & binds tighter than |, key 35 leaves even when the game isn't paused.
            if (!(this.engine.keys.isPressed(35) | this.engine.keys.isPressed(this.state.exitKey) & this.paused))
                i2 = 0;
            if (i2 != 0) {
                this.state.onLeave();
                this.state.previousScreen = this.state.screen;
                this.state.screen = 10;
                this.state.stage = 0;
                this.gameOver = true;
                this.engine.stopSound(2);
                this.engine.stopSound(5);
                this.engine.stopSound(6);
                if (this.paused) {
                    finishRound();
                }
            } else if (this.hudTimer > 100) {
                this.gameOver = false;
                finishRound();
            } else if (this.engine.keys.isPressed(42)) {
                this.engine.stopSound(2);
                this.engine.stopSound(5);
                this.engine.stopSound(6);
                this.state.previousScreen = this.state.screen;
                this.state.screen = 10;
                this.state.stage = 0;
            } else {
                handleKeys();
            }
        }
        // Waits for a frame step of 100.
        this.engine.waitFrame(100);
    }

    // Converts a point into coordinates along the rotated track axes.
    final void setPosition(int index, int x, int y) {
        // Solves the two rotation equations for the track-axis coordinate: projects (x, y) onto
        // the axis (dirY, cosValue) and divides by its squared length. With dirY = 3, cosValue = 4
        // and point (6, 8) the result is (18 + 32) / 25 = 2. Integer division truncates toward
        // zero, so the result is exact only for points that land on whole axis steps.
        this.doneCount = (x * this.dirY + y * this.cosValue) / (this.cosValue * this.cosValue + this.dirY * this.dirY);
        // The first component is recovered by dividing by cosValue where possible. When cosValue
        // is zero the other equation divides by dirY instead, so dirY must be non-zero whenever
        // cosValue is zero, or this throws ArithmeticException.
        if (this.cosValue != 0) {
            this.prevX = (x - this.doneCount * this.dirY) / this.cosValue;
        } else {
            this.prevX = (this.doneCount * this.cosValue - y) / this.dirY;
        }
        this.localX[index] = this.prevX;
        this.localY[index] = this.doneCount;
        rotateCoords(index);
    }

    final void rotateCoords(int index) {
        // Rotates (prevX, doneCount) forward by the same axis pair. For axis (3, 4) with prevX = 0
        // and doneCount = 2 this gives mapX = 6 and mapY = 8, the point passed to setPosition. It
        // reads the fields last written by setPosition, so other callers must set prevX and
        // doneCount first.
        this.mapX[index] = this.prevX * this.cosValue + this.doneCount * this.dirY;
        this.mapY[index] = this.doneCount * this.cosValue - this.prevX * this.dirY;
    }

    // Samples the wave under the rider and lets the rider's height follow it.
    final void updateWave(int index) {
        this.waveHeight[index] = 0;
        this.waveOffset = -1;
        // Sums the wave levels of the cells at ringIndex - 1 and ringIndex, wrapping around the
        // ring so that cell -1 reads the last cell. The loop stops before offset 1, so exactly two
        // cells are added.
        while (this.waveOffset < 1) {
            this.waveCell = this.ringIndex[index] + this.waveOffset;
            if (this.waveCell > this.waveCellCount - 1) {
                this.waveCell -= this.waveCellCount;
            } else if (this.waveCell < 0) {
                this.waveCell += this.waveCellCount;
            }
            this.waveHeight[index] += this.waveLevels[this.waveCell];
            this.waveOffset++;
        }
        // Halving the two-cell sum gives their average height.
        this.waveHeight[index] = (short) (this.waveHeight[index] >> 1);
        // Moves the smoothed height half the remaining way toward the sampled height each call.
        // From 0 toward 20 it goes 10, 15, 17 and so on, which damps sudden wave steps. Operator
        // precedence makes this (wave - smooth) >> 1.
        this.smoothHeight[index] += this.waveHeight[index] - this.smoothHeight[index] >> 1;
        // A depthY below the smoothed surface means the rider is under the water. depthY is
        // clamped to at most 35 below the surface, and fallSpeed becomes more negative, which
        // pushes the rider upward. More speed gives more lift, and the lift is capped at -15 per
        // frame.
        if (this.depthY[index] < this.smoothHeight[index]) {
            if (this.depthY[index] < this.smoothHeight[index] - 35) {
                this.depthY[index] = this.smoothHeight[index] - 35;
            }
            this.fallSpeed[index] -= 2 + (this.engine.sqrt(this.speed[index] >> 1) << 1);
            if (this.fallSpeed[index] < -15) {
                this.fallSpeed[index] = -15;
            }
        } else {
            // Above the surface the fall speed grows by 5 per frame, with no cap shown, acting as
            // gravity.
            this.fallSpeed[index] += 5;
        }
        this.depthY[index] -= this.fallSpeed[index];
    }

    final int getBoost(int index, int mode) {
        int boost = 0;
        int energy = 0;
        // Maps light levels 1..4 to a grid step and an energy gain, strongest at level 1. Any
        // other level gives 0 and 0.
        if (this.lightLevels[index] == 1) {
            boost = 6;
            energy = 250;
        } else if (this.lightLevels[index] == 2) {
            boost = 4;
            energy = 125;
        } else if (this.lightLevels[index] == 3) {
            boost = 2;
            energy = 75;
        } else if (this.lightLevels[index] == 4) {
            boost = 1;
            energy = 50;
        }
        // Mode 0 applies the bonus and returns 0. Modes 1 and 2 only report the step or the
        // energy, and any other mode returns 0.
        if (mode == 0) {
            this.gridX2[index] += boost;
            this.boostEnergy[index] += energy;
            // Riders other than focusIndex keep only half of the boosted energy total. This is a
            // shift of the whole sum, not only the gain.
            if (index != this.focusIndex) {
                this.boostEnergy[index] = (short) (this.boostEnergy[index] >> 1);
            }
            return 0;
        }
        if (mode == 1) {
            return boost;
        }
        if (mode == 2) {
            return energy;
        }
        return 0;
    }

    final void updateVisible(int index) {
        // lapDone temporarily holds the previous active flag, so that a rider who has just become
        // active can be detected.
        this.lapDone[index] = this.active[index];
        // This is an assignment, not a comparison. The rider is active when airborne(index, 0) is
        // true, and the player is always active. The non-short-circuit | makes airborne run even
        // for the player.
        if (this.active[index] = airborne(index, 0) | index == this.playerIndex) {
            // On the first frame active, smoothHeight is snapped to the sampled wave, and the wave
            // is sampled again. This stops the damping in updateWave from easing in from an old
            // height.
            if (!this.lapDone[index]) {
                updateWave(index);
                this.smoothHeight[index] = this.waveHeight[index];
                updateWave(index);
            }
            // The screen position is the ring cell's slot origin plus the rider's track-local
            // offset. prevDepth keeps this frame's depth for later comparisons.
            this.slot[index] = this.cellSlots[this.ringIndex[index]];
            this.drawX[index] = this.slotX[this.slot[index]] + this.localX[index];
            this.prevDepth[index] = this.depthY[index];
            this.drawY[index] = this.slotY[this.slot[index]] + this.localY[index];
        }
    }

    final void drawSprite(int pass, int riderIdx) {
        transformMesh(riderIdx, 1, this.riders[riderIdx].vertexCount, this.riders[riderIdx].x, this.riders[riderIdx].y, this.riders[riderIdx].z, this.localX[pass], this.depthY[pass], this.localY[pass], 0, this.angle2[pass] - this.riders[riderIdx].baseAngle, this.headingFine[pass]);
        projectPoints(riderIdx);
        if (riderIdx == this.activeIdx) {
            computeMinGap();
            this.fxTicks += 2;
            // The strip image scrolls by fxTicks, which wraps at the image width. It is drawn with
            // left and right anchors so that the two copies tile across the screen.
            int eX = this.engine.wrap(this.coinX2 + this.fxTicks, this.engine.imageWidth(21));
            this.engine.graphics.setClip(0, 0, this.engine.width, this.engine.height);
            this.engine.drawImage(21, eX, this.bottom, this.engine.leftAnchor);
            this.engine.drawImage(21, eX, this.bottom, this.engine.rightAnchor);
            // Below speed 10 the strip is redrawn in ten vertical slices, each shifted by a sine
            // of the tick count, which makes it ripple. clipX advances one slice width per row.
            if (this.speed[this.playerIndex] < 10) {
                int clipX = 0;
                int sliceW = this.engine.imageWidth(21) / 10;
                int sliceH = this.engine.imageHeight(21) >> 1;
                int rowY = 0;
                for (int row = 0; row < 10; row++) {
                    int rowBottom = this.bottom + (this.engine.sin(this.fxTicks + row << 4) >> 6);
                    this.engine.graphics.setClip(clipX, this.bottom + sliceH, sliceW, sliceH);
                    this.engine.drawImage(21, eX, rowBottom, this.engine.leftAnchor);
                    this.engine.drawImage(21, eX, rowBottom, this.engine.rightAnchor);
                    clipX += sliceW;
                }
            }
        }
        for (int spriteIdx = 0; spriteIdx < this.riders[riderIdx].faceCount; spriteIdx++) {
            // A face is drawn only when its type is not -1 and all four of its corner points are
            // visible.
            if (this.riders[riderIdx].faces[spriteIdx][0] != -1 && this.riders[riderIdx].pointVisible[this.riders[riderIdx].faces[spriteIdx][1]] && this.riders[riderIdx].pointVisible[this.riders[riderIdx].faces[spriteIdx][2]] && this.riders[riderIdx].pointVisible[this.riders[riderIdx].faces[spriteIdx][3]] && this.riders[riderIdx].pointVisible[this.riders[riderIdx].faces[spriteIdx][4]]) {
                this.isSpecial = this.riders[riderIdx].faces[spriteIdx][0] >= 7 & this.riders[riderIdx].faces[spriteIdx][0] <= 10;
                // The edge vectors are recomputed only for non-special faces. Special faces skip
                // the back-face test, so stale edge values don't matter for them.
                if (!this.isSpecial) {
                    this.edgeDx[1] = this.riders[riderIdx].screenX[this.riders[riderIdx].faces[spriteIdx][1]] - this.riders[riderIdx].screenX[this.riders[riderIdx].faces[spriteIdx][2]];
                    this.edgeDy[1] = this.riders[riderIdx].screenY[this.riders[riderIdx].faces[spriteIdx][1]] - this.riders[riderIdx].screenY[this.riders[riderIdx].faces[spriteIdx][2]];
                    this.edgeDx[2] = this.riders[riderIdx].screenX[this.riders[riderIdx].faces[spriteIdx][2]] - this.riders[riderIdx].screenX[this.riders[riderIdx].faces[spriteIdx][3]];
                    this.edgeDy[2] = this.riders[riderIdx].screenY[this.riders[riderIdx].faces[spriteIdx][2]] - this.riders[riderIdx].screenY[this.riders[riderIdx].faces[spriteIdx][3]];
                }
                this.engine.graphics.setClip(0, 0, this.engine.width, this.engine.height);
                // back-face test, skipped for the special face types 7..10
                if (this.edgeDx[1] * this.edgeDy[2] - this.edgeDy[1] * this.edgeDx[2] > 0 | this.isSpecial) {
                    if (this.riders[riderIdx].faces[spriteIdx][0] == 10) {
                        // Type 10 only collects two points and draws nothing with them.
                        if (this.riders[riderIdx].depth[this.riders[riderIdx].faces[spriteIdx][1]] > 1000) {
                            this.demoFrame = 0;
                            while (this.demoFrame < 2) {
                                this.engine.polyX[this.demoFrame] = this.riders[riderIdx].screenX[this.riders[riderIdx].faces[spriteIdx][this.demoFrame + 1]];
                                this.engine.polyY[this.demoFrame] = this.riders[riderIdx].screenY[this.riders[riderIdx].faces[spriteIdx][this.demoFrame + 1]];
                                this.demoFrame++;
                            }
                        }
                    } else if (this.riders[riderIdx].faces[spriteIdx][0] == 9) {
                        if (this.riders[riderIdx].depth[this.riders[riderIdx].faces[spriteIdx][1]] > 500) {
                            this.demoFrame = 0;
                            while (this.demoFrame < 2) {
                                this.engine.polyX[this.demoFrame] = this.riders[riderIdx].screenX[this.riders[riderIdx].faces[spriteIdx][this.demoFrame + 1]];
                                this.engine.polyY[this.demoFrame] = this.riders[riderIdx].screenY[this.riders[riderIdx].faces[spriteIdx][this.demoFrame + 1]];
                                this.demoFrame++;
                            }
                            this.engine.drawStretched(this.riders[riderIdx].faces[spriteIdx][5], this.riders[riderIdx].faces[spriteIdx][6], this.engine.polyX[0], this.engine.polyY[0], this.engine.polyY[1], this.riders[riderIdx].mirrored);
                        }
                    } else {
                        if (this.riders[riderIdx].faces[spriteIdx][0] == 8) {
                            this.demoFrame = 0;
                            while (this.demoFrame < 4) {
                                this.engine.polyX[this.demoFrame] = this.riders[riderIdx].screenX[this.riders[riderIdx].faces[spriteIdx][this.demoFrame + 1]];
                                this.engine.polyY[this.demoFrame] = this.riders[riderIdx].screenY[this.riders[riderIdx].faces[spriteIdx][this.demoFrame + 1]];
                                this.demoFrame++;
                            }
                            this.engine.graphics.setColor(this.riders[riderIdx].faces[spriteIdx][5]);
                            this.engine.graphics.drawLine(this.engine.polyX[0], this.engine.polyY[0], this.engine.polyX[3], this.engine.polyY[3]);
                        } else if (this.riders[riderIdx].faces[spriteIdx][0] == 7) {
                            if (this.riders[riderIdx].depth[this.riders[riderIdx].faces[spriteIdx][2]] > 1000) {
                                this.demoFrame = 0;
                                while (this.demoFrame < 4) {
                                    this.engine.polyX[this.demoFrame] = this.riders[riderIdx].screenX[this.riders[riderIdx].faces[spriteIdx][this.demoFrame + 1]];
                                    this.engine.polyY[this.demoFrame] = this.riders[riderIdx].screenY[this.riders[riderIdx].faces[spriteIdx][this.demoFrame + 1]];
                                    this.demoFrame++;
                                }
                                // The depth divided by 1024 selects the frame, clamped to frames
                                // 1..13. Depths under 2048 use frame 1.
                                this.lapSector = this.riders[riderIdx].depth[this.riders[riderIdx].faces[spriteIdx][1]] >> 10;
                                if (this.lapSector < 1) {
                                    this.lapSector = 1;
                                } else if (this.lapSector > 13) {
                                    this.lapSector = 13;
                                }
                                int color = this.riders[riderIdx].faces[spriteIdx][5];
                                this.engine.drawFrame(color, this.lapSector, this.engine.polyX[2], this.engine.polyY[2], 0, -1);
                            }
                        } else {
                            if (this.riders[riderIdx].faces[spriteIdx][0] == 6) {
                                this.demoFrame = 0;
                                while (this.demoFrame < 4) {
                                    this.engine.polyX[this.demoFrame] = this.riders[riderIdx].screenX[this.riders[riderIdx].faces[spriteIdx][this.demoFrame + 1]];
                                    this.engine.polyY[this.demoFrame] = this.riders[riderIdx].screenY[this.riders[riderIdx].faces[spriteIdx][this.demoFrame + 1]];
                                    this.demoFrame++;
                                }
                                // For types 6 and 5, a crashed rider is shaded by the screen slope
                                // of the quad. Otherwise carState -1 or 1 selects the shade side,
                                // and type 5 uses the opposite sign to type 6.
                                if (this.engine.polyY[0] - this.engine.polyY[3] > 0 & this.crashed || this.carState[pass] == -1 & !this.crashed) {
                                    this.engine.fillShadedQuad(this.riders[riderIdx].faces[spriteIdx][5], 0, 3, -1);
                                } else if (this.engine.polyY[0] - this.engine.polyY[3] < 0 & this.crashed || this.carState[pass] == 1 & !this.crashed) {
                                    this.engine.fillShadedQuad(this.riders[riderIdx].faces[spriteIdx][5], 0, 3, 1);
                                } else {
                                    this.engine.fillQuad(this.riders[riderIdx].faces[spriteIdx][5], 0, 3);
                                }
                            } else if (this.riders[riderIdx].faces[spriteIdx][0] == 5) {
                                this.demoFrame = 0;
                                while (this.demoFrame < 4) {
                                    this.engine.polyX[this.demoFrame] = this.riders[riderIdx].screenX[this.riders[riderIdx].faces[spriteIdx][this.demoFrame + 1]];
                                    this.engine.polyY[this.demoFrame] = this.riders[riderIdx].screenY[this.riders[riderIdx].faces[spriteIdx][this.demoFrame + 1]];
                                    this.demoFrame++;
                                }
                                if (this.engine.polyY[1] - this.engine.polyY[2] < 0 & this.crashed || this.carState[pass] == 1 & !this.crashed) {
                                    this.engine.fillShadedQuad(this.riders[riderIdx].faces[spriteIdx][5], 0, 3, -1);
                                } else if (this.engine.polyY[1] - this.engine.polyY[2] > 0 & this.crashed || this.carState[pass] == -1 & !this.crashed) {
                                    this.engine.fillShadedQuad(this.riders[riderIdx].faces[spriteIdx][5], 0, 3, 1);
                                } else {
                                    this.engine.fillQuad(this.riders[riderIdx].faces[spriteIdx][5], 0, 3);
                                }
                            } else if (this.riders[riderIdx].faces[spriteIdx][0] == 4) {
                                this.demoFrame = 0;
                                while (this.demoFrame < 4) {
                                    this.engine.polyX[this.demoFrame] = this.riders[riderIdx].screenX[this.riders[riderIdx].faces[spriteIdx][this.demoFrame + 1]];
                                    this.engine.polyY[this.demoFrame] = this.riders[riderIdx].screenY[this.riders[riderIdx].faces[spriteIdx][this.demoFrame + 1]];
                                    this.demoFrame++;
                                }
                                this.engine.fillTexturedQuad(this.riders[riderIdx].faces[spriteIdx][5], 0, 3, 0);
                            } else if (this.riders[riderIdx].faces[spriteIdx][0] == 3) {
                                this.demoFrame = 0;
                                while (this.demoFrame < 4) {
                                    this.engine.polyX[this.demoFrame] = this.riders[riderIdx].screenX[this.riders[riderIdx].faces[spriteIdx][this.demoFrame + 1]];
                                    this.engine.polyY[this.demoFrame] = this.riders[riderIdx].screenY[this.riders[riderIdx].faces[spriteIdx][this.demoFrame + 1]];
                                    this.demoFrame++;
                                }
                                this.engine.fillPatternQuad(this.riders[riderIdx].faces[spriteIdx][5], 0, 3, 0);
                            } else if (this.riders[riderIdx].faces[spriteIdx][0] == 2) {
                                this.demoFrame = 0;
                                while (this.demoFrame < 4) {
                                    this.engine.polyX[this.demoFrame] = this.riders[riderIdx].screenX[this.riders[riderIdx].faces[spriteIdx][this.demoFrame + 1]];
                                    this.engine.polyY[this.demoFrame] = this.riders[riderIdx].screenY[this.riders[riderIdx].faces[spriteIdx][this.demoFrame + 1]];
                                    this.demoFrame++;
                                }
                                this.engine.drawTrapezoid(this.riders[riderIdx].faces[spriteIdx][5], this.engine.polyX[0], this.engine.polyX[1], this.engine.polyY[0], this.engine.polyY[1], this.engine.polyY[3], this.engine.polyY[2]);
                            } else if (this.riders[riderIdx].faces[spriteIdx][0] == 1) {
                                this.demoFrame = 0;
                                while (this.demoFrame < 4) {
                                    this.engine.polyX[this.demoFrame] = this.riders[riderIdx].screenX[this.riders[riderIdx].faces[spriteIdx][this.demoFrame + 1]];
                                    this.engine.polyY[this.demoFrame] = this.riders[riderIdx].screenY[this.riders[riderIdx].faces[spriteIdx][this.demoFrame + 1]];
                                    this.demoFrame++;
                                }
                                this.engine.graphics.setColor(this.riders[riderIdx].faces[spriteIdx][5]);
                                this.engine.fillPolygon(0, 0, 3, 0);
                            } else if (this.riders[riderIdx].faces[spriteIdx][0] == 0) {
                                this.demoFrame = 0;
                                while (this.demoFrame < 4) {
                                    this.engine.polyX[this.demoFrame] = this.riders[riderIdx].screenX[this.riders[riderIdx].faces[spriteIdx][this.demoFrame + 1]];
                                    this.engine.polyY[this.demoFrame] = this.riders[riderIdx].screenY[this.riders[riderIdx].faces[spriteIdx][this.demoFrame + 1]];
                                    this.demoFrame++;
                                }
                                this.engine.graphics.setColor(this.riders[riderIdx].faces[spriteIdx][5]);
                                this.engine.drawPolygon(0, 0, 3, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    final void drawSpray(int riderIdx, int boatIdx, int offX, int offY, int color) {
        this.engine.graphics.setClip(0, 0, this.engine.width, this.engine.height);
        int clipH;
        // The spray height follows how far the boat is below the smoothed wave. It is limited to
        // bodyPartCount + 2 and is at least 15.
        if ((clipH = this.smoothHeight[boatIdx] - this.depthY[boatIdx] + 15) > this.bodyPartCount + 2) {
            clipH = this.bodyPartCount + 2;
        }
        if (clipH < 15) {
            clipH = 15;
        }
        // Deeper models get fewer spray triangles, and at least 10 steps are kept. The loop starts
        // at point 3 and stops before sides - 1.
        int sides = clipH - (this.riders[riderIdx].depth[4] >> 8);
        if (sides < 10) {
            sides = 10;
        }
        short baseXs = this.riders[riderIdx].screenX[2];
        // Every triangle fans out from point 2's x, at a point 5 below the midpoint of points 1
        // and 2.
        int baseYs = (this.riders[riderIdx].screenY[2] + this.riders[riderIdx].screenY[1] >> 1) + 5;
        for (int step = 3; step < sides - 1; step++) {
            if (this.riders[riderIdx].pointVisible[step]) {
                this.checkpointRank = this.riders[riderIdx].screenX[step];
                this.prevRank2 = this.riders[riderIdx].screenY[step];
                // Later steps give wider triangles that sit lower and have lighter colours.
                this.engine.directGraphics.fillTriangle(
                        baseXs, baseYs,
                        this.checkpointRank - (step >> 1), this.prevRank2 + (step >> 2),
                        this.checkpointRank + (step >> 1), this.prevRank2 + (step >> 2),
                        this.engine.argb(255, 120 + (step << 2), 130 + (step << 2), 190 + (step << 1)));
            }
        }
    }

}
