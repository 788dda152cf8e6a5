package TelneTia;

/**
 * Per-rider state lives in parallel arrays indexed by rider number. Loops over riders start at 1,
 * so slot 0 of the per-rider arrays is used for other purposes, and count includes that unused
 * slot.
 */
public final class RaceScene
{
    boolean running;

    int phase;

    int[] riderX;

    int[] headings;

    int[] riderY;

    int[] angularSpeed;

    int[] angles;

    int[] riderZ;

    long[] lapTimes;

    short[] jumpsLeftPerRider;

    boolean[] riderActive;

    short[] money;

    short[] raceState;

    short[] direction;

    int[] riderScore;

    boolean[] instabilityTimeout;

    int[] riderFlags;

    short[] healthLightBySegment;

    short[] speeds;

    short[] laps;

    long[] currentLapTime;

    short[] boatModel;

    short[] v4;

    short[] progress;

    short[] startPos;

    short[] baseY;

    short[] trackPos;

    short[] visibleRow;

    short[] gridX2;

    long[] bestTime;

    short[] riderTilt;

    short[][] carStats;

    int[] barLeft;

    int[] barMiddle;

    int[] worldX;

    int[] accels;

    int[] bonusY;

    int[] barRight;

    int[] drawTopY;

    int displayAngle;

    int cameraAngle;

    int targetAngle;

    int cameraSpeed;

    int cameraHeight;

    int frameTicks;

    int bestTimeID;

    long bestTime2;

    int playerIndex;

    int cost;

    int ringIndex;

    GameCanvas engine;

    short[] healthLightByPosY;

    boolean allRetired;

    int angle2;

    int bonusTimer;

    short exitFlag = 0;

    int lapTarget;

    int rowEnd;

    int baseYaw;

    int baseOffset;

    int keyA;

    int keyAccel;

    int keyPause;

    int keyBrake;

    int keyAccel2;

    GameState state;

    int exitCode;

    int rowBegin;

    int beginRing;

    int endIndex;

    int beginIndex;

    short[][] faceBase;

    int[][] faceTexU;

    int[][] faceTexV;

    short[][] faceEdge1;

    short[][] faceEdge2;

    short[][] faceEdge3;

    short[][] faceEdge4;

    short[] segmentBank;

    short[] ringSlot;

    short[] segmentAngle;

    short[][] vertexOffsetX;

    short[][] vertexOffsetY;

    short[][] vertexOffsetZ;

    short[] segmentHeight;

    int count;

    int facesPerRow;

    int capacity;

    int entryCount;

    int difficulty;

    int baseLane;

    int maxRows;

    int verticesPerRow;

    String[] hudLabels;

    boolean[] hudFlags;

    String[] messages;

    int endMode;

    int angle1;

    Rider[] riders;

    short[] bodyOrder;

    short[] sortedScores;

    int trackMesh;

    int cursor;

    boolean demoStarted;

    int cameraDistance;

    boolean dirty;

    int rotatedX;

    int rotatedY;

    int rotatedZ;

    short[] rowBank;

    short[] rowLength;

    short[] rowAngle;

    short[] rowX;

    short[] rowHeight;

    short[] rowZ;

    int turnAmount;

    int centerIndex;

    int effectLevel;

    int endRing;

    int cosX;

    int cosY;

    int cosZ;

    int level;

    int faceIndex;

    short sortOuter;

    int inputDelay;

    int row;

    int vertexIndex;

    short sortInner;

    int pointIndex;

    int faceSlot;

    int focusIndex;

    int vertexSlot;

    int menuChoice;

    int sinX;

    int sinY;

    int sinZ;

    short swapValue;

    int waveOffset;

    int frameCount;

    int fxTicks;

    int workX;

    int tempX;

    int workY;

    int tempY;

    int workZ;

    /**
     * Sort by score
     * */

    final void sortByScore()
    {
        // Descending selection-style sort over entryCount entries. bodyOrder is swapped together
        // with sortedScores so that each order entry stays paired with its score.
        sortOuter = 0;
        while(sortOuter < entryCount - 1)
        {
            for(sortInner = (short)(sortOuter + 1); sortInner < entryCount; sortInner++)
            {
                // The strict less-than means equal scores are never swapped, so entries with tied
                // scores keep their relative order.
                if(sortedScores[sortOuter] < sortedScores[sortInner])
                {
                    swapValue = bodyOrder[sortOuter];
                    bodyOrder[sortOuter] = bodyOrder[sortInner];
                    bodyOrder[sortInner] = swapValue;
                    swapValue = sortedScores[sortOuter];
                    sortedScores[sortOuter] = sortedScores[sortInner];
                    sortedScores[sortInner] = swapValue;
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
        // The outer loop stops at count - 2 because the inner loop needs at least one later rider
        // to compare with. A pair is swapped only when both progress and the stored rank compare
        // greater. Only the ranks are swapped here, not the progress values.
        for(int i = 1; i < count - 1; i++)
        {
            for(int j = i + 1; j < count; j++)
            {
                if((progress[i] > progress[j]) & (healthLightBySegment[i] > healthLightBySegment[j]))
                {
                    short swap = healthLightBySegment[i];
                    healthLightBySegment[i] = healthLightBySegment[j];
                    healthLightBySegment[j] = swap;
                }
            }
        }

        // Builds the inverse table: for each rank it records the rider that holds it. For example,
        // if rider 3 holds rank 1, then healthLightByPosY[1] becomes 3.
        for(int i = 1; i < count; i++)
        {
            healthLightByPosY[healthLightBySegment[i]] = (short)i;
        }
    }

    /**
     * Resets the car
     * @param car the car
     * */

    final void resetCar(int car)
    {
        engine.messageTimer = 5000;
        engine.hintTimer = 5000;

        // Every rider is reset to its start position before the car is placed and advanced. This
        // ensures advanceCar rebuilds the rows from fresh positions.
        for(int j = 1; j < count; j++)
        {
            updateWave(j);
            baseY[j] = startPos[j];
        }

        // headings is kept at four times the scale of angles, as renderRace shows by storing
        // (angle + 75) << 2. Shifting right by 2 converts the heading back to the angle scale.
        angles[car] = headings[playerIndex] >> 2;

        placeBoat(0, playerIndex);

        // Speeds are scaled down by 64. For example, a speed of 640 gives an angular speed of 10.
        angularSpeed[car] = speeds[car] >> 6;

        baseYaw = angularSpeed[car];
        baseOffset = baseYaw;

        // A step of 0 leaves the track position unchanged, but withRow set to true still rebuilds
        // every visible row around the car.
        advanceCar(car, 0, true);
    }

    /**
     * Transforms a mesh; in mode 0 the origin point is moved first and
     * every other point is rotated around it.
     * */

    final void transformMesh(int riderIndex, int mode, int pointCount, int px, int py, int pz, int ox, int oy, int oz, int useX, int useY, int useZ)
    {
        // cosX, sinX, cosZ and sinZ are not computed here. They must already hold the values for
        // the current frame before this method is called. Only the Y rotation is recomputed on
        // each call.
        pointIndex = 0;

        cosY = engine.cos(useY);
        sinY = engine.sin(useY);

        // In mode 0, point 0 becomes the anchor: it is offset by (p - o) and rotated. In any other
        // mode, the existing viewX/Y/Z[0] values are reused as the anchor.
        if(mode == 0)
        {
            workX = riders[riderIndex].modelX[pointIndex] + (px - ox);
            workY = riders[riderIndex].modelY[pointIndex] + (py - oy);
            workZ = riders[riderIndex].modelZ[pointIndex] + (pz - oz);

            if(useY != 0)
            {
                // Sine and cosine are fixed point scaled by 128, so each rotated product is
                // shifted right by 7. For example, with cos = 128 and sin = 0, workX is unchanged.
                tempX = (cosY * workX + sinY * workZ) >> 7;
                workZ = (cosY * workZ - sinY * workX) >> 7;
                workX = tempX;
            }

            // The rotation order is Y, then X, then Z. Changing this order changes the resulting
            // orientation.
            if(useX != 0)
            {
                tempY = (cosX * workY + sinX * workZ) >> 7;
                workZ = (cosX * workZ - sinX * workY) >> 7;
                workY = tempY;
            }

            if(useZ != 0)
            {
                tempX = (cosZ * workX + sinZ * workY) >> 7;
                workY = (cosZ * workY - sinZ * workX) >> 7;
                workX = tempX;
            }

            riders[riderIndex].viewX[pointIndex] = (short)workX;
            riders[riderIndex].viewY[pointIndex] = (short)workY;
            riders[riderIndex].viewZ[pointIndex] = (short)workZ;
        }

        // Points from 1 onward are rotated about the model origin and then translated by point 0's
        // view position.
        for(pointIndex = 1; pointIndex < pointCount; pointIndex++)
        {
            workX = riders[riderIndex].modelX[pointIndex];
            workY = riders[riderIndex].modelY[pointIndex];
            workZ = riders[riderIndex].modelZ[pointIndex];

            if(useY != 0)
            {
                tempX = (cosY * workX + sinY * workZ) >> 7;
                workZ = (cosY * workZ - sinY * workX) >> 7;
                workX = tempX;
            }

            if(useX != 0)
            {
                tempY = (cosX * workY + sinX * workZ) >> 7;
                workZ = (cosX * workZ - sinX * workY) >> 7;
                workY = tempY;
            }

            if(useZ != 0)
            {
                tempX = (cosZ * workX + sinZ * workY) >> 7;
                workY = (cosZ * workY - sinZ * workX) >> 7;
                workX = tempX;
            }

            // The narrowing cast to short wraps any value outside -32768 to 32767.
            riders[riderIndex].viewX[pointIndex] = (short)(workX + riders[riderIndex].viewX[0]);
            riders[riderIndex].viewY[pointIndex] = (short)(workY + riders[riderIndex].viewY[0]);
            riders[riderIndex].viewZ[pointIndex] = (short)(workZ + riders[riderIndex].viewZ[0]);
        }
    }

    /**
     * Rotates point around a center; the result is left in rotatedX, rotatedY and rotatedZ
     * */

    final void rotatePoint(int x, int y, int z, int cx, int cy, int cz, int fx, int fy, int fz)
    {
        // Unlike transformMesh, this method applies the rotations in the order X, Y, Z, and it
        // looks up sine and cosine on each use.
        workX = x - cx;
        workY = y - cy;
        workZ = z - cz;

        if(fx != 0)
        {
            tempY = (engine.cos(fx) * workY + engine.sin(fx) * workZ) >> 7;
            workZ = (engine.cos(fx) * workZ - engine.sin(fx) * workY) >> 7;
            workY = tempY;
        }

        if(fy != 0)
        {
            tempX = (engine.cos(fy) * workX + engine.sin(fy) * workZ) >> 7;
            workZ = (engine.cos(fy) * workZ - engine.sin(fy) * workX) >> 7;
            workX = tempX;
        }

        if(fz != 0)
        {
            tempX = (engine.cos(fz) * workX + engine.sin(fz) * workY) >> 7;
            workY = (engine.cos(fz) * workY - engine.sin(fz) * workX) >> 7;
            workX = tempX;
        }

        rotatedX = workX + cx;
        rotatedY = workY + cy;
        rotatedZ = workZ + cz;
    }


    /**
     * Saves the keys
     * */

    final void saveKeys()
    {
        engine.deleteStore("Keys");
        engine.openStore("Keys");
        // Each key is stored offset by 256 as decimal text, so negative key codes down to -256 are
        // written as non-negative numbers. Whatever code reads these records must subtract 256,
        // and it must read them back in this same order.
        engine.writeRecord(Integer.toString(keyAccel2 + 256));
        engine.writeRecord(Integer.toString(keyA + 256));
        engine.writeRecord(Integer.toString(keyAccel + 256));
        engine.writeRecord(Integer.toString(keyBrake + 256));
        engine.writeRecord(Integer.toString(keyPause + 256));
        engine.closeStore();
    }

    /**
     * Saves a record
     * @param key the key
     * @param value the value
     * */

    final void saveRecord(String key, int value)
    {
        // The store is deleted and then recreated, so it always holds exactly one record with the
        // latest value.
        engine.deleteStore(key);
        engine.openStore(key);
        engine.writeRecord(Integer.toString(value));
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
        // trackPos wraps around the ring of baseLane segments. This only works if the step is
        // smaller than baseLane in magnitude, because a single add or subtract is applied.
        trackPos[car] += step;

        if(trackPos[car] > baseLane - 1)
        {
            trackPos[car] -= baseLane;

            // A lap time is recorded only after the first crossing. bestTime[car] holds the time
            // of the last crossing, not a best time.
            if(laps[car] > 0)
            {
                currentLapTime[car] = engine.currentTime - bestTime[car];

                if(currentLapTime[car] < lapTimes[car])
                {
                    lapTimes[car] = currentLapTime[car];

                    if(lapTimes[car] < bestTime2)
                    {
                        bestTime2 = lapTimes[car];
                        bestTimeID = car;
                        dirty = true;
                    }
                }
            }

            bestTime[car] = engine.currentTime;

            // Once a rider has finished, it stops counting laps.
            if(!instabilityTimeout[car])
            {
                laps[car]++;

                // A rider finishes when its lap count exceeds capacity. It is then given a rank
                // and marked finished, which prevents it from finishing again.
                if(laps[car] > capacity)
                {
                    healthLightBySegment[car] = (short)rankOf(car);
                    v4[car] = healthLightBySegment[car];
                    healthLightByPosY[healthLightBySegment[car]] = (short)car;
                    gridX2[car] = 150;
                    raceState[car] = 1;
                    instabilityTimeout[car] = true;
                    onRiderFinished(car, 0);

                    // If the finishing rank is 7 or more, the end mode switches and the player
                    // index moves to focusIndex.
                    if(healthLightBySegment[car] >= 7)
                    {
                        endMode = 2;
                        playerIndex = focusIndex;
                        raceState[playerIndex] = 1;
                    }

                    allRetired = true;

                    // allRetired becomes true only once every rider from 1 to count - 1 has
                    // finished.
                    for(int i = 1; i < count; i++)
                    {
                        allRetired &= instabilityTimeout[i];
                    }
                }
            }

            // A non-short-circuit OR is used here: dirty is set when the player crosses the line
            // and is never cleared in this method.
            dirty = car == playerIndex | dirty;
        }

        if(trackPos[car] < 0)
        {
            trackPos[car] += baseLane;
        }

        ringIndex = 0;

        if(withRow)
        {
            // Direction 1 builds every row ahead of the center but only two behind it. Any other
            // direction builds two rows ahead and all rows behind.
            if(direction[car] == 1)
            {
                rowEnd = maxRows;
                rowBegin = centerIndex - 2;
            }
            else
            {
                rowEnd = centerIndex + 2;
                rowBegin = 0;
            }

            endIndex = trackPos[car] + rowEnd - centerIndex;
            beginIndex = trackPos[car] + rowBegin - centerIndex;
            beginRing = engine.mod(beginIndex, baseLane);
            endRing = engine.mod(endIndex - 1, baseLane);

            // rows ahead of the center, built forwards
            row = centerIndex;

            while(row < rowEnd)
            {
                // Maps a row to its ring segment, wrapping once in each direction. This assumes
                // |row - centerIndex| is less than baseLane.
                ringIndex = trackPos[car] + row - centerIndex;

                if(ringIndex < 0)
                {
                    ringIndex += baseLane;
                }

                if(ringIndex > baseLane - 1)
                {
                    ringIndex -= baseLane;
                }

                ringSlot[ringIndex] = (short)row;

                rowHeight[row] = segmentHeight[ringIndex];
                rowAngle[row] = segmentAngle[ringIndex];
                rowBank[row] = segmentBank[ringIndex];

                // The center row keeps its previous rowX and rowZ. Each later row extends the
                // previous row by rowLength along the previous row's angle.
                if(row > centerIndex)
                {
                    rowX[row] = (short)(rowX[row - 1] + ((rowLength[row] * engine.sin(rowAngle[row - 1])) >> 7));
                    rowZ[row] = (short)(rowZ[row - 1] + ((rowLength[row] * engine.cos(rowAngle[row - 1])) >> 7));
                }

                int rowVertexBase = verticesPerRow * row;
                // Faces for rows ahead are stored in reverse order from the end of the face table,
                // while rows behind use row - 1. This keeps the two halves from overlapping.
                int rowFaceBase = facesPerRow * (maxRows - row - 1 + centerIndex);

                // Vertex and face index 0 are skipped in each row, matching the loops over riders
                // that start at 1.
                for(vertexIndex = 1; vertexIndex < verticesPerRow; vertexIndex++)
                {
                    vertexSlot = vertexIndex + rowVertexBase;
                    riders[trackMesh].modelX[vertexSlot] = (short)(vertexOffsetX[ringIndex][vertexIndex] + rowX[row]);
                    riders[trackMesh].modelY[vertexSlot] = (short)(vertexOffsetY[ringIndex][vertexIndex] + rowHeight[row]);
                    riders[trackMesh].modelZ[vertexSlot] = (short)(vertexOffsetZ[ringIndex][vertexIndex] + rowZ[row]);
                    riders[trackMesh].visible[vertexSlot] = true;
                }

                // The last row has no next row for its faces to connect to, so no faces are
                // written for it.
                if(row < maxRows - 1)
                {
                    faceIndex = 1;
                    while(faceIndex < facesPerRow)
                    {
                        faceSlot = faceIndex + rowFaceBase;
                        riders[trackMesh].faces[faceSlot][0] = faceBase[ringIndex][faceIndex];
                        riders[trackMesh].faces[faceSlot][1] = (short)(rowVertexBase + faceEdge1[ringIndex][faceIndex]);
                        riders[trackMesh].faces[faceSlot][2] = (short)(rowVertexBase + faceEdge2[ringIndex][faceIndex]);
                        riders[trackMesh].faces[faceSlot][3] = (short)(rowVertexBase + faceEdge3[ringIndex][faceIndex]);
                        riders[trackMesh].faces[faceSlot][4] = (short)(rowVertexBase + faceEdge4[ringIndex][faceIndex]);
                        riders[trackMesh].faces[faceSlot][5] = faceTexU[ringIndex][faceIndex];
                        riders[trackMesh].faces[faceSlot][6] = faceTexV[ringIndex][faceIndex];
                        faceIndex++;
                    }
                }

                row++;
            }

            if(car == playerIndex)
            {
                turnAmount = 0;

                if(demoStarted)
                {
                    // angle2 is taken from the second-to-last row when the demo has started, and
                    // from the center row otherwise.
                    angle1 = engine.mod(rowAngle[rowEnd - 1], 360);
                    angle2 = engine.mod(rowAngle[rowEnd - 2], 360);
                }
                else
                {
                    angle1 = engine.mod(rowAngle[rowEnd - 1], 360);
                    angle2 = engine.mod(rowAngle[centerIndex], 360);
                }

                // Handles wraparound at 0 and 360. For example, angle1 = 10 and angle2 = 350
                // differ by 340, and the result is turnAmount = 340. A difference over 180 that
                // does not cross 0 leaves turnAmount at 0.
                if(engine.abs(angle1 - angle2) > 180)
                {
                    if((angle2 > 270) & (angle1 < 90))
                    {
                        turnAmount = -engine.abs(angle1 - angle2);
                    }
                    else if((angle1 > 270) & (angle2 < 90))
                    {
                        turnAmount = engine.abs(angle1 - angle2);
                    }
                }
                else
                {
                    if(angle2 < angle1)
                    {
                        turnAmount = -engine.abs(angle1 - angle2);
                    }
                    else if(angle2 > angle1)
                    {
                        turnAmount = engine.abs(angle1 - angle2);
                    }
                }
            }

            // hide the faces and vertices past the last built row
            for(faceIndex = facesPerRow * rowEnd; faceIndex < facesPerRow * maxRows; faceIndex++)
            {
                riders[trackMesh].faces[faceIndex][0] = -1;
            }

            for(vertexIndex = verticesPerRow * rowEnd; vertexIndex < verticesPerRow * maxRows; vertexIndex++)
            {
                riders[trackMesh].visible[vertexIndex] = false;
            }

            // rows behind the center, built backwards
            row = centerIndex;

            while(row > rowBegin)
            {
                ringIndex = trackPos[car] + row - centerIndex;

                if(ringIndex < 0)
                {
                    ringIndex += baseLane;
                }

                if(ringIndex > baseLane - 1)
                {
                    ringIndex -= baseLane;
                }

                ringSlot[ringIndex] = (short)row;

                rowHeight[row] = segmentHeight[ringIndex];
                rowAngle[row] = segmentAngle[ringIndex];
                rowBank[row] = segmentBank[ringIndex];

                // Rows behind the center step backwards using their own angle, whereas rows ahead
                // use the previous row's angle.
                rowX[row] = (short)(rowX[row + 1] - ((rowLength[row] * engine.sin(rowAngle[row])) >> 7));
                rowZ[row] = (short)(rowZ[row + 1] - ((rowLength[row] * engine.cos(rowAngle[row])) >> 7));

                int rowVertexBase = verticesPerRow * row;
                int rowFaceBase = facesPerRow * (row - 1);

                for(vertexIndex = 1; vertexIndex < verticesPerRow; vertexIndex++)
                {
                    vertexSlot = vertexIndex + rowVertexBase;
                    riders[trackMesh].modelX[vertexSlot] = (short)(vertexOffsetX[ringIndex][vertexIndex] + rowX[row]);
                    riders[trackMesh].modelY[vertexSlot] = (short)(vertexOffsetY[ringIndex][vertexIndex] + rowHeight[row]);
                    riders[trackMesh].modelZ[vertexSlot] = (short)(vertexOffsetZ[ringIndex][vertexIndex] + rowZ[row]);
                    riders[trackMesh].visible[vertexSlot] = true;
                }

                faceIndex = 1;
                while(faceIndex < facesPerRow)
                {
                    faceSlot = faceIndex + rowFaceBase;
                    riders[trackMesh].faces[faceSlot][0] = faceBase[ringIndex][faceIndex];
                    riders[trackMesh].faces[faceSlot][1] = (short)(rowVertexBase + faceEdge1[ringIndex][faceIndex]);
                    riders[trackMesh].faces[faceSlot][2] = (short)(rowVertexBase + faceEdge2[ringIndex][faceIndex]);
                    riders[trackMesh].faces[faceSlot][3] = (short)(rowVertexBase + faceEdge3[ringIndex][faceIndex]);
                    riders[trackMesh].faces[faceSlot][4] = (short)(rowVertexBase + faceEdge4[ringIndex][faceIndex]);
                    riders[trackMesh].faces[faceSlot][5] = faceTexU[ringIndex][faceIndex];
                    riders[trackMesh].faces[faceSlot][6] = faceTexV[ringIndex][faceIndex];
                    faceIndex++;
                }

                row--;
            }

            // hide the faces and vertices before the first built row
            for(faceIndex = 0; faceIndex < facesPerRow * rowBegin; faceIndex++)
            {
                riders[trackMesh].faces[faceIndex][0] = -1;
            }

            for(vertexIndex = 0; vertexIndex < verticesPerRow * rowBegin; vertexIndex++)
            {
                riders[trackMesh].visible[vertexIndex] = false;
            }
        }

        // ringSlot must already hold an entry for the car's segment. When withRow is false, that
        // entry comes from an earlier rebuild.
        visibleRow[car] = ringSlot[trackPos[car]];
    }



    /**
     * Draws the boat selection screen and handles buying a boat
     * */

    final void renderRace()
    {
        if(state.stateInit == 0)
        {
            initPractice();
            state.stateInit = 1;
        }

        frameCount++;

        if(engine.redraw)
        {
            int lapA = 0;
            int lapB = 0;
            int lapC = 0;
            // tilt is twice the camera's remaining distance to its target angle, so the banner
            // slides while the camera is still turning.
            int tilt = engine.abs(targetAngle - cameraAngle) << 1;

            engine.graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
            drawWaves();
            // The wave strip scrolls with the camera angle and wraps at half the image width.
            waveOffset = engine.centerX + engine.mod(cameraAngle << 10, engine.imageWidth(21) >> 1);
            engine.graphics.setClip(0, engine.horizonY + 15, engine.screenWidth, engine.screenHeight - (engine.horizonY + 10));
            fxTicks += 2;
            int waveX = engine.mod(waveOffset + fxTicks, engine.imageWidth(21));
            engine.drawImage(21, waveX, engine.horizonY + 15, engine.topRight);
            engine.drawImage(21, waveX, engine.horizonY + 15, engine.topLeft);
            int stripX = 0;
            int stripW = engine.imageWidth(21) / 10;
            int stripH = engine.imageHeight(21) >> 1;
            int stripIndex = 0;
            // Ten vertical strips, each offset by a cosine term, give the water its ripple. Note
            // that stripIndex is never used.
            for(int s = 0; s < 10; s++)
            {
                int stripY = engine.horizonY + 15 + (engine.cos((fxTicks + s) << 4) >> 6);
                engine.graphics.setClip(stripX, engine.horizonY + 15 + stripH, stripW, stripH);
                engine.drawImage(21, waveX, stripY, engine.topRight);
                engine.drawImage(21, waveX, stripY, engine.topLeft);
                stripX += stripW;
            }

            engine.graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);

            // Eases each value toward its target by 1/2^cameraDistance per frame. When the
            // remaining error is under 128, cameraDistance is reset to 0, which re-enables input.
            barLeft[0] += (9 * engine.sin(-cameraAngle) - barLeft[0]) >> cameraDistance;
            accels[0] += (530 - accels[0]) >> cameraDistance;
            barRight[0] += (9 * engine.cos(-cameraAngle) - barRight[0]) >> cameraDistance;
            if(((9 * engine.sin(-cameraAngle)) - barLeft[0]) >> 7 == 0)
            {
                cameraDistance = 0;
            }
            angles[0] = engine.mod(cameraAngle + 180, 360);
            engine.setFont(0, 1, 8);
            engine.drawImage(5, engine.screenWidth - 15, 15, engine.topCenter);
            engine.drawImage(6, 30, 9, engine.topCenter);
            engine.graphics.setColor(0);
            engine.drawString(0, 5, 9, messages[14], 1);

            drawBadge(cursor + 1, engine.screenWidth - 20, 15);

            engine.graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
            loadTileInfo();

            // boats placed on a circle
            int angle = 0;
            for (int j = 1; j < count; j++)
            {
                updateWave(j);

                // The boats are spread evenly around a circle. For example, with count = 5 there
                // are 4 boats at angles 90, 180, 270 and 360.
                angle += 360 / (count - 1);

                worldX[j] = (engine.cos(angle) * 5);
                bonusY[j] = accels[j];
                drawTopY[j] = (engine.sin(angle) * 5);

                headings[j] = ((angle) + 75) << 2;
                updateRider(boatModel[j], j, 0, jumpsLeftPerRider[j]);
                queueRider(0, boatModel[j], false);
                drawSprite(0, boatModel[j]);
            }

            int bannerY = (engine.viewHeight >> 1) + 15;
            engine.graphics.setClip(0, 0, engine.screenWidth, bannerY);
            drawNameBox(40, (bannerY - effectLevel) - 8);
            engine.graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
            for (int stat = 0; stat < 4; stat++)
            {
                engine.saveState();
                int labelX = 30 - (tilt * (stat + 1)) - (stat * 5);
                if (stat == 0)
                {
                    labelX = 30;
                }

                engine.drawImage(5, engine.screenWidth - 20 + (tilt * (stat + 1)), bannerY + 8, engine.topCenter);
                engine.drawImage(6, labelX, bannerY, engine.topCenter);
                engine.drawFrame(85, stat, 25 - (tilt << 1), bannerY + 8, 0, -1);
                engine.graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
                engine.graphics.setColor(0);
                engine.setFont(0, 1, 8);

                engine.drawString(0, 100 - (stat * 5) - (tilt * (stat + 1)), bannerY, messages[(stat + 18)], -1);

                int barX = (engine.screenWidth - 60) + (tilt << 1);
                engine.graphics.setClip(barX, bannerY + 2, 58, 10);
                engine.drawImage(84, barX, bannerY + 2, engine.topLeft);
                engine.graphics.setColor(engine.rgb(255, 255, 255)); // white
                engine.drawRect(1, barX, bannerY + 2, 57, 9);

                // The clip width sets how full the stat bar is: 8 pixels per stat point.
                engine.graphics.setClip(barX + 3, bannerY + 5, carStats[(cursor + 1)][stat] << 3, engine.screenHeight);

                engine.drawImage(83, barX + 3, bannerY + 5, engine.topLeft);
                bannerY += 25;
                engine.restoreState();
            }

            engine.graphics.setColor(0);
            engine.setFont(0, 1, 8);
            engine.graphics.setColor(engine.rgb(255, 200, 0)); //yellow
            engine.graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
            engine.drawString(1, engine.screenWidth - 5, engine.screenHeight - engine.fontHeight, messages[27], -1);
            engine.graphics.setColor(engine.rgb(255, 200, 0));
            engine.drawString(1, engine.screenWidth - 5, (engine.viewHeight >> 1) + 14 - engine.smallFontHeight, messages[42 + cursor], -1);

            engine.graphics.setColor(engine.rgb(255, 255, 255)); // white
            engine.drawString(1, 5, (bannerY - engine.fontHeight) + 5, messages[26] + ":" + cost, 1);
            engine.drawString(1, 5, engine.screenHeight - engine.fontHeight, messages[24] + ":" + money[cursor + 1], 1);

            updateTimer();
        }

        // Input is accepted only once the easing above has settled.
        if(cameraDistance == 0)
        {
            if((engine.input.isPressed(52)) | (engine.input.isLeftPressed()))
            {
                state.playClick();
                cursor--;
                if(cursor < 0)
                {
                    // When the cursor wraps from the first slot to the last, the camera angle
                    // gains a full turn so it keeps rotating the short way. The right-hand branch
                    // does the opposite.
                    cameraAngle += 360;
                    cursor = count - 2;
                }

                chooseBestSlot(cursor + 1, 1);
            }

            if((engine.input.isPressed(49)) | (engine.input.isRightPressed()))
            {
                state.playClick();
                cursor++;
                if(cursor > count - 2)
                {
                    cameraAngle -= 360;
                    cursor = 0;
                }

                chooseBestSlot(cursor + 1, 1);
            }
        }

        cost = 0;

        for(int i = 0; i < 4; i++)
        {
            // The price is the sum over the four stats of levelDelay(i) times the boat's stat
            // value.
            cost += (levelDelay(i) * carStats[cursor + 1][i]);
        }

        // buy the boat if there is enough money
        if((inputDelay <= 0) && (money[cursor + 1] > cost) && ((engine.input.isPressed(state.selectKey)) | (engine.input.isFirePressed())))
        {
            engine.input.clearKeys();
            setBox(engine.screenWidth - 15, engine.screenHeight - engine.fontHeight, 30, 15, 8);
            focusIndex = cursor + 1;
            money[focusIndex] -= cost;
            exitFlag = 1;
        }

        // The scene exits only after a purchase and once the input delay has dropped below zero.
        if(exitFlag == 1 && (inputDelay < 0))
        {
            if(difficulty == 1)
            {
                state.next = 5;
            }
            else
            {
                state.next = 3;
            }

            frameTicks = 0;

            if(focusIndex == 1)
            {
                frameTicks = 1;
            }

            state.changing = 1;
            state.stateInit = 0;

            if(difficulty == 1)
            {
                exitCode = 0;
            }
            else
            {
                exitCode = 1;
            }
        }

        // Each cursor slot is 360 / (count - 1) degrees apart, with a fixed offset of 140.
        targetAngle = cursor * (360 / (count - 1)) + 90 + 50;

        // Eases by a quarter of the gap plus one step toward the target, so the angle still
        // reaches the target when the gap is less than 4.
        cameraAngle += ((targetAngle - cameraAngle) >> 2) + engine.sign(targetAngle - cameraAngle);
        displayAngle += ((cameraAngle - displayAngle) >> 2) + engine.sign(cameraAngle - displayAngle);

        updateScene();
        stepTowardCenter(1);
        engine.waitFrame(100);
    }

    /**
     * Updates the menu
     * */

    final void updateMenu()
    {
        if(state.stateInit == 0)
        {
            initMenu();
            state.stateInit = 1;
        }

        int index = 0;
        int pick = chooseOption("");

        engine.graphics.setClip(0, (engine.viewHeight >> 2), engine.centerX + (engine.centerX >> 1), 72);
        engine.horizonY = (engine.viewHeight * 4 / 5);

        drawWaves();
        engine.graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
        engine.graphics.setColor(255, 255, 255);
        engine.drawPanel(3, -5, (engine.viewHeight >> 2), engine.centerX + (engine.centerX >> 1) + 5, 72, 3, 3);
        engine.setFont(0, 1, 0);
        // The level shown on screen is level mod 6 plus 1, so it cycles from 1 to 6.
        engine.drawString(2, 8, (engine.viewHeight >> 2), messages[16] + " " + ((engine.mod(level, 6) + 1)), 1);

        if(menuChoice == 0)
        {
            // A choice is latched here and acted on once the input delay has dropped below 1.
            menuChoice = pick;
        }

        if((inputDelay < 1) & (menuChoice != 0))
        {
            if(menuChoice == 1)
            {
                menuChoice = 0;
                level++;
                // Levels cycle from 0 to 15, and the art and the HUD label are reloaded each time.
                if(level > 15)
                {
                    level = 0;
                }

                loadLevelArt(level, false);
                engine.refresh();
                hudLabels[1] = messages[8] + " " + (level + 1);
                hudFlags[1] = true;
            }
            else
            if(menuChoice == 2)
            {
                state.changing = 1;
                state.stateInit = 0;
                state.next = 9;
            }
            else
            if(menuChoice == 3)
            {
                state.changing = 1;
                state.stateInit = 0;
                exitCode = 0;
                state.next = 2;
            }

            menuChoice = 0;
        }
    }

}
