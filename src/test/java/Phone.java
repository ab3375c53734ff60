import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode, with the device descriptor and the JAD that
 * the start command uses and a record store on files, and presses its keys. GameCanvas keeps one
 * press per frame, so each press and release waits until the game thread has taken it.
 */
public final class Phone {
   static final int FIRE = -20, SOFT1 = -21, SOFT2 = -22, UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, CLEAR = -8;
   static final ByteArrayOutputStream output = new ByteArrayOutputStream();

   static void start() {
      try {
         if (!Boolean.getBoolean("second.start")) {
            System.setProperty("user.home", Files.createTempDirectory(Files.createDirectories(Paths.get("target/home")), "phone").toString());
         }
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
      PrintStream console = System.out;
      System.setOut(new PrintStream(new java.io.OutputStream() {
         public synchronized void write(int b) {
            output.write(b);
            console.write(b);
         }
      }, true));
      Headless.main(new String[]{"--rms", "file", "--device", "bpgame/device.xml", "--propertiesjad", "target/BPGame.jad", "--appclassloader", "system", "BPGameMIDlet"});
      waitFor(() -> GameCanvas.canvasInstance != null);
   }

   /**
    * Runs a static method of the test in a new JVM on this one's record store: the game's next
    * start.
    */
   static void secondStart(Class<?> test, String method) throws Exception {
      Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
            "-Djava.awt.headless=true", "-Djdk.net.hosts.file=stubs/hosts", "-Duser.home=" + System.getProperty("user.home"), "-Dsecond.start=true",
            "Phone", test.getName(), method).inheritIO().start();
      assertEquals("the test of the second start", 0, child.waitFor());
   }

   public static void main(String[] args) {
      try {
         Class.forName(args[0]).getMethod(args[1]).invoke(null);
         System.exit(0);
      } catch (Throwable failure) {
         failure.printStackTrace();
         System.exit(1);
      }
   }

   static void waitFor(BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 60000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            fail("timed out; gameState " + GameCanvas.gameState + ", menu " + GameCanvas.currentMenu + ", engine state " + GameEngine.state);
         }
         pause();
      }
   }

   static void pause() {
      try {
         Thread.sleep(5);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   // The menu has had a whole frame, so a key is no longer dropped by the loading that led to it.
   static void waitMenu(int menu) {
      waitFor(() -> GameCanvas.gameState == 0 && GameCanvas.currentMenu == menu);
      long frame = GameCanvas.blinkCounter;
      waitFor(() -> GameCanvas.blinkCounter > frame + 1);
   }

   static long pressedFrame;

   static void hold(int key) {
      waitFor(() -> !GameCanvas.keyPressedFlag);
      pressedFrame = GameCanvas.blinkCounter;
      GameCanvas.canvasInstance.keyPressed(key);
      waitFor(() -> !GameCanvas.keyPressedFlag);
   }

   // In a menu the key stays down for a second frame, as a player's does: lists move on that one.
   static void release(int key) {
      if (GameCanvas.gameState == 0) {
         waitFor(() -> GameCanvas.blinkCounter > pressedFrame + 1);
      }
      GameCanvas.canvasInstance.keyReleased(key);
      // A press that ended the game's loop leaves no one to take the release.
      waitFor(() -> !GameCanvas.keyReleasedFlag || !GameCanvas.running);
   }

   static void press(int... keys) {
      for (int key : keys) {
         hold(key);
         release(key);
      }
   }

   /**
    * From the start to the main menu: English on the first start, then sound on.
    */
   static void toMainMenu() {
      waitFor(() -> GameCanvas.gameState == 0);
      if (GameCanvas.currentMenu == GameCanvas.firstLanguageMenuId) {
         waitMenu(GameCanvas.firstLanguageMenuId);
         press(FIRE);
      }
      waitMenu(GameCanvas.startMenuId);
      press(FIRE);
      waitMenu(GameCanvas.mainMenuId);
   }

   // Moves down a list to the item with this action and fires it.
   static void choose(int action) {
      int menu = GameCanvas.currentMenu;
      while (GameCanvas.menuItemActions[menu][GameCanvas.menuSelection[menu]] != action) {
         press(DOWN);
      }
      press(FIRE);
   }

   // Paints the canvas as the phone would and returns its pixels. A menu is drawn only while
   // repaintNeeded is set, which the emulator's own painting may take first: then it paints again.
   static int[] paint() {
      int[] pixels = new int[240 * 299];
      do {
         Image image = Image.createImage(240, 299);
         GameCanvas.repaintNeeded = true;
         GameCanvas.canvasInstance.paint(image.getGraphics());
         image.getRGB(pixels, 0, 240, 0, 0, 240, 299);
      } while ((pixels[0] & 0xffffff) == 0xffffff);
      return pixels;
   }

   static boolean shows(int[] pixels, int rgb) {
      for (int pixel : pixels) {
         if ((pixel & 0xffffff) == rgb) {
            return true;
         }
      }
      return false;
   }

   /**
    * New game from the main menu, past the level's intro.
    */
   static void newGame() {
      choose(108);
      waitFor(() -> GameCanvas.gameState == 1 && GameEngine.state == 9);
      press(FIRE);
      waitFor(() -> GameEngine.state == 1);
   }

   /**
    * A new game that ends when the monsters have taken all lives, after this many strikes.
    */
   static void gameOver(int kills) {
      newGame();
      for (int kill = 0; kill < kills; kill++) {
         strike();
      }
      waitFor(() -> GameEngine.state == 9 && GameEngine.message == GameEngine.GAME_OVER_TEXT);
      assertEquals(0, GameEngine.lives);
      assertEquals(-1, GameEngine.progress);
      press(FIRE);
   }

   /**
    * Follows the lowest monster into its lane and strikes it once it is within reach.
    */
   static void strike() {
      int kills = GameEngine.kills;
      while (GameEngine.kills == kills && GameEngine.state == 1) {
         int lowest = -1;
         for (int i = 0; i < GameEngine.monsterCount; i++) {
            if (lowest < 0 || GameEngine.monsterY[i] > GameEngine.monsterY[lowest]) {
               lowest = i;
            }
         }
         if (lowest >= 0 && GameEngine.monsterLane[lowest] != GameEngine.heroLane) {
            press(GameEngine.heroLane < GameEngine.monsterLane[lowest] ? RIGHT : LEFT);
         } else if (lowest >= 0 && GameEngine.monsterY[lowest] >= GameEngine.HERO_Y - GameEngine.REACH) {
            press(FIRE);
         } else {
            pause();
         }
      }
   }
}
