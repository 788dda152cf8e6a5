/*
 * Drives the main menu into its two text screens. Help is opened by hand and scrolled, and the
 * about demo starts by itself when the menu is left idle. Both are expected to end back on the
 * main menu without any further key press.
 */
package TelneTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class HelpAboutTest
{
  @BeforeClass
  public static void startGame() throws Exception
  {
    GameHarness.start();
  }

  @Test
  public void helpScrollsItsTextAndReturnsToTheMainMenuAtTheEnd() throws Exception
  {
    GameHarness.toMainMenu();
    // Three downs from row 1 reach the help row, which opens state 6 with the help text.
    for (int i = 0; i < 3; i++)
      GameHarness.press(-2);
    GameHarness.press(-5);
    GameHarness.waitState(6);
    RaceScene game = GameHarness.game();
    assertEquals("/help01.txt", game.textFile);
    int line = game.topLine;
    GameHarness.press(-2);
    // One down press scrolls the text by at least one line.
    assertTrue(game.topLine > line);
    GameHarness.waitFor(new GameHarness.Condition() {
      boolean met() { return GameHarness.canvas().state == 2; }
    }, 60000);
  }

  @Test
  public void leftIdleTheMainMenuStartsTheAboutDemoWhichShowsEveryCreditPairThenReturns() throws Exception
  {
    GameHarness.toMainMenu();
    final RaceScene game = GameHarness.game();
    // Left idle, the menu opens state 3 in demo mode with the about text loaded into helpLines.
    GameHarness.waitFor(new GameHarness.Condition() {
      boolean met() { return GameHarness.canvas().state == 3 && game.demoMode && game.helpLines != null; }
    }, 60000);
    assertEquals("/about01.txt", game.textFile);
    Set<String> pairs = new HashSet<String>();
    // helpLines holds title and text pairs at even and odd indexes, ended by the first null.
    for (int i = 0; game.helpLines[i] != null; i += 2)
      pairs.add(game.helpLines[i] + "|" + game.helpLines[i + 1]);
    final Set<String> shown = new HashSet<String>();
    GameHarness.waitFor(new GameHarness.Condition() {
      boolean met() {
        // Sampled every 20 ms by waitFor, so each banner that stays up longer than that is
        // recorded before the demo returns to state 2.
        shown.add(game.bannerTitle + "|" + game.bannerText);
        return GameHarness.canvas().state == 2;
      }
    }, 120000);
    assertTrue(shown.containsAll(pairs));
  }
}
