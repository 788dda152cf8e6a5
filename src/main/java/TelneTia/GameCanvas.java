/*
 * Tracks which keys are held in two boolean arrays fed by keyPressed and keyReleased, and answers
 * direction and fire queries by OR-ing several fixed key codes with the device's mapped
 * game-action codes. The first paint with state 1 creates the RaceScene, and later paints hand the
 * Graphics to game.engine and run one RaceScene step chosen by screenState first, then state.
 * flush forces that paint to finish on the calling thread, so each flush drives exactly one frame.
 * Most methods reach through game.engine, so they need initGame to have run.
 */
package TelneTia;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas
  extends FullCanvas
{
  int       tick;

  /**
   * When 1 or 3, paint draws the curtain, and when 2 the loading screen; either one overrides
   * state.
   */
  int       screenState;

  int       screenInitDone;

  int       keyDown;

  int       keyLeft;

  int       keyFire;

  int       keyRight;

  int       softKey;

  int       keyUp;

  // Held state of negative key codes, indexed by -code
  boolean   actionKeys[];

  // Held state of non-negative key codes
  boolean   keys[];

  RaceScene game;

  // The state to return to when the pause or quit screen (state 10) ends
  int       previousScreen;

  /**
   * Selects the step paint runs; 1 asks for game creation on the next paint, and -1 ends MainPRG's
   * frame loop.
   */
  int        state ;

  /**
   * When false, keyReleased leaves flags set, so keys stay held until releaseKey or releaseAll
   * clears them.
   */
  boolean   releaseEnabled;

  GameCanvas()
  {
    state=0;
    tick = 0;
    screenState = 0;
    screenInitDone = 0;
    softKey = -7;
    keys = new boolean[100];
    actionKeys = new boolean[100];
    releaseEnabled = true;
    new Random();
  }

  /**
   * Scans non-negative codes upward first, then negative codes by magnitude; returns 0 both when
   * nothing is held and when code 0 is held.
   */
  final int getPressedKey()
  {
    for (int i = 0; i < keys.length; i++)
    {
      if (keys[i])
        return i;
    }

    for (int i = 0; i < actionKeys.length; i++)
    {
      if (actionKeys[i])
        return -i;
    }

    return 0;
  }

  /**
   * serviceRepaints blocks until the pending paint has run, so the caller's frame is drawn before
   * this returns.
   */
  final void flush()
  {
    repaint();
    serviceRepaints();
  }

  /**
   * keyDown is 0 until initGame runs, so until then a held code 0 also counts as down.
   */
  final boolean isDownHeld()
  {
    return isKeyHeld(-2) | isKeyHeld(-11) | isKeyHeld(-60) | isKeyHeld(2)
        | isKeyHeld(11) | isKeyHeld(60) | isKeyHeld(keyDown);
  }

  /**
   * The clip is reset to the whole canvas first so an earlier, smaller clip cannot leave parts
   * unfilled.
   */
  final void clearScreen()
  {
    game.engine.graphics.setClip(0, 0, getWidth(), getHeight());
    game.engine.graphics.setColor(0, 0, 0);
    game.engine.graphics.fillRect(0, 0, getWidth(), getHeight());
  }

  final void initGame(Graphics graphics)
  {
    System.out.println( "Init Canv....");
    // game is set only once its engine exists: MainPRG's loop starts driving frames as soon as it
    // sees a game.
    RaceScene scene = new RaceScene();
    scene.canvas = this;
    scene.startGame(graphics);
    game = scene;
    // Device codes from getKeyCode must lie in -99..99, or the queries that use them would index
    // past the arrays.
    keyUp = super.getKeyCode(Canvas.UP);
    keyDown = super.getKeyCode(Canvas.DOWN);
    keyLeft = super.getKeyCode(Canvas.LEFT);
    keyRight = super.getKeyCode(Canvas.RIGHT);
    keyFire = super.getKeyCode(Canvas.FIRE);
  }

  /**
   * keyCode must lie in -99..99 because both arrays hold 100 entries and there is no range check here.
   */
  final boolean isKeyHeld(int keyCode)
  {
    if (keyCode >= 0)
    {
      return keys[keyCode];
    }
    else
    {
      // Negative codes are stored by magnitude, e.g. -5 at actionKeys[5].
      return actionKeys[-keyCode];
    }
  }

  final boolean isLeftHeld()
  {
    return isKeyHeld(-3) | isKeyHeld(-12) | isKeyHeld(-61) | isKeyHeld(3)
        | isKeyHeld(12) | isKeyHeld(61) | isKeyHeld(keyLeft);
  }

  final boolean isFireHeld()
  {
    return (isKeyHeld(-6) | isKeyHeld(-5) | isKeyHeld(13) | isKeyHeld(32)
        | isKeyHeld(-32) | isKeyHeld(keyFire) | isKeyHeld(Canvas.KEY_NUM0));
  }

  /**
   * Clears every down flag so isDownHeld reads false until a new press arrives.
   */
  final void releaseDown()
  {
    releaseKey(-2);
    releaseKey(-11);
    releaseKey(-60);
    releaseKey(11);
    releaseKey(60);
    releaseKey(keyDown);
  }

  final void releaseKey(int keyCode)
  {
    if (keyCode >= 0)
    {
      keys[keyCode] = false;
      return;
    }
    else
    {
      actionKeys[-keyCode] = false;
      return;
    }
  }

  final void releaseAll()
  {
    for (int i = 0; i < keys.length; i++)
    {
      keys[i] = false;
    }

    for (int i = 0; i < actionKeys.length; i++)
    {
      actionKeys[i] = false;
    }

  }

  final void releaseLeft()
  {
    releaseKey(-3);
    releaseKey(-12);
    releaseKey(-61);
    releaseKey(12);
    releaseKey(61);
    releaseKey(keyLeft);
  }

  final void releaseRight()
  {
    releaseKey(-4);
    releaseKey(-13);
    releaseKey(-62);
    releaseKey(13);
    releaseKey(62);
    releaseKey(keyRight);
  }

  final void releaseUp()
  {
    releaseKey(-1);
    releaseKey(-10);
    releaseKey(-59);
    releaseKey(10);
    releaseKey(59);
    releaseKey(keyUp);
  }

  final boolean isRightHeld()
  {
    return isKeyHeld(-4) | isKeyHeld(-13) | isKeyHeld(-62) | isKeyHeld(4)
        | isKeyHeld(13) | isKeyHeld(62) | isKeyHeld(keyRight);
  }

  final boolean isUpHeld()
  {
    return isKeyHeld(-1) | isKeyHeld(-10) | isKeyHeld(-59) | isKeyHeld(1)
        | isKeyHeld(10) | isKeyHeld(59) | isKeyHeld(keyUp);
  }

  protected final void hideNotify() {}

  protected final void keyPressed(int keyCode)
  {
    // Codes outside -99..99 are dropped because both arrays hold only 100 entries.
    if ((keyCode >= 100) | (keyCode <= -100)) return;
    if (keyCode >= 0)
    {
      keys[keyCode] = true;
    }
    else
    {
      actionKeys[-keyCode] = true;
    }
  }

  protected final void keyReleased(int keyCode)
  {
    if ((keyCode >= 100) | (keyCode <= -100)) return;
    if (releaseEnabled)
    {
      if (keyCode >= 0)
      {
        keys[keyCode] = false;
        return;
      }
      else
      {
        actionKeys[-keyCode] = false;
        return;
      }
    }
  }

  protected final void paint(Graphics graphics)
  {    
    // The creating paint draws no frame: it builds the game, moves to state 12 and only clears the
    // screen.
    if (state==1)
    {
      initGame( graphics);
      state = 12;
      screenInitDone = 0;
      // clearScreen draws through game.engine.graphics, so it must point at this paint's Graphics
      // first.
      game.engine.graphics = graphics;
      clearScreen();
      return;
    }
    // Until the game exists, paints for every other state draw nothing.
    if ( game == null )
      return;
    // Shifts all following drawing by the engine's origin.
    graphics.translate(game.engine.originX, game.engine.originY);
    game.engine.graphics = graphics;
    if (screenState == 1 | screenState == 3)
    {
      game.updateCurtain(1, 0, 0, 0, "");
    }
    else if (screenState == 2)
    {
      game.drawLoadingScreen();
    }
    else if (state==3)
    {
      game.runFrame();
    }
    else if (state==5)
    {
      game.updateGarage();
    }
    else if (state==9)
    {
      game.updateBoatMenu();
    }
    else if (state == 2)
    {
      game.updateMainMenu();
    }
    else if (state == 4)
    {
      game.runLogoIntro();
      // Runs on every intro frame, after runLogoIntro.
      game.setLabel(20, 0, 0);
    }
    else if (state == 6)
    {
      game.updateCredits();
    }
    else if (state == 7)
    {
      game.updateChampionshipEnd();
    }
    else if (state == 8)
    {
      game.updateModeMenu();
    }
    else if (state == 10)
    {
      game.drawPauseScreen();
    }
    else if (state == 11)
    {
      game.updateKeyConfig();
    }
    else if (state == 12)
    {
      game.handleLanguageMenu(1, true);
    }
    else if (state == 13)
    {
      game.updateOptionsMenu();
    }
    else if (state == 14)
    {
        game.updateStageMenu();
    }
  }

  protected final void showNotify()
  {
    // The check is needed because the canvas can be shown before initGame has created the game.
    if (game != null && game.engine != null)
    {
      game.engine.resetClock();
    }
  }
}
