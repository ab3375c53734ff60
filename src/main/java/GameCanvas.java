/*
 * Runs a full-screen game canvas whose background thread ticks about every 100 ms and steps a
 * state machine through splash screens, data loading, the menus, play and a language reload. Key
 * callbacks only latch a pressed or released flag with the key code, and the loop thread later
 * maps the code and sends it to the menu logic or to GameEngine. Menus are read from the "mu" data
 * into parallel static arrays indexed by menu id, and those arrays drive input handling, scrolling
 * and drawing. Settings, the hero name and engine state are saved to a single record store record,
 * and menu music is played from MIDI resources.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static and shared by the loop thread and the system's UI callbacks;
 * needsUpdate and the upload thread handles are the only instance fields, and canvasInstance holds
 * the one instance for static helpers.
 */
public final class GameCanvas extends Canvas {
   // 0 menu, 1 in game, 2 splash screens, 3 loading, 4 reloading after a language change, -1 stopped
   public static int gameState = 2;
   /**
    * Top of the volume range; volume runs from 0 to this value, and volume items cycle through it.
    */
   public static byte maxVolume = 5;
   /**
    * Music loudness step; 0 means muted, and playMidi sets the player level to 20 times this
    * value, so 5 gives 100.
    */
   public static byte volume = 0;
   public static boolean soundOn = true;
   /**
    * Animated dots on the loading and reload screens; one dot is added per paint and the buffer is
    * emptied when it reaches six characters.
    */
   public static StringBuffer loadingDots = new StringBuffer();
   /**
    * Counts menu frames; bit 4 drives the blinking text cursor, so it shows for 4 frames and hides
    * for 4.
    */
   public static long blinkCounter = 0L;
   /**
    * The menu screen is redrawn only while this is set, so any change to menu state must set it.
    */
   public static boolean repaintNeeded = true;
   /**
    * Recomputed on each mapKeyCode call; true only in the menu state on a type 4 menu, where digit
    * keys type characters instead of moving.
    */
   public static boolean textInputMode = false;
   public static short cursorImage;
   public static short iconImage;
   /**
    * Pixel step for free-scrolling menus; it grows by one each menu frame up to 16, so held
    * scrolling speeds up.
    */
   public static short scrollSteps = 0;
   public static boolean upHeld = false;
   public static boolean downHeld = false;
   /**
    * Frames left before a held up or down key moves again; the move happens when it is at or below
    * 0.
    */
   public static int keyRepeatDelay = 0;
   public static short soundOnText;
   public static short soundOffText;
   public static short maxVolumeText;
   public static short sectionCount;
   /**
    * Object counts per background section; menuBackground values index these section arrays.
    */
   public static short[] objectCounts;
   public static short[][] spriteIds;
   public static short[][] spriteX;
   public static short[][] spriteY;
   public static short[][] spriteFlags;
   public static short hotspotCount;
   /**
    * Rectangles in screen pixels; menuArea values index these arrays, which give each menu its
    * drawing area, anchor and item spacing.
    */
   public static short[] hotspotX;
   public static short[] hotspotY;
   public static short[] hotspotWidth;
   public static short[] hotspotHeight;
   public static short[] itemAlignFlags;
   public static short[] itemSpacing;
   public static short pairCount;
   /**
    * Per menuImageIndex entry, the sprites drawn in the bottom-left and bottom-right corners; -1
    * skips that corner.
    */
   public static short[] pairFirstImage;
   public static short[] pairSecondImage;
   public static short menuCount;
   public static short currentMenu;
   public static short scrollX;
   public static short scrollVelocity;
   public static short languageMenuId;
   public static short firstLanguageMenuId;
   public static short startMenuId;
   public static short mainMenuId;
   public static short rootMenuId;
   public static short moreGamesMenuId;
   public static short exitMenuId;
   /**
    * Each menu array is indexed by menu id, and each inner item array has its own length, which
    * can differ from menuItemCount after items are removed.
    */
   public static short[] menuType;
   public static short[] menuStyle;
   public static short[] menuBackground;
   public static short[] menuArea;
   public static short[] menuImageIndex;
   public static short[] menuScrollOffset;
   public static short[] menuContentHeight;
   public static short[] menuSelection;
   public static short[] menuReturnTarget;
   public static short[] menuItemCount;
   public static short[][] menuItemIds;
   public static short[][] menuItemActions;
   public static boolean[][] menuItemEnabled;
   public static StringBuffer heroName = new StringBuffer("GERALT");
   /**
    * Multi-tap letters per key, aligned by index with keyCodes and digitLabels.
    */
   public static final String[] keyCharTable = new String[]{"1@.", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", "0", "@*._-", "@*._-"};
   /**
    * Character key codes for the keys 1 to 9, 0, star and hash, in the same order as keyCharTable.
    */
   public static final int[] keyCodes = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35};
   /**
    * Characters used on a long press, by the same index as keyCharTable.
    */
   public static final String[] digitLabels = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "+", " "};
   public static int maxInputLength = 0;
   /**
    * Mapped code of the key held during text entry; -1000 means no key is held.
    */
   public static int heldKey = -1000;
   public static int repeatCount = 0;
   /**
    * Frames since the last character key was released; at 8 the multi-tap cycle ends and the next
    * press starts a new character.
    */
   public static int idleTicks = 1000;
   public static int lastKey = 0;
   public static StringBuffer inputText = new StringBuffer("");
   public static int cursorPos = 0;
   public static int charCycleIndex = 0;
   public static char currentChar;
   /**
    * False after the canvas was hidden; the next key press then restarts the music once and sets
    * it back to true.
    */
   public static boolean musicPending = true;
   public static Thread gameThread = null;
   public static GameEngine gameData = null;
   public static BPGameMIDlet midlet;
   public static GameCanvas canvasInstance;
   public static int animFrame = 0;
   public static int introStage = 0;
   public static long stageStartTime = 0L;
   public static Image[] introImages;
   public static SpriteAnimation splashAnimation;
   public static boolean hasSplash = false;
   /**
    * Intro stage at which the frame animation plays instead of a still image; initSplash sets it
    * to 0 when there are no still images.
    */
   public static byte splashStage = 3;
   public static int splashFrame = 0;
   public static int splashFrameCount = 0;
   public static int progressOffset = 0;
   public static int introStageCount = 0;
   public static Image[] sprites;
   public static String waitingDots = "";
   /**
    * Chosen language index, or -1 when none has been saved yet, which makes loading show the first
    * language menu.
    */
   public static int savedLanguage = -1;
   public static Image[] moreGamesImages;
   public static boolean hasMoreGames = true;
   /**
    * Up to five upper-cased link strings from the application properties; selectedLink indexes
    * both this array and moreGamesImages.
    */
   public static String[] wapLinks;
   public static boolean quitRequested = false;
   public static int selectedLink = 0;
   public static int linkCount = 0;
   public static String versionText;
   public static String appName;
   public static String vendorName;
   public static boolean running = true;
   /**
    * Set while shown; when the canvas is hidden the loop sees it and runs resumeState once.
    */
   public boolean needsUpdate;
   /**
    * Raw code of the key latched by keyPressed; the release path maps the same code because
    * keyReleased stores none.
    */
   public static int pendingKey = 0;
   public static boolean keyPressedFlag = false;
   public static boolean keyReleasedFlag = false;
   public static Random random = new Random();
   public static int currentMusicId = -1;
   public static Player musicPlayer = null;
   /**
    * Soft and clear keys are compared by absolute value, so devices that report them as 21 or -21
    * map the same way.
    */
   public static final int KEY_LEFT_SOFT = Math.abs(-21);
   public static final int KEY_RIGHT_SOFT = Math.abs(-22);
   public static final int KEY_CLEAR = Math.abs(-8);
   public ServerRequestThread uploadThread;
   private Thread uploadRunner;
   public static String scoreText;
   public static boolean scoreReady = false;
   public static StringBuffer[] loadingLines;
   public static byte loadingFont;

   /**
    * Builds the canvas, loads the splash assets, creates the engine and starts the loop thread,
    * which runs until running is cleared and then destroys the MIDlet.
    */
   public GameCanvas(BPGameMIDlet midlet) {
      this.setFullScreenMode(true);
      versionText = ": " + midlet.getAppProperty("MIDlet-Version") + " ";
      appName = "" + midlet.getAppProperty("MIDlet-Name");
      appName = appName.toUpperCase();
      vendorName = "" + midlet.getAppProperty("MIDlet-Vendor");
      vendorName = vendorName.toUpperCase();
      GameCanvas.midlet = midlet;
      canvasInstance = this;
      // midlet and canvasInstance must be set before this call because initSplash loads resources
      // through both; without splash assets the loop starts directly in the loading state.
      gameState = initSplash() ? 2 : 3;
      gameData = new GameEngine(GameCanvas.midlet);
      gameThread = new Thread() {
         private long lastTime;
         private final GameCanvas canvas;

         {
            this.canvas = GameCanvas.this;
         }

         public final void run() {
            // Backdating by 100 ms makes the first frame's elapsed time about 100 ms, so it sleeps
            // only about 1 ms.
            this.lastTime = System.currentTimeMillis() - 100L;
            this.canvas.needsUpdate = true;
            GameCanvas.stageStartTime = System.currentTimeMillis();

            while(GameCanvas.running) {
               if (this.canvas.isShown()) {
                  // lastTime briefly holds how long the previous frame's work took: 30 ms of work
                  // gives a 70 ms sleep, and anything over 99 ms gives the 1 ms floor.
                  this.lastTime = System.currentTimeMillis() - this.lastTime;

                  // keep a frame period of about 100 ms
                  try {
                     Thread.sleep(100L - this.lastTime > 1L ? 100L - this.lastTime : 1L);
                  } catch (InterruptedException ignored) {
                  }

                  this.lastTime = System.currentTimeMillis();
                  this.canvas.needsUpdate = true;
                  // Loading runs one runLoadingStep call per frame for steps 0 to 15, then shows
                  // the menu. Keys are discarded meanwhile.
                  if (GameCanvas.gameState == 3) {
                     // runLoadingStep may itself switch gameState to 0 during step 0 to show the
                     // first language menu; animFrame then stays at 1 until a language choice puts
                     // the state back to 3.
                     GameCanvas.runLoadingStep(GameCanvas.animFrame);
                     ++GameCanvas.animFrame;
                     if (GameCanvas.animFrame > 15) {
                        GameCanvas.gameState = 0;
                     }

                     GameCanvas.keyPressedFlag = false;
                     GameCanvas.keyReleasedFlag = false;
                  } else if (GameCanvas.gameState == 4) {
                     // Reload steps 0 to 7 run one per frame; after frame 7 the menu returns and
                     // music is restarted in the menu state.
                     GameCanvas.runReloadStep(GameCanvas.animFrame);
                     ++GameCanvas.animFrame;
                     if (GameCanvas.animFrame > 7) {
                        GameCanvas.gameState = 0;
                        GameCanvas.restartMusic();
                     }

                     GameCanvas.keyPressedFlag = false;
                     GameCanvas.keyReleasedFlag = false;
                  } else if (GameCanvas.gameState == 2) {
                     // The last intro stage stays for 4.5 s, the others for 1.5 s, and each
                     // animation frame for 100 ms.
                     int delay = GameCanvas.introStage == GameCanvas.introStageCount - 1 ? 4500 : 1500;
                     if (GameCanvas.introStage == GameCanvas.splashStage && GameCanvas.hasSplash) {
                        delay = 100;
                     }

                     if (System.currentTimeMillis() - GameCanvas.stageStartTime > delay) {
                        if (GameCanvas.introStage == GameCanvas.splashStage && GameCanvas.hasSplash) {
                           // During the animation stage the timer advances frames, and the stage
                           // ends only after the last of splashFrameCount frames.
                           ++GameCanvas.splashFrame;
                           GameCanvas.stageStartTime = System.currentTimeMillis();
                           if (GameCanvas.splashFrame == GameCanvas.splashFrameCount) {
                              ++GameCanvas.introStage;
                              GameCanvas.stageStartTime = System.currentTimeMillis();
                           }
                        } else {
                           ++GameCanvas.introStage;
                           GameCanvas.stageStartTime = System.currentTimeMillis();
                           // Stage 1 is skipped because paint shows intro images 0 and 1 together
                           // for any stage up to 1.
                           if (GameCanvas.introStage == 1) {
                              ++GameCanvas.introStage;
                              GameCanvas.stageStartTime = System.currentTimeMillis();
                           }
                        }
                     }

                     // Once every stage has been shown, loading starts and the intro images are
                     // released, and keys pressed during the intro are dropped.
                     if (GameCanvas.introStage == GameCanvas.introStageCount) {
                        GameCanvas.gameState = 3;
                        GameCanvas.releaseIntroImages();
                        GameCanvas.keyPressedFlag = false;
                        GameCanvas.keyReleasedFlag = false;
                     }
                  } else if (GameCanvas.gameState == 0 || GameCanvas.gameState == 1) {
                     // A press is handled before updateFrame and a release after it, so a quick
                     // tap still gets its press handling in the same tick.
                     if (GameCanvas.keyPressedFlag) {
                        if (!GameCanvas.musicPending) {
                           // Music restarts here only after a hide and show, when musicPending was
                           // cleared, and only if it is not muted and menus 1 and 2 are not
                           // showing.
                           if (GameCanvas.volume > 0 && GameCanvas.currentMenu != 1 && GameCanvas.currentMenu != 2) {
                              GameCanvas.restartMusic();
                           }

                           GameCanvas.musicPending = true;
                        }

                        this.canvas.handleHeldKey();
                        GameCanvas.keyPressedFlag = false;
                     }

                     this.canvas.updateFrame();
                     if (GameCanvas.keyReleasedFlag) {
                        GameCanvas.handleReleasedKey();
                        GameCanvas.keyReleasedFlag = false;
                     }
                  }

                  // After releaseResources or stopGameLoop sets -1 no more repaints are requested,
                  // since the menu arrays may already be cleared.
                  if (GameCanvas.gameState != -1) {
                     this.canvas.repaint();
                  }
               } else {
                  // While hidden, the loop only polls every 500 ms and runs resumeState once per
                  // hide.
                  if (this.canvas.needsUpdate) {
                     this.canvas.resumeState();
                  }

                  try {
                     Thread.sleep(500L);
                  } catch (InterruptedException ignored) {
                  }
               }
            }

            // Reached only after running becomes false, so the MIDlet is shut down from this
            // thread.
            GameCanvas.midlet.destroyApp(true);
            GameCanvas.midlet.notifyDestroyed();
         }
      };
      gameThread.start();
   }

   /**
    * Sets the stopped state first so the loop stops painting, then drops every array, image and
    * the engine so the heap can be collected; the menu code cannot run afterwards.
    */
   public static void releaseResources() {
      gameState = -1;
      int i;
      if (spriteIds != null) {
         for(i = 0; i < spriteIds.length; ++i) {
            spriteIds[i] = null;
         }

         spriteIds = null;
      }

      if (spriteX != null) {
         for(i = 0; i < spriteX.length; ++i) {
            spriteX[i] = null;
         }

         spriteX = null;
      }

      if (spriteY != null) {
         for(i = 0; i < spriteY.length; ++i) {
            spriteY[i] = null;
         }

         spriteY = null;
      }

      if (spriteFlags != null) {
         for(i = 0; i < spriteFlags.length; ++i) {
            spriteFlags[i] = null;
         }

         spriteFlags = null;
      }

      hotspotX = null;
      hotspotY = null;
      hotspotWidth = null;
      hotspotHeight = null;
      itemAlignFlags = null;
      itemSpacing = null;
      pairFirstImage = null;
      pairSecondImage = null;
      menuType = null;
      menuStyle = null;
      menuBackground = null;
      menuArea = null;
      menuImageIndex = null;
      menuScrollOffset = null;
      menuContentHeight = null;
      menuSelection = null;
      menuReturnTarget = null;
      menuItemCount = null;
      if (menuItemIds != null) {
         for(i = 0; i < menuItemIds.length; ++i) {
            menuItemIds[i] = null;
         }

         menuItemIds = null;
      }

      if (menuItemActions != null) {
         for(i = 0; i < menuItemActions.length; ++i) {
            menuItemActions[i] = null;
         }

         menuItemActions = null;
      }

      // heroName and inputText become null too, so no text entry or save may follow this call.
      heroName = null;
      inputText = null;
      if (introImages != null) {
         for(i = 0; i < introImages.length; ++i) {
            introImages[i] = null;
         }

         introImages = null;
      }

      if (sprites != null) {
         for(i = 0; i < sprites.length; ++i) {
            sprites[i] = null;
         }

         sprites = null;
      }

      if (moreGamesImages != null) {
         for(i = 0; i < moreGamesImages.length; ++i) {
            moreGamesImages[i] = null;
         }

         moreGamesImages = null;
      }

      if (wapLinks != null) {
         for(i = 0; i < wapLinks.length; ++i) {
            wapLinks[i] = null;
         }

         wapLinks = null;
      }

      if (gameData != null) {
         GameEngine.release();
         gameData = null;
      }

      System.gc();
   }

   /**
    * Clearing running makes the loop exit and call destroyApp and notifyDestroyed.
    */
   private static void stopGameLoop() {
      running = false;
      gameState = -1;
   }

   /**
    * Runs once per hide, from hideNotify or the hidden branch of the loop; needsUpdate guards
    * against running twice.
    */
   public final void resumeState() {
      if (this.needsUpdate) {
         this.needsUpdate = false;
         // A game in progress is left for the root menu with its selection and scroll reset,
         // unless the engine state is 9.
         if (gameState == 1 && GameEngine.state != 9) {
            gameState = 0;
            currentMenu = rootMenuId;
            menuSelection[currentMenu] = 0;
            menuScrollOffset[currentMenu] = 0;
         }

         repaintNeeded = true;
         upHeld = false;
         downHeld = false;
         scrollSteps = 0;
         pendingKey = 0;
         keyRepeatDelay = 1;
         // Music stops on every hide except during the intro, and musicPending is cleared so the
         // next key press restarts it.
         if (gameState != 2) {
            stopMusic();
         }

         this.keyReleased(pendingKey);
         if (pendingKey != 0) {
            handleReleasedKey();
         }

         musicPending = false;
         // These synthetic release and press calls only touch the latches, which are cleared right
         // after, so no fake key reaches the loop.
         this.keyPressed(-100);
         keyPressedFlag = false;
         keyReleasedFlag = false;
      }

   }

   public final void hideNotify() {
      this.resumeState();
   }

   /**
    * Drops held keys and latched events so nothing pressed before the canvas came back is
    * replayed, and leaves a running game for the root menu as resumeState does.
    */
   public final void showNotify() {
      this.needsUpdate = true;
      repaintNeeded = true;
      upHeld = false;
      downHeld = false;
      scrollSteps = 0;
      pendingKey = 0;
      keyRepeatDelay = 1;
      keyPressedFlag = false;
      keyReleasedFlag = false;
      if (gameState == 1 && GameEngine.state != 9) {
         gameState = 0;
         currentMenu = rootMenuId;
         menuSelection[currentMenu] = 0;
         menuScrollOffset[currentMenu] = 0;
      }

   }

   /**
    * Called once per loop tick after any key press has been handled.
    */
   public final void updateFrame() {
      if (gameState == 0) {
         this.updateMenuFrame();
      } else if (gameState == 1) {
         GameEngine.update();
      }

   }

   /**
    * Only the first press per tick is kept; further presses are dropped until the loop clears the
    * flag.
    */
   public final void keyPressed(int keyCode) {
      if (!keyPressedFlag) {
         keyPressedFlag = true;
         pendingKey = keyCode;
      }

   }

   /**
    * Only a flag is set; the release handler reuses pendingKey to know which key was let go.
    */
   public final void keyReleased(int keyCode) {
      if (!keyReleasedFlag) {
         keyReleasedFlag = true;
      }

   }

   /**
    * Maps the latched code and sends it to menu handling or the engine; in text entry it also
    * records the held key for the multi-tap logic.
    */
   public final void handleHeldKey() {
      int key = mapKeyCode(pendingKey);
      if (gameState == 0) {
         if (textInputMode) {
            repaintNeeded = true;
            heldKey = key;
         }

         this.handleKeyAction(key);
      } else if (gameState == 1) {
         GameEngine.onKeyPressed(key);
      }

   }

   /**
    * In the menu a release ends text-entry key holding and stops up/down auto-repeat; in game it
    * is passed to the engine as a mapped code.
    */
   public static void handleReleasedKey() {
      int key = mapKeyCode(pendingKey);
      if (gameState == 0) {
         if (textInputMode) {
            heldKey = -1000;
         }

         resetKeyState();
      } else if (gameState == 1) {
         GameEngine.onKeyReleased(key);
      }

   }

   /**
    * Fire, left soft, left and right act on the selected item's action, or -1 on an empty menu,
    * while right soft acts on the menu's return target.
    */
   private void handleKeyAction(int key) {
      if (key == 299 || key == 304) {
         handleMenuKey(menuItemCount[currentMenu] == 0 ? -1 : menuItemActions[currentMenu][menuSelection[currentMenu]], key);
      } else if (key == 305) {
         handleMenuKey(menuReturnTarget[currentMenu], key);
      } else if (key == 302) {
         handleMenuKey(menuItemCount[currentMenu] == 0 ? -1 : menuItemActions[currentMenu][menuSelection[currentMenu]], key);
      } else if (key == 303) {
         handleMenuKey(menuItemCount[currentMenu] == 0 ? -1 : menuItemActions[currentMenu][menuSelection[currentMenu]], key);
      } else if (key == 300) {
         // With delay 1, updateMenuFrame does not move in this tick, counts down to 0, and makes
         // the first move on the next tick.
         upHeld = true;
         downHeld = false;
         keyRepeatDelay = 1;
      } else if (key == 301) {
         upHeld = false;
         downHeld = true;
         keyRepeatDelay = 1;
      }

   }

   /**
    * Stops menu auto-repeat and resets free-scroll speed; the delay of 1 postpones the first move
    * after the next press by one tick.
    */
   private static void resetKeyState() {
      upHeld = false;
      downHeld = false;
      scrollSteps = 0;
      keyRepeatDelay = 1;
   }

   /**
    * Resets the marquee and clears the latched key so it is not applied to the new menu; entering
    * the main menu also sets the engine state to -1.
    */
   private static void enterMenu(short menu) {
      pendingKey = 0;
      currentMenu = menu;
      scrollX = 0;
      scrollVelocity = 0;
      if (menu == mainMenuId) {
         GameEngine.setState(-1);
      }

      // Free-scrolling menus reopen at the top, while selection menus keep their selection and
      // have their offset recomputed.
      if (isFreeScrolling(currentMenu)) {
         menuScrollOffset[currentMenu] = 0;
      }

      updateScrollOffset();
      repaintNeeded = true;
   }

   /**
    * Special actions run first and may consume the key; otherwise fire and both soft keys run the
    * generic action codes, and left and right adjust values, move the text cursor or cycle links.
    */
   private void handleMenuKey(short action, int key) {
      repaintNeeded = true;
      if (handleSpecialAction(action, key)) {
         return;
      }

      if (key == 299 || key == 304 || key == 305) {
         // Type 7 menus wait for the score upload and ignore all confirm and back keys.
         if (menuType[currentMenu] == 7) {
            return;
         }

         // Actions 0 to 99 are menu ids to open; opening one with a forward key from the main
         // menu, the root menu or menu 27 records where back leads.
         if (action >= 0 && action < 100) {
            if (key != 305 && (currentMenu == mainMenuId || currentMenu == rootMenuId || currentMenu == 27)) {
               menuReturnTarget[action] = currentMenu;
            }

            // When the selected link has no link string, forward keys do not leave type 5 and 6
            // menus, but back still does.
            if (wapLinks[selectedLink] == null && key != 305) {
               if (menuType[currentMenu] == 5) {
                  return;
               }

               if (menuType[currentMenu] == 6) {
                  return;
               }
            }

            enterMenu(action);
            return;
         }

         if (action == 100) {
            menuSelection[currentMenu] = (short)(menuItemCount[currentMenu] - 1);
            scrollX = 0;
            scrollVelocity = 0;
            updateScrollOffset();
            return;
         }

         if (action == 101) {
            menuSelection[currentMenu] = 0;
            scrollX = 0;
            scrollVelocity = 0;
            updateScrollOffset();
            return;
         }

         if (action == 110) {
            if (key == 299 || key == 304) {
               // Confirm turns a muted volume on at maximum, and back mutes it; both go to the
               // main menu and then save.
               volume = (byte)(volume == 0 ? maxVolume : volume);
               restartMusic();
               enterMenu(mainMenuId);
            } else if (key == 305) {
               volume = 0;
               stopMusic();
               enterMenu(mainMenuId);
            }

            saveGame();
            return;
         }

         if (action == 107) {
            // The first exit request shows the exit menu with a random link; a second request from
            // that menu, or any request when there are no link images, stops the loop.
            if (currentMenu == exitMenuId || !hasMoreGames) {
               stopGameLoop();
               return;
            }

            enterMenu(exitMenuId);
            stopMusic();
            // The remainder lies between -(linkCount-1) and linkCount-1, so its absolute value is
            // a valid index: with 3 links, -5 % 3 = -2 gives link 2.
            selectedLink = Math.abs(random.nextInt() % linkCount);
            return;
         }

         if (action == 113 && wapLinks[selectedLink] != null) {
            quitRequested = true;
            stopGameLoop();
            return;
         }

         if (action == 106) {
            // The back key leaves without saving, while confirm saves first.
            if (key != 305) {
               saveGame();
            }

            enterMenu(menuReturnTarget[currentMenu]);
            return;
         }

         if (action == 102) {
            // Confirm on a volume item steps up and wraps: with maxVolume 5, volume 5 becomes 0
            // and 0 becomes 1; the player is rebuilt so the new level applies.
            volume = (byte)(volume == maxVolume ? 0 : volume + 1);
            stopMusic();
            restartMusic();
            scrollX = 0;
            scrollVelocity = 0;
            saveGame();
            return;
         }

         if (action == 103) {
            soundOn = !soundOn;
            scrollX = 0;
            scrollVelocity = 0;
            saveGame();
            return;
         }

         if (textInputMode && key == 305) {
            deleteInputChar();
            return;
         }

         return;
      }

      // Right and left step the volume in opposite directions with wrap-around, toggle the on/off
      // item, move the text cursor, or on type 5 menus cycle through the links.
      if (key == 303) {
         if (action == 102) {
            volume = (byte)(volume == maxVolume ? 0 : volume + 1);
            stopMusic();
            restartMusic();
            scrollX = 0;
            scrollVelocity = 0;
            saveGame();
            pendingKey = 0;
            return;
         }

         if (action == 103) {
            soundOn = !soundOn;
            scrollX = 0;
            scrollVelocity = 0;
            saveGame();
            return;
         }

         if (textInputMode) {
            scrollTextRight();
            return;
         }

         if (menuType[currentMenu] != 5) {
            return;
         }

         scrollX = 0;
         scrollVelocity = 0;
         ++selectedLink;
         if (selectedLink < linkCount) {
            return;
         }

         selectedLink = 0;
      } else if (key == 302) {
         if (action == 102) {
            // Left lowers the volume and wraps 0 round to maxVolume.
            volume = (byte)(volume == 0 ? maxVolume : volume - 1);
            stopMusic();
            restartMusic();
            scrollX = 0;
            scrollVelocity = 0;
            saveGame();
            pendingKey = 0;
            return;
         }

         if (action == 103) {
            soundOn = !soundOn;
            scrollX = 0;
            scrollVelocity = 0;
            saveGame();
            return;
         }

         if (textInputMode) {
            scrollTextLeft();
            return;
         }

         if (menuType[currentMenu] != 5) {
            return;
         }

         scrollX = 0;
         scrollVelocity = 0;
         --selectedLink;
         if (selectedLink >= 0) {
            return;
         }

         // Going left from link 0 wraps to the last link.
         selectedLink = linkCount - 1;
      }

   }

   /**
    * Advances the per-frame menu animations: the marquee, text entry, upload polling and held-key
    * scrolling.
    */
   private void updateMenuFrame() {
      ++blinkCounter;
      // The marquee speeds up by 1 per frame to 2 pixels: from a reset, scrollX goes 0, -1, -3,
      // -5, and so on.
      scrollX = (short)(scrollX - scrollVelocity);
      ++scrollVelocity;
      if (scrollVelocity > 2) {
         scrollVelocity = 2;
      }

      if (textInputMode) {
         processCharKey();
         repaintNeeded = true;
      }

      if (menuType[currentMenu] == 7) {
         repaintNeeded = true;
         waitingDots = waitingDots + ".";
         // The waiting text cycles from empty to four dots and back.
         if (waitingDots.compareTo(".....") == 0) {
            waitingDots = "";
         }

         if (isScoreReady()) {
            // The reply is compared with one fixed success string: on a match the menu goes to its
            // first item's action target, otherwise back to its return target.
            if (scoreText.compareTo("INF/Wynik zostal wprowadzony.") == 0) {
               enterMenu(menuItemActions[currentMenu][0]);
            } else {
               enterMenu(menuReturnTarget[currentMenu]);
            }

            uploadThread = null;
            uploadRunner = null;
            scoreReady = false;
         }

         // While waiting for the upload all held and latched keys are thrown away, so nothing can
         // be navigated.
         upHeld = false;
         downHeld = false;
         scrollSteps = 0;
         pendingKey = 0;
         keyRepeatDelay = 1;
         keyPressedFlag = false;
         keyReleasedFlag = false;
      }

      // Free-scrolling menus move by scrollSteps pixels on every tick once the delay has run out,
      // so a held key scrolls faster and faster up to 16 pixels per frame.
      if (isFreeScrolling(currentMenu)) {
         if (upHeld) {
            if (keyRepeatDelay <= 0) {
               moveSelectionUp();
            }
         } else if (downHeld && keyRepeatDelay <= 0) {
            moveSelectionDown();
         }

         --keyRepeatDelay;
         ++scrollSteps;
         if (scrollSteps > 16) {
            scrollSteps = 16;
         }
      } else {
         if (upHeld) {
            if (keyRepeatDelay <= 0) {
               moveSelectionUp();
               scrollX = 0;
               scrollVelocity = 0;
               // Selection menus repeat every 4 ticks: after a move the delay becomes 4, is
               // counted down to 3 in the same tick, and reaches 0 three ticks later.
               keyRepeatDelay = 4;
            }
         } else if (downHeld && keyRepeatDelay <= 0) {
            moveSelectionDown();
            scrollX = 0;
            scrollVelocity = 0;
            keyRepeatDelay = 4;
         }

         --keyRepeatDelay;
      }

   }

   /**
    * Both move methods either shift the pixel offset of free-scrolling menus or step the selection
    * with wrap-around, and then let updateScrollOffset clamp the offset.
    */
   private static void moveSelectionUp() {
      if (isFreeScrolling(currentMenu)) {
         menuScrollOffset[currentMenu] = (short)(menuScrollOffset[currentMenu] + scrollSteps);
      } else {
         // wrap to the last item, skipping disabled ones
         do {
            // Going up from item 0 of 5 wraps to item 4, and the loop continues past any items
            // that updateItemEnabled disabled.
            menuSelection[currentMenu] = (short)((menuSelection[currentMenu] == 0 ? menuItemCount[currentMenu] : menuSelection[currentMenu]) - 1);
         } while(!menuItemEnabled[currentMenu][menuSelection[currentMenu]]);
      }

      updateScrollOffset();
      repaintNeeded = true;
   }

   private static void moveSelectionDown() {
      if (isFreeScrolling(currentMenu)) {
         menuScrollOffset[currentMenu] = (short)(menuScrollOffset[currentMenu] - scrollSteps);
      } else {
         do {
            // Going down wraps from the last item to 0, also skipping disabled items.
            menuSelection[currentMenu] = (short)(menuSelection[currentMenu] == menuItemCount[currentMenu] - 1 ? 0 : menuSelection[currentMenu] + 1);
         } while(!menuItemEnabled[currentMenu][menuSelection[currentMenu]]);
      }

      updateScrollOffset();
      repaintNeeded = true;
   }

   /**
    * Moving the cursor resets the multi-tap cycle, so the next tap inserts a new character instead
    * of changing the one before the cursor.
    */
   private static void scrollTextLeft() {
      if (cursorPos > 0) {
         --cursorPos;
         charCycleIndex = 0;
      }

   }

   private static void scrollTextRight() {
      if (cursorPos < inputText.length()) {
         ++cursorPos;
         charCycleIndex = 0;
      }

   }

   /**
    * At position 0 the character under the cursor is removed; elsewhere the character before the
    * cursor is removed and the cursor moves back.
    */
   private static void deleteInputChar() {
      if (cursorPos == 0) {
         if (inputText.length() > 0) {
            charCycleIndex = 0;
            inputText.deleteCharAt(cursorPos);
         }
      } else {
         --cursorPos;
         charCycleIndex = 0;
         inputText.deleteCharAt(cursorPos);
      }
   }

   // Multi-tap text entry: -2 is the clear key, -1 means no character key held.
   private static void handleCharInput(int keyIndex) {
      // Holding clear counts frames, and after more than 8 (about a second) the whole text is
      // cleared and the cursor reset.
      if (keyIndex == -2) {
         if (heldKey != lastKey) {
            lastKey = heldKey;
            repeatCount = 0;
         } else {
            ++repeatCount;
         }

         if (repeatCount > 8) {
            repeatCount = 0;
            cursorPos = 0;
            charCycleIndex = 0;

            while(inputText.length() > 0) {
               inputText.deleteCharAt(0);
            }
         }

      } else {
         // A key held on a new frame, or pressed after the idle reset, inserts the key's first
         // letter at the cursor if the text and cursor are under maxInputLength: pressing the key
         // with code 50 (index 1) inserts 'A'.
         if (keyIndex != -1 && heldKey != -1000) {
            if (heldKey != lastKey) {
               if (repeatCount == 0) {
                  charCycleIndex = 0;
                  currentChar = keyCharTable[keyIndex].charAt(charCycleIndex);
                  if (cursorPos < maxInputLength && inputText.length() < maxInputLength) {
                     if (cursorPos == inputText.length()) {
                        inputText.append(currentChar);
                     } else {
                        inputText.insert(cursorPos, currentChar);
                     }

                     ++cursorPos;
                  }
               }

               // Recording the key makes later frames of the same hold, and a repeat tap within 8
               // idle frames, edit the character just typed.
               lastKey = heldKey;
            } else {
               if (heldKey != lastKey || cursorPos <= 0) {
                  return;
               }

               // A repeat tap (repeatCount is 0 again after release) moves to the next letter, so
               // 'A' becomes 'B'; holding for 8 frames replaces it with the digit, so the same key
               // gives '2'.
               if (repeatCount == 0) {
                  ++charCycleIndex;
                  charCycleIndex %= keyCharTable[keyIndex].length();
                  currentChar = keyCharTable[keyIndex].charAt(charCycleIndex);
               } else if (repeatCount == 8) {
                  charCycleIndex = 0;
                  currentChar = digitLabels[keyIndex].charAt(charCycleIndex);
               }

               // The edited character is the one just before the cursor, which is where the last
               // insert left it.
               if (cursorPos - 1 < inputText.length()) {
                  inputText.setCharAt(cursorPos - 1, currentChar);
               }
            }

            idleTicks = 0;
            ++repeatCount;
         } else {
            // With no character key held the idle count rises, and after 8 frames lastKey is
            // cleared, so the next tap of the same key inserts a new character.
            ++idleTicks;
            repeatCount = 0;
            if (idleTicks == 8) {
               charCycleIndex = 0;
               lastKey = 0;
            }
         }

      }
   }

   /**
    * Runs each menu frame in text entry and turns the held mapped key into a table index, or -1
    * for keys outside keyCodes.
    */
   private static void processCharKey() {
      int keyIndex = -1;

      for(int i = 0; i < keyCodes.length; ++i) {
         if (keyCodes[i] == heldKey) {
            keyIndex = i;
            break;
         }
      }

      // Fire, soft and left/right keys skip the multi-tap logic, except right soft (305), which in
      // text entry is the clear path.
      if (heldKey != 299 && heldKey != 304 && heldKey != 305 && heldKey != 302 && heldKey != 303) {
         handleCharInput(keyIndex);
      } else if (heldKey == 305) {
         handleCharInput(-2);
      } else {
         idleTicks = 9;
      }

   }

   /**
    * Called once per frame with animFrame 0 to 15; step 0 does all file loading, steps 1 to 7 do
    * nothing, and steps 8 to 15 run engine actions 0 to 7.
    */
   public static void runLoadingStep(int step) {
      if (step == 0) {
         // The save is read before the fonts so the stored language can be applied; with nothing
         // saved language 0 is used.
         loadGame();
         TextRenderer.initFont(midlet, false);
         int language = 0;
         if (savedLanguage != -1) {
            language = savedLanguage;
         }

         TextRenderer.setLanguage(midlet, language);
         loadGameData();
      } else if (step == 1) {
         ;
      } else if (step == 2) {
         ;
      } else if (step == 3) {
         ;
      } else if (step == 4) {
         ;
      } else if (step == 5) {
         ;
      } else if (step == 6) {
         ;
      } else if (step >= 8) {
         GameEngine.runAction(step - 8);
      }

   }

   /**
    * Reads the "mu" data as a flat stream of shorts in a fixed order: header ids, background
    * sections, rectangles, corner image pairs, special menu ids, then menus and their items; each
    * read moves index on by one.
    */
   private static void loadGameData() {
      sprites = SpriteAnimation.loadFrames(midlet, "/e0.bgs", 0, null);
      GameEngine.init();
      short[] data = GameEngine.readData(midlet, "mu");
      int index = 0;
      // The first five values are sprite and text ids for the cursor image, the disabled-item icon
      // and the on, off and maximum labels.
      cursorImage = data[index++];
      iconImage = data[index++];
      soundOnText = data[index++];
      soundOffText = data[index++];
      maxVolumeText = data[index++];
      sectionCount = data[index++];
      objectCounts = new short[sectionCount];
      spriteIds = new short[sectionCount][];
      spriteX = new short[sectionCount][];
      spriteY = new short[sectionCount][];
      spriteFlags = new short[sectionCount][];

      // positions are stored in 1/128 of the screen size plus a pixel offset
      for(int section = 0; section < sectionCount; ++section) {
         objectCounts[section] = data[index++];
         spriteIds[section] = new short[objectCounts[section]];
         spriteX[section] = new short[objectCounts[section]];
         spriteY[section] = new short[objectCounts[section]];
         spriteFlags[section] = new short[objectCounts[section]];

         for(int obj = 0; obj < objectCounts[section]; ++obj) {
            spriteIds[section][obj] = data[index++];
            short rawX = data[index++];
            int offsetX = 100 * data[index++] / 100;
            // X is stored in 128ths of the 240-pixel width plus a pixel offset: raw 64 with offset
            // 5 gives (64*240>>7)+5 = 125.
            spriteX[section][obj] = (short)((rawX * 240 >> 7) + offsetX);
            short rawY = data[index++];
            int offsetY = 100 * data[index++] / 100;
            // Y uses the 299-pixel height the same way: raw 128 gives 299 before the offset is
            // added.
            spriteY[section][obj] = (short)((rawY * 299 >> 7) + offsetY);
            spriteFlags[section][obj] = data[index++];
         }
      }

      hotspotCount = data[index++];
      hotspotX = new short[hotspotCount];
      hotspotY = new short[hotspotCount];
      hotspotWidth = new short[hotspotCount];
      hotspotHeight = new short[hotspotCount];
      itemAlignFlags = new short[hotspotCount];
      itemSpacing = new short[hotspotCount];

      for(int spot = 0; spot < hotspotCount; ++spot) {
         short rawX = data[index++];
         int offsetX = 100 * data[index++] / 100;
         hotspotX[spot] = (short)((rawX * 240 >> 7) + offsetX);
         short rawY = data[index++];
         int offsetY = 100 * data[index++] / 100;
         hotspotY[spot] = (short)((rawY * 299 >> 7) + offsetY);
         // Width and height are stored as the right and bottom edges and turned into sizes: left
         // 0+4 = 4 and right raw 128 with offset -4 = 236 give width 232.
         int width = (data[index++] * 240 >> 7) + 100 * data[index++] / 100 - hotspotX[spot];
         hotspotWidth[spot] = (short)width;
         int height = (data[index++] * 299 >> 7) + 100 * data[index++] / 100 - hotspotY[spot];
         hotspotHeight[spot] = (short)height;
         // The anchor flags are the Graphics anchors used for items in this area; bit 2 also
         // centres short content vertically in updateScrollOffset.
         itemAlignFlags[spot] = data[index++];
         itemSpacing[spot] = data[index++];
      }

      pairCount = data[index++];
      pairFirstImage = new short[pairCount];
      pairSecondImage = new short[pairCount];

      for(int pair = 0; pair < pairCount; ++pair) {
         pairFirstImage[pair] = data[index++];
         pairSecondImage[pair] = data[index++];
      }

      mainMenuId = data[index++];
      rootMenuId = data[index++];
      startMenuId = data[index++];
      firstLanguageMenuId = data[index++];
      languageMenuId = data[index++];
      moreGamesMenuId = data[index++];
      exitMenuId = data[index++];
      menuCount = data[index++];
      menuType = new short[menuCount];
      menuStyle = new short[menuCount];
      menuBackground = new short[menuCount];
      menuArea = new short[menuCount];
      menuImageIndex = new short[menuCount];
      menuScrollOffset = new short[menuCount];
      menuSelection = new short[menuCount];
      menuContentHeight = new short[menuCount];
      menuReturnTarget = new short[menuCount];
      menuItemCount = new short[menuCount];
      menuItemIds = new short[menuCount][];
      menuItemActions = new short[menuCount][];
      menuItemEnabled = new boolean[menuCount][];

      for(int menu = 0; menu < menuCount; ++menu) {
         menuScrollOffset[menu] = 0;
         menuSelection[menu] = 0;
         menuContentHeight[menu] = 0;
         // Each menu record is type, return target, background style, background section, area,
         // corner image pair and item count, followed by id/action pairs; every item starts
         // enabled.
         menuType[menu] = data[index++];
         menuReturnTarget[menu] = data[index++];
         menuStyle[menu] = data[index++];
         menuBackground[menu] = data[index++];
         menuArea[menu] = data[index++];
         menuImageIndex[menu] = data[index++];
         menuItemCount[menu] = data[index++];
         menuItemIds[menu] = new short[menuItemCount[menu]];
         menuItemActions[menu] = new short[menuItemCount[menu]];
         menuItemEnabled[menu] = new boolean[menuItemCount[menu]];

         for(int item = 0; item < menuItemCount[menu]; ++item) {
            menuItemIds[menu][item] = data[index++];
            menuItemActions[menu][item] = data[index++];
            menuItemEnabled[menu][item] = true;
         }
      }

      // The start menu is current unless initLanguageMenus switches to the first language menu.
      currentMenu = startMenuId;
      // This order matters. initLanguageMenus rebuilds two menus before layout, and loadMoreGamesLinks
      // sets hasMoreGames before it is tested. Items with action 103 are always removed.
      // layoutMenus must see the final item lists, and updateItemEnabled comes last.
      initLanguageMenus();
      loadMoreGamesLinks();
      if (!hasMoreGames) {
         removeItemsWithAction(moreGamesMenuId);
      }

      initSpecialMenus();
      removeItemsWithAction((short)103);
      layoutMenus();
      updateItemEnabled();
   }

   /**
    * Removes, in type 0 menus only, every item with the given action by shifting later ids and
    * actions left; index is stepped back so adjacent matches are caught, and the arrays keep their
    * length.
    */
   private static void removeItemsWithAction(short action) {
      for(int menu = 0; menu < menuCount; ++menu) {
         if (menuType[menu] == 0) {
            for(int item = 0; item < menuItemCount[menu]; ++item) {
               if (menuItemActions[menu][item] == action) {
                  for(int next = item; next < menuItemCount[menu] - 1; ++next) {
                     menuItemIds[menu][next] = menuItemIds[menu][next + 1];
                     menuItemActions[menu][next] = menuItemActions[menu][next + 1];
                  }

                  --menuItemCount[menu];
                  --item;
               }
            }
         }
      }

   }

   /**
    * Fills the first language menu (action 104) and the change-language menu (action 105) with one
    * item per language, using text ids from 1000.
    */
   private static void initLanguageMenus() {
      short count = (short)TextRenderer.languageCount();
      menuItemCount[firstLanguageMenuId] = count;
      menuItemIds[firstLanguageMenuId] = new short[count];
      menuItemActions[firstLanguageMenuId] = new short[count];
      menuItemEnabled[firstLanguageMenuId] = new boolean[count];

      int i;
      for(i = 0; i < count; ++i) {
         menuItemIds[firstLanguageMenuId][i] = (short)(1000 + i);
         menuItemActions[firstLanguageMenuId][i] = 104;
         menuItemEnabled[firstLanguageMenuId][i] = true;
      }

      menuItemCount[languageMenuId] = count;
      menuItemIds[languageMenuId] = new short[count];
      menuItemActions[languageMenuId] = new short[count];
      menuItemEnabled[languageMenuId] = new boolean[count];

      for(i = 0; i < count; ++i) {
         menuItemIds[languageMenuId][i] = (short)(1000 + i);
         menuItemActions[languageMenuId][i] = 105;
         menuItemEnabled[languageMenuId][i] = true;
      }

      // With one language, every entry leading to the language menu is removed and language 0 is
      // fixed; with several and none saved, the first language menu is shown at once, leaving the
      // loading state after step 0.
      if (TextRenderer.languageCount() == 1) {
         removeItemsWithAction(languageMenuId);
         savedLanguage = 0;
      } else if (savedLanguage == -1 && TextRenderer.languageCount() > 1) {
         gameState = 0;
         enterMenu(firstLanguageMenuId);
      }

   }

   /**
    * Reads up to five WAP-n link properties, upper-cased, and decides from the "/mg" image
    * resource whether the more-games menus exist and how many links can be cycled.
    */
   private static void loadMoreGamesLinks() {
      linkCount = 0;
      wapLinks = new String[5];
      String[][] moreGames = new String[5][10];

      for(int i = 0; i < 5; ++i) {
         wapLinks[i] = midlet.getAppProperty("WAP-" + (i + 1));
         moreGames[i][0] = midlet.getAppProperty("MoreGames-" + (i + 1));
         if (wapLinks[i] != null) {
            wapLinks[i] = wapLinks[i].toUpperCase();
         }

         if (moreGames[i][0] != null) {
            moreGames[i][0] = moreGames[i][0].toUpperCase();
         }
      }

      moreGamesImages = loadImageArray(canvasInstance, "/mg");
      if (moreGamesImages == null) {
         hasMoreGames = false;
      } else {
         // Image slots may be null, and link strings may be missing for some indices; the drawing
         // code checks each one.
         linkCount = moreGamesImages.length;
      }
   }

   /**
    * Re-wraps menu texts to their area widths and then sums item heights into menuContentHeight,
    * which updateScrollOffset and the scroll bar rely on.
    */
   private static void layoutMenus() {
      short set = menuArea[moreGamesMenuId];

      int menu;
      for(menu = 0; menu < 5; ++menu) {
         // Text ids 0 to 4 are wrapped to the width of the more-games menu's area. Rerun this after
         // every language change, since wrapping depends on the text.
         TextRenderer.wrapText(menu, hotspotWidth[set], true);
      }

      for(menu = 0; menu < menuCount; ++menu) {
         // Only free-scrolling menus get their item texts wrapped; ids of 10000 and up are not
         // text ids.
         if (isFreeScrolling(menu)) {
            short menuSet = menuArea[menu];

            for(int item = 0; item < menuItemCount[menu]; ++item) {
               if (menuItemIds[menu][item] < 10000) {
                  TextRenderer.wrapText(menuItemIds[menu][item], hotspotWidth[menuSet], true);
               }
            }
         }
      }

      for(menu = 0; menu < menuCount; ++menu) {
         menuContentHeight[menu] = 0;
         short menuSet = menuArea[menu];

         for(int item = 0; item < menuItemCount[menu]; ++item) {
            // Ids from 10000 up are one-line label rows: id 10000 uses font 0's height and any
            // higher id font 1's, plus the area's spacing.
            if (menuItemIds[menu][item] >= 10000) {
               menuContentHeight[menu] = (short)(menuContentHeight[menu] + (TextRenderer.fontHeights[menuItemIds[menu][item] - 10000 == 0 ? 0 : 1] + itemSpacing[menuSet]));
            } else {
               menuContentHeight[menu] = (short)(menuContentHeight[menu] + TextRenderer.itemHeight(menuItemIds[menu][item], itemSpacing[menuSet]));
            }
         }
      }

   }

   /**
    * Puts the canvas back on the root menu at the top and starts the looping menu track.
    */
   public static void resetToRoot() {
      gameState = 0;
      currentMenu = rootMenuId;
      menuSelection[currentMenu] = 0;
      menuScrollOffset[currentMenu] = 0;
      repaintNeeded = true;
      playTrack(0);
   }

   /**
    * Compares by index with the saved language, so with nothing saved (-1) any choice counts as a
    * change.
    */
   private static boolean isOtherLanguage(int language) {
      return savedLanguage != language;
   }

   /**
    * Reads a packed image list: an int count, then per image an int byte length and the PNG bytes,
    * with a length of 0 or less leaving a null slot.
    */
   private static final Image[] loadImageArray(GameCanvas canvas, String path) {
      InputStream stream = null;
      DataInputStream input = null;
      Image[] images;

      try {
         stream = canvas.getClass().getResourceAsStream(path);
         input = new DataInputStream(stream);
         int count = input.readInt();
         images = new Image[count];

         for(int i = 0; i < count; ++i) {
            int length = input.readInt();
            if (length > 0) {
               byte[] bytes = new byte[length];

               for(int b = 0; b < length; ++b) {
                  bytes[b] = input.readByte();
               }

               images[i] = Image.createImage(bytes, 0, bytes.length);
            } else {
               images[i] = null;
            }
         }

         input.close();
         input = null;
         stream = null;
      } catch (Exception exception) {
         System.out.println("loadImages Exception: Błąd pliku o nazwie:  " + path);
         images = null;
         if (stream != null) {
            try {
               stream.close();
            } catch (Exception ignored) {
            }
         }

         if (input != null) {
            try {
               input.close();
            } catch (Exception ignored) {
            }
         }
      }

      return images;
   }

   /**
    * Sets up the intro stages: one per still image from "/s" plus one for the "s.ani" frame
    * animation if that loaded; returns false when neither exists so the intro is skipped.
    */
   private static boolean initSplash() {
      introImages = loadImageArray(canvasInstance, "/s");
      splashAnimation = new SpriteAnimation(midlet, "s.ani", "s.bgs", null, true, 240, 299);
      if (splashAnimation.frames == null) {
         hasSplash = false;
         splashAnimation.release();
         splashAnimation = null;
      } else {
         hasSplash = true;
         splashFrameCount = splashAnimation.sequences[0].length;
         if (introImages == null) {
            // Without still images the animation is stage 0; with them it stays at stage 3, after
            // images 0 to 2.
            splashStage = 0;
         }
      }

      if (introImages == null && !hasSplash) {
         return false;
      } else {
         if (introImages != null) {
            // With 5 images and the animation the count is 6: stages 0 to 2 show images, stage 3
            // plays the animation, and stages 4 and 5 show images 3 and 4.
            introStageCount = introImages.length;
         }

         if (hasSplash) {
            ++introStageCount;
         }

         return true;
      }
   }

   /**
    * Called once the intro ends to free its images and animation before loading starts.
    */
   public static void releaseIntroImages() {
      if (introImages != null) {
         for(int i = 0; i < introImages.length; ++i) {
            introImages[i] = null;
         }

         introImages = null;
      }

      if (splashAnimation != null) {
         splashAnimation.release();
         splashAnimation = null;
      }

      System.gc();
   }

   /**
    * Draws the whole current menu: background, section sprites, scroll bar, items or the link
    * page, and corner images, in that order so later layers cover earlier ones.
    */
   private static void drawScreen(Graphics g) {
      g.setClip(0, 0, 240, 299);
      short type = menuType[currentMenu];
      short background = menuBackground[currentMenu];
      // Types 3, 5 and 6 have their scroll offset recomputed on every draw, since their content
      // can change without a key press.
      if (menuType[currentMenu] == 3 || menuType[currentMenu] == 5 || menuType[currentMenu] == 6) {
         updateScrollOffset();
      }

      short style = menuStyle[currentMenu];
      // The engine draws the scene when its state is active and the section has sprites, or when
      // the style asks for it; style 0 paints black and style 1 uses the engine's background only.
      if (GameEngine.state != -1 && objectCounts[background] > 0 || style == 2) {
         GameEngine.draw(g);
      } else if (style == 0) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 299);
      } else if (style == 1) {
         GameEngine.drawBackground(g);
      }

      for(int i = 0; i < objectCounts[background]; ++i) {
         if (!isSplashVisible()) {
            short spriteId = spriteIds[background][i];
            short x = spriteX[background][i];
            short y = spriteY[background][i];
            g.drawImage(sprites[spriteId], x, y, spriteFlags[background][i]);
         }
      }

      short set = menuArea[currentMenu];
      short itemCount = menuItemCount[currentMenu];
      short anchor = itemAlignFlags[set];
      int centerX = hotspotX[set] + (hotspotWidth[set] >> 1);
      int y = menuScrollOffset[currentMenu] + hotspotY[set];
      short areaX = hotspotX[set];
      short areaY = hotspotY[set];
      short areaWidth = hotspotWidth[set];
      short areaHeight = hotspotHeight[set];
      short contentHeight = menuContentHeight[currentMenu];
      // The bar height is area squared over content: an area of 100 with content 200 gives a
      // 50-pixel bar, moved down by half the scroll offset.
      if (type != 0 && contentHeight > areaHeight) {
         // scroll bar on the right edge
         int barWidth = 3;
         int trackWidth = barWidth + 2;
         g.setColor(255, 255, 255);
         g.fillRect(240 - trackWidth - 1, areaY, trackWidth, areaHeight);
         g.setColor(0);
         int barHeight = areaHeight * areaHeight / contentHeight;
         g.fillRect(240 - barWidth - (trackWidth - barWidth) / 2 - 1, 1 + areaY - menuScrollOffset[currentMenu] * areaHeight / contentHeight, barWidth, barHeight - 1);
      }

      if (menuType[currentMenu] != 5 && menuType[currentMenu] != 6) {
         for(int item = 0; item < itemCount; ++item) {
            int itemHeight = menuItemIds[currentMenu][item] >= 10000 ? TextRenderer.fontHeights[menuItemIds[currentMenu][item] - 10000] + itemSpacing[set] : TextRenderer.itemHeight(menuItemIds[currentMenu][item], itemSpacing[set]);
            // In type 0 menus the cursor image is drawn behind the selected item, centred
            // vertically on its text height.
            if (item == menuSelection[currentMenu] && type == 0) {
               g.drawImage(sprites[cursorImage], centerX, y + (-sprites[cursorImage].getHeight() + TextRenderer.itemHeight(menuItemIds[currentMenu][item], itemSpacing[set]) >> 1), anchor);
            }

            int textWidth = 0;
            // Items are drawn only when they fit the area vertically (type 0) or always for other
            // types, and only if drawMenuItem did not already draw them.
            if ((y >= areaY && y + itemHeight < areaY + areaHeight + itemSpacing[set] || type != 0) && !drawMenuItem(item, centerX, y, areaX, areaY, areaWidth, areaHeight, itemHeight, g)) {
               // Items 0, 1 and 4 of type 2 menus show the application name, the version text and
               // the vendor taken from the application properties.
               if (type == 2 && (item == 0 || item == 1 || item == 4)) {
                  if (y >= areaY && y + itemHeight < areaY + areaHeight) {
                     if (item == 0) {
                        TextRenderer.drawText(appName, centerX, y, menuItemIds[currentMenu][item] - 10000, -1, g, 1);
                     } else if (item == 1) {
                        TextRenderer.drawText(menuItemIds[currentMenu][item], 0, versionText, centerX, y, TextRenderer.textFonts[menuItemIds[currentMenu][item]], -1, g, anchor);
                     } else if (item == 4) {
                        TextRenderer.drawText(vendorName, centerX, y, menuItemIds[currentMenu][item] - 10000, -1, g, 1);
                     }
                  }
               } else if (menuItemIds[currentMenu][item] < 10000) {
                  if (menuItemActions[currentMenu][item] == 102) {
                     if (volume == 0) {
                        // Text wider than the area is drawn left-aligned, clipped and shifted by
                        // scrollX when selected; narrower text is drawn at the centre with the
                        // area's anchor.
                        if ((textWidth = TextRenderer.measure(menuItemIds[currentMenu][item], 0) + TextRenderer.measure(": ", TextRenderer.textFonts[menuItemIds[currentMenu][item]], 0) + TextRenderer.measure(soundOffText, 0)) > areaWidth) {
                           g.setClip(areaX, areaY, areaWidth, areaHeight);
                           TextRenderer.drawText(menuItemIds[currentMenu][item], 0, ": ", soundOffText, 0, areaX + (item == menuSelection[currentMenu] ? scrollX : 0), y, TextRenderer.textFonts[menuItemIds[currentMenu][item]], itemSpacing[set], g, 4);
                           g.setClip(0, 0, 240, 299);
                        } else {
                           TextRenderer.drawText(menuItemIds[currentMenu][item], 0, ": ", soundOffText, 0, centerX, y, TextRenderer.textFonts[menuItemIds[currentMenu][item]], itemSpacing[set], g, anchor);
                        }
                     } else if (volume < maxVolume) {
                        if ((textWidth = TextRenderer.measure(menuItemIds[currentMenu][item], 0) + TextRenderer.measure(": " + volume, TextRenderer.textFonts[menuItemIds[currentMenu][item]], 0)) > areaWidth) {
                           g.setClip(areaX, areaY, areaWidth, areaHeight);
                           TextRenderer.drawText(menuItemIds[currentMenu][item], 0, ": " + volume, areaX + (item == menuSelection[currentMenu] ? scrollX : 0), y, TextRenderer.textFonts[menuItemIds[currentMenu][item]], itemSpacing[set], g, 4);
                           g.setClip(0, 0, 240, 299);
                        } else {
                           TextRenderer.drawText(menuItemIds[currentMenu][item], 0, ": " + volume, centerX, y, TextRenderer.textFonts[menuItemIds[currentMenu][item]], itemSpacing[set], g, anchor);
                        }
                     } else if ((textWidth = TextRenderer.measure(menuItemIds[currentMenu][item], 0) + TextRenderer.measure(": ", TextRenderer.textFonts[menuItemIds[currentMenu][item]], 0) + TextRenderer.measure(maxVolumeText, 0)) > areaWidth) {
                        g.setClip(areaX, areaY, areaWidth, areaHeight);
                        TextRenderer.drawText(menuItemIds[currentMenu][item], 0, ": ", maxVolumeText, 0, areaX + (item == menuSelection[currentMenu] ? scrollX : 0), y, TextRenderer.textFonts[menuItemIds[currentMenu][item]], itemSpacing[set], g, 4);
                        g.setClip(0, 0, 240, 299);
                     } else {
                        TextRenderer.drawText(menuItemIds[currentMenu][item], 0, ": ", maxVolumeText, 0, centerX, y, TextRenderer.textFonts[menuItemIds[currentMenu][item]], itemSpacing[set], g, anchor);
                     }
                  } else if (menuItemActions[currentMenu][item] == 103) {
                     if ((textWidth = TextRenderer.measure(menuItemIds[currentMenu][item], 0) + TextRenderer.measure(": ", TextRenderer.textFonts[menuItemIds[currentMenu][item]], 0) + TextRenderer.measure(soundOn ? soundOnText : soundOffText, 0)) > areaWidth) {
                        g.setClip(areaX, areaY, areaWidth, areaHeight);
                        TextRenderer.drawText(menuItemIds[currentMenu][item], 0, ": ", soundOn ? soundOnText : soundOffText, 0, areaX + (item == menuSelection[currentMenu] ? scrollX : 0), y, TextRenderer.textFonts[menuItemIds[currentMenu][item]], itemSpacing[set], g, 4);
                        g.setClip(0, 0, 240, 299);
                     } else {
                        TextRenderer.drawText(menuItemIds[currentMenu][item], 0, ": ", soundOn ? soundOnText : soundOffText, 0, centerX, y, TextRenderer.textFonts[menuItemIds[currentMenu][item]], itemSpacing[set], g, anchor);
                     }
                  } else if (type == 0) {
                     if ((textWidth = TextRenderer.measure(menuItemIds[currentMenu][item], 0)) > areaWidth) {
                        g.setClip(areaX, areaY, areaWidth, areaHeight);
                        TextRenderer.drawText(menuItemIds[currentMenu][item], item == menuSelection[currentMenu] ? scrollX : 0, y - areaY, areaX, areaY, areaHeight, g, 4, itemSpacing[set]);
                        g.setClip(0, 0, 240, 299);
                     } else {
                        TextRenderer.drawText(menuItemIds[currentMenu][item], centerX - areaX, y - areaY, areaX, areaY, areaHeight, g, anchor, itemSpacing[set]);
                     }
                  } else {
                     TextRenderer.drawText(menuItemIds[currentMenu][item], centerX - areaX, y - areaY, areaX, areaY, areaHeight, g, anchor, itemSpacing[set]);
                  }
               }
            }

            // restart the marquee once the selected text has scrolled out
            if (item == menuSelection[currentMenu] && type == 0 && textWidth > areaWidth) {
               repaintNeeded = true;
               if (scrollX + textWidth < 0) {
                  scrollX = areaWidth;
                  scrollVelocity = 0;
               }
            }

            y += itemHeight;
         }
      } else {
         // Type 5 and 6 menus show the selected link's page: a framed image, the wrapped text of
         // item 0 with ":" added to its last line, and the link string in font 1.
         if (moreGamesImages[selectedLink] != null) {
            g.setClip(areaX, areaY - 2, areaWidth, areaHeight + 4);
            g.setColor(148, 146, 148);
            int width = moreGamesImages[selectedLink].getWidth();
            g.drawRect(areaX + (areaWidth >> 1) - (width >> 1) - 2, y - 2, width + 3, moreGamesImages[selectedLink].getHeight() + 3);
            g.drawImage(moreGamesImages[selectedLink], areaX + (areaWidth >> 1), y, 17);
            y += moreGamesImages[selectedLink].getHeight() + 5;
            g.setClip(0, 0, 240, 299);
         }

         if (wapLinks[selectedLink] != null) {
            if (menuItemIds[currentMenu].length > 0) {
               int lineCount = TextRenderer.lines[menuItemIds[currentMenu][0]].length;

               for(int line = 0; line < lineCount - 1; ++line) {
                  int lineHeight = TextRenderer.lineHeight(menuItemIds[currentMenu][0]) + itemSpacing[set];
                  if (y >= areaY && y + lineHeight < areaY + areaHeight + itemSpacing[set]) {
                     TextRenderer.drawText(menuItemIds[currentMenu][0], line, areaX + (areaWidth >> 1), y, g, anchor);
                  }

                  y += lineHeight;
               }

               int lineHeight = TextRenderer.lineHeight(menuItemIds[currentMenu][0]) + itemSpacing[set];
               if (y >= areaY && y + lineHeight < areaY + areaHeight + itemSpacing[set]) {
                  TextRenderer.drawText(menuItemIds[currentMenu][0], lineCount - 1, ":", areaX + (areaWidth >> 1), y, TextRenderer.textFonts[menuItemIds[currentMenu][0]], 0, g, anchor);
               }

               y += lineHeight;
            }

            byte linkHeight = TextRenderer.fontHeights[1];
            if (y >= areaY && y + linkHeight < areaY + areaHeight + itemSpacing[set]) {
               int linkWidth;
               // A long link is drawn twice, a quarter of the area apart, so the scroll wraps
               // without a gap: with width 300 in an area of 200 the loop length is 350.
               if ((linkWidth = TextRenderer.measure(wapLinks[selectedLink], 1, -1)) > areaWidth) {
                  g.setClip(areaX, areaY, areaWidth, areaHeight);
                  TextRenderer.drawText(wapLinks[selectedLink], areaX + scrollX, y, 1, -1, g, 0);
                  TextRenderer.drawText(wapLinks[selectedLink], areaX + scrollX + linkWidth + (areaWidth >> 2), y, 1, -1, g, 0);
                  g.setClip(0, 0, 240, 299);
               } else {
                  TextRenderer.drawText(wapLinks[selectedLink], centerX, y, 1, -1, g, anchor);
               }

               if (linkWidth > areaWidth) {
                  repaintNeeded = true;
                  if (scrollX + linkWidth + (areaWidth >> 2) < 0) {
                     scrollX = (short)(scrollX + linkWidth + (areaWidth >> 2));
                     scrollVelocity = 0;
                  }
               }
            }
         }
      }

      short imageIndex = menuImageIndex[currentMenu];
      // The bottom-left image is left out on a link page with no link string.
      if (pairFirstImage[imageIndex] != -1 && (menuType[currentMenu] != 5 && menuType[currentMenu] != 6 || wapLinks[selectedLink] != null)) {
         g.drawImage(sprites[pairFirstImage[imageIndex]], 0, 299 - sprites[pairFirstImage[imageIndex]].getHeight(), 0);
      }

      if (pairSecondImage[imageIndex] != -1) {
         g.drawImage(sprites[pairSecondImage[imageIndex]], 240 - sprites[pairSecondImage[imageIndex]].getWidth(), 299 - sprites[pairSecondImage[imageIndex]].getHeight(), 0);
      }

      // The extra sprite is drawn only on type 5 pages with more than one link to cycle through.
      if (menuType[currentMenu] == 5 && linkCount > 1) {
         GameEngine.drawSprite(GameEngine.spriteSheets[6], 10, 0, 120, 299, 2, g);
      }

   }

   /**
    * Clamps or derives the current menu's vertical offset; it is 0 or negative when content is
    * taller than the area, and positive only to centre short content.
    */
   private static void updateScrollOffset() {
      short type = menuType[currentMenu];
      short set = menuArea[currentMenu];
      short flags = itemAlignFlags[set];
      short areaHeight = hotspotHeight[set];
      short contentHeight = menuContentHeight[currentMenu];
      if (type == 0) {
         if (contentHeight >= areaHeight) {
            // keep the selected item near the middle of the area
            short selection = menuSelection[currentMenu];
            // Uses the first item's height for every row: a row of 20 in an area of 100 gives 5
            // rows, and selection 6 gives -120 + 40 = -80, kept because it is not above 0 and not
            // below 100 - 200 = -100.
            int rowHeight = TextRenderer.itemHeight(menuItemIds[currentMenu][0], itemSpacing[set]);
            int rows = areaHeight / rowHeight;
            menuScrollOffset[currentMenu] = 0;
            menuScrollOffset[currentMenu] = (short)(menuScrollOffset[currentMenu] - selection * rowHeight);
            menuScrollOffset[currentMenu] = (short)(menuScrollOffset[currentMenu] + rowHeight * (rows >> 1));
            if (menuScrollOffset[currentMenu] > 0) {
               menuScrollOffset[currentMenu] = 0;
            } else {
               if (menuScrollOffset[currentMenu] >= rowHeight * rows - contentHeight) {
                  return;
               }

               menuScrollOffset[currentMenu] = (short)(rowHeight * rows - contentHeight);
            }
         } else {
            menuScrollOffset[currentMenu] = 0;
         }
      } else if (type != 5 && type != 6) {
         // Short content starts at the top or, with anchor bit 2, is centred: content 60 in an
         // area of 100 gets offset 20.
         if (contentHeight < areaHeight) {
            if ((flags & 2) > 0) {
               menuScrollOffset[currentMenu] = (short)(areaHeight - contentHeight >> 1);
            } else {
               menuScrollOffset[currentMenu] = 0;
            }
         } else if (menuScrollOffset[currentMenu] > 0) {
            menuScrollOffset[currentMenu] = 0;
         } else {
            if (menuScrollOffset[currentMenu] >= areaHeight - contentHeight) {
               return;
            }

            menuScrollOffset[currentMenu] = (short)(areaHeight - contentHeight);
         }
      } else {
         // Link pages work out their height from the selected link each time, since image and text
         // presence differ per link.
         contentHeight = 0;
         if (moreGamesImages[selectedLink] != null) {
            contentHeight = (short)(contentHeight + (moreGamesImages[selectedLink].getHeight() + 5));
         }

         if (wapLinks[selectedLink] != null) {
            if (menuItemIds[currentMenu].length > 0) {
               contentHeight = (short)(contentHeight + TextRenderer.itemHeight(menuItemIds[currentMenu][0], itemSpacing[set]));
            }

            contentHeight = (short)(contentHeight + TextRenderer.fontHeights[1]);
         }

         menuContentHeight[currentMenu] = contentHeight;
         if (contentHeight < areaHeight) {
            if ((flags & 2) > 0) {
               menuScrollOffset[currentMenu] = (short)(areaHeight - contentHeight >> 1);
            } else {
               menuScrollOffset[currentMenu] = 0;
            }
         } else if (menuScrollOffset[currentMenu] > 0) {
            menuScrollOffset[currentMenu] = 0;
         } else {
            if (menuScrollOffset[currentMenu] >= areaHeight - contentHeight) {
               return;
            }

            menuScrollOffset[currentMenu] = (short)(areaHeight - contentHeight);
         }
      }

   }

   /**
    * Intro, loading and reload screens are repainted each frame, while the menu is redrawn only
    * when repaintNeeded is set; other states keep the flag set so the first menu frame is drawn in
    * full.
    */
   public final void paint(Graphics g) {
      if (gameState != 0) {
         repaintNeeded = true;
      }

      if (gameState == 2) {
         if (introStage == splashStage && hasSplash) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 299);
            g.setColor(255);
            GameEngine.drawSprite(splashAnimation, 0, splashFrame, 120, 149, 2, g);
            return;
         }

         if (introImages != null) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 299);
            g.setColor(255);
            // Stages 0 and 1 show image 0 at the centre and image 1 near the bottom; later still
            // stages skip the animation stage's slot, so stage 4 shows image 3.
            if (introStage <= 1) {
               if (introImages[0] != null) {
                  g.drawImage(introImages[0], 120, 149, 3);
                  if (introImages[1] != null) {
                     g.drawImage(introImages[1], 120, 294 - introImages[1].getHeight(), 3);
                  }

                  return;
               }
            } else if (introStage < introStageCount) {
               if (introImages[hasSplash ? (introStage > splashStage ? introStage - 1 : introStage) : introStage] != null) {
                  g.drawImage(introImages[hasSplash ? (introStage > splashStage ? introStage - 1 : introStage) : introStage], 120, 149, 3);
                  return;
               }

               return;
            }

            return;
         }
      } else if (gameState == 3) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 299);
         // Loading progress is animFrame-1 of 14, so the bar appears from the second loading
         // frame.
         drawProgressBar(g, animFrame - 1, 14);
         if (animFrame >= 1) {
            g.setClip(0, 0, 240, 299);
            int length = TextRenderer.lines[73].length;

            int line;
            for(line = 0; line < length - 1; ++line) {
               // The lines of text 73 sit at the bottom: line i is placed (1+length-i) line
               // heights and 2 pixels per remaining line above 299, and the last line gets the
               // dots.
               TextRenderer.drawText(73, line, (240 - TextRenderer.measure(73, line)) / 2, 299 - (length - line - 1) * 2 - (1 + length - line) * TextRenderer.lineHeight(73), g, 0);
            }

            int x = (240 - TextRenderer.measure(73, line)) / 2;
            TextRenderer.drawText(73, line, loadingDots.toString(), x, 299 - 2 * TextRenderer.lineHeight(73), 0, 0, g, 0);
            loadingDots.append(".");
            if (loadingDots.length() == 6) {
               loadingDots.delete(0, 10);
            }
         }
      } else {
         if (gameState == 4) {
            drawReloadScreen(g);
            return;
         }

         if (gameState == 0) {
            if (repaintNeeded) {
               repaintNeeded = false;
               drawScreen(g);
            }

            return;
         }

         if (gameState == 1) {
            GameEngine.draw(g);
            return;
         }
      }

   }

   /**
    * Draws a 180-pixel bar at y 149 whose visible part grows from the left by clipping: progress 7
    * of 14 shows 90 pixels from x 30, plus progressOffset.
    */
   public static void drawProgressBar(Graphics g, int progress, int total) {
      if (progress > 0) {
         g.setColor(0, 0, 0);
         g.fillRect(30, 149, 180, 6);
         g.setClip(30, 149, progressOffset + 180 * progress / total, 6);

         for(int i = 0; i < 90; ++i) {
            // Shading is symmetric about x 120: 194 at the centre falling to 2 at the ends
            // (194*1/90).
            int shade = 194 * (90 - i) / 90;
            g.setColor(shade, shade, shade);
            g.fillRect(120 - i - 1, 149, 1, 6);
            g.fillRect(120 + i, 149, 1, 6);
         }

         g.setClip(0, 0, 240, 299);
      }

   }

   // Maps device key codes to actions: 299 fire, 300 up, 301 down, 302 left, 303 right, 304/305 soft keys, 306 clear.
   private static int mapKeyCode(int keyCode) {
      // Digits 2, 4, 5, 6 and 8 act as directions only outside text entry; in text entry they keep
      // their codes so they can type characters.
      textInputMode = gameState == 0 && menuType[currentMenu] == 4;
      int absCode = Math.abs(keyCode);
      if (absCode == KEY_LEFT_SOFT) {
         return 304;
      } else if (absCode != KEY_RIGHT_SOFT && (!textInputMode || absCode != KEY_CLEAR)) {
         // Clear maps to 306 outside text entry, but inside text entry it maps to 305 along with
         // right soft so it deletes characters.
         if (absCode == KEY_CLEAR) {
            return 306;
         } else if (keyCode != -20 && (keyCode != 53 || textInputMode)) {
            if (keyCode != -1 && (keyCode != 50 || textInputMode)) {
               if (keyCode != -6 && (keyCode != 56 || textInputMode)) {
                  if (keyCode != -2 && (keyCode != 52 || textInputMode)) {
                     return keyCode != -5 && (keyCode != 54 || textInputMode) ? keyCode : 303;
                  } else {
                     return 302;
                  }
               } else {
                  return 301;
               }
            } else {
               return 300;
            }
         } else {
            return 299;
         }
      } else {
         return 305;
      }
   }

   /**
    * Writes the settings and engine state into one record and refreshes the enabled items
    * afterwards, since progress may have changed.
    */
   public static void saveGame() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);

      try {
         // Record layout is volume byte, savedLanguage int, hero name UTF, then engine state. loadGame
         // reads in the same order.
         output.writeByte(volume);
         output.writeInt(savedLanguage);
         output.writeUTF(heroName.toString());
         GameEngine.writeState(output);
         RecordStore store = RecordStore.openRecordStore("Witcher", true);
         // Only one record is kept: the newest one (id nextRecordID - 1) is deleted before the new
         // state is added. Any failure is dropped silently, once the store is closed.
         try {
            if (store.getNumRecords() != 0) {
               store.deleteRecord(store.getNextRecordID() - 1);
            }

            byte[] record = bytes.toByteArray();
            store.addRecord(record, 0, record.length);
         } finally {
            store.closeRecordStore();
         }
         output.close();
         bytes.close();
      } catch (Exception ignored) {
      }

      updateItemEnabled();
   }

   /**
    * With no record the defaults stay; a read error leaves any fields read before the error
    * already updated.
    */
   private static void loadGame() {
      byte[] record = null;

      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore("Witcher", true)).getNumRecords() == 0) {
            store.closeRecordStore();
            return;
         }

         // Reads the newest record id, the one saveGame rewrites.
         record = store.getRecord(store.getNextRecordID() - 1);
         store.closeRecordStore();
      } catch (Exception ignored) {
      }

      try {
         DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
         volume = input.readByte();
         savedLanguage = input.readInt();
         heroName = new StringBuffer(input.readUTF());
         GameEngine.readState(input);
      } catch (Exception ignored) {
      }

   }

   /**
    * Track 0 is the menu music and is the only one that loops.
    */
   public static void playTrack(int track) {
      playMidi(track, track == 0);
   }

   /**
    * Does nothing if the requested track is already playing; muting stops playback, and a failed
    * load leaves currentMusicId at -1 so the next call tries again.
    */
   public static void playMidi(int track, boolean loop) {
      if (volume == 0) {
         stopMusic();
      } else if (currentMusicId != track) {
         try {
            stopMusic();
            musicPlayer = null;
            // Tracks are the resources "/<track>.mid" in the MIDlet's jar.
            InputStream stream = midlet.getClass().getResourceAsStream("/" + track + ".mid");
            musicPlayer = Manager.createPlayer(stream, "audio/midi");
            // 255 repeats for looped tracks, one play otherwise.
            musicPlayer.setLoopCount(loop ? 255 : 1);
            musicPlayer.realize();
            musicPlayer.prefetch();
            VolumeControl control;
            if ((control = (VolumeControl)musicPlayer.getControl("VolumeControl")) != null) {
               // The level scales with the volume step: volume 3 gives 60 on the 0-100 scale.
               control.setLevel(20 * volume);
            }

            musicPlayer.start();
            currentMusicId = track;
         } catch (Exception ignored) {
         }

      }
   }

   /**
    * Clears currentMusicId first, so a later playMidi call rebuilds even the same track.
    */
   public static void stopMusic() {
      currentMusicId = -1;

      try {
         while(musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
         }
      } catch (MediaException ignored) {
      }

   }

   /**
    * Runs the score request on its own thread so the loop keeps ticking; the reply arrives through
    * submitScore and is picked up by the type 7 waiting menu.
    */
   private void startUpload(String name, String score) {
      this.uploadThread = new ServerRequestThread(this, "MAXX/R/" + name + "/TheWitcher/" + score);
      this.uploadRunner = new Thread(this.uploadThread);
      this.uploadRunner.start();
   }

   /**
    * Synchronized together with isScoreReady so the reply text is set before the ready flag can be
    * seen from the loop thread.
    */
   public static synchronized void submitScore(String text) {
      scoreText = text;
      scoreReady = true;
   }

   private static synchronized boolean isScoreReady() {
      return scoreReady;
   }

   /**
    * Order matters: set the language, re-wrap the menus and engine texts, save, then leave. Steps
    * 0, 6 and 7 are idle, so the bar fills over 8 frames.
    */
   public static void runReloadStep(int step) {
      if (step == 0) {
         ;
      } else if (step == 1) {
         TextRenderer.setLanguage(midlet, savedLanguage);
      } else if (step == 2) {
         layoutMenus();
      } else if (step == 3) {
         GameEngine.reloadTexts();
      } else if (step == 4) {
         saveGame();
      } else if (step == 5) {
         // Step 5 returns to the menu the change-language menu came from; the loop then sets the
         // menu state after frame 7.
         enterMenu(menuReturnTarget[currentMenu]);
      }

   }

   /**
    * Rebuilds menus 8 and 18 as score tables with scoreCount+2 rows: a heading with text 164, then
    * label rows whose id is 10000, with names and scores drawn from row 2 by drawMenuItem.
    */
   private static void initSpecialMenus() {
      menuItemActions[10][1] = 27;
      // Texts 73 and 74 are wrapped to 216 pixels, 24 less than the screen width.
      TextRenderer.wrapText(73, 216, true);
      TextRenderer.wrapText(74, 216, true);
      menuItemCount[8] = (short)(GameEngine.scoreCount + 2);
      menuItemIds[8] = new short[GameEngine.scoreCount + 2];
      menuItemActions[8] = new short[GameEngine.scoreCount + 2];
      menuItemCount[18] = (short)(GameEngine.scoreCount + 2);
      menuItemIds[18] = new short[GameEngine.scoreCount + 2];
      menuItemActions[18] = new short[GameEngine.scoreCount + 2];
      menuItemIds[8][0] = 164;
      menuItemActions[8][0] = 23;
      menuImageIndex[8] = 6;
      menuItemIds[18][0] = 164;
      menuItemActions[18][0] = 12;

      for(int i = 1; i < GameEngine.scoreCount + 2; ++i) {
         menuItemIds[8][i] = 10000;
         menuItemActions[8][i] = 23;
         menuItemIds[18][i] = 10000;
         menuItemActions[18][i] = 12;
      }

   }

   /**
    * These types scroll by pixels on up and down keys; type 0 moves a selection instead.
    */
   private static boolean isFreeScrolling(int menu) {
      return menuType[menu] == 1 || menuType[menu] == 2 || menuType[menu] == 100 || menuType[menu] == 4 || menuType[menu] == 5 || menuType[menu] == 6 || menuType[menu] == 7 || menuType[menu] == 3;
   }

   /**
    * Refreshes the items that depend on progress: action 109 needs progress 0 to 11, action 13 any
    * unlocked level, and action 150 rows up to the unlocked level's index.
    */
   private static void updateItemEnabled() {
      for(int menu = 0; menu < menuCount; ++menu) {
         boolean changed = false;
         if (menuType[menu] == 0) {
            for(int item = 0; item < menuItemCount[menu]; ++item) {
               if (menuItemActions[menu][item] == 109) {
                  menuItemEnabled[menu][item] = GameEngine.progress >= 0 && GameEngine.progress <= 11;
                  changed = true;
               } else if (menuItemActions[menu][item] == 13) {
                  menuItemEnabled[menu][item] = GameEngine.unlockedLevel >= 0;
                  changed = true;
               } else if (menuItemActions[menu][item] == 150) {
                  menuItemEnabled[menu][item] = item <= GameEngine.unlockedLevel;
                  changed = true;
               }
            }

            // move the selection off a disabled item
            if (changed) {
               // If the selected item became disabled, the selection moves forward with
               // wrap-around to the next enabled one, trying at most count+1 times.
               int tries = menuItemCount[menu];

               do {
                  if (menuItemEnabled[menu][menuSelection[menu]]) {
                     break;
                  }

                  menuSelection[menu] = (short)(menuSelection[menu] == menuItemCount[menu] - 1 ? 0 : menuSelection[menu] + 1);
               } while(--tries >= 0);
            }
         }
      }

   }

   /**
    * Handles actions that change game state or data; it returns true only to stop generic handling
    * after text entry, and otherwise lets handleMenuKey continue.
    */
   private boolean handleSpecialAction(short action, int key) {
      if (key == 299 || key == 304) {
         if (action == 108) {
            // Actions 108, 109 and 150 start play: a new game, level 0, or the level at the
            // selected row.
            gameState = 1;
            GameEngine.menuActive = false;
            GameEngine.newGame();
         } else if (action == 109) {
            gameState = 1;
            GameEngine.menuActive = false;
            GameEngine.startLevel(0, true);
         } else if (action == 111) {
            gameState = 1;
            restartMusic();
         } else if (action == 150) {
            gameState = 1;
            GameEngine.menuActive = false;
            GameEngine.startLevel(menuSelection[currentMenu], false);
         } else if (action == 151) {
            // The extra mode starts only when the unlocked level is 100; otherwise menu 21 opens.
            if (GameEngine.unlockedLevel == 100) {
               gameState = 1;
               GameEngine.startExtra();
            } else {
               enterMenu((short)21);
            }
         } else if (action == 104) {
            if (isOtherLanguage(menuSelection[currentMenu])) {
               savedLanguage = menuSelection[currentMenu];
               TextRenderer.setLanguage(midlet, savedLanguage);
               layoutMenus();
               GameEngine.reloadTexts();
               saveGame();
            }

            // Setting the loading state resumes the loading steps that initLanguageMenus paused
            // after step 0, so the remaining engine actions run now.
            gameState = 3;
            enterMenu(startMenuId);
         } else if (action == 105) {
            // The text-73 lines are copied before savedLanguage changes. The reload screen therefore
            // keeps showing them in the language active before the switch, which only happens in
            // runReloadStep step 1.
            if (isOtherLanguage(menuSelection[currentMenu])) {
               loadingFont = 0;
               int length = TextRenderer.lines[73].length;
               loadingLines = new StringBuffer[length];

               for(int i = 0; i < length; ++i) {
                  loadingLines[i] = new StringBuffer(TextRenderer.getLine(73, i));
               }

               savedLanguage = menuSelection[currentMenu];
               // Starts the reload at frame 0; the language is applied by runReloadStep, and music
               // stays off until the reload finishes.
               gameState = 4;
               animFrame = 0;
               stopMusic();
            }
         } else if (action == 106) {
            GameEngine.showInfo();
         } else if (menuType[currentMenu] == 4) {
            // Confirming an empty name does nothing and keeps the text menu open.
            if (inputText.length() == 0) {
               return true;
            }

            heroName.delete(0, 100);
            heroName.append(inputText.toString());
            // The typed name becomes both the stored hero name and the name in the new score slot;
            // a new top score (index 0) then opens menu 22.
            GameEngine.playerNames[GameEngine.newScoreIndex].delete(0, 100);
            GameEngine.playerNames[GameEngine.newScoreIndex].append(heroName.toString());
            saveGame();
            if (GameEngine.newScoreIndex == 0) {
               enterMenu((short)22);
               return true;
            }
         } else if (action == 112) {
            // The first items of menus 25 and 26 are pointed back at this menu's return target
            // before the waiting menu 24 opens and the top score is sent.
            menuItemActions[25][0] = menuReturnTarget[currentMenu];
            menuItemActions[26][0] = menuReturnTarget[currentMenu];
            enterMenu((short)24);
            this.startUpload(GameEngine.playerNames[0].toString(), "" + GameEngine.playerScores[0]);
         } else if (action == 8) {
            // The score table's first row leads somewhere, and uses image pair 6, only once a top
            // score exists.
            if (GameEngine.playerScores[0] != 0) {
               menuItemActions[8][0] = 23;
               menuImageIndex[8] = 6;
            } else {
               menuItemActions[8][0] = -1;
               menuImageIndex[8] = 2;
            }
         }
      } else if (key == 305 && action == 111) {
         gameState = 1;
         restartMusic();
      }

      // The hints item toggles on fire, left soft, left and right alike, and the choice is saved.
      if (action == 152 && (key == 299 || key == 304 || key == 302 || key == 303)) {
         GameEngine.hintsOn = !GameEngine.hintsOn;
         scrollX = 0;
         scrollVelocity = 0;
         saveGame();
      }

      return false;
   }

   /**
    * Plays the menu track in the menu (not on type 6 pages) and during the reload; in game the
    * engine's pause is called instead.
    */
   public static void restartMusic() {
      if (gameState == 0 && menuType[currentMenu] != 6 || gameState == 4) {
         playTrack(0);
      } else if (gameState == 1) {
         GameEngine.pause();
      }

   }

   /**
    * Draws items that need special content and returns true when the item is fully drawn; false
    * lets drawScreen draw its default text as well, which draws nothing for label ids of 10000 and
    * up.
    */
   private static boolean drawMenuItem(int item, int centerX, int y, int areaX, int areaY, int areaWidth, int areaHeight, int itemHeight, Graphics g) {
      short set = menuArea[currentMenu];
      short anchor = itemAlignFlags[set];
      if (menuType[currentMenu] == 0) {
         // Disabled items are drawn here, with the marquee for long text and, when the anchor has
         // bit 1, the icon image placed as the cursor is.
         if (!menuItemEnabled[currentMenu][item]) {
            int textWidth;
            if ((textWidth = TextRenderer.measure(menuItemIds[currentMenu][item], 0)) > areaWidth) {
               g.setClip(areaX, areaY, areaWidth, areaHeight);
               TextRenderer.drawText(menuItemIds[currentMenu][item], item == menuSelection[currentMenu] ? scrollX : 0, y - areaY, areaX, areaY, areaHeight, g, 4, itemSpacing[set]);
               g.setClip(0, 0, 240, 299);
            } else {
               TextRenderer.drawText(menuItemIds[currentMenu][item], centerX - areaX, y - areaY, areaX, areaY, areaHeight, g, anchor, itemSpacing[set]);
            }

            if (item == menuSelection[currentMenu] && textWidth > areaWidth) {
               repaintNeeded = true;
               if (scrollX + textWidth < 0) {
                  scrollX = (short)areaWidth;
                  scrollVelocity = 0;
               }
            }

            if ((anchor & 1) == 1) {
               g.drawImage(sprites[iconImage], centerX, y + (-sprites[iconImage].getHeight() + TextRenderer.itemHeight(menuItemIds[currentMenu][item], itemSpacing[set]) >> 1), anchor);
            }

            return true;
         }

         // The hints item shows its label with the on or off text chosen by GameEngine.hintsOn.
         if (menuItemActions[currentMenu][item] == 152) {
            int textWidth;
            if ((textWidth = TextRenderer.measure(menuItemIds[currentMenu][item], 0) + TextRenderer.measure(": ", TextRenderer.textFonts[menuItemIds[currentMenu][item]], 0) + TextRenderer.measure(GameEngine.hintsOn ? soundOnText : soundOffText, 0)) > areaWidth) {
               g.setClip(areaX, areaY, areaWidth, areaHeight);
               TextRenderer.drawText(menuItemIds[currentMenu][item], 0, ": ", GameEngine.hintsOn ? soundOnText : soundOffText, 0, areaX + (item == menuSelection[currentMenu] ? scrollX : 0), y, TextRenderer.textFonts[menuItemIds[currentMenu][item]], itemSpacing[set], g, 4);
               g.setClip(0, 0, 240, 299);
            } else {
               TextRenderer.drawText(menuItemIds[currentMenu][item], 0, ": ", GameEngine.hintsOn ? soundOnText : soundOffText, 0, centerX, y, TextRenderer.textFonts[menuItemIds[currentMenu][item]], itemSpacing[set], g, anchor);
            }

            if (item == menuSelection[currentMenu] && textWidth > areaWidth) {
               repaintNeeded = true;
               if (scrollX + textWidth < 0) {
                  scrollX = (short)areaWidth;
                  scrollVelocity = 0;
               }
            }

            return true;
         }
      } else if (menuType[currentMenu] == 100) {
         g.setClip(areaX, areaY, areaWidth, areaHeight);
         if (item >= 1 && item <= 4) {
            // Items 1 to 4 of type 100 menus show frames 5 to 8 of engine sprite sheet 6.
            g.drawImage(GameEngine.spriteSheets[6].frames[5 + (item - 1)], centerX, y - 2, 33);
         }

         g.setClip(0, 0, 240, 299);
      } else if (menuType[currentMenu] == 4) {
         short spacing = itemSpacing[menuArea[currentMenu]];
         if (y >= areaY && y + itemHeight - spacing < areaY + areaHeight) {
            if (item == 1) {
               TextRenderer.drawText("" + GameEngine.scoreValue, centerX, y, menuItemIds[currentMenu][item] - 10000, 0, g, 1);
            } else if (item == 3) {
               TextRenderer.drawText(inputText.toString(), centerX, y, menuItemIds[currentMenu][item] - 10000, 0, g, 1);
               // blinking text cursor
               if ((blinkCounter & 4L) != 0L) {
                  // The text is drawn centred, so the cursor is offset by the width before the
                  // cursor minus half the full width: a prefix of 20 in text of 60 gives -10 from
                  // centre.
                  int cursorX = TextRenderer.measure(inputText.toString().substring(0, cursorPos), menuItemIds[currentMenu][item] - 10000, 0) - TextRenderer.measure(inputText.toString(), menuItemIds[currentMenu][item] - 10000, 0) / 2;
                  byte cursorHeight = TextRenderer.fontHeights[0];
                  g.setColor(255, 0, 0);
                  g.drawLine(centerX + cursorX, y, centerX + cursorX, y + cursorHeight);
               }
            }
         }
      } else if (menuType[currentMenu] == 7) {
         // Type 7 menus draw only item 1, the waiting dots, and only when it fits the area.
         if (y < areaY || y + itemHeight >= areaY + areaHeight || item != 1) {
            return false;
         }

         TextRenderer.drawText(waitingDots, centerX, y, menuItemIds[currentMenu][item] - 10000, 0, g, 1);
      } else {
         if (menuType[currentMenu] != 3 || item <= 1 || y < areaY || y + itemHeight >= areaY + areaHeight) {
            return false;
         }

         // Score rows start at item 2, so item i shows player slot i-2, with the name left-aligned
         // and the score right-aligned.
         TextRenderer.drawText(GameEngine.playerNames[item - 2].toString(), areaX, y, menuItemIds[currentMenu][item] - 10000, 0, g, 4);
         TextRenderer.drawText("" + GameEngine.playerScores[item - 2], areaX + areaWidth, y, menuItemIds[currentMenu][item] - 10000, 0, g, 8);
      }

      return false;
   }

   // Background sprites are always drawn.
   private static boolean isSplashVisible() {
      return false;
   }

   /**
    * Draws the reload screen from the text-73 lines copied before the language changed, with the
    * bar at animFrame of 7 and the lines stacked at the bottom as on the loading screen.
    */
   private static void drawReloadScreen(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 299);
      drawProgressBar(g, animFrame, 7);
      g.setClip(0, 0, 240, 299);
      if (loadingLines != null) {
         int length = loadingLines.length;

         for(int line = 0; line < length - 1; ++line) {
            TextRenderer.drawText(loadingLines[line].toString(), 120, 299 - (length - line - 1) * 2 - (1 + length - line) * TextRenderer.fontHeights[loadingFont], loadingFont, 0, g, 1);
         }

         int x = (240 - TextRenderer.measure(loadingLines[length - 1].toString(), loadingFont, 0)) / 2;
         TextRenderer.drawText(loadingLines[length - 1].toString() + loadingDots.toString(), x, 299 - 2 * TextRenderer.fontHeights[loadingFont], loadingFont, 0, g, 0);
         loadingDots.append(".");
         if (loadingDots.length() == 6) {
            loadingDots.delete(0, 10);
         }

      }
   }
}
