/*
 * Starts the game in the emulator and checks its first screen and its text loading. wrapLines and
 * readLine are exercised on the Italian language file, on a stream that hands out short chunks,
 * and on a file that does not exist.
 */
package TelneTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.junit.Test;

public class StartTest
{
  @Test
  public void theEmulatorStartsTheGameOnTheLanguageScreen() throws Exception
  {
    GameHarness.start();
    GameHarness.waitFor(new GameHarness.Condition() {
      // The condition also accepts any later state, so that a game already past the language
      // screen does not time the wait out.
      boolean met() { return GameHarness.canvas().state != 12 || GameHarness.canvas().screenInitDone == 1; }
    }, 20000);
    RaceScene game = GameHarness.game();
    assertNotNull(game.engine);
    // The width and height match the 176 by 208 device that GameHarness passes to the emulator.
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
    // Wraps the file into texts at width 320. lineIndex is left at the count of lines read, here
    // 57.
    engine.wrapLines("/lang02.txt", -1, -1, texts, 0, 320);
    // The first line joins the language name, its number and a prompt with # signs.
    assertEquals("Italiano#2#Scegli", texts[0]);
    assertEquals("Opzioni", texts[2]);
    assertEquals(57, engine.lineIndex);
  }

  @Test
  public void aTextFileReadsTheSameInShortChunksAndAMissingOneReadsAsEmpty() throws Exception
  {
    GameHarness.start();
    GameHarness.waitState(12);
    Engine engine = GameHarness.game().engine;
    engine.openResource("/lang02.txt");
    final InputStream stream = engine.currentStream;
    // Each bulk read is capped at 100 bytes, so readLine must join lines that span chunk
    // boundaries.
    engine.currentStream = new InputStream() {
      public int read() throws IOException { return stream.read(); }
      public int read(byte[] b, int off, int len) throws IOException { return stream.read(b, off, Math.min(len, 100)); }
    };
    // The same file read through the class path gives the expected lines.
    BufferedReader expected = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/lang02.txt")));
    for (String line = expected.readLine(); line != null; line = expected.readLine())
      assertEquals(line, engine.readLine());
    engine.releaseBuffers();
    // A missing file yields an empty string rather than an exception.
    assertEquals("", engine.wrapLines("/lang09.txt", 0, 1, new String[100], 0, 320));
  }
}
