package TelneTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest
{
  @Test
  public void theEmulatorStartsTheGameOnTheLanguageScreen() throws Exception
  {
    GameHarness.start();
    GameHarness.waitFor(new GameHarness.Condition() {
      boolean met() { return GameHarness.canvas().state != 12 || GameHarness.canvas().frameCounter == 1; }
    }, 20000);
    RaceScene game = GameHarness.game();
    assertNotNull(game.engine);
    assertEquals(176, game.engine.screenWidth);
    assertEquals(208, game.engine.screenHeight);
    assertEquals(12, GameHarness.canvas().state);
    assertEquals(2, game.engine.languageCount);
  }

  @Test
  public void theItalianLanguageFileLoadsAllItsEntries() throws Exception
  {
    GameHarness.start();
    Engine engine = GameHarness.game().engine;
    String[] texts = new String[100];
    engine.wrapLines("/lang02.txt", -1, -1, texts, 0, 320);
    assertEquals("Italiano#2#Scegli", texts[0]);
    assertEquals("Opzioni", texts[2]);
    assertEquals(57, engine.lineIndex);
  }
}
