/*
 * Walks the play-mode menu (state 8), the track row of the single race (state 14), boat buying
 * (state 9) and garage upgrades (state 5). Each step checks the money and stats the screens
 * change. A separate check loads a palette image with a replacement palette.
 */
package TelneTia;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ShopTest
{
  @BeforeClass
  public static void startGame() throws Exception
  {
    GameHarness.start();
  }

  /**
   * Up presses from the default mode row: 0 gives the three-race mode, 1 the single race on state
   * 14, and 2 the nine-race mode.
   */
  static void chooseMode(int upPresses) throws Exception
  {
    GameHarness.toMainMenu();
    GameHarness.press(-5);
    GameHarness.waitState(8);
    for (int i = 0; i < upPresses; i++)
      GameHarness.press(-1);
    GameHarness.press(-5);
  }

  @Test
  public void eachModeRowLeadsToItsScreenWithItsRacesAndMoney() throws Exception
  {
    RaceScene game = GameHarness.game();
    chooseMode(2);
    GameHarness.waitState(9);
    assertEquals(9, game.raceCount);
    assertEquals(850, game.racerMoney[1]);
    chooseMode(1);
    GameHarness.waitState(14);
    assertEquals(1, game.raceCount);
    assertEquals(1650, game.racerMoney[1]);
    chooseMode(0);
    GameHarness.waitState(9);
    assertEquals(3, game.raceCount);
    GameHarness.toMainMenu();
    GameHarness.press(-5);
    GameHarness.waitState(8);
    // One down from the default row, then fire, leads back to the main menu.
    GameHarness.press(-2);
    GameHarness.press(-5);
    GameHarness.waitState(2);
  }

  @Test
  public void theTrackRowStepsThroughTheTracks() throws Exception
  {
    chooseMode(1);
    GameHarness.waitState(14);
    RaceScene game = GameHarness.game();
    final int track = game.stageNumber;
    GameHarness.press(-5);
    GameHarness.waitFor(new GameHarness.Condition() {
      // The label shows stageNumber plus 1, so after stepping from track to track + 1 it ends in
      // track + 2.
      boolean met() { return GameHarness.game().menuItems[1].endsWith(" " + (track + 2)); }
    }, 5000);
    assertEquals(track + 1, game.stageNumber);
    assertEquals(14, GameHarness.canvas().state);
  }

  @Test
  public void buyingABoatTakesItsPriceAndTheGarageSellsUpgradesOnlyForTheMoney() throws Exception
  {
    chooseMode(1);
    GameHarness.waitState(14);
    GameHarness.press(-2);
    GameHarness.press(-5);
    GameHarness.waitState(9);
    final RaceScene game = GameHarness.game();
    GameHarness.waitFor(new GameHarness.Condition() { boolean met() { return game.cameraEaseShift == 0; } }, 10000);
    // Right moves the shop to the second boat, racer 2.
    GameHarness.press(-4);
    assertEquals(1, game.shopCursor);
    int price = 0;
    for (int i = 0; i < 4; i++)
      price += game.getStatPrice(i) * game.racerUpgrades[2][i];
    GameHarness.press(-5);
    assertEquals(2, game.playerRacer);
    assertEquals(1650 - price, game.racerMoney[2]);
    GameHarness.waitState(5);

    int money = game.racerMoney[2];
    int stat = game.racerUpgrades[2][0];
    int cost = game.getStatPrice(0);
    // Fire in the garage buys one level of the first stat.
    GameHarness.press(-5);
    assertEquals(stat + 1, game.racerUpgrades[2][0]);
    assertEquals(money - cost, game.racerMoney[2]);

    // With one coin short of the price, the purchase must change neither the stat nor the money.
    game.racerMoney[2] = (short) (cost - 1);
    GameHarness.press(-5);
    assertEquals(stat + 1, game.racerUpgrades[2][0]);
    assertEquals(cost - 1, game.racerMoney[2]);
  }

  @Test
  public void aPictureWithMoreThan42ColoursTakesThePaletteTintToo() throws Exception
  {
    byte[] red = new byte[96];
    // Only the first entry of the replacement palette is set, to full red. The picture's top-left
    // pixel must then come out pure red.
    red[0] = (byte) 255;
    Image image = GameHarness.game().engine.loadPaletteImage("/palette64", red, true, false);
    int[] pixel = new int[1];
    image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
    assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
  }
}
