import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MainMenuTest {
   static short selection() {
      return GameCanvas.menuSelection[GameCanvas.mainMenuId];
   }

   @Test
   public void keysMoveWrapSkipDisabledScrollAndEnter() {
      Phone.start();
      Phone.toMainMenu();
      // Continue (1) and Levels (2) are disabled before any game
      assertFalse(GameCanvas.menuItemEnabled[12][1] || GameCanvas.menuItemEnabled[12][2]);
      Phone.press(Phone.DOWN);
      assertEquals(3, selection());
      Phone.press('2', '2');
      assertEquals(9, selection());
      Phone.press('8');
      assertEquals(0, selection());
      Phone.press(Phone.UP, Phone.UP);
      assertEquals(8, selection());
      // the long item scrolls out to the left and comes back in from the right
      Phone.waitFor(() -> GameCanvas.scrollX < -150);
      Phone.waitFor(() -> GameCanvas.scrollX > 0);
      Phone.press(Phone.UP, Phone.UP, Phone.UP);
      assertEquals(5, selection());
      Phone.press(Phone.FIRE);
      Phone.waitMenu(5);
      Phone.press(Phone.SOFT2);
      Phone.waitMenu(GameCanvas.mainMenuId);
      Phone.paint();
   }
}
