/*
 * Plays levels 0 and 1 to check the rising kill count, the saved progress and unlocks, the enabled
 * menu items and a fresh score from the level list, then checks Continue on a second start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelsTest {
   @Test
   public void levelsNeedMoreKillsAndUnlockTheLevelList() throws Exception {
      Phone.start();
      Phone.toMainMenu();
      Phone.newGame();
      for (int kill = 0; kill < 5; kill++) {
         Phone.strike();
      }
      Phone.waitFor(() -> GameEngine.state == 9 && GameEngine.message == GameEngine.DONE_TEXT);
      assertEquals(1, GameEngine.progress);
      assertEquals(1, GameEngine.unlockedLevel);
      Phone.paint();
      Phone.press(Phone.FIRE);
      Phone.waitFor(() -> GameEngine.level == 1 && GameEngine.state == 9 && GameEngine.message == GameEngine.LEVEL_TEXT);
      Phone.press(Phone.FIRE);
      for (int kill = 0; kill < 5; kill++) {
         Phone.strike();
      }
      // Level 1 needs 6 kills, so after 5 it is still in play.
      assertEquals(1, GameEngine.state);
      Phone.strike();
      Phone.waitFor(() -> GameEngine.state == 9 && GameEngine.message == GameEngine.DONE_TEXT);
      assertEquals(2, GameEngine.progress);
      assertEquals(2, GameEngine.unlockedLevel);
      Phone.press(Phone.SOFT1);
      Phone.waitMenu(4);
      Phone.choose(12);
      Phone.waitMenu(12);
      assertTrue(GameCanvas.menuItemEnabled[12][1] && GameCanvas.menuItemEnabled[12][2]);
      Phone.choose(13);
      Phone.waitMenu(13);
      boolean[] enabled = new boolean[12];
      enabled[0] = enabled[1] = enabled[2] = true;
      // Only levels 0 to 2 are enabled, as unlockedLevel is 2.
      assertArrayEquals(enabled, GameCanvas.menuItemEnabled[13]);
      // a level from the list starts with a fresh score
      Phone.press(Phone.DOWN, Phone.FIRE);
      // The second list entry starts level 1.
      Phone.waitFor(() -> GameCanvas.gameState == 1 && GameEngine.level == 1);
      assertEquals(0, GameEngine.score);
      Phone.secondStart(LevelsTest.class, "continueResumesTheSavedLevel");
   }

   // the next start, in a new JVM
   public static void continueResumesTheSavedLevel() {
      Phone.start();
      Phone.toMainMenu();
      Phone.choose(109);
      Phone.waitFor(() -> GameCanvas.gameState == 1 && GameEngine.state == 9);
      assertEquals(2, GameEngine.level);
      // Five kills at 10 on level 0 and six at 20 on level 1 give 170.
      assertEquals(5 * 10 + 6 * 20, GameEngine.score);
      assertEquals(GameEngine.runLives, GameEngine.lives);
   }
}
