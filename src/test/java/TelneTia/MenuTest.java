/*
 * Checks the language screen and the main-menu cursor. Choosing the second language reloads the
 * texts before the logo appears. The menu cursor wraps at both ends, and fire opens the row under
 * it.
 */
package TelneTia;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
  @BeforeClass
  public static void startGame() throws Exception
  {
    GameHarness.start();
  }

  @Test
  public void choosingItalianLoadsItsTextsAndShowsTheLogo() throws Exception
  {
    GameHarness.go(12);
    // On the language screen, the right key selects language 2, Italian.
    GameHarness.press(-4);
    assertEquals(2, GameHarness.game().engine.language);
    GameHarness.press(-5);
    assertEquals(4, GameHarness.canvas().state);
    // texts[1] is the label of the menu's play row.
    assertEquals("Gioca", GameHarness.game().texts[1]);
  }

  @Test
  public void theMainMenuCursorWrapsAndFireOpensTheChosenRow() throws Exception
  {
    GameHarness.go(2);
    RaceScene game = GameHarness.game();
    assertEquals(1, game.menuCursor);
    GameHarness.press(-1);
    // Up from row 1 wraps to the last row, 5.
    assertEquals(5, game.menuCursor);
    GameHarness.press(-2);
    GameHarness.press(-2);
    // Two downs from 5 go to 1, then 2, and row 2 opens the options, state 13.
    assertEquals(2, game.menuCursor);
    GameHarness.press(-5);
    final RaceScene scene = game;
    // the curtain starts again from the top on each screen change
    GameHarness.waitFor(new GameHarness.Condition() {
      boolean met() { return GameHarness.canvas().screenState == 1 && scene.curtainY < scene.engine.screenHeight; }
    }, 5000);
    GameHarness.waitState(13);
  }
}
