/*
 * Starts a new game from the main menu and checks the intro's message, music and unlocked level,
 * then fires into play, strikes one monster for 10 points and waits for an unstruck one to cost a
 * life.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
   @Test
   public void strikesInTheLaneScoreAndMonstersThatGetThroughCostLives() {
      Phone.start();
      Phone.toMainMenu();
      Phone.choose(108);
      Phone.waitFor(() -> GameCanvas.gameState == 1 && GameEngine.state == 9);
      assertEquals(GameEngine.LEVEL_TEXT, GameEngine.message);
      assertEquals(1, GameCanvas.currentMusicId);
      assertEquals(0, GameEngine.unlockedLevel);
      Phone.paint();
      Phone.press(Phone.FIRE);
      Phone.waitFor(() -> GameEngine.monsterCount > 0);
      Phone.strike();
      assertEquals(10, GameEngine.score);
      assertEquals(3, GameEngine.lives);
      Phone.waitFor(() -> GameEngine.lives == 2);
      assertEquals(10, GameEngine.score);
      Phone.paint();
   }
}
