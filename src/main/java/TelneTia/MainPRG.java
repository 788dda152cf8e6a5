/*
 * Builds the display and GameCanvas in the constructor and starts a worker thread at once. The
 * thread keeps setting state 1 and repainting every 100 ms until paint has created the game, then
 * calls engine.flushCanvas repeatedly until state becomes -1, releases sound slots 0 to 9 and
 * calls destroyApp.
 */
package TelneTia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.iMidlet;

public class MainPRG
  extends MIDlet
  implements Runnable
{

  GameCanvas       gameCanvas;
  Thread           thread;
  Display          display;

  public MainPRG()
  {
    if ( gameCanvas == null)
      try {
        display = Display.getDisplay(this);
        gameCanvas = new GameCanvas();
      }
      catch( Exception e) {}
    if (thread == null) {
      thread = new Thread(this);
      thread.start();
      Thread.yield();
    }
  }

  public void destroyApp(boolean unconditional)
    throws MIDletStateChangeException {
    System.out.println("****Destroy....****");
    iMidlet.fxEnd();
  }

  public void startApp() {
    showCanvas();
  }

  public void pauseApp() {
    display.setCurrent( null);
  }

  public final void run() {
    // Keep repainting until the first paint has created the game
    while (gameCanvas.game == null) {
      gameCanvas.state = 1;
      gameCanvas.flush();
      Thread.yield();
      try {
        Thread.sleep(100L);
      }
      catch (Exception e) {}
    }
    while (gameCanvas.state != -1) {
      gameCanvas.game.engine.flushCanvas();
      Thread.yield();
    }
    // Sound slots 0 to 9 are released.
    for (int j = 0; j < 10; j++) {
      gameCanvas.game.engine.releaseSound(j);
    }
    try {
      destroyApp(false);
    }
    catch (MIDletStateChangeException e) {}
  }

  
  public void showCanvas() {
    try {
      display.setCurrent( gameCanvas);
    }
    catch( Exception e) {}
    // Releases that happen while the canvas is not current never reach keyReleased, so the flags
    // are cleared here.
    gameCanvas.releaseAll();
  }

}
