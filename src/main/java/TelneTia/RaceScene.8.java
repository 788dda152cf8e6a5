package TelneTia;

public final class RaceScene {

    final void updateRace() {
        if (state.screenStep == 0) {
            initBoxScene();
            state.screenStep = 1;
        }
        frameTicks++;
        if (engine.redraw) {
            marginX = 5;
            maxRank = 9;

            // The panel slides sideways in proportion to how far the camera still has to turn, and
            // settles once the turn is complete.
            menuSelect = 2 * engine.abs(targetAngle - camAngle);
            levelShown = 0;

            engine.graphics.setClip(0, engine.viewCenterY - 55, engine.width, 70);

            drawWaves();
            cameraOffset = (engine.halfWidth + engine.wrap(camAngle << 10, 5)) - 2;
            engine.graphics.setClip(0, 0, engine.width, engine.viewCenterY - 40);
            engine.graphics.setColor(accentColor);
            engine.drawShape(2, 0, 0, engine.width, engine.height);
            engine.graphics.setClip(0, engine.viewCenterY + 15, engine.width, engine.height - (engine.viewCenterY + 10));
            fxTicks += 2;
            if (fxTicks > 100)
                fxTicks = 0;
            int sway = engine.wrap(cameraOffset + fxTicks, engine.imageWidth(21));
            engine.drawImage(21, sway, engine.viewCenterY + 15, engine.anchorTopRight);
            engine.drawImage(21, sway, engine.viewCenterY + 15, engine.anchorTopLeft);
            int stripX = 0;
            int stripW = engine.imageWidth(21) / 10;
            int stripH = engine.imageHeight(21) >> 1;
            int spare = 0;
            // the lower half of the water is drawn in wavy vertical strips
            for (int k = 0; k < 10; k++) {
                int stripY = engine.viewCenterY + 15 + (engine.sin((fxTicks + k) << 4) >> 6);
                engine.graphics.setClip(stripX, engine.viewCenterY + 15 + stripH, stripW, stripH);
                engine.drawImage(21, sway, stripY, engine.anchorTopRight);
                engine.drawImage(21, sway, stripY, engine.anchorTopLeft);
                stripX += stripW;
            }

            engine.graphics.setClip(0, 0, engine.width, engine.height);
            barLeft[0] = 13 * engine.cos(camAngle);
            accels[0] = 430;
            barRight[0] = 13 * engine.sin(camAngle);
            angle2[0] = engine.wrap(-camAngle - 180, 360);
            loadTileInfo();

            // The non-short-circuit operators mean the random roll is drawn every frame, whatever
            // the first condition gives.
            if ((hintIdx == 12) & (effectLevel < 10) | (engine.random(100) > 98)) {
                chooseBestSlot(focusIndex, 0);
            }

            // the passing rider is respawned behind once it has gone far enough
            if (worldX[activeIndex] > 3000) {
                // The pick ranges over 1 to count-1, so index 0 is never the passing rider, and
                // the loop below needs count of at least 3, or it never ends when the focus rider
                // is the only choice.
                activeIndex = engine.random(count - 1) + 1;
                for (; activeIndex == focusIndex; activeIndex = engine.random(count - 1) + 1) ;
                bonusY[activeIndex] = 0;
                drawTopY[activeIndex] = -2000;
                posY[activeIndex] = -360;
                worldX[activeIndex] -= 6000;
                // Speed per frame is 300 to 390 in steps of 10.
                boost[activeIndex] = (short) (300 + engine.random(10) * 10);
                riders[bodyIds[activeIndex]].heading = -90;
            }
            // The rider advances by its boost every frame, so it crosses the 3000 threshold again
            // after a finite run of frames.
            worldX[activeIndex] += boost[activeIndex];
            updateRider(bodyIds[activeIndex], activeIndex, 0, jumpPower[activeIndex]);
            steerBoat(0, bodyIds[activeIndex], false);
            drawSprite(0, bodyIds[activeIndex]);
            steerBoat(0, boxTrack, true);
            drawSprite(0, boxTrack);
            updateRider(bodyIds[focusIndex], focusIndex, 0, jumpPower[focusIndex]);
            steerBoat(0, bodyIds[focusIndex], false);
            drawSprite(0, bodyIds[focusIndex]);

            engine.graphics.setClip(0, 0, engine.width, engine.height);

            engine.setFont(0, 1, 8);
            engine.drawImage(5, engine.width - 20, maxRank + 6, engine.anchorCenter);
            engine.drawImage(6, 20, maxRank, engine.anchorCenter);
            cost = levelDelay(cursor);

            levelShown = carStats[focusIndex][cursor];
            updateWave(focusIndex);
            bonusY[focusIndex] = accels[focusIndex];
            maxRank += 56;
            // The clip stops just above the name box row, so the box can slide up from behind the
            // panel edge.
            engine.graphics.setClip(0, 0, engine.width, maxRank - 9);
            drawNameBox(40, maxRank - 8 - effectLevel);
            engine.graphics.setClip(0, 0, engine.width, engine.height);
            engine.drawImage(5, (engine.width - 20) + menuSelect, maxRank + 6, engine.anchorCenter);
            engine.drawImage(6, 20, maxRank, engine.anchorCenter);
            engine.pushState();
            engine.drawFrame(85, cursor, 25 - (menuSelect << 1), maxRank + 6, 0, -1);
            engine.popState();
            engine.setFont(0, 1, 8);
            engine.graphics.setColor(engine.rgb(255, 200, 0));
            engine.drawText(1, 5, (maxRank + 10) + engine.fontHeight, messages[41 + focusIndex], 1);
            engine.graphics.setColor(0);
            engine.drawText(0, (marginX + 86) - menuSelect, maxRank, messages[cursor + 18], -1);
            engine.drawText(0, engine.width - 5 + menuSelect, maxRank + 6, (new StringBuffer()).append(messages[26]).append(":").append(cost).toString(), -1);
            // The row origin is reset to 9, because the earlier lines moved it down for the second
            // panel row.
            maxRank = 9;
            engine.drawText(0, marginX, maxRank, messages[17], 1);
            engine.drawText(0, engine.width - 5, maxRank + 6, (new StringBuffer()).append(messages[24]).append(":").append(boostEnergy[focusIndex]).toString(), -1);
            maxRank = 9;
            maxRank += 88;
            maxRank += engine.lineHeight;
            if (cursor == 0) {
                panelTargetX = (engine.halfWidth - 5) + 0;
                panelTargetY = (-25 + engine.viewCenterY) + 85;
            } else if (cursor == 1) {
                panelTargetX = (engine.halfWidth - 29) + 0;
                panelTargetY = (-8 + engine.viewCenterY) + 85;
            } else if (cursor == 2) {
                panelTargetX = (engine.halfWidth + 0) - 0;
                panelTargetY = (-16 + engine.viewCenterY) + 85;
            } else if (cursor == 3) {
                panelTargetX = (engine.halfWidth - 5) + 0;
                panelTargetY = (-15 + engine.viewCenterY) + 85;
            }

            // the pointer eases halfway towards its target each frame
            bestStreak += (panelTargetX - bestStreak) >> 1;
            cheatCode += (panelTargetY - cheatCode) >> 1;
            engine.graphics.setColor(engine.rgb(255, 255, 255));
            engine.graphics.setClip((engine.halfWidth >> 1) + 10, engine.halfHeight, 58, 10);
            engine.drawImage(84, (engine.halfWidth >> 1) + 10, engine.halfHeight, engine.anchorTopLeft);
            engine.drawShape(1, (engine.halfWidth >> 1) + 10, engine.halfHeight, 57, 9);
            // The clip width is the stat level times 8 pixels, so level 6 shows 48 pixels of the
            // bar image.
            engine.graphics.setClip((engine.halfWidth >> 1) + 16, engine.halfHeight - 1, levelShown << 3, engine.height);
            engine.drawImage(83, (engine.halfWidth >> 1) + 16, engine.halfHeight + 2, engine.anchorTopLeft);
            engine.graphics.setClip(0, 0, engine.width, engine.height);
            engine.drawShape(0, (engine.halfWidth >> 1) + 10, engine.halfHeight + 4, engine.halfWidth >> 1, engine.halfHeight + 4);
            engine.drawShape(0, engine.halfWidth >> 1, engine.halfHeight + 4, engine.halfWidth >> 1, cheatCode);
            engine.drawShape(0, engine.halfWidth >> 1, cheatCode, bestStreak, cheatCode);
            engine.drawShape(1, bestStreak, cheatCode - 7, 15, 15);
            engine.graphics.setColor(engine.rgb(255, 200, 0));
            engine.drawText(1, engine.width - 5, engine.height - engine.lineHeight, messages[27], -1);
            // The buy hint is greyed out when the rider's energy cannot pay the current upgrade
            // cost.
            if (boostEnergy[focusIndex] >= cost)
                engine.graphics.setColor(engine.rgb(255, 200, 0));
            else
                engine.graphics.setColor(engine.rgb(100, 100, 100));
            engine.drawText(1, 5, engine.height - engine.lineHeight, messages[25], 1);
            drawSplash();
        }
        updateTimer();
        int prevCursor = cursor;
        if (engine.input.keyPressed(49) | engine.input.upPressed() || engine.input.leftPressed()) {
            state.releaseKeys();
            cursor--;
            if (cursor < 0) {
                // Wrapping the cursor from 0 to 3 adds a full turn to the angle, so the camera
                // keeps turning the short way instead of spinning back through every slot.
                camAngle += 360;
                cursor = 3;
            }
        }
        if (engine.input.keyPressed(52) | engine.input.downPressed() | engine.input.rightPressed()) {
            state.releaseKeys();
            cursor++;
            if (cursor > 3) {
                // Wrapping from 3 to 0 takes off a full turn for the same reason, keeping the
                // eased rotation continuous.
                camAngle -= 360;
                cursor = 0;
            }
        }
        if (engine.input.firePressed()) {
            state.releaseKeys();
            // An upgrade needs enough energy and the stat below 6; on success the cost is taken
            // and the stat rises by one, so 6 is the cap.
            if ((boostEnergy[focusIndex] >= cost) & (carStats[focusIndex][cursor] < 6)) {
                setBox(15, engine.height - engine.lineHeight, 30, 15, 8);
                boostEnergy[focusIndex] -= cost;
                carStats[focusIndex][cursor]++;
            }
        }
        if (prevCursor != cursor)
            setLabel(15, 0, 13 + cursor);
        // Leaving is accepted only once the countdown has run out, and the screen switches on a
        // later frame, when the countdown is below zero.
        if ((countdown2 <= 0) && engine.input.keyPressed(state.acceptKey)) {
            state.releaseKeys();
            setBox(engine.width - 15, engine.height - engine.lineHeight, 30, 15, 8);
            exitFlag = 1;
        }
        if (exitFlag == 1 && countdown2 < 0) {
            state.nextScreen = 3;
            state.switching = 1;
            state.screenStep = 0;
            exitCode = 1;
        }
        // Each cursor slot sits 90 degrees apart on the camera ring, offset by 15, so slot 2
        // targets 195.
        targetAngle = cursor * 90 + 15;
        // Easing moves a quarter of the gap plus one unit of its sign, so the angle always reaches
        // the target exactly instead of stalling when the quarter rounds to zero.
        camAngle += (targetAngle - camAngle >> 2) + engine.sign(targetAngle - camAngle);
        cameraX += (camAngle - cameraX >> 2) + engine.sign(camAngle - cameraX);
        engine.waitFrame(150);
    }

    final int chooseOption(String text) {
        if (engine.redraw) {
            engine.graphics.setClip(0, 0, engine.width, engine.height);
            engine.setFont(0, 1, 8);
            engine.graphics.setColor(0, 0, 0);
            engine.drawShape(2, 0, 0, engine.width, engine.height);
            engine.drawImage(3, engine.halfWidth, engine.halfHeight, engine.anchorCenter);
            engine.graphics.setColor(250, 50, 50);
            engine.drawText(1, engine.halfWidth, engine.fontHeight + 1, text, 0);
            engine.graphics.setColor(255, 255, 255);
        }
        int step = 360 / menuLength;
        // The selected item's target angle is the negative of its share of the circle, so item 1
        // of 4 aims at 270.
        int target = engine.wrap(-menuState * 360 / menuLength, 360);
        // Eighth-step easing plus its sign always closes the gap to the target, even when the
        // eighth rounds to zero.
        int diff = (target - angleStart2 >> 3) + engine.sign(target - angleStart2);
        int pad0 = 0;
        int pad1 = 0;
        int pad2 = 0;
        int hintX = 0;
        int hintY = 0;
        angleStart2 += diff;
        int pad3 = 0;
        if (engine.redraw) {
            drawRain();
            // menu items are laid out around a rotating wheel
            for (int item = 1; item <= menuLength; item++) {
                int itemAngle = engine.wrap(angleStart2 + item * step, 360);
                engine.cos(itemH + itemAngle);
                int itemPad = 0;
                int itemBase = engine.sin(itemH + itemAngle) >> 6;
                if ((itemAngle > 320) | (itemAngle < 40))
                    engine.setFont(0, 1, 8);
                else
                    engine.setFont(0, 1, 8);
                int labelX = engine.width - 5;
                int labelY = (engine.sin(itemAngle + 20) >> 1) + itemBase + engine.halfHeight;
                int labelColor;
                if (item == menuState) {
                    hintX = labelX;
                    hintY = labelY;
                    labelColor = engine.rgb(200, 150, 0);
                } else {
                    int shade;
                    // The shade follows the item's position on the wheel and is clamped to 0..60,
                    // keeping the unselected colours inside a bright blue range.
                    if ((shade = engine.sin(itemAngle + 180) + 128 >> 1) > 60)
                        shade = 60;
                    if (shade < 0)
                        shade = 0;
                    labelColor = engine.rgb(shade + 82, shade + 129, shade + 188);
                }
                // itemH advances on every drawn item, so the bobbing phase shifts while the menu
                // stays on screen.
                itemH += 3;
                itemH = engine.wrap(itemH, 360);
                engine.graphics.setColor(80, 85, 150);
                engine.drawText(3, labelX, (labelY - itemBase) + 15, hudLabels[item], -1);
                engine.graphics.setColor(labelColor);
                if (item == menuState)
                    engine.drawText(2, labelX, labelY, hudLabels[item], -1);
                else
                    engine.drawText(1, labelX, labelY, hudLabels[item], -1);
            }

            engine.graphics.setColor(200, 200, 255);
            engine.drawRoundRect(3, 3, 3, engine.width - 6, engine.height - 6, 8, 8);
            engine.drawImage(4, 0, engine.halfHeight, engine.anchorTopLeft);
            engine.graphics.setColor(250, 250, 250);
            engine.drawText(0, 5, engine.height - 8, carNames[engine.carIndex], 1);
            drawNameBox(10, engine.height - effectLevel);
            drawSplash();
        }
        // disabled entries are skipped, wrapping around the ends
        if (state.upPressed() | state.leftPressed() | state.keyPressed(50) | state.keyPressed(52)) {
            engine.redraw = true;
            state.releaseKeys();
            // Wrapping below 1 takes a full turn off the wheel angle so the wheel keeps turning
            // the same way.
            menuState--;
            if (menuState < 1) {
                menuState = menuLength;
                angleStart2 -= 360;
            }
            // Disabled entries are skipped; if no hudFlags entry from 1 to menuLength is true,
            // this loop never ends.
            while (!hudFlags[menuState]) {
                menuState--;
                if (menuState < 1) {
                    menuState = menuLength;
                    angleStart2 -= 360;
                }
            }
        }
        if (state.downPressed() | state.rightPressed() | state.keyPressed(54) | state.keyPressed(56)) {
            engine.redraw = true;
            state.releaseKeys();
            menuState++;
            if (menuState > menuLength) {
                menuState = 1;
                // Wrapping past the last item adds a full turn for the same reason as when moving
                // up.
                angleStart2 += 360;
            }
            while (!hudFlags[menuState]) {
                menuState++;
                if (menuState > menuLength) {
                    menuState = 1;
                    angleStart2 += 360;
                }
            }
        }
        // The && binds looser than |, so either the fire key or key 53 counts, and only once the
        // countdown has run out.
        if ((countdown2 <= 0) && state.firePressed() | state.keyPressed(53)) {
            engine.redraw = true;
            state.releaseKeys();
            setBox(hintX - (engine.textWidth(hudLabels[menuState]) >> 1), hintY, engine.textWidth(hudLabels[menuState]), 15, 8);
            // The selected item number is returned only on confirm; 0 means nothing was chosen
            // this frame.
            return menuState;
        } else {
            stepTowardCenter(1);
            engine.waitFrame(125);
            return 0;
        }
    }

    /**
     * Mode 1 picks the highest of the four stats and any other mode the lowest; the random
     * tie-break makes a tie move the pick to the later slot more than half the time.
     */
    final void chooseBestSlot(int rider, int mode) {
        int spare = 0;
        int best = 0;
        if (mode == 1) {
            short bestValue = 0;
            for (int k = 0; k < 4; k++)
                if ((carStats[rider][k] > bestValue) | (carStats[rider][k] == bestValue) & (engine.random(10) > 5)) {
                    bestValue = carStats[rider][k];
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
            // Starting at 100 lets any stored stat count as lower, since the stats stay below
            // that.
            short bestValue = 100;
            for (int k = 0; k < 4; k++)
                if ((carStats[rider][k] < bestValue) | (carStats[rider][k] == bestValue) & (engine.random(10) > 5)) {
                    bestValue = carStats[rider][k];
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
        if (state.screenStep == 0) {
            initScrollText();
            state.screenStep = 1;
        }
        engine.setFont(0, 0, 8);
        engine.graphics.setColor(0, 0, 0);
        engine.drawShape(2, 0, 0, engine.width, engine.height);
        engine.drawImage(3, engine.halfWidth, engine.halfHeight, engine.anchorCenter);
        engine.drawImage(4, engine.halfWidth - labelOffsetX, 5, engine.anchorTopCenter);
        // Halving each frame slides the header into place; a positive offset reaches zero after a
        // few frames.
        labelOffsetX >>= 1;
        engine.pushState();
        engine.graphics.setClip(5, 10 + engine.imageHeight(4), engine.width - 10, engine.height - 10);
        int row = 0;
        // Two extra lines are drawn so the rows scrolling in and out are covered at both clip
        // edges.
        for (int line = cameraX3; line < cameraX3 + pitCell + 2; line++) {
            row++;
            // lines fade out towards the top and bottom of the view
            frameCount = 320 - engine.abs(row - (pitCell >> 1) - 1) * 512 / pitCell;
            if (frameCount > 240) {
                frameCount = 240;
            }
            if (frameCount < 10) {
                frameCount = 10;
            }
            engine.graphics.setColor(255 - frameCount, 255 - frameCount, 255 - (frameCount >> 1));
            // Lines outside the text are skipped, so the scroll can start before the first line
            // and run past the last.
            if ((line >= 0) & (line < engine.textLineCount)) {
                engine.drawText(0, 8, engine.imageHeight(4) + row * engine.lineHeight - scrollOffset, levelNames[line], 1);
            }
        }
        scrollOffset++;
        // After a full line height of pixel scroll the offset resets and the first shown line
        // moves down by one.
        if (scrollOffset > engine.lineHeight) {
            scrollOffset -= engine.lineHeight;
            cameraX3++;
            // Credits end once the middle of the view has passed the last line.
            if (cameraX3 >= engine.textLineCount - (pitCell >> 1) + 2) {
                exitFlag = 1;
            }
        }
        engine.popState();
        if (engine.input.downPressed()) {
            scrollOffset = engine.lineHeight;
            engine.input.releaseDown();
            if (cameraX3 < engine.textLineCount - pitCell) {
                cameraX3++;
            }
        }
        if (engine.input.upPressed()) {
            scrollOffset = 0;
            engine.input.releaseUp();
            if (cameraX3 > 0) {
                cameraX3--;
            }
        }
        if (engine.input.keyPressed(35) | engine.input.keyPressed(53) | engine.input.keyPressed(-5) | engine.input.keyPressed(-7) | engine.input.keyPressed(32) | engine.input.keyPressed(-32) | engine.input.keyPressed(13)) {
            exitFlag = 1;
            engine.input.releaseKeys();
        }
        engine.graphics.setColor(255, 255, 255);
        engine.drawText(1, engine.width - 2, engine.height - (engine.fontHeight - 1), messages[27], -1);
        if (exitFlag == 1) {
            // The text array is dropped on exit; initScrollText runs again when screenStep is next
            // 0.
            levelNames = null;
            state.nextScreen = 2;
            state.switching = 1;
            state.screenStep = 0;
        }
        stepTowardCenter(1);
        engine.waitFrame(100);
    }

    final void setShapeRow(int rider, int row, int col0, int col1, int col2, int col3, int col4, int col5,
                           int col6) {
        riders[rider].faces[row][0] = (short) col0;
        riders[rider].faces[row][1] = (short) col1;
        riders[rider].faces[row][2] = (short) col2;
        riders[rider].faces[row][3] = (short) col3;
        riders[rider].faces[row][4] = (short) col4;
        // Columns 5 and 6 go in without the short cast, so the faces array must take those values
        // as they are.
        riders[rider].faces[row][5] = col5;
        riders[rider].faces[row][6] = col6;
    }

    final void setPoint(int rider, int index, int x, int y, int marker) {
        riders[rider].localX[index] = (short) x;
        riders[rider].localY[index] = (short) y;
        riders[rider].localZ[index] = (short) marker;
        riders[rider].pointEnabled[index] = true;
    }

    final void pause(int duration) {
        try {
            // An interrupted or failed sleep is ignored, so the pause may be shorter than asked.
            Thread.sleep(duration);
        } catch (Exception ex) {
        }
    }

    // projects a rider's enabled points to the screen once, marking those that land inside the view
    final void projectPoints(int rider) {
        // Points are projected at most once until the projected flag is cleared again.
        if (riders[rider].projected) {
            return;
        }
        riders[rider].projected = true;
        for (int k = 0; k < riders[rider].pointCount; k++) {
            // Visibility is cleared first so points that fail a test stay hidden from the last
            // projection.
            riders[rider].pointVisible[k] = false;
            if (riders[rider].pointEnabled[k]) {
                // The allowed sideways range widens with depth by one eighth of Z, so farther
                // points may sit further to the side.
                limit = 4000 + (riders[rider].worldZ[k] >> 3);
                if ((riders[rider].worldZ[k] < maxSpeed) & (riders[rider].worldZ[k] > camSpeed) &&
                        (riders[rider].worldX[k] < limit) & (riders[rider].worldX[k] > -limit)) {
                    engine.projDepth = riders[rider].worldZ[k] * engine.depthScale + engine.depthOffset;
                    // Depth is floored at minDepth so the division below never uses a smaller
                    // value, which keeps it from dividing by zero when minDepth is positive.
                    if (engine.projDepth < engine.minDepth)
                        engine.projDepth = engine.minDepth;
                    engine.projX = riders[rider].worldX[k] * engine.focalX / engine.projDepth + engine.viewCenterX;
                    if ((engine.projX < curSegment) & (engine.projX > minScreenX)) {
                        // Y is negated because world Y points up while screen Y grows downward.
                        engine.projY = -(riders[rider].worldY[k] * engine.focalY / engine.projDepth) + engine.viewCenterY;
                        if ((engine.projY < bestSegment) & (engine.projY > minScreenY)) {
                            riders[rider].screenX[k] = (short) engine.projX;
                            riders[rider].screenY[k] = (short) engine.projY;
                            riders[rider].pointVisible[k] = true;
                        }
                    }
                }
            }
        }

    }

    boolean gameOver;
    int phase;
    int headingFine[];
    int posY[];
    int speeds[];
    int angularSpeed[];
    int angle2[];
    int baseX[];
    long lapTimes[];
    short jumpPower[];
    boolean active[];
    short boostEnergy[];
    short carState[];
    int distances[];
    int frames[];
    short flashLevels[];
    long currentLapTime[];
    short bodyIds[];
    short gridX2[];
    short amounts[];
    short boost[];
    short fuels[];
    long bestTime[];
    short bounce[];
    short carStats[][];
    int barLeft[];
    int worldX[];
    int accels[];
    int bonusY[];
    int barRight[];
    int rowTops[];
    int drawTopY[];
    int cameraX;
    int camAngle;
    int targetAngle;
    int baseY2;
    int clipHeight;
    int maxSpeed;
    int camSpeed;
    int menuState;
    int cost;
    GameCanvas engine;
    int bottomY;
    short exitFlag = 0;
    int cameraX3;
    int keyPause;
    GameState state;
    int exitCode;
    String levelNames[];
    String carNames[];
    int count;
    int pitCell;
    int menuLength;
    int curSegment;
    int bestSegment;
    String hudLabels[];
    boolean hudFlags[];
    String messages[];
    int minScreenX;
    int minScreenY;
    Rider riders[];
    int boxTrack;
    int cursor;
    int accentColor;
    int hintIdx;
    int effectLevel;
    int itemH;
    int labelOffsetX;
    int scrollOffset;
    int frameCount;
    int menuSelect;
    int panelTargetX;
    int panelTargetY;
    int countdown2;
    int focusIndex;
    int activeIndex;
    int angleStart2;
    int levelShown;
    int cameraOffset;
    int limit;
    int bestStreak;
    int marginX;
    int frameTicks;
    int fxTicks;
    int cheatCode;
    int maxRank;
}
