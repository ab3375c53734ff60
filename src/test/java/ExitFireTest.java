/*
 * Checks that FIRE on menu 11, reached through item 107, destroys the MIDlet and requests the
 * selected entry of GameCanvas.wapLinks.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitFireTest {
   @Test
   public void fireOnTheExitAdvertEndsTheGameAndRequestsItsLink() {
      Phone.start();
      Phone.toMainMenu();
      Phone.choose(107);
      Phone.waitMenu(11);
      String link = GameCanvas.wapLinks[GameCanvas.selectedLink];
      Phone.press(Phone.FIRE);
      MoreGamesTest.destroyed();
      assertTrue(Phone.output.toString().contains(MoreGamesTest.requested(link)));
   }
}
