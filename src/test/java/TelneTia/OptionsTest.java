/*
 * Exercises the options screen, state 13. The volume row is stepped and checked for its wrap. A
 * key is bound on the key screen, state 11, and then read back from storage when the main menu
 * loads.
 */
package TelneTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class OptionsTest
{
  @BeforeClass
  public static void startGame() throws Exception
  {
    GameHarness.start();
  }

  static void toOptions() throws Exception
  {
    GameHarness.toMainMenu();
    GameHarness.press(-2);
    GameHarness.press(-5);
    GameHarness.waitState(13);
  }

  @Test
  public void theVolumeRowStepsBySixteenAndWrapsToOff() throws Exception
  {
    toOptions();
    RaceScene game = GameHarness.game();
    assertEquals(30, game.targetVolume);
    // Two ups from the first row reach the volume row, where each fire adds 16: here 30 becomes
    // 46.
    GameHarness.press(-1);
    GameHarness.press(-1);
    GameHarness.press(-5);
    assertEquals(46, game.targetVolume);
    assertTrue(game.menuItems[1].endsWith(" >>"));
    // Three more steps give 62, 78 and 94, and the fourth wraps to 0. The row's label then ends in
    // X instead of >>.
    for (int i = 0; i < 4; i++)
      GameHarness.press(-5);
    assertEquals(0, game.targetVolume);
    assertTrue(game.menuItems[1].endsWith(" X"));
  }

  @Test
  public void aKeyBoundOnTheKeyScreenIsSavedAndReadBackByTheMainMenu() throws Exception
  {
    toOptions();
    GameHarness.press(-5);
    GameHarness.waitState(11);
    RaceScene game = GameHarness.game();
    assertEquals(1, game.keySelection);
    GameHarness.press(-5);
    // After fire on the first row, the next key pressed, 51 (the 3 key), is bound as accelerate.
    GameHarness.press(51);
    assertEquals(51, game.keyAccelerate);
    // The # key leaves the key screen for the options.
    GameHarness.press(35);
    GameHarness.waitState(13);
    // Spoiling the field in memory shows that 51 comes back from the saved settings when the main
    // menu loads.
    game.keyAccelerate = 49;
    GameHarness.toMainMenu();
    assertEquals(51, game.keyAccelerate);
    assertEquals("3", game.keyNames[1]);
  }
}
