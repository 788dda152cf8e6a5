/*
 * Plays a championship through to its end in the running game. The mode row that is selected by
 * default opens a three-race championship. The test jumps to its last race and lets the computer
 * drive the player's boat to the finish. It then checks the results screen and the two fire
 * presses that lead back to the main menu.
 */
package TelneTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChampionshipTest
{
  @BeforeClass
  public static void startGame() throws Exception
  {
    GameHarness.start();
  }

  @Test
  public void afterTheLastRaceTheChampionshipEndShowsThePlayersPlaceThenTheMainMenu() throws Exception
  {
    GameHarness.toMainMenu();
    GameHarness.press(-5);
    GameHarness.waitState(8);
    GameHarness.press(-5);
    GameHarness.waitState(9);
    final RaceScene game = GameHarness.game();
    assertEquals(3, game.raceCount);
    GameHarness.waitFor(new GameHarness.Condition() { boolean met() { return game.cameraEaseShift == 0; } }, 10000);
    GameHarness.press(-5);
    GameHarness.waitState(3);
    // Setting index 2 makes the coming race the last of the three, so finishing it ends the
    // championship.
    game.raceIndex = 2;
    GameHarness.startRace();
    // one lap, with the computer driving the player's boat as it does once a boat has finished
    game.raceLaps = 0;
    game.racerControl[game.playerRacer] = 1;
    GameHarness.waitStateSet(7, 120000);
    GameHarness.waitState(7);
    assertEquals(0, game.engine.repaintTop);
    int place = game.finishPlace[game.playerRacer];
    // Places count from 1, and racerAtPlace maps a place back to its racer, so both arrays must
    // agree for the player.
    assertTrue(place >= 1 && place < game.racerCount);
    assertEquals(game.playerRacer, game.racerAtPlace[place]);
    assertEquals(0, game.aiBoostAmount);
    // The first fire on the results raises aiBoostAmount from 0 to 1. The second fire is sent only
    // after transitionTimer has run out.
    GameHarness.press(-5);
    assertEquals(1, game.aiBoostAmount);
    GameHarness.waitFor(new GameHarness.Condition() { boolean met() { return game.transitionTimer <= 0; } }, 5000);
    GameHarness.press(-5);
    GameHarness.waitState(2);
  }
}
