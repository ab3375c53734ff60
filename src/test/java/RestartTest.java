/*
 * Changes language, volume and hints and puts a name and score in the table, then runs the game
 * again in a new JVM on the same record store and checks that each of these comes back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class RestartTest {
   @Test
   public void languageVolumeHintsAndTableComeBack() throws Exception {
      Phone.start();
      Phone.toMainMenu();
      Phone.choose(5);
      Phone.waitMenu(5);
      Phone.choose(3);
      Phone.waitMenu(3);
      // DOWN then FIRE picks the next language in menu 3, which reloads the texts while gameState
      // is 4.
      Phone.press(Phone.DOWN, Phone.FIRE);
      // the reload screen keeps the loading text of the language it leaves
      Phone.waitFor(() -> GameCanvas.gameState == 4);
      assertEquals("Loading, please wait", GameCanvas.loadingLines[0].toString());
      Phone.paint();
      Phone.waitMenu(5);
      assertEquals("Głośność", TextRenderer.getLine(20, 0));
      // Two UPs return to the volume item, and two LEFTs lower the volume from 5 to 3.
      Phone.press(Phone.UP, Phone.UP, Phone.LEFT, Phone.LEFT);
      GameEngine.playerNames[0] = new StringBuffer("ANNA");
      GameEngine.playerScores[0] = 70;
      Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
      Phone.waitMenu(12);
      Phone.secondStart(RestartTest.class, "afterRestart");
   }

   // the next start, in a new JVM
   public static void afterRestart() {
      Phone.start();
      // With a language stored, the start leads to the sound question, menu 1, without the
      // language list.
      Phone.waitMenu(1);
      assertEquals("Włączyć dźwięk?", TextRenderer.getLine(5, 0));
      assertEquals(3, GameCanvas.volume);
      assertFalse(GameEngine.hintsOn);
      assertEquals("ANNA", GameEngine.playerNames[0].toString());
      assertEquals(70, GameEngine.playerScores[0]);
      // back at the sound question turns the sound off
      Phone.press(Phone.SOFT2);
      Phone.waitMenu(12);
      assertEquals(0, GameCanvas.volume);
      assertEquals(-1, GameCanvas.currentMusicId);
   }
}
