/*
 * Checks that menu item 107 opens menu 11 silent and showing the selected link's image, and that
 * SOFT2 there destroys the MIDlet without requesting any URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitBackTest {
   @Test
   public void exitShowsTheAdvertWithoutMusicAndBackEndsTheGame() {
      Phone.start();
      Phone.toMainMenu();
      Phone.choose(107);
      Phone.waitMenu(11);
      assertEquals(-1, GameCanvas.currentMusicId);
      MoreGamesTest.shows(GameCanvas.selectedLink);
      Phone.press(Phone.SOFT2);
      MoreGamesTest.destroyed();
      assertFalse(Phone.output.toString().contains(MoreGamesTest.requested("")));
   }
}
