/*
 * Checks the first start: a two-entry language list with Polski second, then a Polish sound
 * question asked without music, then the main menu with full volume and track 0 playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class FirstStartTest {
   @Test
   public void languageListThenSoundQuestionThenMainMenu() {
      Phone.start();
      Phone.waitMenu(2);
      assertEquals(2, GameCanvas.menuItemCount[GameCanvas.firstLanguageMenuId]);
      assertEquals("Polski", TextRenderer.getLine(GameCanvas.menuItemIds[GameCanvas.firstLanguageMenuId][1], 0));
      // DOWN selects the second language, and FIRE confirms it.
      Phone.press(Phone.DOWN, Phone.FIRE);
      Phone.waitMenu(1);
      assertEquals(1, GameCanvas.savedLanguage);
      assertEquals("Włączyć dźwięk?", TextRenderer.getLine(5, 0));
      assertEquals(-1, GameCanvas.currentMusicId);
      Phone.press(Phone.FIRE);
      Phone.waitMenu(GameCanvas.mainMenuId);
      assertEquals(GameCanvas.maxVolume, GameCanvas.volume);
      assertEquals(0, GameCanvas.currentMusicId);
      assertEquals(Player.STARTED, GameCanvas.musicPlayer.getState());
   }
}
