/*
 * Checks that covering the game's canvas with another one stops and drops the music, and that
 * after it is shown again the music stays off until the first key.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class HideShowTest {
   @Test
   public void hidingStopsTheMusicAndTheFirstKeyRestartsIt() {
      Phone.start();
      Phone.toMainMenu();
      assertEquals(0, GameCanvas.currentMusicId);
      Display display = Display.getDisplay(GameCanvas.midlet);
      display.setCurrent(new Canvas() {
         protected void paint(Graphics g) {
         }
      });
      // Waits until the canvas is hidden and the player has been dropped.
      Phone.waitFor(() -> !GameCanvas.canvasInstance.isShown() && GameCanvas.musicPlayer == null);
      assertEquals(-1, GameCanvas.currentMusicId);
      display.setCurrent(GameCanvas.canvasInstance);
      Phone.waitMenu(12);
      assertEquals(-1, GameCanvas.currentMusicId);
      Phone.press(Phone.DOWN);
      assertEquals(0, GameCanvas.currentMusicId);
   }
}
