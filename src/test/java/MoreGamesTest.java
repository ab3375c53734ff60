/*
 * Checks the link screen: RIGHT and LEFT step through the three links, wrapping at both ends, and
 * FIRE destroys the MIDlet and requests the chosen link.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoreGamesTest {
   // The colours of the three placeholder images of /mg.
   static final int[] IMAGES = {0xb45a1e, 0x1e9696, 0x961e96};

   static void shows(int link) {
      assertEquals(link, GameCanvas.selectedLink);
      // Each link is told apart by the main colour of its image on the painted screen.
      assertTrue(Phone.shows(Phone.paint(), IMAGES[link]));
   }

   // The MIDlet is destroyed: its loop has ended, the music stopped and the resources released.
   static void destroyed() {
      // The game thread has ended, the music and its id are cleared and the menu data is gone.
      Phone.waitFor(() -> !GameCanvas.gameThread.isAlive());
      assertNull(GameCanvas.musicPlayer);
      assertEquals(-1, GameCanvas.currentMusicId);
      assertNull(GameCanvas.menuType);
      assertNull(GameCanvas.gameData);
   }

   static String requested(String link) {
      return "MIDlet requests that the device handle the following URL: " + link;
   }

   @Test
   public void leftAndRightChooseALinkAndFireLeavesToIt() {
      Phone.start();
      Phone.toMainMenu();
      Phone.choose(9);
      Phone.waitMenu(9);
      assertEquals(3, GameCanvas.linkCount);
      shows(0);
      Phone.press(Phone.RIGHT);
      shows(1);
      // Two steps from link 1 wrap round to link 0.
      Phone.press(Phone.RIGHT, Phone.RIGHT);
      shows(0);
      // LEFT from link 0 wraps to the last link.
      Phone.press(Phone.LEFT);
      shows(2);
      Phone.press(Phone.FIRE);
      destroyed();
      assertTrue(Phone.output.toString().contains(requested("HTTP://WAP.GAMES.EXAMPLE/PUZZLE")));
   }
}
