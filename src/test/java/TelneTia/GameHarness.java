package TelneTia;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM in MicroEmulator's headless mode, as the emulator starts it,
 * and drives its canvas: key presses, waits for a state, jumps to a screen.
 */
final class GameHarness
{
  static MainPRG midlet;

  static synchronized MainPRG start() throws Exception
  {
    // Repeated calls return the first MIDlet, so every test class shares one running game and
    // whatever state earlier tests left.
    if (midlet != null)
      return midlet;
    final String[] args = { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "176", "208",
        "TelneTia.MainPRG" };
    Thread emulator = new Thread() {
      public void run() {
        Headless.main(args);
      }
    };
    // A daemon thread keeps the emulator from holding the test JVM open after the tests end.
    emulator.setDaemon(true);
    emulator.start();
    // Polls every 50 ms, for up to 20 s, until the emulator reports its MIDlet.
    long end = System.currentTimeMillis() + 20000;
    MIDlet current = null;
    while ((current = MIDletBridge.getCurrentMIDlet()) == null && System.currentTimeMillis() < end)
      Thread.sleep(50);
    midlet = (MainPRG) current;
    // Tests read RaceScene fields, so a running MIDlet is not enough. The canvas must also have
    // created its game.
    waitFor(new Condition() { boolean met() { return canvas().game != null; } }, 20000);
    return midlet;
  }

  static GameCanvas canvas()
  {
    return midlet.gameCanvas;
  }

  static RaceScene game()
  {
    return midlet.gameCanvas.game;
  }

  abstract static class Condition
  {
    abstract boolean met();
  }

  static void waitFor(Condition condition, long timeoutMs) throws InterruptedException
  {
    long end = System.currentTimeMillis() + timeoutMs;
    // The condition is checked before the deadline, so a condition already met returns at once. On
    // timeout an AssertionError makes JUnit report a failure.
    while (!condition.met())
    {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
      Thread.sleep(20);
    }
  }

  /** Waits until the state is shown with no transition running. */
  static void waitState(final int state) throws InterruptedException
  {
    waitFor(new Condition() {
      boolean met() { return canvas().state == state && canvas().screenState == 0 && canvas().screenInitDone == 1; }
    }, 30000);
  }

  /** Holds the key for a few frames, then releases it, as a user's press. */
  static void press(int key) throws InterruptedException
  {
    // The pause after release lets the game see the key go up, so two presses in a row count as
    // two.
    canvas().keyPressed(key);
    Thread.sleep(250);
    canvas().keyReleased(key);
    Thread.sleep(150);
  }

  /** Waits until the state is reached, whatever is drawn over it. */
  static void waitStateSet(final int state, long timeoutMs) throws InterruptedException
  {
    waitFor(new Condition() {
      boolean met() { return canvas().state == state; }
    }, timeoutMs);
  }

  /** English on the language screen, then the logo, then the main menu. */
  static void toMainMenu() throws InterruptedException
  {
    go(12);
    press(-5);
    waitState(2);
  }

  /** Main menu, play, single race, the first track, the first boat, the garage, the race preview. */
  static void toSingleRace() throws InterruptedException
  {
    toMainMenu();
    press(-5);
    waitState(8);
    press(-1);
    press(-5);
    waitState(14);
    press(-2);
    press(-5);
    waitState(9);
    // The next press waits until the camera ease on state 9 has reached 0.
    waitFor(new Condition() { boolean met() { return game().cameraEaseShift == 0; } }, 10000);
    press(-5);
    waitState(5);
    press(-7);
    waitState(3);
  }

  /** Ends the race preview with the right soft key and waits for the race's start lights to go out. */
  static void startRace() throws InterruptedException
  {
    press(-7);
    waitFor(new Condition() {
      boolean met() {
        // Besides the finished transition, this waits for retryPending to clear and for startTicks
        // to pass 70.
        return !game().retryPending && canvas().screenState == 0 && canvas().screenInitDone == 1 && game().startTicks > 70;
      }
    }, 30000);
  }

  /** Switches to a screen as the game's own screen exits do: state, curtain, init. */
  static void go(int state) throws InterruptedException
  {
    // Keys are released before the switch. screenInitDone 0 makes the wait below return only after
    // the new screen has run its init.
    canvas().releaseAll();
    canvas().state = state;
    canvas().screenState = 0;
    canvas().screenInitDone = 0;
    waitState(state);
  }
}
