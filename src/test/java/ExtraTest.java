/*
 * Plays the extra level across two starts: the first stores the full unlock through the game's own
 * save, and the second starts level 12 from menu item 151 and plays it to the end.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExtraTest {
   @Test
   public void extraLevelIsLockedUntilAllTwelveAreDone() throws Exception {
      Phone.start();
      Phone.toMainMenu();
      Phone.choose(151);
      Phone.waitMenu(21);
      Phone.press(Phone.FIRE);
      Phone.waitMenu(12);
      // all twelve done, kept by the game's own save
      GameEngine.unlockedLevel = 100;
      GameCanvas.saveGame();
      Phone.secondStart(ExtraTest.class, "extraLevelEndsWithTheEnding");
   }

   // the next start, in a new JVM
   public static void extraLevelEndsWithTheEnding() {
      Phone.start();
      Phone.toMainMenu();
      Phone.choose(151);
      Phone.waitFor(() -> GameCanvas.gameState == 1 && GameEngine.state == 9);
      assertEquals(12, GameEngine.level);
      Phone.press(Phone.FIRE);
      // Level 12 needs 5 + 12 kills.
      for (int kill = 0; kill < 17; kill++) {
         Phone.strike();
      }
      Phone.waitFor(() -> GameEngine.state == 9 && GameEngine.message == GameEngine.ENDING_TEXT);
      Phone.paint();
      Phone.press(Phone.FIRE);
      Phone.waitMenu(GameEngine.NAME_MENU);
      // Each kill at level 12 is worth 10 * 13 = 130, so the run ends with 2210.
      assertEquals(17 * 130, GameEngine.scoreValue);
   }
}
