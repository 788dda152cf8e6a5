/*
 * Runs a live single race, started fresh before each test by the harness. Progress is measured
 * through distance. The tests check driving forward, pausing and resuming, and quitting to the
 * main menu.
 */
package TelneTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest
{
  @BeforeClass
  public static void startGame() throws Exception
  {
    GameHarness.start();
  }

  /** The single race, past its preview and start lights. */
  @Before
  public void startRace() throws Exception
  {
    GameHarness.toSingleRace();
    GameHarness.startRace();
  }

  static int distance(RaceScene game, int racer)
  {
    // Folds lap and section into one count that grows as a boat moves on. For example, with
    // gridRows at 100, lap 1 and section 5 give 105.
    return game.racerLap[racer] * game.gridRows + game.racerSection[racer];
  }

  @Test
  public void thePlayersBoatMovesForwardWhileAccelerateIsHeldAndTheTrackStaysCentred() throws Exception
  {
    RaceScene game = GameHarness.game();
    int player = game.playerRacer;
    // A racerControl of 0 means the player drives. ChampionshipTest sets 1 to hand the boat to the
    // computer.
    assertEquals(0, game.racerControl[player]);
    int start = distance(game, player);
    GameHarness.canvas().keyPressed(game.keyAccelerate);
    Thread.sleep(4000);
    assertTrue(game.racerSpeed[player] > 0);
    assertTrue(distance(game, player) > start);
    GameHarness.canvas().keyReleased(game.keyAccelerate);
    // The row at centerRow keeps its origin at 0,0 as the boat moves.
    assertEquals(0, game.rowOriginX[game.centerRow]);
    assertEquals(0, game.rowOriginZ[game.centerRow]);
  }

  @Test
  public void pauseShowsTheWholePauseScreenAndResumesTheSameRace() throws Exception
  {
    RaceScene game = GameHarness.game();
    // The * key (42) pauses the race into state 10.
    GameHarness.press(42);
    GameHarness.waitState(10);
    assertEquals(0, game.engine.repaintTop);
    // Racer 8's distance is recorded before resuming so it can be checked afterwards.
    int ahead = distance(game, 8);
    GameHarness.press(-5);
    // State 3 is checked on its own here, and screenInitDone is checked next to show the race
    // resumes without a fresh init.
    GameHarness.waitStateSet(3, 5000);
    assertEquals(1, GameHarness.canvas().screenInitDone);
    assertTrue(distance(game, 8) >= ahead);
  }

  @Test
  public void leavingFromTheQuitScreenReturnsToTheMainMenu() throws Exception
  {
    // The # key (35) opens the same state 10, this time with quitAsked set.
    GameHarness.press(35);
    GameHarness.waitState(10);
    assertTrue(GameHarness.game().quitAsked);
    GameHarness.press(-5);
    GameHarness.waitState(2);
  }
}
