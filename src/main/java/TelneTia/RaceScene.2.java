package TelneTia;
import javax.microedition.lcdui.Graphics;

public final class RaceScene
{

    final static int F_GRASS0 = 23;
    final static int F_GRASS = 22;
    final static int F_COPPA = 9;

    final static int ONTRACK = 0;

    final static int MM_1 = 1;
    final static int MM_2 = 2;

    boolean enabled;
    int state;
    int[] headingFine;
    int[] posY;
    int[] speeds;
    int[] angularSpeed;
    int[] angle2;
    int[] boatParams;
    long[] lapTimes;
    short[] jumpPower;
    boolean[] active;
    short[] carState;
    int[] distances;
    short[] directions;
    int[] counts;
    short[] baseHeight;
    boolean[] airborne;
    int[] frames;
    short[] lightLevels;
    short[] sectors;
    short[] flashLevels;
    long[] currentLapTime;
    short[] bodyIds;
    short[] distanceCounters;
    short[] colorIdx;
    short[] boost;
    short[] fuels;
    long[] bestTime;
    short[] bounce;
    short[] altitude;
    short[] impulse;
    short[][] carStats;
    int[] barLeft;
    int[] barMid;
    int[] worldX;
    int[] accels;
    int[] barRight;
    int[] trackPos;
    int[] drawTopY;
    int xOffset;
    int scrollX;
    int stage;
    int subStage;
    int bodyPartCount;
    int animFrame;
    int player;
    int titleY;
    GameView engine;
    short[] checkpoint;
    int hudTimer;
    short exitFlag = 0;
    int yOffset;
    int cameraSpeed;
    boolean sideways;
    int cursor;
    int slope;
    int smoothSlope;
    boolean menuMusic = false;
    int pageIndex;
    MainCanvas canvas;
    int deltaX;
    int deltaY;
    Graphics gg;
    int small;
    String[] langNames;
    int exitCode;
    String[] langInfo;
    int[][] objectTypes;
    short[] heightTable;
    short[][] objectX;
    short[][] objectY;
    short[] segmentHeights;
    int boatCount;
    int ax;
    int ay;
    int baseLane;
    String[] messages;
    int boatMode;
    int menuIndex;
    Rider[] riders;
    short[] bodyOrder;
    boolean isTrackA;
    boolean hasBonus;
    int ofsX;
    int ofsY;
    int[] absAngle;
    int big;
    short[] iconX;
    short[] bodyOffsetX;
    short[] bodyDepth;
    short[] bodyOffsetY;
    int extraDamping;
    int accentColor;
    int raceTicks;
    int flashTimer;
    String[] labelTexts;
    int effectLevel;
    int labelOffsetX;
    int ctrlX;
    boolean col2;
    boolean col3;
    int cosValue;
    int oldX;
    int oldY;
    int baseY22;
    int segment;
    int countdown2;
    int[] langVersions;
    int smallObject;
    int mediumObject;
    int bigObject;
    int hugeObject;
    int keyRow;
    int playerSlot;
    int dirY;
    int baseY;

    final void updateFrame()
    {
        if(canvas.screenStage==0)
        {
            initRace();
            canvas.screenStage=1;
        }

        // Results screen: cameraSpeed 0 shows the banner from drawResults, and once it becomes 1
        // the cup, the place number and the place text are drawn instead.
        if(engine.repaintNeeded)
        {
            engine.graphics.setColor( 0 );
            engine.graphics.setClip(0,0,engine.screenWidth,engine.screenHeight);
            engine.drawImage(3,engine.viewWidth,engine.viewHeight,engine.drawMode);

            if(cameraSpeed>0)
            {
                // The cup frame is drawn only for places 1 to 3 (lightLevels values below 4), and
                // animFrame>>1 steps the cup animation once every two frames.
                if(lightLevels[playerSlot]<4)
                {   engine.drawFrame(F_COPPA,animFrame>>1,(engine.screenWidth>>2)*3,engine.viewHeight,0,0);

                    engine.graphics.setClip(0,0,engine.screenWidth,engine.screenHeight);

                    engine.graphics.setColor( 255 ,255,255);
                    engine.setFont(0,1,0);
                    engine.drawString(1,engine.viewWidth, engine.fontHeight,messages[56],0);
                }

                    int index =0;
                    titleY = engine.viewHeight;

                    // place number, then the place text beside it
                    engine.graphics.setColor(engine.rgb( 255, 200, 0 ));
                    engine.setFont(0,1,16);
                    // Both strings are anchored at the view centre, and the last drawString
                    // argument is -1 for the number and 1 for the text, which puts them on either
                    // side of that point.
                    engine.drawString(1,engine.viewWidth>>1, engine.viewHeight>>1,  ""+lightLevels[playerSlot]+".",  -1);
                    engine.graphics.setColor( 255 ,255,255);
                    engine.setFont(0,1,0);
                    // Indexing messages[41+playerSlot] assumes the message table holds one entry
                    // per possible player slot, starting at 41.
                    engine.drawString(1,engine.viewWidth>>1, engine.viewHeight>>1,  messages[41+playerSlot], 1);

             }
            else
            {
                engine.graphics.setColor( 255 ,255,255);
                this.drawResults(messages[15]);
            }

               engine.setFont(0,1,8);
               engine.graphics.setColor(engine.rgb( 255, 200, 0 ));
               engine.drawString(1,engine.screenWidth-5,engine.screenHeight-engine.fontHeight,messages[27],-1);

               drawSplash();

           }
        animFrame++;
        // animFrame cycles through 0..7, so animFrame>>1 gives cup frames 0..3.
        if(animFrame>7)
            animFrame = 0;

        // Key presses are only read while countdown2 is not positive; both the anyKeyPressed test
        // and the explicit select and key code 53 tests count as a press.
        if(countdown2 <= 0)
        {   if ((engine.canvas.anyKeyPressed()|engine.canvas.isKeyPressed(53)|engine.canvas.isKeyPressed(canvas.selectKey)))
            {
              // The keys are cleared at once so one press is not counted again on the next frame
              // as the second, exiting press.
              engine.canvas.clearKeys();
              this.setBox(engine.screenWidth-15,engine.screenHeight-engine.fontHeight,30,15,8);
              // first press shows the results, the second one leaves
              if(cameraSpeed==0)
                  cameraSpeed=1;
              else
                exitFlag = 1;
            }
        }

        hudTimer=45;
        // The exit is taken only when countdown2 is negative, so setting exitFlag alone does not
        // leave the screen until stepTowardCenter drives the countdown below zero.
        if(countdown2 < 0)
            if(exitFlag == 1)
            {
                // Sets screen 2 with screenStage 0, so the next screen runs its own init on its
                // first frame, the same way initRace runs here.
                canvas.screen = 2;
                canvas.transition=1;
                canvas.screenStage=0;
            }

        stepTowardCenter(1);
        // Each results frame takes at least 100 ms.
        engine.delay(100);

    }

    final void updateBoat(int i)
    {

        // headingFine keeps the heading at 16 times the resolution of posY, and the >>4 drops the
        // fraction; for example 1440 gives 90.
        posY[i] = headingFine[i] >>4;
        distances[i]  = posY[i] - speeds[i];
        int dist =distances[i];

        // Altitude decays by one eighth plus one unit toward zero, with a further term that grows
        // with the steering error dist, so a boat that is steering hard loses height faster.
        altitude[i] -=  (altitude[i]>>3)+ engine.sign(altitude[i])+((engine.abs(dist) *engine.sign(altitude[i]>>5)) >> 5);
        // On track, speeds follows posY with a gain of dist*4 divided by a damping term from
        // altitude, baseHeight and extraDamping; the added sign(dist) ensures a nonzero error
        // always moves speeds by at least one.
        if(carState[i] == ONTRACK)
            speeds[i] += ((dist<<2) / ((engine.abs(altitude[i])>>2) + engine.abs(altitude[i] - baseHeight[i]) + extraDamping)) + engine.sign(dist);
        else
            speeds[i] +=  (dist / (( engine.abs( altitude[i])>>6 ) + (engine.abs( altitude[i] - baseHeight[i])>>2) + 3 )) + engine.sign(dist);

        // angle2 is speeds in whole units, since speeds carries 2 fractional bits; this matches
        // the 1440 wrap in placeBoat, where 1440>>2 gives 360 degrees.
        angle2[i] = speeds[i]>>2;

        if( active[i] )
            updateWave( i );

        // Moves the boat along its heading by altitude scaled down by 64, using the engine's sin
        // and cos of angle2.
        barLeft[i] -=(engine.sin( speeds[i]>>2 )*altitude[i])>>6;
        barRight[i] +=(engine.cos( speeds[i]>>2)*altitude[i])>>6;
    }

    final void steerBoat( int i, boolean flat, boolean  col )
    {

        // absAngle is the heading relative to the current track segment, taken modulo 360.
        absAngle[i] = engine.mod( angle2[i] + heightTable[distanceCounters[i]], 360 );
        // A relative heading between 90 and 270 means the boat faces backward along the track, so
        // its direction becomes -1; advanceCar is called only when the direction actually flips.
        if((absAngle[i]>90 )&((absAngle[i]<270 )))
        {
            if( directions[i] == 1)
            {
                directions[i] = -1;
                advanceCar(i, 0, flat);
            }
            directions[i] = -1;
        }
        else
        {
            if( directions[i] == -1)
            {
                directions[i] = 1;
                advanceCar(i, 0, flat);
            }
            directions[i] = 1;
        }

        // The loop runs again while a wrap happened, because after a wrap the position is rotated
        // against the new segment's angle and can wrap once more.
        if(  col )
        do
        {
            // The rotation values are reloaded on every pass, since advanceCar may have changed
            // distanceCounters[i] and with it the segment angle.
            ctrlX = -heightTable[distanceCounters[i]];
            cosValue = engine.cos( ctrlX);
            dirY = engine.sin( ctrlX);

            oldX  = barLeft[i];
            oldY  = barRight[i];
            rotateCoords(i);

         // keep the boat between the banks
         if(engine.repaintNeeded)
         if( active[i] )
         {
            // Bank handling: past 121600 the boat only gets a random bounce, and past 134400 it is
            // clamped 50 units inside the bank and loses one eighth of its altitude.
            if(barMid[i]< -121600)
            {
                small = -134400;

                // random(8)-16 lies between -16 and -9, signed by the direction of travel, so the
                // bounce always opposes the motion.
                bounce[i] = (short)((engine.random(8)-16)*engine.sign(altitude[i]>>6));

                if(barMid[i]< small)
                {
                    setPosition(i, small + 50, trackPos[i]);

                    altitude[i] -= altitude[i]>>3;

                    if( absAngle[i] > 0 )
                    {
                        // Nudges the heading away from the bank by 4 units of posY, and
                        // headingFine is rewritten so the two stay consistent.
                        posY[i] -=  ( directions[i] <<2);
                        headingFine[i] = posY[i] <<4;
                    }
                }

            }
            else
            if( barMid[i]> 121600 )
            {
                big = 134400;
                    bounce[i] = (short)((engine.random(8)-16)*engine.sign(altitude[i]>>6));

                if( barMid[i] > big )
                {
                    setPosition(i, big -50 , trackPos[i]);
                    altitude[i] -= altitude[i]>>3;

                    if( absAngle[i] < 0)
                    {
                        posY[i] +=  ( directions[i] <<2);
                        headingFine[i] = posY[i] <<4;
                    }

                }
            }
            else
                bounce[i] = 0;
         }

            if(i == player)
            if((accels[i] < 30)&&(objectTypes[distanceCounters[i]][10] != 0)&&(engine.abs(worldX[i] - (objectX[distanceCounters[i]][10] +bodyOffsetX[colorIdx[i]] ) )<200)&&(engine.abs(drawTopY[i] - (objectY[distanceCounters[i]][10]+bodyOffsetY[colorIdx[i]]))<200))
            {
                if(accels[i] < 20)
                {
                    accels[i] = 20;
                }
                impulse[i] = (short)-(altitude[i] >>2);
                if(impulse[i] < -35)
                     impulse[i] = (short)-35;

                    altitude[i] -= altitude[i]>>3;

                   System.out.println("Collision "+i);
            }

         // wrap the track position when moving past either end
         col2 =  trackPos[i] > 102000 &((( altitude[i] >= 0  ) & (directions[i] > 0)) | (( altitude[i] < 0  )&(directions[i] < 0)));
         col3 = trackPos[i] < -102000 & ((( altitude[i] >= 0  ) & (directions[i] < 0)) | (( altitude[i] < 0  ) & (directions[i] > 0)));

        if(col2)
        {
                 trackPos[i] -= 220000;
                 setPosition(i, barMid[i], trackPos[i]);
                 advanceCar(i, +1, flat);
        }
        else
        if(col3)
            {
               trackPos[i] += 220000;
                 setPosition(i, barMid[i], trackPos[i]);
                                   advanceCar(i, -1, flat);
            }
           }while( col2 |col3);

        updateVisible(i);
    }

    final void placeBoat(int i, int pl)
    {

        short t = distanceCounters[i];

        {

            if( boatMode == MM_1 )
            {
                // MM_1: the boat follows the boat pl at a fixed offset of 8 times the sin and cos
                // of their averaged headings.
                distanceCounters[i] = distanceCounters[pl];
                colorIdx[i] = colorIdx[pl];
                posY[i] = posY[pl];
                speeds[i] = posY[pl];
                angle2[i] = ( ( posY[pl] + posY[pl] + speeds[pl] + speeds[pl] )>>4 );
                ofsX = engine.sin( angle2[i])<<3;
                ofsY = -(engine.cos( angle2[i])<<3);
                barLeft[i] = (barLeft[pl] + ofsX );
                accels[i] = bodyDepth[colorIdx[i]]+360;
                barRight[i] = (barRight[pl] + ofsY);
            }
            else
            if( boatMode == MM_2 )
            {
                // MM_2: keeps boat i within 3 segments of pl, wrapping the segment index by
                // baseLane in both directions.
                if( (distanceCounters[pl] >  distanceCounters[i]+3) )
                {
                    distanceCounters[i] = (short)(distanceCounters[pl] + 3);
                    if( distanceCounters[i] > baseLane ) distanceCounters[i] -= baseLane;
                }

                else
                if( (distanceCounters[pl] <  distanceCounters[i]-3) )
                {
                    distanceCounters[i] = (short)(distanceCounters[pl] - 3);
                    if( distanceCounters[i] < 0 )  distanceCounters[i] += baseLane;
                 }
                if( t != distanceCounters[i] )
                {
                    directions[i] = (short)-engine.sign(( distanceCounters[i] - distanceCounters[pl] ));
                    advanceCar(pl, 0, false);
                    advanceCar(i, 0, true);

                    updateVisible(pl);
                    updateVisible(i);
                    // This clears repaintNeeded after the segment jump, so the caller skips the
                    // bank checks in steerBoat on this frame.
                    engine.repaintNeeded=false;
                }
                 barLeft[i] = bodyOffsetX[colorIdx[i]]+ (engine.cos(iconX[colorIdx[i]])<<3);
                 accels[i] = bodyDepth[colorIdx[i]]+400;
                 barRight[i] = bodyOffsetY[colorIdx[i]]+ (engine.sin(iconX[colorIdx[i]])<<3);
                 deltaX = worldX[pl] - worldX[i];
                 deltaY = drawTopY[pl] - drawTopY[i];
                 // counts[pl] is the distance from boat i to pl, and the view distance grows with
                 // it but never falls below 5000. The division by counts below needs this distance
                 // to be nonzero.
                 counts[pl] = (engine.sqrt( (long)(deltaX * deltaX + deltaY * deltaY) ) );
                 engine.viewDistance = 3000 + (counts[pl] >>2);
                 if( engine.viewDistance< 5000)
                    engine.viewDistance = 5000;

                 engine.targetViewDistance = engine.viewDistance;
                 // The atan2 result is shifted left by 2 so it matches the 2 fractional bits that
                 // speeds carries.
                 speeds[i] = ((engine.atan2(( deltaY<<7)/counts[pl],-((deltaX<<7)/counts[pl])))<<2);
                 angle2[i] = speeds[i]>>2;
                 angularSpeed[i] = 0;

            }
            else
            if( boatMode == 3 )
            {

                posY[i] = 0;
                distanceCounters[i] = distanceCounters[pl];
                colorIdx[i] = colorIdx[pl];

                // Mode 3 turns the heading down by one unit each call, wrapping at 1440, which is
                // 360 degrees in quarter units, and orbits pl at radius menuIndex.
                speeds[i] --;
                if(speeds[i] <  0)
                    speeds[i] += 1440;

                angle2[i] = speeds[i]>>2;

                ofsX = engine.sin( angle2[i]) * menuIndex;
                ofsY = -(engine.cos( angle2[i]) * menuIndex );
                barLeft[i] = (barLeft[pl] + ofsX);
                accels[i] = bodyDepth[colorIdx[i]]+400;
                barRight[i] = (barRight[pl] + ofsY);
                advanceCar(i, 0, true);
            }

            bounce[i] = 0;
            // sideways is true for relative headings in the diagonal bands, that is 45..135 and
            // 225..315 inclusive of their edges.
            sideways = (( (absAngle[i] >135 )&((absAngle[i]<225 ))) |(((absAngle[i] >315 )|((absAngle[i]<45 )))))==false;
            segment = distanceCounters[i];
            if(segment>baseLane-1)
                segment-=baseLane;
            else
                if(segment<0)
                    segment+=baseLane;

            sectors[i] = segmentHeights[segment];

            // Looks 4 segments ahead in the direction of travel, and the height difference,
            // halved, becomes the sector slope.
            segment = distanceCounters[i] + (directions[i]<<2);

            if(segment>baseLane-1)
                segment-=baseLane;
            else
                if(segment<0)
                    segment+=baseLane;

             sectors[i] -= ((segmentHeights[segment]));
             sectors[i] = (short)(sectors[i]>>1);

            if( boatMode == MM_2 )
            {
                smoothSlope = 0;
                slope = 0;
            }
            else
            {
                // angularSpeed eases a quarter of the way toward the slope each frame; MM_2 zeroes
                // the shared slope values instead.
                angularSpeed[i] +=  ( (sectors[i] >>6) - angularSpeed[i] )>>2;
            }
            slope = angularSpeed[i];

            smoothSlope += (slope-smoothSlope)>>1;

        }
    }

    final void updateEngineSound(int i)
    {
        if( menuMusic )
        {
            if(!engine.isPlaying(1))
            {
                engine.playSound(1, 1, engine.volume, 100 );
            }
            return;
        }
        // The engine loop is left silent during the first 70 race ticks, and it is never started
        // while sounds 5 or 6 are playing.
        if(raceTicks>70)
            try {
                if(engine.isPlaying(2)&(altitude[i]<1))
                    engine.stopSound( 2);
                else
                if((!engine.isPlaying(2))&(!engine.isPlaying(5))&(!engine.isPlaying(6))&(altitude[i]>1))
                    engine.playSound(2, 0, engine.volume, 100 );
            } catch(Exception e) {
                System.out.println("Exception");
                // On any exception during sound handling, all three race sounds are stopped and
                // activeSound is reset.
                engine.stopSound( 2);
                engine.stopSound( 5);
                engine.stopSound( 6);
                engine.activeSound = 0;
            }

    }

    final void updateTimer( )
    {
        if( flashTimer > 0 )
        {
            // The effect grows 5 per frame up to the width of image 36 while flashTimer runs, then
            // shrinks 5 per frame; it can end slightly below zero.
            if(effectLevel < engine.imageWidth(36))
                effectLevel += 5;
             if(effectLevel > engine.imageWidth(36))
                 effectLevel= engine.imageWidth(36);
             flashTimer--;
        }
        else
            if(effectLevel > 0)
                effectLevel -= 5;

    }

    final void resetBoat(int i, boolean b)
    {
        flashLevels[i] = 0;

        active[i] = false;
        bodyIds[i] = (short)(10+i);
        jumpPower[i] = (short)(9+i);
        airborne[i] = false;
        frames[i] = 0;
        // A lap time of 999999 stands for none recorded yet.
        this.currentLapTime[i] = 999999;
        this.lapTimes[i] = 999999;
        bestTime[i] = 0;

        bodyPartCount = 30;
        allocTrack( bodyIds[i], 2+bodyPartCount, 1 );

        setPoint( bodyIds[i], 1, 0,  200,  0 );
        setPoint( bodyIds[i], 2, 0,  -50,  0 );
        // Body points from 3 up to bodyPartCount+1 are pinned; points 1 and 2 are set just above
        // and stay free.
        for( int j = 3; j < bodyPartCount+2; j ++)
           riders[bodyIds[i]].pinned[j]= true;

         carState[i] = 1;
        int k;

        // the player and boat i swap starting slots
        k = 0;
        // Slot 1 takes playerSlot's grid position and playerSlot takes slot 1's, so the player
        // always starts from grid position 1.
        if(i == 1)
            k = playerSlot;
        else
            if(playerSlot == i)
                k = 1;
            else
                k = i;
        int baseX=400;
        int baseY=1000;
        int k2=(k>>1);
        // The grid starts 10 segments before the lane end, with two boats to a row: k>>1 gives the
        // row and k%2 picks between +400 and -400 across the track and 0 or 1000 along it.
        distanceCounters[i] = (short)((baseLane-10)+k2);
        k= k % 2;
        ctrlX = -heightTable[distanceCounters[i]];
        cosValue = engine.cos( ctrlX);
        dirY = engine.sin( ctrlX);
        setPosition(i, (baseX - (baseX*2)*(k))<<7, (baseY*(k))<<7);

        directions[i] = 1;
        advanceCar(i, 0, false);
        // The heading is set to face the segment angle in 1/16 units, matching the headingFine to
        // posY scale.
        headingFine[i] = -(heightTable[distanceCounters[i]]<<6);
        posY[i] = headingFine[i]>>4;
        speeds[i] = posY[i] ;
        altitude[i] = 0;

        baseHeight[i] = 0;

        fuels[i] = 0;

        lightLevels[i] = 0;
        boost[i] = 450;

        if( b )
        {
            carStats[i][0] = 1;
            carStats[i][1] = 1;
            carStats[i][2] = 1;
            carStats[i][3] = 1;

            // Each opponent gets 4 random +1 bumps spread over its four stats, which all start at
            // 1.
            if(i != 1)
            {
                int len =4;
                for(int j =0; j < len; j ++)
                {
                    int last = engine.random(len);
                    carStats[i][last]++;
                }
            }
            else
            {
                carStats[i][0] = 2;
                carStats[i][1] = 2;
                carStats[i][2] =3;

            carStats[i][3] = 2;
            }
        }

        bodyOrder [ i ] = (short)i;

    }

    final  void loadLevelArt( int randArt, boolean pal )
    {
        // randArt is mapped to a theme from 1 to 6; any theme that sets no field of its own keeps
        // the defaults set just above.
        int rnd= engine.mod(randArt,6) + 1 ;

            int back = 0;
            int sky = 0;
            int grass = 0;
            int balloon = 0;
            smallObject = 0;
            mediumObject = 0;
            bigObject = 6;
            hugeObject = 0;
            ax=3;
            ay=3;
             if( rnd== 3 )
              {
                  accentColor = engine.rgb( 180, 205, 255 );

                  back = 1;
                  sky = 1;
                  grass = 1;
                  smallObject = 1;
                  mediumObject = 4;
                  balloon = 1;
                  hugeObject = 10;
              }

            if( rnd== 2 )
            {
                accentColor = engine.rgb( 49, 74, 82 );
                back = 2;
                sky = 2;
                grass = 6;
                smallObject = 1;
                mediumObject = 2;
                balloon = 2;
              }
            if( rnd== 1 )
            {
                accentColor = engine.rgb( 90, 140, 189 );
                back = 3;
                sky = 3;
                grass = 2;
                smallObject = 2;
                mediumObject = 5;
                balloon = 1;
               }

            if( rnd== 4 )
              {
                  accentColor = engine.rgb( 100, 174, 234 );
                  back = 4;
                  sky = 4;
                  grass = 4;
                  smallObject = 4;
                  mediumObject = 1;
                  balloon = 2;
              }

            if( rnd== 5 )
              {
                  accentColor = engine.rgb( 180, 205, 255 );
                  back = 5;
                  sky = 1;
                  grass = 5;
                  smallObject = 7;
                  mediumObject = 8;
                  bigObject = 9;
                  hugeObject = 11;
                  // isTrackA and hasBonus are only ever set to true here, so a value left over
                  // from an earlier level stays set.
                  isTrackA = true;

                  hasBonus = true;
                  balloon = 1;
              }
            if( rnd== 6 )
            {
                  accentColor = engine.rgb( 90, 140, 189 );
                  back = 6;
                  sky = 3;
                  grass = 3;
                  smallObject = 2;
                  mediumObject = 5;
                 hugeObject = 10;
                  balloon = 2;
            }

            engine.loadImage(80,  "/pics/fondo_01/back_0"+back);

            engine.loadImage(81,  "/pics/fondo_01/sky_0"+sky);
            if(pal)
            {
                engine.loadImage( 82,  "/pics/fondo_01/baloon_0"+balloon );
                engine.loadImage( F_GRASS,  "/pics/fondo_01/grasstex"+grass);
                engine.customPalette = true;
                // The first load of F_GRASS0 only captures its palette. After tinting by -20 per
                // channel, the second load gives the darker copy.
                engine.capturePalette = true;
                engine.loadImage( F_GRASS0,  "/pics/fondo_01/grasstex"+grass);
                engine.capturePalette= false;
                // darker copy of the grass texture
                tintPalette( -20, -20,-20 );
                engine.loadImage( F_GRASS0,  "/pics/fondo_01/grasstex"+grass);
                engine.customPalette = false;
                engine.loadImage( 24,  "/pics/fondo_01/obj_0"+bigObject);
                // Each object is loaded once and then again scaled, with a percentage as the last
                // argument.
                engine.loadScaledImage( 24,  "/pics/fondo_01/obj_0"+bigObject,120);

                engine.loadImage( 25,  "/pics/fondo_01/obj_0"+smallObject);
                engine.loadScaledImage( 25,  "/pics/fondo_01/obj_0"+smallObject,80);

                engine.loadImage( 26,  "/pics/fondo_01/obj_0"+mediumObject);
                engine.loadScaledImage( 26,  "/pics/fondo_01/obj_0"+mediumObject,95);

                engine.loadImage(27,  "/pics/fondo_01/cart");
                engine.loadScaledImage(27,  "/pics/fondo_01/cart", 115);

                engine.loadImage( 28,  "/pics/fondo_01/obj_"+hugeObject);
                engine.loadScaledImage( 28,  "/pics/fondo_01/obj_"+hugeObject,140);

             }

    }

    final  void resetRace()
    {
         engine.menuTop = engine.viewHeight + 20;
         baseY22 = 4 + engine.menuTop;
         labelOffsetX = 0;
        countdown2 = 0;
        keyRow = 1;
        exitFlag = 0;
        engine.canvas.clearKeys();
        engine.resetTimer();
        engine.repaintNeeded= true;

    }

    final void onAction( int i, int stX, int stY, int w, String s )
    {
        if(i==1)
        {
            if(engine.images[1] == null)
                engine.loadImage(1, "/pics/acc/fade_02");
            baseY = -engine.imageWidth(1);
        }
        countdown2=0;
        engine.resetTimer();

    }

    final void initRace()
    {
        labelOffsetX = engine.screenWidth<<1;
        engine.menuTop = engine.viewHeight + 20;
        baseY22 = 4 + engine.menuTop;

        hudTimer = 0;
        animFrame = 0;
        cameraSpeed=0;
        countdown2 = 0;

        if(engine.images[3] == null)
            engine.loadImage(3,  "/pics/acc/splash");

        for(int i =1;i< boatCount;i++)
            airborne[i] = true;

        // Default finishing order is used only when checkpoint[1] is 0, meaning no order has been
        // recorded yet.
        if(checkpoint[1]==0)
            for(int i =1;i< boatCount;i++)
            {
                checkpoint[i] = (short)i;
            }

       sortByPlace();

        // the cup is tinted by the player's place
        engine.customPalette = true;
        if(lightLevels[playerSlot] == 1)
            engine.loadPalette(  "/pics/acc/goldcup.pal" );

        // Second place keeps the stock palette, so the cup shows in its own colours.
        if(lightLevels[playerSlot] == 2)
            engine.customPalette = false;

        if(lightLevels[playerSlot] == 3)
             engine.loadPalette(  "/pics/acc/bronzecup.pal" );
        engine.loadImage( F_COPPA,  "/pics/acc/coppa");
        engine.loadScaledImage( F_COPPA,  "/pics/acc/coppa", 70);
        engine.customPalette = false;

        int it=0;
        // The menu music is retried up to 10 times, 100 ms apart, and not at all when the volume
        // is 0.
        while((!engine.isPlaying(1))&(engine.volume>0)&(it < 10))
        { engine.playSound(1, 1, engine.volume, 100);
          pause(100);
          it ++;
        }

        exitFlag = 0;
        engine.canvas.clearKeys();
        engine.resetTimer();
        engine.repaintNeeded= true;

    }

    final void startGame( Graphics g )
    {
        System.out.println("InitGame....");
        engine = new GameView();
        engine.canvas = canvas;
        engine.graphics = gg;
        engine.init(g,176,208);
        riders = new Rider[25];

        messages = new String[100];

    }

    final void loadTrackText()
    {
        engine.readText("/tracy0"+engine.language+".txt", -1, -1,labelTexts, 0, 640);
        if( engine.images[2] == null)
        engine.loadImage( 2, "/pics/acc/microforum" );
        engine.resetTimer();
        exitCode=0;
        xOffset=0;
        yOffset=0;
        countdown2=0;
    }

    final void loadLanguages()
    {
        boolean found = true;
        engine.languageCount = 1;
        scrollX = engine.screenWidth;
        countdown2 = 0;
        // count the language files that exist
        while(found)
        {
            // Counts lang01, lang02 and so on until a file is missing; the counter ends one past
            // the last file found, which is why it is decremented after the loop.
            if(found = engine.openResource("/lang0"+engine.languageCount+".txt"))
            {
                engine.closeResource();
                engine.languageCount++;
            }
        }
        engine.languageCount--;
        if(engine.languageCount < 1)
            return;
        engine.resetTimer();
        engine.repaintNeeded = true;
        // The language is always reset to 1, so the range check that follows never changes it.
        engine.language = 1;
        if(engine.language > engine.languageCount)
            engine.language = 1;
        for(int i = 1; i <= engine.languageCount; i++)
        {
            langNames[i] = engine.readText("/lang0"+i+".txt", 0, 1, messages, 0, 320);
            langVersions[i] = engine.parseNumber(engine.readText("/lang0"+i+".txt", 0, 2, messages, 0, 320));
            langInfo[i] = engine.readText("/lang0"+i+".txt", 0, 3, messages, 0, 320);
        }
        engine.loadImage(3, "/pics/acc/splash");
    }

}
