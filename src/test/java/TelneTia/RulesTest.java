/*
 * Checks computePlace and placeReward directly on a RaceScene built with new, outside the
 * emulator's screens.
 */
package TelneTia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The race's rules, on a RaceScene of their own. */
public class RulesTest
{
  @Test
  public void placesFollowFinishLapsSectionsAndProgress()
  {
    RaceScene game = new RaceScene();
    for (int racer = 1; racer < game.racerCount; racer++)
      game.racerLap[racer] = 1;
    // A finished racer is placed by finishPlace, ahead of all boats still racing.
    game.racerFinished[7] = true;
    game.finishPlace[7] = 1;
    game.racerLap[1] = 2;
    game.racerSection[2] = 50;
    game.racerSection[3] = 50;
    game.racerProgress[3] = 100;
    assertEquals(1, game.computePlace(7));
    // Racer 1 is a lap ahead of the rest.
    assertEquals(2, game.computePlace(1));
    // Racers 2 and 3 share section 50, and 3 leads on progress.
    assertEquals(3, game.computePlace(3));
    assertEquals(4, game.computePlace(2));
    // Racer 4 ties with racers 5 and up, and the tie does not push it down: it is placed fifth,
    // behind the four racers ahead.
    assertEquals(5, game.computePlace(4));
  }

  @Test
  public void finishingGivesPointsAndMoneyByPlaceAndHalvesTheComputersMoney()
  {
    RaceScene game = new RaceScene();
    game.playerRacer = 1;
    int[] points = { 6, 4, 2, 1, 0 };
    int[] money = { 250, 125, 75, 50, 0 };
    for (int place = 1; place <= 5; place++)
    {
      game.finishPlace[1] = (short) place;
      game.racerPoints[1] = 0;
      game.racerMoney[1] = 100;
      game.placeReward(1, 0);
      assertEquals(points[place - 1], game.racerPoints[1]);
      assertEquals(100 + money[place - 1], game.racerMoney[1]);
    }
    game.finishPlace[2] = 2;
    game.racerMoney[2] = 100;
    game.placeReward(2, 0);
    // Racer 2 is not the player, so it wins 125 for second place and the total is halved: (100 +
    // 125) >> 1 = 112.
    assertEquals((100 + 125) >> 1, game.racerMoney[2]);
  }
}
