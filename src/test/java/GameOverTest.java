import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest {
   // A key in the name entry, after a frame with no key held, as a player's hand leaves.
   static void type(int key) {
      Phone.waitFor(() -> GameCanvas.repeatCount == 0);
      Phone.press(key);
   }

   @Test
   public void rankingScoresAreNamedAndTheRestGoToTheTable() {
      Phone.start();
      Phone.toMainMenu();
      // the first row
      Phone.gameOver(1);
      Phone.waitMenu(GameEngine.NAME_MENU);
      assertEquals(GameCanvas.heroName.toString(), GameCanvas.inputText.toString());
      assertEquals(0, GameEngine.newScoreIndex);
      assertEquals(10, GameEngine.scoreValue);
      Phone.paint();
      // a long clear empties the name, and an empty name is refused
      Phone.hold(Phone.CLEAR);
      Phone.waitFor(() -> GameCanvas.inputText.length() == 0);
      Phone.release(Phone.CLEAR);
      type(Phone.FIRE);
      assertEquals(GameEngine.NAME_MENU, GameCanvas.currentMenu);
      type('2');
      Phone.waitFor(() -> GameCanvas.lastKey == 0);
      type('2');
      type('2');
      assertEquals("AB", GameCanvas.inputText.toString());
      Phone.press(Phone.FIRE);
      Phone.waitMenu(22);
      assertEquals("AB", GameEngine.playerNames[0].toString());
      Phone.press(Phone.SOFT2);
      Phone.waitMenu(18);
      Phone.paint();
      Phone.press(Phone.FIRE);
      Phone.waitMenu(12);
      // a middle row, after the equal score: the rows below move down
      GameEngine.playerScores = new int[]{40, 30, 20, 10, 5};
      for (int row = 0; row < 5; row++) {
         GameEngine.playerNames[row] = new StringBuffer("P" + row);
      }
      Phone.gameOver(2);
      Phone.waitMenu(GameEngine.NAME_MENU);
      assertEquals(3, GameEngine.newScoreIndex);
      assertEquals("AB", GameCanvas.inputText.toString());
      Phone.press(Phone.FIRE);
      Phone.waitMenu(18);
      assertArrayEquals(new int[]{40, 30, 20, 20, 10}, GameEngine.playerScores);
      assertEquals("AB", GameEngine.playerNames[3].toString());
      assertEquals("P3", GameEngine.playerNames[4].toString());
      Phone.press(Phone.FIRE);
      Phone.waitMenu(12);
      // no row
      Phone.gameOver(0);
      Phone.waitMenu(18);
      assertArrayEquals(new int[]{40, 30, 20, 20, 10}, GameEngine.playerScores);
   }
}
