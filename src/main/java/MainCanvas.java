/*
 * Runs every screen from one loop thread started in the constructor, which wakes about every 100
 * ms and dispatches on screenMode: 2 splash, 3 first load, 4 reload after a language change, 0
 * table-driven menus, 1 GameEngine play, -1 no repaint. Key callbacks only record pressedKey and
 * two pending flags, and the loop translates them with translateKey and routes them to the menu
 * handlers or to GameEngine. Menus live in parallel static arrays that loadGameData fills from the
 * "mu" data, and tickScene, updateScrollOffset and drawScene read them each frame. Slot, player
 * name and GameEngine state are saved together in one record store record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static, and instance and midlet let the static loading and drawing code
 * reach the canvas and the MIDlet.
 */
public final class MainCanvas extends Canvas {

	/**
	 * -1 stopped, 0 menu scenes, 1 game, 2 splash, 3 first load, 4 reload after a language change;
	 * the constructor picks 2 or 3 before the loop starts.
	 */
	public static int screenMode = 2;
	/**
	 * Top volume level; the volume row cycles through 0..C_MAX and shows maxVolumeText at this
	 * value.
	 */
	public static byte C_MAX = 5;
	/**
	 * 0 means sound off; the volume row shows soundOffText for it and the plain number for 1 to
	 * C_MAX-1.
	 */
	public static byte volume = 0;
	public static boolean musicOn = true;
	/**
	 * Trailing dots on the last loading line; paint adds one per frame and clears the buffer when
	 * it reaches six, so zero to five dots are shown.
	 */
	public static StringBuffer loadingDots = new StringBuffer();
	/**
	 * Counts menu ticks; its bit of value 4 switches the name-entry caret on and off every four
	 * ticks.
	 */
	public static long blinkCounter = 0L;
	/**
	 * drawScene runs only while this is set; paint keeps it set in every other mode, so a switch
	 * to the menu draws at once.
	 */
	public static boolean needsRepaint = true;
	/**
	 * Recomputed by each translateKey call: true only in menu mode on a kind-4 scene, where digits
	 * type letters instead of moving.
	 */
	public static boolean inTextMode = false;
	/**
	 * Pixels a free-scrolling scene moves per tick while up or down is held; tickScene adds one
	 * each tick up to 16 and resetKeyState sets it back to 0.
	 */
	public static short holdTicks = 0;
	public static boolean upHeld = false;
	public static boolean downHeld = false;
	/**
	 * Ticks left before a held direction moves again; a press sets 1, each tick subtracts 1, and a
	 * move happens once it is 0 or less.
	 */
	public static int repeatDelay = 0;
	/**
	 * Text ids from the "mu" data; the on and off texts label the music and hints rows, and the
	 * off text also labels the volume row at 0.
	 */
	public static short soundOnText;
	public static short soundOffText;
	public static short maxVolumeText;
	/**
	 * Decorative image items per node, nodeItemCount[n] entries in each inner array, drawn from
	 * sprite sheet 7 by drawScene.
	 */
	public static short nodeCount;
	public static short[] nodeItemCount;
	public static short[][] itemImageIds;
	public static short[][] itemX;
	public static short[][] itemY;
	public static short[][] itemTransform;
	/**
	 * Number of regions; each region is a text rectangle stored as x, y, width and height, with
	 * flags and a per-row padding.
	 */
	public static short pageCount;
	public static short[] regionX;
	public static short[] regionY;
	public static short[] regionW;
	public static short[] regionH;
	/**
	 * Bit value 1 strikes through disabled list rows, bit value 2 centres short content
	 * vertically, and the whole value is passed to TextRenderer.drawText as its mode.
	 */
	public static short[] regionFlags;
	public static short[] regionPad;
	/**
	 * Corner images per icon index: the first is drawn bottom-left, the second bottom-right, and
	 * -1 means none.
	 */
	public static short pairCount;
	public static short[] pairFirstImage;
	public static short[] pairSecondImage;
	public static short sceneCount;
	/**
	 * Index into every scene array for the menu scene on screen.
	 */
	public static short currentScene;
	/**
	 * Ticker for a selected row wider than its region: scrollX is its horizontal offset and
	 * scrollY its speed, which tickScene raises from 0 to 2 pixels per tick.
	 */
	public static short scrollX;
	public static short scrollY;
	/**
	 * Scene indexes of the two language lists: slotRight rows carry action 104, which resumes
	 * loading, and slotLeft rows action 105, which starts the reload screen.
	 */
	public static short slotLeft;
	public static short slotRight;
	public static short startScene;
	/**
	 * Opening homeScene resets the game state to -1; returnScene is where pauseGame, showNotify
	 * and returnToStartScene land.
	 */
	public static short homeScene;
	public static short returnScene;
	/**
	 * Action stripped from every list scene after loading.
	 */
	public static short disabledAction;
	/**
	 * 0 is a row-cursor list; 1, 2, 3, 4, 7 and 100 scroll as a whole (see isFreeScrolling), and
	 * 2, 3, 4, 7 and 100 also get extra drawing in drawScene and drawOption.
	 */
	public static short[] sceneKind;
	/**
	 * 0 paints black and 1 dark green while no game state exists; 2 shows the game frame behind
	 * the menu.
	 */
	public static short[] sceneBackdrop;
	public static short[] sceneNode;
	public static short[] sceneRegion;
	public static short[] sceneIcon;
	/**
	 * Vertical offset added to the region top when drawing rows; for content taller than the
	 * region updateScrollOffset keeps it between rH - sceneBase and 0.
	 */
	public static short[] sceneScroll;
	/**
	 * Total height of the scene's rows, summed by layoutMenus and used for scrolling limits and
	 * the scroll bar.
	 */
	public static short[] sceneBase;
	/**
	 * Selected row; it also serves as the language slot for actions 104 and 105 and as the level
	 * number for action 150.
	 */
	public static short[] sceneCursor;
	/**
	 * Back target, the scene opened by the right soft key; loadGameData reads it, and a select
	 * from homeScene or returnScene overwrites it for the scene entered.
	 */
	public static short[] sceneTargetA;
	/**
	 * Rows in use; removeOptionAction can make it smaller than the length of the row arrays.
	 */
	public static short[] sceneOptionCount;
	/**
	 * Text ids per row; 10000 and above mark placeholder rows whose height is fontHeights[0] plus
	 * padding and whose font index is the id minus 10000.
	 */
	public static short[][] optionIds;
	/**
	 * Per row: 0..99 opens that scene, larger values are commands handled in handleSpecialKey and
	 * handleScriptCommand.
	 */
	public static short[][] optionActions;
	/**
	 * Filled with true by loadGameData; refreshOptionEnabled clears it for locked rows.
	 */
	public static boolean[][] optionEnabled;
	public static StringBuffer playerName = new StringBuffer("GERALT");
	/**
	 * Multi-tap letters indexed by a key's position in keyCodes; repeated presses step through the
	 * string.
	 */
	public static final String[] keypadLetters = {
		"1@.", 
		"ABC2", 
		"DEF3", 
		"GHI4", 
		"JKL5", 
		"MNO6", 
		"PQRS7", 
		"TUV8", 
		"WXYZ9", 
		"0", 
		"@*._-", 
		"@*._-" };
	/**
	 * MIDP key codes for 1-9, 0, * and #, in the order that keypadLetters and keypadDigits follow.
	 */
	public static final int[] keyCodes = {
		49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35 };
	/**
	 * Character that a key gives when held for eight ticks, with the same index as keyCodes.
	 */
	public static final String[] keypadDigits = {
		"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "+", " " };
	/**
	 * handleTextKey inserts only while both caretPos and the text length are below this.
	 */
	public static int maxTextLength = 0;
	/**
	 * Translated code of the key held in text mode; -1000 when none is held.
	 */
	public static int pendingKey = -1000;
	/**
	 * Ticks the current key has been held, reset to 0 on every idle tick.
	 */
	public static int keyPressCount = 0;
	/**
	 * Ticks without a key; on reaching 8 the multi-tap letter is committed. It starts at 1000 so
	 * nothing fires before the first key.
	 */
	public static int idleTicks = 1000;
	public static int lastKey = 0;
	public static StringBuffer inputText = new StringBuffer("");
	/**
	 * caretPos is the insert position in 0..inputText.length(); caretSubIndex is the letter's
	 * index in its key string.
	 */
	public static int caretPos = 0;
	public static int caretSubIndex = 0;
	public static char currentChar;
	public static Thread mainThread = null;
	public static GameEngine gameData = null;
	public static BPGameMIDlet midlet;
	public static MainCanvas instance;
	/**
	 * Step counter for modes 3 and 4; paint also uses it for the progress bar.
	 */
	public static int animStep = 0;
	/**
	 * splashIndex is the image on screen and splashTime when it appeared.
	 */
	public static int splashIndex = 0;
	public static long splashTime = 0L;
	public static Image[] splashImages;
	/**
	 * Extra pixels added to the progress bar's clip width; it stays 0 here.
	 */
	public static int progressOffset = 0;
	public static int splashCount = 0;
	/**
	 * Dots on the upload wait screen, zero to four.
	 */
	public static String dotsText = "";
	/**
	 * Chosen language slot, -1 until one is picked; it is saved and loaded with the record.
	 */
	public static int savedSlot = -1;
	/**
	 * Drawn after the text of row 1 on kind-2 scenes, as ": <version> ".
	 */
	public static String versionText;
	public static String appName;
	public static String appVendor;
	/**
	 * The loop exits when this becomes false and then destroys the MIDlet.
	 */
	public static boolean running = true;
	/**
	 * True while the canvas counts as shown; pauseGame acts only when it is set, so pausing
	 * happens once per hide.
	 */
	public boolean visibleFlag;
	/**
	 * Only the first press and release per tick are kept; the loop clears the flags after handling
	 * them.
	 */
	public static int pressedKey = 0;
	public static boolean keyPendingPress = false;
	public static boolean keyPendingRelease = false;
	/**
	 * Absolute values of negative device key codes; translateKey compares the absolute value of
	 * each raw code against them.
	 */
	public static final int KEY_LEFT_SOFT = Math.abs(-21);
	public static final int KEY_RIGHT_SOFT = Math.abs(-22);
	public static final int KEY_CLEAR = Math.abs(-8);
	public static final int KEY_SELECT = Math.abs(-20);
	public static final int KEY_UP = Math.abs(-1);
	public static final int KEY_DOWN = Math.abs(-6);
	public static final int KEY_LEFT = Math.abs(-2);
	public static final int KEY_RIGHT = Math.abs(-5);

	/**
	 * Upload request and its thread; tickScene drops both when the reply arrives.
	 */
	public ServerRequestThread uploadThread;
	private Thread uploadRunner;
	/**
	 * Reply text and ready flag, written by setUploadResult and polled by tickScene through
	 * isUploadReady.
	 */
	public static String uploadResult;
	public static boolean uploadReady;
	/**
	 * Copy of the loading text for the reload screen and the font index it is drawn with.
	 */
	public static StringBuffer[] loadingLines;
	public static byte loadingFont;

	public MainCanvas(BPGameMIDlet app) {
		setFullScreenMode(true);
		// Version, name and vendor come from the application properties; name and vendor are
		// uppercased for the about scene.
		versionText = ": " + app.getAppProperty("MIDlet-Version") + " ";
		appName = "" + app.getAppProperty("MIDlet-Name");
		appName = appName.toUpperCase();
		appVendor = "" + app.getAppProperty("MIDlet-Vendor");
		appVendor = appVendor.toUpperCase();
		midlet = app;
		// instance must be set before loadSplashImages, which finds its resource through the
		// canvas's class.
		instance = this;
		// Without splash images the loop starts straight at the loading steps.
		if (loadSplashImages()) {
			screenMode = 2;
		} else {
			screenMode = 3;
		}
		gameData = new GameEngine(midlet);
		// Loop thread: sleeps so each pass takes about 100 ms, steps the current mode and
		// repaints; while the canvas is hidden it pauses the game once and polls every 500 ms.
		mainThread = new Thread() {
			private long lastTick;
			private final MainCanvas canvas = MainCanvas.this;

			public final void run() {
				long time;
				// Backdated so the first pass sleeps only 1 ms.
				lastTick = System.currentTimeMillis() - 100L;
				canvas.visibleFlag = true;
				splashTime = System.currentTimeMillis();
				while (running) {
					if (canvas.isShown()) {
						// keep a frame period of about 100 ms
						lastTick = System.currentTimeMillis() - lastTick;
						try {
							Thread.sleep((time = 100L - lastTick) > 1L
									? time
									: 1L);
						} catch (InterruptedException localInterruptedException) {
						}
						lastTick = System.currentTimeMillis();
						canvas.visibleFlag = true;
						// First load: steps 0 to 15 run one per tick, then the menu opens; key
						// events during loading are dropped.
						if (screenMode == 3) {
							runLoadingStep(animStep);
							if (++animStep > 15) {
								screenMode = 0;
							}
							keyPendingPress = false;
							keyPendingRelease = false;
						} else if (screenMode == 4) {
							// Reload after a language change runs steps 0 to 7, then returns to
							// the menu.
							runReloadStep(animStep);
							if (++animStep > 7) {
								screenMode = 0;
							}
							keyPendingPress = false;
							keyPendingRelease = false;
						} else if (screenMode == 2) {
							// the last splash stays longer on screen
							int delay = splashIndex == splashCount - 1 ? 4500
									: 1500;
							// With four images, image 0 (drawn together with 1) stays 1500 ms,
							// index 1 is passed at once, image 2 stays 1500 ms and the last one
							// 4500 ms before loading starts.
							if (System.currentTimeMillis() - splashTime > delay) {
								splashIndex++;
								splashTime = System.currentTimeMillis();
								// Index 1 is skipped because paint draws image 1 together with
								// image 0.
								if (splashIndex == 1) {
									splashIndex++;
									splashTime = System.currentTimeMillis();
								}
							}
							// After the last image the images are freed and the loading steps
							// begin.
							if (splashIndex == splashCount) {
								screenMode = 3;
								releaseSplashImages();
								keyPendingPress = false;
								keyPendingRelease = false;
							}
						} else if ((screenMode == 0) || (screenMode == 1)) {
							// Press, tick and release are handled in this order, so a tap whose
							// press and release land in the same tick is processed as both.
							if (keyPendingPress) {
								canvas.processKeyDown();
								keyPendingPress = false;
							}
							canvas.updateGame();
							if (keyPendingRelease) {
								MainCanvas.processKeyUp();
								keyPendingRelease = false;
							}
						}
						// Mode -1, set by releaseResources and stopRunning, stops repainting.
						if (screenMode != -1) {
							canvas.repaint();
						}
					} else {
						// pauseGame runs only on the first pass after the canvas stops being
						// shown.
						if (canvas.visibleFlag) {
							canvas.pauseGame();
						}
						try {
							Thread.sleep(500L);
						} catch (InterruptedException localInterruptedException2) {
						}
					}
				}
				// Reached once stopRunning has cleared running.
				MainCanvas.midlet.destroyApp(true);
				MainCanvas.midlet.notifyDestroyed();
			}
		};
		mainThread.start();
	}

	/**
	 * Sets mode -1 first so the loop neither updates nor repaints while the menu arrays, texts,
	 * splash images and engine data are dropped, then asks for garbage collection.
	 */
	public static void releaseResources() {
		screenMode = -1;

		if (itemImageIds != null) {
			for (int k = 0; k < itemImageIds.length; k++) {
				itemImageIds[k] = null;
			}
			itemImageIds = null;
		}
		if (itemX != null) {
			for (int k = 0; k < itemX.length; k++) {
				itemX[k] = null;
			}
			itemX = null;
		}
		if (itemY != null) {
			for (int k = 0; k < itemY.length; k++) {
				itemY[k] = null;
			}
			itemY = null;
		}
		if (itemTransform != null) {
			for (int k = 0; k < itemTransform.length; k++) {
				itemTransform[k] = null;
			}
			itemTransform = null;
		}

		regionX = null;
		regionY = null;
		regionW = null;
		regionH = null;
		regionFlags = null;
		regionPad = null;

		pairFirstImage = null;
		pairSecondImage = null;

		sceneKind = null;
		sceneBackdrop = null;
		sceneNode = null;
		sceneRegion = null;
		sceneIcon = null;
		sceneScroll = null;
		sceneBase = null;
		sceneCursor = null;
		sceneTargetA = null;
		sceneOptionCount = null;

		if (optionIds != null) {
			for (int k = 0; k < optionIds.length; k++) {
				optionIds[k] = null;
			}
			optionIds = null;
		}
		if (optionActions != null) {
			for (int k = 0; k < optionActions.length; k++) {
				optionActions[k] = null;
			}
			optionActions = null;
		}

		playerName = null;
		inputText = null;

		if (splashImages != null) {
			for (int k = 0; k < splashImages.length; k++) {
				splashImages[k] = null;
			}
			splashImages = null;
		}
		if (gameData != null) {
			GameEngine.release();
			gameData = null;
		}
		System.gc();
	}

	/**
	 * Ends the loop after its current pass; the loop thread then destroys the MIDlet.
	 */
	private static void stopRunning() {
		running = false;
		screenMode = -1;
	}

	/**
	 * A game in progress (mode 1) falls back to the returnScene menu unless GameEngine.state is 9.
	 * Held keys are then forgotten; the synthetic release and press below only touch pressedKey
	 * and the pending flags, which are cleared at the end so neither reaches the handlers.
	 */
	public final void pauseGame() {
		if (visibleFlag) {
			visibleFlag = false;
			if ((screenMode == 1) && (GameEngine.state != 9)) {
				screenMode = 0;
				currentScene = returnScene;
				sceneCursor[currentScene] = 0;
				sceneScroll[currentScene] = 0;
			}
			needsRepaint = true;

			upHeld = false;
			downHeld = false;
			holdTicks = 0;
			repeatDelay = 1;
			pressedKey = 0;
			keyReleased(pressedKey);
			if (pressedKey != 0) {
				processKeyUp();
			}
			keyPressed(-100);
			keyPendingPress = false;
			keyPendingRelease = false;
		}
	}

	public final void hideNotify() {
		pauseGame();
	}

	/**
	 * Platform callback; it resets the same key state as pauseGame but sends no synthetic key
	 * events.
	 */
	public final void showNotify() {
		visibleFlag = true;
		needsRepaint = true;

		upHeld = false;
		downHeld = false;
		holdTicks = 0;
		repeatDelay = 1;
		pressedKey = 0;
		keyPendingPress = false;
		keyPendingRelease = false;
		if ((screenMode == 1) && (GameEngine.state != 9)) {
			screenMode = 0;
			currentScene = returnScene;
			sceneCursor[currentScene] = 0;
			sceneScroll[currentScene] = 0;
		}
	}

	/**
	 * Called by the loop between key-down and key-up handling.
	 */
	public final void updateGame() {
		if (screenMode == 0) {
			tickScene();
		} else if (screenMode == 1) {
			GameEngine.update();
		}
	}

	/**
	 * Runs on the platform event thread and only keeps the first code until the loop consumes it,
	 * so further presses in the same tick are lost.
	 */
	public final void keyPressed(int keyCode) {
		if (!keyPendingPress) {
			keyPendingPress = true;
			pressedKey = keyCode;
		}
	}

	/**
	 * The code is ignored; processKeyUp reuses pressedKey from the press.
	 */
	public final void keyReleased(int keyCode) {
		if (!keyPendingRelease) {
			keyPendingRelease = true;
		}
	}

	/**
	 * In text mode digits stay raw codes in pendingKey for routeTextKey; handleMenuKey gets them
	 * too but reacts only to codes 299 to 305.
	 */
	public final void processKeyDown() {
		int code = translateKey(pressedKey);
		if (screenMode == 0) {
			if (inTextMode) {
				needsRepaint = true;
				pendingKey = code;
			}
			handleMenuKey(code);
		} else if (screenMode == 1) {
			GameEngine.onKeyPressed(code);
		}
	}

	/**
	 * Setting pendingKey to -1000 makes the next routeTextKey tick take the idle path.
	 */
	public static void processKeyUp() {
		int code = translateKey(pressedKey);
		if (screenMode == 0) {
			if (inTextMode) {
				pendingKey = -1000;
			}
			resetKeyState();
		} else if (screenMode == 1) {
			GameEngine.onKeyReleased(code);
		}
	}

	/**
	 * Select (299), left soft key (304), left (302) and right (303) act on the selected row's
	 * action, or -1 when the scene has no rows; the right soft key (305) acts on the back target.
	 * Up and down only mark the key as held, and tickScene does the moving.
	 */
	private void handleMenuKey(int action) {
		if ((action == 299) || (action == 304)) {
			handleScriptCommand(
						sceneOptionCount[currentScene] == 0 ? -1
									: optionActions[currentScene][sceneCursor[currentScene]],
								action);
			return;
		}
		if (action == 305) {
			handleScriptCommand(sceneTargetA[currentScene], action);
			return;
		}
		if (action == 302) {
			handleScriptCommand(
						sceneOptionCount[currentScene] == 0 ? -1
									: optionActions[currentScene][sceneCursor[currentScene]],
								action);
			return;
		}
		if (action == 303) {
			handleScriptCommand(
						sceneOptionCount[currentScene] == 0 ? -1
									: optionActions[currentScene][sceneCursor[currentScene]],
								action);
			return;
		}
		if (action == 300) {
			upHeld = true;
			downHeld = false;
		} else {
			if (action != 301) {
				return;
			}
			upHeld = false;
			downHeld = true;
		}
		// The first move then happens on the tick after the press, once tickScene has counted this
		// down to 0.
		repeatDelay = 1;
	}

	/**
	 * Stops held-key repeat and the free-scroll speed.
	 */
	private static void resetKeyState() {
		upHeld = false;
		downHeld = false;
		holdTicks = 0;
		repeatDelay = 1;
	}

	/**
	 * Opening homeScene resets the GameEngine state to -1, which lets drawScene paint the plain
	 * backdrop. Free-scrolling scenes restart at the top, while list scenes keep their cursor and
	 * are recentred by updateScrollOffset.
	 */
	private static void openScene(short scene) {
		pressedKey = 0;
		currentScene = scene;
		scrollX = 0;
		scrollY = 0;
		if (scene == homeScene) {
			GameEngine.setState(-1);
		}
		if (isFreeScrolling(currentScene)) {
			sceneScroll[currentScene] = 0;
		}
		updateScrollOffset();
		needsRepaint = true;
	}

	/**
	 * handleSpecialKey runs first, and only when it returns false are these generic commands
	 * tried: 0..99 open a scene, 100 and 101 jump to the last or first row, 110 sets sound on or
	 * off, 107 quits, 106 saves and goes back, 102 changes volume, 103 toggles music.
	 */
	private void handleScriptCommand(short command, int action) {
		needsRepaint = true;

		if (handleSpecialKey(command, action)) {
			return;
		}
		// Select and back do nothing on the upload wait scene, so it stays until the reply
		// arrives.
		if ((action == 299) || (action == 304) || (action == 305)) {
			if (sceneKind[currentScene] == 7) {
				return;
			}
			if ((command >= 0) && (command < 100)) {
				// Entering a scene by select from homeScene or returnScene records where that
				// scene's back key leads.
				if ((action != 305)
							&& ((currentScene == homeScene)
										|| (currentScene == returnScene))) {
					sceneTargetA[command] = currentScene;
				}
				openScene(command);
			} else if (command == 100) {
				sceneCursor[currentScene] = (short) (sceneOptionCount[currentScene] - 1);
				scrollX = 0;
				scrollY = 0;
				updateScrollOffset();
			} else if (command == 101) {
				sceneCursor[currentScene] = 0;
				scrollX = 0;
				scrollY = 0;
				updateScrollOffset();
			} else if (command == 110) {
				if ((action == 299) || (action == 304)) {
					// Select turns sound on at full volume only when it was off, e.g. 0 becomes 5
					// but 3 stays 3; back turns it off. Both return home and save.
					volume = (volume == 0 ? C_MAX : volume);
					openScene(homeScene);
				} else if (action == 305) {
					volume = 0;
					openScene(homeScene);
				}
				saveGame();
			} else if (command == 107) {
				stopRunning();
			} else if (command == 106) {
				if (action != 305) {
					saveGame();
				}
				openScene(sceneTargetA[currentScene]);
			} else if (command == 102) {
				// Cycles up: 0, 1, ..., C_MAX, then 0.
				volume = (byte) (volume == C_MAX ? 0 : volume + 1);

				// Restarts the ticker for the changed row.
				scrollX = 0;
				scrollY = 0;
				saveGame();
			} else if (command == 103) {
				musicOn = !musicOn;
				scrollX = 0;
				scrollY = 0;
				saveGame();
			} else if ((inTextMode) && (action == 305)) {
				// Reached only when the back target matched none of the commands above.
				deleteChar();
			}
		} else if (action == 303) {
			if (command == 102) {
				volume = (byte) (volume == C_MAX ? 0 : volume + 1);
				scrollX = 0;
				scrollY = 0;
				saveGame();
				pressedKey = 0;
			} else if (command == 103) {
				musicOn = !musicOn;

				scrollX = 0;
				scrollY = 0;
				saveGame();
			} else if (inTextMode) {
				moveCaretRight();
			}
		} else if (action == 302) {
			if (command == 102) {
				// Cycles down: 0 wraps to C_MAX and 3 becomes 2.
				volume = (byte) (volume == 0 ? C_MAX : volume - 1);
				scrollX = 0;
				scrollY = 0;
				saveGame();
				pressedKey = 0;
			} else if (command == 103) {
				musicOn = !musicOn;

				scrollX = 0;
				scrollY = 0;
				saveGame();
			} else if (inTextMode) {
				moveCaretLeft();
			}
		}
	}

	/**
	 * Returns true only on a kind-4 scene when the typed name is empty or when it was stored for
	 * score slot 0; every other case returns false, so handleScriptCommand also tries the same
	 * command.
	 */
	private boolean handleSpecialKey(short command, int action) {
		if ((action == 299) || (action == 304)) {
			// 108 starts a new game, 109 starts level 0, 111 resumes, and 150 starts the level
			// given by the cursor row.
			if (command == 108) {
				screenMode = 1;
				GameEngine.menuActive = false;
				GameEngine.newGame();
			} else if (command == 109) {
				screenMode = 1;
				GameEngine.menuActive = false;
				GameEngine.startLevel(0, true);
			} else if (command == 111) {
				screenMode = 1;
			} else if (command == 150) {
				screenMode = 1;
				GameEngine.menuActive = false;
				GameEngine.startLevel(sceneCursor[currentScene], false);
			} else if (command == 151) {
				// The extra game needs unlockedLevel 100; otherwise scene 21 opens.
				if (GameEngine.unlockedLevel == 100) {
					screenMode = 1;
					GameEngine.startExtra();
				} else {
					openScene((short) 21);
				}
			} else if (command == 104) {
				// Picking the slot already loaded skips reloading the language.
				if (isDifferentSlot(sceneCursor[currentScene])) {
					savedSlot = sceneCursor[currentScene];
					TextRenderer.setLanguage(midlet, savedSlot);
					layoutMenus();
					GameEngine.reloadTexts();
					saveGame();
				}
				// When initMenuSlots switched to this list during loading step 0, animStep is 1,
				// so mode 3 now runs steps 1 to 15 and then opens the menu on startScene.
				screenMode = 3;
				openScene(startScene);
			} else if (command == 105) {
				// Changing the slot from the other list runs the reload screen from step 0.
				if (isDifferentSlot(sceneCursor[currentScene])) {
					loadingFont = 0;

					// The loading lines are copied now, before runReloadStep reloads the slot at
					// step 1.
					int n = TextRenderer.lines[73].length;
					loadingLines = new StringBuffer[n];
					for (int i = 0; i < n; i++) {
						loadingLines[i] =
									new StringBuffer(
												TextRenderer.getLine(73, i));
					}
					savedSlot = sceneCursor[currentScene];
					screenMode = 4;
					animStep = 0;
				}
			} else if (command == 106) {
				GameEngine.showInfo();
			} else if (sceneKind[currentScene] == 4) {
				if (inputText.length() == 0) {
					return true;
				}
				// delete(0, 100) empties the buffer for names up to 100 characters.
				playerName.delete(0, 100);
				playerName.append(inputText.toString());
				// Stores the name in the high-score slot GameEngine chose for the new score.
				GameEngine.playerNames[GameEngine.newScoreIndex].delete(0, 100);
				GameEngine.playerNames[GameEngine.newScoreIndex].append(playerName.toString());
				saveGame();
				// A name for the top slot leads to scene 22 and stops here; other slots fall
				// through to the row's generic command.
				if (GameEngine.newScoreIndex == 0) {
					openScene((short) 22);
					return true;
				}
			} else if (command == 112) {
				// Scenes 25 and 26 get the current back target as their first action, so leaving
				// them returns to where the upload started; the top name and score are then sent
				// from a new thread.
				optionActions[25][0] = sceneTargetA[currentScene];
				optionActions[26][0] = sceneTargetA[currentScene];
				openScene((short) 24);
				startUpload(
							GameEngine.playerNames[0].toString(),
									"" + GameEngine.playerScores[0]);
			} else if (command == 8) {
				// Row 0 of scene 8 leads to scene 23 with icon 6 only when a top score exists;
				// otherwise its action is -1 and it uses icon 2.
				if (GameEngine.playerScores[0] != 0) {
					optionActions[8][0] = 23;
					sceneIcon[8] = 6;
				} else {
					optionActions[8][0] = -1;
					sceneIcon[8] = 2;
				}
			}
		} else if ((action == 305) && (command == 111)) {
			// Back on the resume row also resumes the game.
			screenMode = 1;
		}
		// 152 toggles hints with select, the left soft key, left or right, and saves.
		if ((command == 152)
					&& ((action == 299) || (action == 304)
								|| (action == 302) || (action == 303))) {
			GameEngine.hintsOn =
						!GameEngine.hintsOn;
			scrollX = 0;
			scrollY = 0;
			saveGame();
		}
		return false;
	}

	private void tickScene() {
		blinkCounter += 1L;

		// Ticker: after a reset the offset reads 0, -1, -3, -5 over the next ticks, moving left by
		// at most 2 pixels per tick.
		scrollX = (short) (scrollX - scrollY);
		scrollY = (short) (scrollY + 1);
		if (scrollY > 2) {
			scrollY = 2;
		}
		// Text entry is polled every tick so that handleTextKey can count how long a key is held.
		if (inTextMode) {
			routeTextKey();
			needsRepaint = true;
		}
		// Upload wait scene: animates the dots and leaves once the reply is in.
		if (sceneKind[currentScene] == 7) {
			needsRepaint = true;

			// The fifth dot clears the string, so zero to four dots show.
			dotsText += ".";
			if (dotsText.compareTo(".....") == 0) {
				dotsText = "";
			}
			if (isUploadReady()) {
				short ref;
				// A reply equal to this fixed text goes to the scene in the first row's action;
				// any other reply goes to the back target.
				if (uploadResult.compareTo("INF/Wynik zostal wprowadzony.") == 0) {
					ref = optionActions[currentScene][0];
				} else {
					ref = sceneTargetA[currentScene];
				}
				openScene(ref);

				// The finished request and its thread are dropped so a later upload starts fresh.
				uploadThread = null;
				uploadRunner = null;

				uploadReady = false;
			}
		}

		// Free scrolling: the content moves by holdTicks pixels on each tick once repeatDelay is 0
		// or less; holdTicks rises by one every tick up to 16, whether or not a key is held.
		if (isFreeScrolling(currentScene)) {
			if (upHeld) {
				if (repeatDelay <= 0) {
					moveCursorUp();
				}
			} else if ((downHeld) && (repeatDelay <= 0)) {
				moveCursorDown();
			}
			repeatDelay -= 1;
			holdTicks += 1;
			if (holdTicks > 16) {
				holdTicks = 16;
			}
		} else {
			// List scenes move one row, restart the ticker and wait four ticks before the next
			// repeat.
			if (upHeld) {
				if (repeatDelay <= 0) {
					moveCursorUp();
					scrollX = 0;
					scrollY = 0;
					repeatDelay = 4;
				}
			} else if ((downHeld) && (repeatDelay <= 0)) {
				moveCursorDown();
				scrollX = 0;
				scrollY = 0;
				repeatDelay = 4;
			}
			repeatDelay -= 1;
		}
	}

	/**
	 * List scenes need at least one enabled row for this loop to end; free-scrolling scenes
	 * instead shift their content down by holdTicks pixels, and updateScrollOffset clamps the
	 * result.
	 */
	private static void moveCursorUp() {
		if (!isFreeScrolling(currentScene)) {
			// step to the previous enabled option, wrapping around
			do {
				// E.g. with 4 rows, cursor 0 goes to 3, or to 2 if row 3 is disabled.
				sceneCursor[currentScene] = (short) ((sceneCursor[currentScene] == 0
							? sceneOptionCount[currentScene]
							: sceneCursor[currentScene]) - 1);
			} while (!optionEnabled[currentScene][sceneCursor[currentScene]]);
		} else {
			sceneScroll[currentScene] += holdTicks;
		}
		updateScrollOffset();
		needsRepaint = true;
	}

	/**
	 * Same as moveCursorUp in the other direction; free-scrolling content shifts up by holdTicks
	 * pixels.
	 */
	private static void moveCursorDown() {
		if (!isFreeScrolling(currentScene)) {
			// step to the next enabled option, wrapping around
			do {
				sceneCursor[currentScene] = (short) (sceneCursor[currentScene] == sceneOptionCount[currentScene] - 1
							? 0
							: sceneCursor[currentScene] + 1);
			} while (!optionEnabled[currentScene][sceneCursor[currentScene]]);
		} else {
			sceneScroll[currentScene] -= holdTicks;
		}
		updateScrollOffset();
		needsRepaint = true;
	}

	/**
	 * The caret stays in 0..inputText.length(), and moving it restarts the letter index.
	 */
	private static void moveCaretLeft() {
		if (caretPos > 0) {
			caretPos -= 1;
			caretSubIndex = 0;
		}
	}

	private static void moveCaretRight() {
		if (caretPos < inputText.length()) {
			caretPos += 1;
			caretSubIndex = 0;
		}
	}

	/**
	 * Removes the character before the caret; at position 0 it removes the first character
	 * instead, e.g. "AB" with the caret at 0 becomes "B".
	 */
	private static void deleteChar() {
		if (caretPos != 0) {
			caretPos -= 1;
			caretSubIndex = 0;
			inputText.deleteCharAt(caretPos);
		} else if (inputText.length() > 0) {
			caretSubIndex = 0;
			inputText.deleteCharAt(caretPos);
		}
	}

	/**
	 * Called once per tick from routeTextKey with the key's index in keyCodes, -1 for an unknown
	 * code, or -2 for clear. A key different from lastKey inserts its first letter at the caret;
	 * pressing the same key again before eight idle ticks replaces that letter with the next one,
	 * and holding it turns it into the digit.
	 */
	private static void handleTextKey(int keyCode) {
		if (keyCode == -2) {
			// holding clear long enough wipes the whole text
			if (pendingKey != lastKey) {
				lastKey = pendingKey;
				keyPressCount = 0;
			} else {
				keyPressCount += 1;
			}
			if (keyPressCount > 8) {
				keyPressCount = 0;
				caretPos = 0;
				caretSubIndex = 0;
				while (inputText.length() > 0) {
					inputText.deleteCharAt(0);
				}
			}
			return;
		}
		// With no key, after 8 idle ticks lastKey is forgotten, so pressing the same key again
		// starts a new character.
		if ((keyCode == -1) || (pendingKey == -1000)) {
			idleTicks += 1;
			keyPressCount = 0;
			if (idleTicks == 8) {
				caretSubIndex = 0;
				lastKey = 0;
			}
			return;
		}
		if (pendingKey != lastKey) {
			// Only the first tick of a hold inserts; on later ticks lastKey equals pendingKey and
			// the else branch runs.
			if (keyPressCount == 0) {
				caretSubIndex = 0;

				currentChar = keypadLetters[keyCode].charAt(caretSubIndex);
				// Inserting stops at maxTextLength, but lastKey is still updated.
				if ((caretPos < maxTextLength)
							&& (inputText.length() < maxTextLength)) {
					if (caretPos == inputText.length()) {
						inputText.append(currentChar);
					} else {
						inputText.insert(caretPos, currentChar);
					}
					caretPos += 1;
				}
			}
			lastKey = pendingKey;
		} else {
			// With the caret at 0 there is no letter to change, and the counters are left as they
			// are.
			if ((pendingKey != lastKey) || (caretPos <= 0)) {
				return;
			}
			// repeated presses cycle the letters, a long hold gives the digit
			if (keyPressCount == 0) {
				// E.g. on "ABC2" presses give A, then B, C, 2 and back to A; holding for eight
				// ticks gives the digit from keypadDigits.
				caretSubIndex += 1;
				caretSubIndex %= keypadLetters[keyCode].length();
				currentChar = keypadLetters[keyCode].charAt(caretSubIndex);
			} else if (keyPressCount == 8) {
				caretSubIndex = 0;
				currentChar = keypadDigits[keyCode].charAt(caretSubIndex);
			}
			if (caretPos - 1 < inputText.length()) {
				inputText.setCharAt(caretPos - 1, currentChar);
			}
		}
		// Every letter-key tick clears the idle count and adds to the hold count.
		idleTicks = 0;
		keyPressCount += 1;
	}

	/**
	 * In text mode translateKey leaves number keys as raw codes, so they are looked up in
	 * keyCodes here. Codes not in the table give -1 and take the idle path.
	 */
	private static void routeTextKey() {
		int idx = -1;
		for (int i = 0; i < keyCodes.length; i++) {
			if (keyCodes[i] == pendingKey) {
				idx = i;
				break;
			}
		}
		// Select, the soft keys, left and right don't type: the right soft key (or clear) counts
		// as clear, and the others set idleTicks to 9, past the value 8 at which the idle path
		// would reset lastKey.
		if ((pendingKey == 299) || (pendingKey == 304)
					|| (pendingKey == 305) || (pendingKey == 302)
					|| (pendingKey == 303)) {
			if (pendingKey == 305) {
				handleTextKey(-2);
			} else {
				idleTicks = 9;
			}
		} else {
			handleTextKey(idx);
		}
	}

	/**
	 * Step 0 loads the save, fonts, slot texts and menu data. Steps 1 to 7 only let the bar
	 * advance, and steps 8 to 15 run GameEngine.runAction(0..7).
	 */
	public static void runLoadingStep(int step) {
		int offset;
		switch (step) {
			case 0:
				loadGameRecord();
				TextRenderer.initFont(midlet, false);
				offset = 0;
				// A saved slot picks the language; otherwise slot 0 is used for this pass.
				if (savedSlot != -1) {
					offset = savedSlot;
				}
				TextRenderer.setLanguage(midlet, offset);
				loadGameData();
				break;
			case 1:
				break;
			case 2:
				break;
			case 3:
				break;
			case 4:
				break;
			case 5:
				break;
			case 6:
				break;
			default:
				// Steps 8 to 15 run one engine action each.
				if (step >= 8) {
					offset = step - 8;
					GameEngine.runAction(
								offset);
				}
				break;
		}
	}

	/**
	 * Reads the "mu" short array in one pass with cursor: text ids, nodes with items, regions,
	 * corner pairs, a scene header, then one record per scene. The read order is the data format,
	 * so any change has to match the data.
	 */
	private static void loadGameData() {
		GameEngine.init();

		short[] data = GameEngine.readData(midlet, "mu");

		int cursor = 0;
		int i = 0;
		int j = 0;
		// the first two values are not used
		cursor += 2;
		soundOnText = data[(cursor++)];
		soundOffText = data[(cursor++)];
		maxVolumeText = data[(cursor++)];
		nodeCount = data[(cursor++)];
		// Per node: item count, then for each item an image id, an x pair, a y pair and a
		// transform.
		nodeItemCount = new short[nodeCount];
		itemImageIds = new short[nodeCount][];
		itemX = new short[nodeCount][];
		itemY = new short[nodeCount][];
		itemTransform = new short[nodeCount][];
		for (i = 0; i < nodeCount; i++) {
			nodeItemCount[i] = data[(cursor++)];
			itemImageIds[i] = new short[nodeItemCount[i]];
			itemX[i] = new short[nodeItemCount[i]];
			itemY[i] = new short[nodeItemCount[i]];
			itemTransform[i] = new short[nodeItemCount[i]];
			for (j = 0; j < nodeItemCount[i]; j++) {
				itemImageIds[i][j] = data[(cursor++)];
				// Each coordinate is two values: a base scaled to the 128x116 screen plus 75% of
				// an offset. E.g. x values 64 and 20 give 64 + 15 = 79, and a y base of 128 gives
				// 128*116>>7 = 116.
				itemX[i][j] =
							(short) ((data[(cursor++)] * 128 >> 7) + 75
										* data[(cursor++)] / 100);
				itemY[i][j] =
							(short) ((data[(cursor++)] * 116 >> 7) + 75
										* data[(cursor++)] / 100);
				itemTransform[i][j] = data[(cursor++)];
			}
		}
		// Per region: coordinate pairs for x, y, right edge and bottom edge, then flags and
		// padding.
		pageCount = data[(cursor++)];
		regionX = new short[pageCount];
		regionY = new short[pageCount];
		regionW = new short[pageCount];
		regionH = new short[pageCount];
		regionFlags = new short[pageCount];
		regionPad = new short[pageCount];
		for (i = 0; i < pageCount; i++) {
			regionX[i] =
						(short) ((data[(cursor++)] * 128 >> 7) + 75 * data[(cursor++)]
									/ 100);
			regionY[i] =
						(short) ((data[(cursor++)] * 116 >> 7) + 75 * data[(cursor++)]
									/ 100);
			// Width and height are stored as edges and turned into sizes by subtracting the
			// origin, e.g. x 10 and right edge 118 give width 108.
			regionW[i] =
						(short) ((data[(cursor++)] * 128 >> 7) + 75 * data[(cursor++)]
									/ 100 - regionX[i]);
			regionH[i] =
						(short) ((data[(cursor++)] * 116 >> 7) + 75 * data[(cursor++)]
									/ 100 - regionY[i]);
			regionFlags[i] = data[(cursor++)];
			regionPad[i] = data[(cursor++)];
		}
		// Corner pairs: first image id, then second image id.
		pairCount = data[(cursor++)];
		pairFirstImage = new short[pairCount];
		pairSecondImage = new short[pairCount];
		for (i = 0; i < pairCount; i++) {
			pairFirstImage[i] = data[(cursor++)];
			pairSecondImage[i] = data[(cursor++)];
		}
		// Header order: home, return, start, the two language lists, then the stripped action.
		homeScene = data[(cursor++)];
		returnScene = data[(cursor++)];
		startScene = data[(cursor++)];
		slotRight = data[(cursor++)];
		slotLeft = data[(cursor++)];
		disabledAction = data[(cursor++)];
		// One header value is skipped.
		cursor++;
		sceneCount = data[(cursor++)];
		sceneKind = new short[sceneCount];
		sceneBackdrop = new short[sceneCount];
		sceneNode = new short[sceneCount];
		sceneRegion = new short[sceneCount];
		sceneIcon = new short[sceneCount];
		sceneScroll = new short[sceneCount];
		sceneCursor = new short[sceneCount];
		sceneBase = new short[sceneCount];
		sceneTargetA = new short[sceneCount];
		sceneOptionCount = new short[sceneCount];
		optionIds = new short[sceneCount][];
		optionActions = new short[sceneCount][];
		optionEnabled = new boolean[sceneCount][];
		// Per scene: kind, back target, backdrop, node, region, icon, row count, then an id and an
		// action per row; scroll, cursor and total height start at 0.
		for (int scene = 0; scene < sceneCount; scene++) {
			sceneScroll[scene] = 0;
			sceneCursor[scene] = 0;
			sceneBase[scene] = 0;
			sceneKind[scene] = data[(cursor++)];
			sceneTargetA[scene] = data[(cursor++)];
			sceneBackdrop[scene] = data[(cursor++)];
			sceneNode[scene] = data[(cursor++)];
			sceneRegion[scene] = data[(cursor++)];
			sceneIcon[scene] = data[(cursor++)];
			sceneOptionCount[scene] = data[(cursor++)];
			optionIds[scene] = new short[sceneOptionCount[scene]];
			optionActions[scene] = new short[sceneOptionCount[scene]];
			optionEnabled[scene] = new boolean[sceneOptionCount[scene]];
			for (int opt = 0; opt < sceneOptionCount[scene]; opt++) {
				optionIds[scene][opt] = data[(cursor++)];
				optionActions[scene][opt] = data[(cursor++)];
				optionEnabled[scene][opt] = true;
			}
		}
		// The start scene read above is overwritten by the home scene.
		startScene = homeScene;

		// Order matters. initMenuSlots rebuilds the slot scenes before disabledAction is stripped
		// from them, and layoutMenus needs the rows built by initSpecialScenes. optionEnabled
		// is not shifted by removals; every entry is still true here, and refreshOptionEnabled
		// recomputes it last.
		removeOptionAction((short) 102);
		// initMenuSlots may move this to the language list when no slot is saved.
		currentScene = startScene;
		initMenuSlots();
		removeOptionAction(disabledAction);
		initSpecialScenes();
		removeOptionAction((short) 103);
		layoutMenus();
		refreshOptionEnabled();
	}

	/**
	 * Affects list scenes (kind 0) only. Matching rows are shifted out in place and the count
	 * shrinks while the arrays keep their length; j-- rechecks the row moved into place, so runs
	 * are removed too, e.g. actions [5, 102, 102, 7] become [5, 7] with count 2.
	 */
	private static void removeOptionAction(short action) {
		for (int i = 0; i < sceneCount; i++) {
			if (sceneKind[i] == 0) {
				for (int j = 0; j < sceneOptionCount[i]; j++) {
					if (optionActions[i][j] == action) {
						for (int k = j; k < sceneOptionCount[i] - 1; k++) {
							optionIds[i][k] = optionIds[i][(k + 1)];
							optionActions[i][k] =
										optionActions[i][(k + 1)];
						}
						sceneOptionCount[i] = (short) (sceneOptionCount[i] - 1);
						j--;
					}
				}
			}
		}
	}

	/**
	 * Replaces the rows of both language scenes with one per language, text ids from 1000 upward;
	 * slotRight rows act with 104, slotLeft rows with 105.
	 */
	private static void initMenuSlots() {
		short count = (short) TextRenderer.languageCount();
		sceneOptionCount[slotRight] = count;
		optionIds[slotRight] = new short[count];
		optionActions[slotRight] = new short[count];
		optionEnabled[slotRight] = new boolean[count];
		int i = 0;
		for (i = 0; i < count; i++) {
			optionIds[slotRight][i] = (short) (1000 + i);
			optionActions[slotRight][i] = 104;
			optionEnabled[slotRight][i] = true;
		}
		sceneOptionCount[slotLeft] = count;
		optionIds[slotLeft] = new short[count];
		optionActions[slotLeft] = new short[count];
		optionEnabled[slotLeft] = new boolean[count];
		for (i = 0; i < count; i++) {
			optionIds[slotLeft][i] = (short) (1000 + i);
			optionActions[slotLeft][i] = 105;
			optionEnabled[slotLeft][i] = true;
		}
		// With a single language, rows that open the slotLeft list are removed from list scenes
		// and slot 0 is taken.
		if (TextRenderer.languageCount() == 1) {
			removeOptionAction(slotLeft);
			savedSlot = 0;
		} else if ((savedSlot == -1) && (TextRenderer.languageCount() > 1)) {
			// With several languages and none saved, the menu takes over during loading step 0 and
			// shows the slotRight list, which pauses the loading steps until a row with action 104
			// is chosen.
			screenMode = 0;
			openScene(slotRight);
		}
	}

	/**
	 * First wraps the text of free-scrolling scenes to their region width, skipping placeholder
	 * ids, then stores each scene's total row height in sceneBase for scrolling and the scroll
	 * bar; the reload steps run it again after a language change.
	 */
	private static void layoutMenus() {
		for (int i = 0; i < sceneCount; i++) {
			if (isFreeScrolling(i)) {
				short r = sceneRegion[i];
				for (int j = 0; j < sceneOptionCount[i]; j++) {
					if (optionIds[i][j] < 10000) {
						TextRenderer.wrapText(
									optionIds[i][j],
									regionW[r],
									true);
					}
				}
			}
		}

		// total content height of every scene
		for (int i = 0; i < sceneCount; i++) {
			sceneBase[i] = 0;
			short r = sceneRegion[i];
			for (int j = 0; j < sceneOptionCount[i]; j++) {
				// E.g. a row of itemHeight 14 plus two placeholder rows with fontHeights[0] 10 and
				// padding 2 sum to 38.
				sceneBase[i] =
							(short) (sceneBase[i] + (optionIds[i][j] >= 10000
										? TextRenderer.fontHeights[0]
													+ regionPad[r]
										: TextRenderer.itemHeight(
													optionIds[i][j],
													regionPad[r])));
			}
		}
	}

	/**
	 * Leaves game mode for the returnScene menu with its cursor and scroll reset.
	 */
	public static void returnToStartScene() {
		screenMode = 0;
		currentScene = returnScene;
		sceneCursor[currentScene] = 0;
		sceneScroll[currentScene] = 0;
		needsRepaint = true;
	}

	/**
	 * Lets the language handlers skip work when the slot already loaded is picked.
	 */
	private static boolean isDifferentSlot(int slot) {
		if (savedSlot == slot) {
			return false;
		}
		return true;
	}

	/**
	 * Resource layout: an int count, then for each image an int byte length followed by the
	 * encoded image bytes; a length of 0 or less leaves a null entry. Any failure prints the path,
	 * closes the streams and returns null.
	 */
	private static final Image[] loadImages(
		MainCanvas canvas,
		String path) {
		Image[] arrayOfImage = null;
		InputStream localInputStream = null;
		DataInputStream localDataInputStream = null;
		try {
			localInputStream =
						canvas.getClass().getResourceAsStream(path);
			localDataInputStream = new DataInputStream(localInputStream);
			int i = 0;
			int k = 0;
			arrayOfImage = new Image[i = localDataInputStream.readInt()];
			for (int j = 0; j < i; j++) {
				if ((k = localDataInputStream.readInt()) > 0) {
					byte[] arrayOfByte = new byte[k];
					for (int m = 0; m < k; m++) {
						arrayOfByte[m] = localDataInputStream.readByte();
					}
					arrayOfImage[j] = Image.createImage(arrayOfByte,
								0,
								arrayOfByte.length);
				} else {
					arrayOfImage[j] = null;
				}
			}
			localDataInputStream.close();
			localDataInputStream = null;
			localInputStream = null;
		} catch (Exception localException) {
			System.out.println(
						"loadImages Exception: B\u0142\u0105d pliku o nazwie:  "
									+ path);
			arrayOfImage = null;
			if (localInputStream != null) {
				try {
					localInputStream.close();
				} catch (Exception localException2) {
				}
			}
			if (localDataInputStream != null) {
				try {
					localDataInputStream.close();
				} catch (Exception localException3) {
				}
			}
		}
		return arrayOfImage;
	}

	/**
	 * Returns false when the "/s" resource can't be read, which makes the constructor skip the
	 * splash screens.
	 */
	private static boolean loadSplashImages() {
		splashImages = loadImages(instance, "/s");
		if (splashImages == null) {
			return false;
		}
		splashCount = splashImages.length;
		return true;
	}

	/**
	 * Drops the splash images after the last one is shown and asks for garbage collection.
	 */
	public static void releaseSplashImages() {
		int i;
		if (splashImages != null) {
			for (i = 0; i < splashImages.length; i++) {
				splashImages[i] = null;
			}
			splashImages = null;
		}
		System.gc();
	}

	/**
	 * Draws the current menu scene on the 128x116 screen: backdrop or game frame, a grey panel
	 * around the text region, node images, an optional scroll bar, each row, and the corner icons.
	 * Rows that need special drawing go through drawOption; the rest use the generic text code
	 * below.
	 */
	private static void drawScene(Graphics g) {
		g.setClip(0, 0, 128, 116);

		short kind = sceneKind[currentScene];
		short node = sceneNode[currentScene];
		short region = sceneRegion[currentScene];
		short optionCount = sceneOptionCount[currentScene];
		// Kind-3 scenes re-clamp their scroll on every draw.
		if (sceneKind[currentScene] == 3) {
			updateScrollOffset();
		}
		short backdrop = sceneBackdrop[currentScene];

		// With no game state (-1), backdrop 0 paints black and 1 dark green; otherwise, and for
		// backdrop 2, the game frame is drawn behind the menu.
		if ((GameEngine.state == -1) && (backdrop != 2)) {
			if (backdrop == 0) {
				g.setColor(0);
				g.fillRect(0, 0, 128, 116);
			} else if (backdrop == 1) {
				g.setColor(49, 57, 36);
				g.fillRect(0, 0, 128, 116);
			}
		} else {
			GameEngine.draw(g);
		}
		short iX = regionX[region];
		short iY = regionY[region];
		short rW = regionW[region];
		short rH = regionH[region];
		short scrollBase = sceneBase[currentScene];
		g.setColor(128, 128, 128);
		// Grey panel 3 pixels larger than the region on each side.
		g.fillRect(iX - 3, iY - 3, rW + 6, rH + 6);
		for (int j = 0; j < nodeItemCount[node]; j++) {
			if (!isHidden()) {
				int imageId = itemImageIds[node][j];
				int x = itemX[node][j];
				int y = itemY[node][j];
				g.drawImage(
							GameEngine.spriteSheets[7].frames[imageId],
							x,
							y,
						itemTransform[node][j]);
			}
		}
		short textMode = regionFlags[region];

		int itemCenterX = regionX[region] + (regionW[region] >> 1);
		int textY = sceneScroll[currentScene] + regionY[region];
		// Scroll bar only for non-list scenes taller than their region; e.g. rH 60 and sceneBase
		// 120 give a 30-pixel bar, and scroll -30 moves its top 15 pixels down.
		if ((kind != 0) && (scrollBase > rH)) {
			// scroll bar on the right edge
			int barWidth = 2;
			int trackWidth = barWidth + 2;
			g.setColor(255, 255, 255);
			g.fillRect(128 - trackWidth - 1, iY, trackWidth, rH);
			g.setColor(0);

			int barHeight = rH * rH / scrollBase;
			g.fillRect(128 - barWidth - (trackWidth - barWidth) / 2 - 1,
						 1 + iY - sceneScroll[currentScene] * rH / scrollBase, barWidth,
						 barHeight - 1);
		}
		for (int j = 0; j < optionCount; j++) {
			// Row height; it also advances textY at the end of the loop.
			int h2 =
						optionIds[currentScene][j] >= 10000
									? TextRenderer.fontHeights[0]
												+ regionPad[region]
									: TextRenderer.itemHeight(
												optionIds[currentScene][j],
												regionPad[region]);
			// Highlight behind the selected list row.
			if ((j == sceneCursor[currentScene]) && (kind == 0)) {
				g.setColor(175, 175, 175);
				g.fillRect(iX - 2, textY, rW + 4,
							TextRenderer.itemHeight(
										optionIds[currentScene][j],
										regionPad[region]));
			}
			int w = 0;

			// List rows are drawn only when they fit inside the region (padding may overhang),
			// other kinds always try; drawOption goes first and returns true when it has drawn the
			// row itself.
			if ((((textY >= iY) && (textY + h2 < iY + rH + regionPad[region]))
						|| (kind != 0))
						&& !drawOption(j, itemCenterX, textY, iX, iY, rW, rH, h2, g)) {
				// Kind 2: rows 0 and 4 show the application name and vendor, and row 1 its text
				// followed by the version.
				if ((kind == 2)
							&& ((j == 0) || (j == 1) || (j == 4))) {
					if ((textY >= iY) && (textY + h2 < iY + rH)) {
						if (j == 0) {
							TextRenderer.drawText(
										appName,
										itemCenterX,
										textY,
										0, -1, g, 1);
						} else if (j == 1) {
							TextRenderer.drawText(
										optionIds[currentScene][j],
										0, versionText,
										itemCenterX,
										textY,
										TextRenderer.textFonts[optionIds[currentScene][j]],
										-1, g, textMode);
						} else if (j == 4) {
							TextRenderer.drawText(
										appVendor,
										itemCenterX,
										textY,
										0, -1, g, 1);
						}
					}
				} else if (optionIds[currentScene][j] < 10000) {
					// The volume row shows soundOffText at 0, maxVolumeText at C_MAX, and the number in
					// between.
					if (optionActions[currentScene][j] == 102) {
						if (volume == 0) {
							w = TextRenderer.measure(
										optionIds[currentScene][j],
										0)
										+ TextRenderer.measure(
													": ",
													TextRenderer.textFonts[optionIds[currentScene][j]],
													0)
										+ TextRenderer.measure(soundOffText, 0);
							// Rows wider than the region are clipped and left-aligned (anchor 4)
							// at iX plus the ticker offset for the selected row; narrower rows are
							// centred using the region's flags.
							if (w > rW) {
								g.setClip(iX, iY, rW, rH);
								TextRenderer.drawText(
											optionIds[currentScene][j],
											0,
											": ",
											soundOffText,
											0,
											iX
														+ (j == sceneCursor[currentScene]
																	? scrollX
																	: 0),
													textY,
											TextRenderer.textFonts[optionIds[currentScene][j]],
													regionPad[region],
											g,
											4);

								g.setClip(0, 0, 128, 116);
							} else {
								TextRenderer.drawText(
											optionIds[currentScene][j],
											0,
											": ",
											soundOffText,
											0,
											itemCenterX,
													textY,
											TextRenderer.textFonts[optionIds[currentScene][j]],
													regionPad[region],
											g,
											textMode);
							}
						} else if (volume < C_MAX) {
							w = TextRenderer.measure(
										optionIds[currentScene][j],
										0) + TextRenderer.measure(
													": " + volume,
													TextRenderer.textFonts[optionIds[currentScene][j]],
													0);
							if (w > rW) {
								g.setClip(iX, iY, rW, rH);
								TextRenderer.drawText(
											optionIds[currentScene][j],
											0,
												": " + volume,
												iX
														+ (j == sceneCursor[currentScene]
																	? scrollX
																	: 0),
												textY,
											TextRenderer.textFonts[optionIds[currentScene][j]],
													regionPad[region],
											g,
											4);

								g.setClip(0, 0, 128, 116);
							} else {
								TextRenderer.drawText(
											optionIds[currentScene][j],
											0,
											": " + volume,
											itemCenterX,
													textY,
											TextRenderer.textFonts[optionIds[currentScene][j]],
													regionPad[region],
											g,
											textMode);
							}
						} else {
							w = TextRenderer.measure(
										optionIds[currentScene][j],
										0)
										+ TextRenderer.measure(
													": ",
													TextRenderer.textFonts[optionIds[currentScene][j]],
													0)
										+ TextRenderer.measure(maxVolumeText, 0);
							if (w > rW) {
								g.setClip(iX, iY, rW, rH);
								TextRenderer.drawText(
											optionIds[currentScene][j],
											0,
											": ",
											maxVolumeText,
											0,
											iX
														+ (j == sceneCursor[currentScene]
																	? scrollX
																	: 0),
													textY,
											TextRenderer.textFonts[optionIds[currentScene][j]],
													regionPad[region],
											g,
											4);

								g.setClip(0, 0, 128, 116);
							} else {
								TextRenderer.drawText(
											optionIds[currentScene][j],
											0,
											": ",
											maxVolumeText,
											0,
											itemCenterX,
													textY,
											TextRenderer.textFonts[optionIds[currentScene][j]],
													regionPad[region],
											g,
											textMode);
							}
						}
					} else if (optionActions[currentScene][j] == 103) {
						// Music row: its text, a colon and the on or off text, with the same
						// wide-row ticker.
						w = TextRenderer.measure(
									optionIds[currentScene][j],
									0)
									+ TextRenderer.measure(
												": ",
												TextRenderer.textFonts[optionIds[currentScene][j]],
												0)
									+ TextRenderer.measure(
												musicOn ? soundOnText
															: soundOffText,
														0);
						if (w > rW) {
							g.setClip(iX, iY, rW, rH);
							TextRenderer.drawText(
										optionIds[currentScene][j],
										0,
										": ",
										musicOn ? soundOnText
													: soundOffText,
												0,
												iX
													+ (j == sceneCursor[currentScene]
																? scrollX
																: 0),
												textY,
										TextRenderer.textFonts[optionIds[currentScene][j]],
												regionPad[region],
										g,
										4);

							g.setClip(0, 0, 128, 116);
						} else {
							TextRenderer.drawText(
										optionIds[currentScene][j],
										0,
										": ",
										musicOn ? soundOnText
													: soundOffText,
												0,
												itemCenterX,
												textY,
										TextRenderer.textFonts[optionIds[currentScene][j]],
												regionPad[region],
										g,
										textMode);
						}
					} else if (kind == 0) {
						// Plain list row, with the ticker when it is too wide.
						w = TextRenderer.measure(
									optionIds[currentScene][j],
									0);
						if (w > rW) {
							g.setClip(iX, iY, rW, rH);
							TextRenderer.drawText(
										optionIds[currentScene][j],
										j == sceneCursor[currentScene]
													? scrollX
													: 0,
										textY
													- iY,
										iX, iY, rH, g, 4,
										regionPad[region]);

							g.setClip(0, 0, 128, 116);
						} else {
							TextRenderer.drawText(
										optionIds[currentScene][j],
										itemCenterX
													- iX,
												textY - iY,
										iX, iY, rH, g, textMode,
										regionPad[region]);
						}

					} else {
						// Rows of other free-scrolling kinds, centred with the region flags.
						TextRenderer.drawText(
									optionIds[currentScene][j],
									itemCenterX - iX,
									textY - iY, iX,
									iY, rH, g, textMode,
									regionPad[region]);
					}
				}
			}
			// a selected option wider than the region scrolls as a ticker
			if ((j == sceneCursor[currentScene]) && (kind == 0) && (w > rW)) {
				needsRepaint = true;
				// Once the text has scrolled fully off the left, it restarts from the region's
				// right edge.
				if (scrollX + w < 0) {
					scrollX = rW;
					scrollY = 0;
				}
			}
			textY += h2;
		}
		short icon = sceneIcon[currentScene];
		// Corner images from sprite sheet 7: the first bottom-left, the second bottom-right.
		if (pairFirstImage[icon] != -1) {
			g.drawImage(
						GameEngine.spriteSheets[7].frames[pairFirstImage[icon]],
					0,
					116
					- GameEngine.spriteSheets[7].frames[pairFirstImage[icon]].getHeight(),
				0);
		}
		if (pairSecondImage[icon] != -1) {
			int length = pairSecondImage[icon];
			int w = GameEngine.spriteSheets[7].frames[length].getWidth();
			int h = GameEngine.spriteSheets[7].frames[length].getHeight();
			g.drawImage(
						GameEngine.spriteSheets[7].frames[length],
						128 - w,
					116 - h, 0);
		}
	}

	/**
	 * Lists taller than their region keep the selected row near the middle, using row 0's height
	 * for every row; other content is centred or clamped.
	 */
	private static void updateScrollOffset() {
		short kind = sceneKind[currentScene];
		short region = sceneRegion[currentScene];
		short textMode = regionFlags[region];
		short rH = regionH[region];
		short scrollBase = sceneBase[currentScene];
		if (kind == 0) {
			if (scrollBase >= rH) {
				// keep the selected option near the middle of the region
				int m = sceneCursor[currentScene];
				int h3 = TextRenderer.itemHeight(
							optionIds[currentScene][0],
							regionPad[region]);

				// E.g. rH 60 and row height 12 give 5 visible rows; cursor 4 yields -48 + 24 =
				// -24, inside the limits 0 and 5*12 - 120 = -60 for a 120-pixel list.
				int pageLines = rH / h3;
				sceneScroll[currentScene] = 0;
				sceneScroll[currentScene] = (short) (sceneScroll[currentScene] - m
							* h3);
				sceneScroll[currentScene] = (short) (sceneScroll[currentScene] + h3
							* (pageLines >> 1));
				if (sceneScroll[currentScene] > 0) {
					sceneScroll[currentScene] = 0;
				} else if (sceneScroll[currentScene] < h3
							* pageLines - scrollBase) {
					sceneScroll[currentScene] = (short) (h3 * pageLines - scrollBase);
				}
			} else {
				sceneScroll[currentScene] = 0;
			}
		} else if (scrollBase < rH) {
			// Short content is centred when region flag bit value 2 is set, e.g. rH 60 and height
			// 40 give an offset of 10.
			if ((textMode & 0x2) > 0) {
				sceneScroll[currentScene] =
							(short) (rH - scrollBase >> 1);
			} else {
				sceneScroll[currentScene] = 0;
			}
		} else if (sceneScroll[currentScene] > 0) {
			// Tall content is clamped between rH - sceneBase and 0.
			sceneScroll[currentScene] = 0;
		} else if (sceneScroll[currentScene] < rH - scrollBase) {
			sceneScroll[currentScene] = (short) (rH - scrollBase);
		}
	}

	public final void paint(Graphics g) {
		// In every mode but the menu the flag is kept set, so switching to the menu redraws at
		// once.
		if (screenMode != 0) {
			needsRepaint = true;
		}
		if (screenMode == 2) {
			g.setColor(0);
			g.fillRect(0, 0, 128, 116);
			g.setColor(255);
			// Images 0 and 1 share the screen, 0 centred (anchor 3) and 1 lower down; later images
			// are shown alone.
			if (splashIndex <= 1) {
				if (splashImages[0] != null) {
					g.drawImage(splashImages[0], 64, 58, 3);
					if (splashImages[1] != null) {
						g.drawImage(splashImages[1], 64,
									111
												- splashImages[1].getHeight(),
									3);
					}
				}
			} else if (splashIndex < splashCount && splashImages[splashIndex] != null) {
				g.drawImage(splashImages[splashIndex], 64, 58, 3);
			}
		} else if (screenMode == 3) {
			g.setColor(0);
			g.fillRect(0, 0, 128, 116);
			// The bar lags one step: animStep 1 draws nothing and animStep 15 fills the whole bar.
			drawProgressBar(g, animStep - 1, 14);
			if (animStep >= 1) {
				g.setClip(0, 0, 128, 116);
				int fIndex = 0;
				int animDiff = 0;
				// Lines of text 73 are stacked up from the bottom with 2 pixels between them; e.g.
				// three lines of height 10 sit at y 72, 84 and, with the dots, 96.
				int lineCount = TextRenderer.lines[73].length;

				int y = 0;

				for (y = 0; y < lineCount - 1; y++) {
					int x = (128 - TextRenderer.measure(
								73, y)) / 2;
					animDiff = lineCount - y - 1;
					fIndex = 116 - 2 * animDiff
									- (1 + lineCount - y)
									* TextRenderer.lineHeight(73);
					TextRenderer.drawText(
								73, y, x,
								fIndex, g, 0);
				}
				int x = (128 - TextRenderer.measure(
							73, y)) / 2;
				TextRenderer.drawText(
							73, y, loadingDots.toString(),
							x, 116
										- 2 * TextRenderer.lineHeight(
													73), 0, 0,
							g, 0);

				loadingDots.append(".");
				if (loadingDots.length() == 6) {
					loadingDots.delete(0, 10);
				}
			}
		} else if (screenMode == 4) {
			drawReloadScreen(g);
		} else if (screenMode == 0) {
			if (needsRepaint) {
				needsRepaint = false;
				drawScene(g);
			}
		} else if (screenMode == 1) {
			GameEngine.draw(g);
		}
	}

	/**
	 * Draws w of n steps: a dark 96-pixel track at (16, 58), then a grey gradient brightest at x
	 * 64 and fading to both ends, clipped to 96*w/n pixels from the left. E.g. w 7 of 14 shows the
	 * left 48 pixels, the left half of the gradient.
	 */
	public static void drawProgressBar(
		Graphics g,
		int w,
		int n) {
		if (w <= 0) {
			return;
		}
		g.setColor(0, 0, 0);

		int totalWidth = 96;

		g.fillRect(16, 58, totalWidth, 6);
		g.setClip(16, 58, progressOffset
					+ totalWidth * w / n, 6);
		int c2 = 0;
		int max = 48;
		// gradient bright in the middle, dark at both ends
		for (int offset = 0; offset < max; offset++) {
			c2 = 194 * (max - offset) / max;
			g.setColor(c2, c2, c2);
			g.fillRect(64
						- offset - 1, 58, 1, 6);
			g.fillRect(64
						+ offset, 58, 1, 6);
		}
		g.setClip(0, 0, 128, 116);
	}

	/*
	 * Maps raw key codes to menu actions: 299 select, 300 up, 301 down,
	 * 302 left, 303 right, 304 left soft key, 305 right soft key (also
	 * clear while typing), 306 clear. Number keys act as directions
	 * except while typing.
	 */
	private static int translateKey(int code) {
		// Side effect: every translation refreshes inTextMode.
		inTextMode = (screenMode == 0)
					&& (sceneKind[currentScene] == 4);

		// The absolute value lets negative device codes match the KEY_ constants.
		int wrappedCode = Math.abs(code);
		if (wrappedCode == KEY_LEFT_SOFT) {
			return 304;
		}
		// In text mode the clear key acts as the right soft key, which routeTextKey turns into
		// clearing.
		if ((wrappedCode == KEY_RIGHT_SOFT)
					|| (inTextMode)
							&& (wrappedCode == KEY_CLEAR)) {
			return 305;
		}
		if (wrappedCode == KEY_CLEAR) {
			return 306;
		}
		// Outside text mode keys 5, 2, 8, 4 and 6 (codes 53, 50, 56, 52, 54) act as select and the
		// four directions.
		if ((wrappedCode == KEY_SELECT)
					|| (code == 53)
							&& (!inTextMode)) {
			return 299;
		}
		if ((wrappedCode == KEY_UP)
					|| (code == 50)
							&& (!inTextMode)) {
			return 300;
		}
		if ((wrappedCode == KEY_DOWN)
					|| (code == 56)
							&& (!inTextMode)) {
			return 301;
		}
		if ((wrappedCode == KEY_LEFT)
					|| (code == 52)
							&& (!inTextMode)) {
			return 302;
		}
		if ((wrappedCode == KEY_RIGHT)
					|| (code == 54)
							&& (!inTextMode)) {
			return 303;
		}
		// Anything else, including digits while typing, passes through unchanged.
		return code;
	}

	/**
	 * Record layout: int slot, UTF player name, then whatever GameEngine.writeState writes;
	 * loadGameRecord reads the same order. Errors are ignored, so a failed save may leave the
	 * previous record or none.
	 */
	public static void saveGame() {
		ByteArrayOutputStream bos =
					new ByteArrayOutputStream();
		DataOutputStream os =
					new DataOutputStream(bos);
		try {
			os.writeInt(savedSlot);
			os.writeUTF(playerName.toString());
			GameEngine.writeState(os);

			// only the newest record is kept
			RecordStore rs =
						RecordStore.openRecordStore(
									"Witcher", true);
			try {
				// getNextRecordID() - 1 is the id of the latest record added.
				if (rs.getNumRecords() != 0) {
					rs.deleteRecord(
								rs.getNextRecordID() - 1);
				}
				byte[] record = bos.toByteArray();
				rs.addRecord(record, 0, record.length);
			} finally {
				rs.closeRecordStore();
			}
			os.close();
			bos.close();
		} catch (Exception e) {
		}
		// Locked rows are refreshed after every save, as GameEngine progress may have changed.
		refreshOptionEnabled();
	}

	/**
	 * Reads the latest record in saveGame's order; with no record the defaults stay. If the store
	 * can't be read, record stays null and the failure in the second block is ignored, and fields
	 * read before any error keep their new values.
	 */
	private static void loadGameRecord() {
		RecordStore rs = null;
		ByteArrayInputStream bais = null;
		DataInputStream is = null;

		byte[] record = null;
		try {
			rs = RecordStore.openRecordStore("Witcher", true);

			if (rs.getNumRecords() == 0) {
				rs.closeRecordStore();
				return;
			}
			record = rs.getRecord(
						rs.getNextRecordID() - 1);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		try {
			bais = new ByteArrayInputStream(
						record);
			is = new DataInputStream(bais);
			savedSlot = is.readInt();
			playerName = new StringBuffer(is.readUTF());
			GameEngine.readState(is);
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the request "MAXX/R/<name>/<game tag>/<score>" and runs it on its own thread;
	 * tickScene picks up the reply through uploadReady.
	 */
	private void startUpload(String name, String score) {
		uploadThread = new ServerRequestThread(this,
					"MAXX/R/"
								+ name + "/"
								+ "TheWitcher" + "/"
								+ score);
		uploadRunner = new Thread(uploadThread);
		uploadRunner.start();
	}

	/**
	 * Called from another thread; it is synchronized together with isUploadReady so the loop
	 * thread sees the result written before the flag.
	 */
	public static synchronized void setUploadResult(String result) {
		uploadResult = result;
		uploadReady = true;
	}

	private static synchronized boolean isUploadReady() {
		return uploadReady;
	}

	/**
	 * Step 0 only lets the reload screen draw once; 1 loads the new language, 2 re-wraps and
	 * re-measures menus, 3 reloads game texts, 4 saves, and 5 returns to the back target. Steps 6
	 * and 7 just let the bar fill before the loop switches to the menu.
	 */
	public static void runReloadStep(int step) {
		if (step == 0) {
			return;
		} else if (step == 1) {
			TextRenderer.setLanguage(midlet, savedSlot);
		} else if (step == 2) {
			layoutMenus();
		} else if (step == 3) {
			GameEngine.reloadTexts();
		} else if (step == 4) {
			saveGame();
		} else if (step == 5) {
			openScene(sceneTargetA[currentScene]);
		}
	}

	/**
	 * Wraps texts 73 (the loading text) and 74 to 115 pixels, then rebuilds scenes 8 and 18 with a
	 * header row (text 164) and scoreCount + 1 placeholder rows; every row of scene 8 acts with 23
	 * and of scene 18 with 12, and command 8 later switches row 0 of scene 8.
	 */
	private static void initSpecialScenes() {
		TextRenderer.wrapText(73, 115, true);
		TextRenderer.wrapText(74, 115, true);
		sceneOptionCount[8] = (short) (GameEngine.scoreCount + 2);
		optionIds[8] = new short[GameEngine.scoreCount + 2];
		optionActions[8] =
					new short[GameEngine.scoreCount + 2];
		sceneOptionCount[18] = (short) (GameEngine.scoreCount + 2);
		optionIds[18] = new short[GameEngine.scoreCount + 2];
		optionActions[18] =
					new short[GameEngine.scoreCount + 2];
		optionIds[8][0] = 164;
		optionActions[8][0] = 23;
		sceneIcon[8] = 6;
		optionIds[18][0] = 164;
		optionActions[18][0] = 12;
		// one entry per score row
		for (int n = 1; n < GameEngine.scoreCount + 2; n++) {
			optionIds[8][n] = 10000;
			optionActions[8][n] = 23;

			optionIds[18][n] = 10000;
			optionActions[18][n] = 12;
		}
	}

	/**
	 * These kinds scroll as a whole with up and down; all other kinds move a row cursor.
	 */
	private static boolean isFreeScrolling(int scene) {
		if ((sceneKind[scene] == 1)
					|| (sceneKind[scene] == 2)
					|| (sceneKind[scene] == 100)
					|| (sceneKind[scene] == 4)
					|| (sceneKind[scene] == 7)
					|| (sceneKind[scene] == 3)) {
			return true;
		}
		return false;
	}

	/**
	 * Action 109 is enabled for progress 0 to 11, action 13 when unlockedLevel is at least 0, and
	 * action 150 on row j while j <= unlockedLevel.
	 */
	private static void refreshOptionEnabled() {
		boolean changed;
		for (int i = 0; i < sceneCount; i++) {
			changed = false;
			if (sceneKind[i] == 0) {
				for (int j = 0; j < sceneOptionCount[i]; j++) {
					if (optionActions[i][j] == 109) {
						optionEnabled[i][j] = (GameEngine.progress >= 0)
									&& (GameEngine.progress <= 11);
						changed = true;
					} else if (optionActions[i][j] == 13) {
						optionEnabled[i][j] = GameEngine.unlockedLevel >= 0;
						changed = true;
					} else if (optionActions[i][j] == 150) {
						optionEnabled[i][j] = j <= GameEngine.unlockedLevel;
						changed = true;
					}
				}
				if (changed) {
					// move the cursor off a disabled option
					for (int j = sceneOptionCount[i]; j >= 0; j--) {
						// At most sceneOptionCount + 1 steps, so the search ends even when no row
						// is enabled; e.g. a disabled cursor on row 2 of 4 moves to 3, then 0.
						if (optionEnabled[i][sceneCursor[i]]) {
							break;
						}
						sceneCursor[i] =
									(short) (sceneCursor[i] == sceneOptionCount[i] - 1 ? 0
												: sceneCursor[i] + 1);
					}
				}
			}
		}
	}

	/**
	 * Draws rows that need more than plain text and returns true when drawScene should draw
	 * nothing more for the row; false lets drawScene add its generic text.
	 */
	private static boolean drawOption(int index, int centerX, int y, int areaX, int areaY,
			int areaW, int areaH, int lineHeight, Graphics g) {
		short region = sceneRegion[currentScene];
		short textMode = regionFlags[region];
		if (sceneKind[currentScene] == 0) {
			// Disabled list rows are drawn like normal ones, with the same ticker, and then struck
			// through.
			if (!optionEnabled[currentScene][index]) {
				int w;
				if ((w = TextRenderer.measure(optionIds[currentScene][index], 0)) > areaW) {
					g.setClip(areaX, areaY, areaW, areaH);
					TextRenderer.drawText(
								optionIds[currentScene][index],
								index == sceneCursor[currentScene] ? scrollX : 0,
								y - areaY, areaX, areaY, areaH, g, 4,
								regionPad[region]);
					g.setClip(0, 0, 128, 116);
				} else {
					TextRenderer.drawText(
								optionIds[currentScene][index],
								centerX - areaX,
								y - areaY, areaX, areaY, areaH, g, textMode,
								regionPad[region]);
				}
				if ((index == sceneCursor[currentScene]) && (w > areaW)) {
					needsRepaint = true;
					if (scrollX + w < 0) {
						scrollX = (short) areaW;
						scrollY = 0;
					}
				}
				// disabled option: a line across the middle when bit 1 is set
				if ((textMode & 1) == 1) {
					g.setColor(28, 38, 20);
					g.fillRect(areaX - 2,
								y + (TextRenderer.itemHeight(optionIds[currentScene][index],
											regionPad[region]) >> 1) - 2,
								areaW + 4, 2);
				}
				return true;
			}
			// Hints row, labelled with the same on and off texts as the music row.
			if (optionActions[currentScene][index] == 152) {
				int w;
				if ((w = TextRenderer.measure(optionIds[currentScene][index], 0)
							+ TextRenderer.measure(": ",
										TextRenderer.textFonts[optionIds[currentScene][index]], 0)
							+ TextRenderer.measure(GameEngine.hintsOn ? soundOnText : soundOffText, 0))
							> areaW) {
					g.setClip(areaX, areaY, areaW, areaH);
					TextRenderer.drawText(
								optionIds[currentScene][index],
								0,
								": ",
								GameEngine.hintsOn ? soundOnText : soundOffText,
								0,
								areaX + (index == sceneCursor[currentScene] ? scrollX : 0),
								y,
								TextRenderer.textFonts[optionIds[currentScene][index]],
								regionPad[region],
								g,
								4);
					g.setClip(0, 0, 128, 116);
				} else {
					TextRenderer.drawText(
								optionIds[currentScene][index],
								0,
								": ",
								GameEngine.hintsOn ? soundOnText : soundOffText,
								0,
								centerX,
								y,
								TextRenderer.textFonts[optionIds[currentScene][index]],
								regionPad[region],
								g,
								textMode);
				}
				if ((index == sceneCursor[currentScene]) && (w > areaW)) {
					needsRepaint = true;
					if (scrollX + w < 0) {
						scrollX = (short) areaW;
						scrollY = 0;
					}
				}
				return true;
			}
		} else if (sceneKind[currentScene] == 100) {
			// Kind 100: rows 1 to 4 get images 12 to 15, bottom-centred (anchor 33) just above the
			// row, and the row's text is still drawn.
			g.setClip(areaX, areaY, areaW, areaH);
			if ((index >= 1) && (index <= 4)) {
				g.drawImage(GameEngine.spriteSheets[7].frames[12 + (index - 1)], centerX, y - 2, 33);
			}
			g.setClip(0, 0, 128, 116);
		} else if (sceneKind[currentScene] == 4) {
			// Kind 4: row 1 shows the score and row 3 the typed name; the font index is the row id
			// minus 10000.
			short pad = regionPad[sceneRegion[currentScene]];
			if ((y >= areaY) && (y + lineHeight - pad < areaY + areaH)) {
				if (index == 1) {
					TextRenderer.drawText("" + GameEngine.scoreValue, centerX, y,
								optionIds[currentScene][index] - 10000, 0, g, 1);
				} else if (index == 3) {
					TextRenderer.drawText(inputText.toString(), centerX, y,
								optionIds[currentScene][index] - 10000, 0, g, 1);
					// blinking caret
					if ((blinkCounter & 4L) != 0L) {
						// Caret offset from the centre: width before the caret minus half the full
						// width, e.g. 10 - 40/2 = -10.
						int caretX = TextRenderer.measure(inputText.toString().substring(0, caretPos),
									optionIds[currentScene][index] - 10000, 0)
									- TextRenderer.measure(inputText.toString(),
												optionIds[currentScene][index] - 10000, 0) / 2;
						byte caretHeight = TextRenderer.fontHeights[0];
						g.setColor(255, 0, 0);
						g.drawLine(centerX + caretX, y, centerX + caretX, y + caretHeight);
					}
				}
			}
		} else if (sceneKind[currentScene] == 7) {
			// Kind 7: only row 1, when fully inside the region, shows the waiting dots.
			if ((y < areaY) || (y + lineHeight >= areaY + areaH) || (index != 1)) {
				return false;
			}
			TextRenderer.drawText(dotsText, centerX, y,
						optionIds[currentScene][index] - 10000, 0, g, 1);
		} else {
			// Kind 3: rows from 2 show high-score entry index - 2, the name left-aligned (anchor
			// 4) and the score right-aligned (anchor 8).
			if ((sceneKind[currentScene] != 3) || (index <= 1) || (y < areaY)
						|| (y + lineHeight > areaY + areaH)) {
				return false;
			}
			TextRenderer.drawText(GameEngine.playerNames[index - 2].toString(), areaX, y,
						optionIds[currentScene][index] - 10000, 0, g, 4);
			TextRenderer.drawText("" + GameEngine.playerScores[index - 2], areaX + areaW, y,
						optionIds[currentScene][index] - 10000, 0, g, 8);
		}
		return false;
	}

	/**
	 * Checked for each node image; it returns false, so all of them are drawn.
	 */
	private static boolean isHidden() {
		return false;
	}

	/**
	 * Same layout as the loading screen, but drawn from loadingLines with loadingFont, so text
	 * changes inside TextRenderer during the reload don't show.
	 */
	private static void drawReloadScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 116);

		// The bar runs over the reload steps and is full at animStep 7.
		drawProgressBar(g, animStep, 7);

		g.setClip(0, 0, 128, 116);
		if (loadingLines != null) {
			int y = 0;
			int lineCount = loadingLines.length;
			int y2 = 0;

			for (y2 = 0; y2 < lineCount - 1; y2++) {
				// E.g. three lines with font height 10 sit at y 72 and 84, and the last line with
				// its dots at 96.
				y = 116
							- 2
										* (lineCount - y2 - 1)
							- (1 + lineCount - y2)
							* TextRenderer.fontHeights[loadingFont];
				TextRenderer.drawText(
							loadingLines[y2].toString(),
							64,
							y, loadingFont, 0, g, 1);
			}
			int x = (128 - TextRenderer.measure(
						loadingLines[lineCount - 1].toString(),
						   loadingFont, 0)) / 2;
			y = 116
						- 2 * TextRenderer.fontHeights[loadingFont];
			TextRenderer.drawText(
				loadingLines[lineCount - 1].toString()
							+ loadingDots.toString(),
								x, y, loadingFont, 0, g, 0);

			loadingDots.append(".");
			if (loadingDots.length() == 6) {
				loadingDots.delete(0, 10);
			}
		}
	}

}
