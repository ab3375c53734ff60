/*
 * Opens the options menu (action 5) and drives it by keys: volume wraps through 0 to 5 with music
 * stopped at 0, the hints item toggles, and the last item returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
   @Test
   public void volumeCyclesHintsToggleAndBackReturns() {
      Phone.start();
      Phone.toMainMenu();
      Phone.choose(5);
      Phone.waitMenu(5);
      assertEquals(5, GameCanvas.volume);
      Phone.press(Phone.FIRE);
      assertEquals(0, GameCanvas.volume);
      assertEquals(-1, GameCanvas.currentMusicId);
      Phone.paint();
      Phone.press(Phone.RIGHT);
      assertEquals(1, GameCanvas.volume);
      assertEquals(0, GameCanvas.currentMusicId);
      // From 1, the first LEFT gives 0 and the second wraps round to 5.
      Phone.press(Phone.LEFT, Phone.LEFT);
      assertEquals(5, GameCanvas.volume);
      Phone.paint();
      Phone.press(Phone.DOWN, Phone.FIRE);
      assertFalse(GameEngine.hintsOn);
      Phone.press(Phone.RIGHT);
      assertTrue(GameEngine.hintsOn);
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
      Phone.waitMenu(GameCanvas.mainMenuId);
   }
}
