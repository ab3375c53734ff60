import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
   @Test
   public void introImagesSplashAndLoadingLeadToTheMenus() {
      Phone.start();
      assertEquals(4, GameCanvas.introImages.length);
      assertTrue(GameCanvas.hasSplash);
      // stage 0 shows images 0 and 1, stage 1 is skipped, stage 3 runs the animation
      Phone.waitFor(() -> GameCanvas.introStage == 2);
      Phone.waitFor(() -> GameCanvas.introStage == 3 && GameCanvas.splashFrame > 0);
      Phone.paint();
      Phone.waitFor(() -> GameCanvas.introStage == 4);
      // the first start stops the loading at the language list
      Phone.waitMenu(2);
      assertNull(GameCanvas.introImages);
      Phone.press(Phone.FIRE);
      Phone.waitFor(() -> GameCanvas.gameState == 3 && GameCanvas.loadingDots.length() > 1);
      assertTrue(Phone.shows(Phone.paint(), 0xffffff));
      Phone.waitMenu(1);
      assertEquals(16, GameCanvas.animFrame);
      assertTrue(GameEngine.spriteSheets[6].frames.length > 9);
   }
}
