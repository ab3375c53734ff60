/*
 * Walks the help pages, the controls picture, the about screen and an empty score table, going
 * back with SOFT2 each time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InfoScreensTest {
   @Test
   public void helpControlsAboutAndHighScores() {
      Phone.start();
      Phone.toMainMenu();
      Phone.choose(10);
      Phone.waitMenu(10);
      Phone.press(Phone.FIRE);
      Phone.waitMenu(15);
      Phone.paint();
      Phone.press(Phone.SOFT2);
      Phone.waitMenu(10);
      Phone.press(Phone.DOWN, Phone.FIRE);
      Phone.waitMenu(27);
      Phone.press(Phone.FIRE);
      Phone.waitMenu(7);
      int[] screen = Phone.paint();
      // Each grey must appear on the painted screen as part of the key picture.
      for (int grey : new int[]{0x969696, 0xaaaaaa, 0xbebebe, 0xd2d2d2}) {
         assertTrue("key picture " + Integer.toHexString(grey), Phone.shows(screen, grey));
      }
      Phone.press(Phone.SOFT2);
      Phone.waitMenu(27);
      Phone.press(Phone.SOFT2);
      Phone.waitMenu(10);
      Phone.press(Phone.SOFT2);
      Phone.waitMenu(12);
      Phone.choose(6);
      Phone.waitMenu(6);
      assertEquals("BPGAME", GameCanvas.appName);
      assertEquals(": 1.0.0 ", GameCanvas.versionText);
      assertTrue(Phone.shows(Phone.paint(), 0xffffff));
      Phone.press(Phone.SOFT2);
      Phone.waitMenu(12);
      // with no score yet the table offers nothing to send
      Phone.choose(8);
      Phone.waitMenu(8);
      // With no score yet, the table's first item has action -1.
      assertEquals(-1, GameCanvas.menuItemActions[8][0]);
      Phone.paint();
      Phone.press(Phone.FIRE, Phone.SOFT2);
      Phone.waitMenu(12);
   }
}
