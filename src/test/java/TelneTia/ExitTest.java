/*
 * Wraps the main-menu cursor up from its first row to the last row and fires it, then waits until
 * the game thread has stopped and the emulator no longer reports this MIDlet as current.
 */
package TelneTia;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
  @Test
  public void exitOnTheMainMenuEndsTheMidlet() throws Exception
  {
    final MainPRG midlet = GameHarness.start();
    GameHarness.toMainMenu();
    GameHarness.press(-1);
    GameHarness.press(-5);
    GameHarness.waitFor(new GameHarness.Condition() {
      boolean met() { return !midlet.thread.isAlive() && MIDletBridge.getCurrentMIDlet() != midlet; }
    }, 20000);
  }
}
