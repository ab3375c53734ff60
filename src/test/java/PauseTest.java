/*
 * Plays a level, opens the pause menu with SOFT1 and checks that the level holds still under it,
 * that after resuming the next key only lets play go on, and that hiding the canvas brings up the
 * pause menu during play but not in a level's intro. hideAndShow swaps in an empty canvas and
 * back, waiting each time until isShown follows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class PauseTest {
   static void hideAndShow() {
      Display display = Display.getDisplay(GameCanvas.midlet);
      display.setCurrent(new Canvas() {
         protected void paint(Graphics g) {
         }
      });
      Phone.waitFor(() -> !GameCanvas.canvasInstance.isShown());
      display.setCurrent(GameCanvas.canvasInstance);
      Phone.waitFor(() -> GameCanvas.canvasInstance.isShown());
   }

   @Test
   public void pauseMenuHoldsTheLevelAndHidingPausesOnlyDuringPlay() {
      Phone.start();
      Phone.toMainMenu();
      Phone.newGame();
      // Monster 0 must have moved past 60 first, so that a later change in its y shows the level
      // has gone on.
      Phone.waitFor(() -> GameEngine.monsterY[0] > 60);
      Phone.press(Phone.SOFT1);
      Phone.waitMenu(4);
      int y = GameEngine.monsterY[0];
      // the level shows under the pause menu and holds still
      assertTrue(Phone.shows(Phone.paint(), 0x28aa3c));
      Phone.waitMenu(4);
      assertEquals(y, GameEngine.monsterY[0]);
      assertEquals(0, GameCanvas.currentMusicId);
      Phone.press(Phone.FIRE);
      assertEquals(1, GameCanvas.gameState);
      assertTrue(GameEngine.menuActive);
      assertEquals(1, GameCanvas.currentMusicId);
      assertEquals(y, GameEngine.monsterY[0]);
      // the first key only lets the level go on
      Phone.press(Phone.LEFT, Phone.SOFT2);
      Phone.waitMenu(4);
      // A second SOFT2 resumes as FIRE did, and menuActive again stays set until the next key.
      Phone.press(Phone.SOFT2);
      assertEquals(1, GameCanvas.gameState);
      assertTrue(GameEngine.menuActive);
      Phone.press(Phone.LEFT);
      assertFalse(GameEngine.menuActive);
      Phone.waitFor(() -> GameEngine.monsterY[0] != y);
      // Hidden during play, the game comes back showing menu 4.
      hideAndShow();
      Phone.waitMenu(4);
      // main menu ends the level; in the next level's intro hiding keeps the game
      Phone.choose(12);
      Phone.waitMenu(12);
      assertEquals(-1, GameEngine.state);
      Phone.choose(108);
      Phone.waitFor(() -> GameCanvas.gameState == 1 && GameEngine.state == 9);
      // a menu over the intro leaves out its message box, and resume brings it back
      assertTrue(Phone.shows(Phone.paint(), 0x08080c));
      Phone.press(Phone.SOFT1);
      Phone.waitMenu(4);
      assertFalse(Phone.shows(Phone.paint(), 0x08080c));
      Phone.press(Phone.FIRE);
      assertEquals(9, GameEngine.state);
      assertTrue(Phone.shows(Phone.paint(), 0x08080c));
      hideAndShow();
      assertEquals(1, GameCanvas.gameState);
      // The intro is still up after hiding, so these keys reach it and lead on to play, state 1.
      Phone.press(Phone.FIRE, Phone.FIRE);
      Phone.waitFor(() -> GameEngine.state == 1);
   }
}
