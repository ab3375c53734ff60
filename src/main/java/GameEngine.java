/*
 * Runs a three-lane level in which monsters fall towards the hero, and keeps the run, the unlocks
 * and the five-row score table in static fields that writeState and readState save and restore.
 * init and runAction load the texts and the sprite sheet, update advances one frame, draw paints
 * it, and the key methods steer the hero or strike. newGame, startLevel and startExtra all go
 * through begin into state 9. In state 9, key 299 calls nextScreen, which either starts play or
 * leads from a level-done, game-over or ending message to the next level or to endRun.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game: monsters come down three lanes towards the hero, who strikes the lowest one in his
 * lane. All state is static, as in GameCanvas. state: -1 no level shown, 1 playing, 9 a message
 * waiting for fire.
 */
public final class GameEngine {
   /**
    * endRun, the constructor and both save methods loop over this count, so changing it also
    * changes the saved record's layout.
    */
   public static final int scoreCount = 5;
   public static final int NAME_MENU = 14;
   public static final int TABLE_MENU = 18;
   /**
    * Centre y of the hero; a monster that reaches it costs a life, and strike only reaches
    * monsters at y 172 (262 - 90) or lower.
    */
   public static final int HERO_Y = 262;
   public static final int REACH = 90;
   // text ids of the engine's messages; the intro also shows one of the three hints
   public static final int LEVEL_TEXT = 75;
   public static final int DONE_TEXT = 78;
   public static final int GAME_OVER_TEXT = 79;
   public static final int ENDING_TEXT = 80;
   public static final int HINT_TEXT = 81;
   public static int state = -1;
   /**
    * Level that Continue resumes; levelDone sets it to the next level, and game over sets it back
    * to -1.
    */
   public static int progress = -1;
   /**
    * Highest level offered in the list; levelDone sets 100 once level 11 is done.
    */
   public static int unlockedLevel = -1;
   public static boolean hintsOn = true;
   public static boolean menuActive = false;
   public static StringBuffer[] playerNames;
   public static int[] playerScores;
   /**
    * endRun sets both for the name entry: the table row taken and the score that took it.
    */
   public static int newScoreIndex = 0;
   public static int scoreValue = 0;
   public static SpriteAnimation[] spriteSheets;
   public static MIDlet midlet;
   public static int level;
   public static int score;
   public static int lives;
   /**
    * Score and lives at the end of the last finished level, restored by startLevel(n, true).
    */
   public static int runScore = 0;
   public static int runLives = 3;
   public static int kills;
   /**
    * Lane 0 to 2, drawn at x 40, 120 or 200.
    */
   public static int heroLane;
   /**
    * -1, 0 or 1; held keys repeat through moveDelay in update.
    */
   public static int moveDirection;
   public static int moveDelay;
   public static int spawnDelay;
   /**
    * Only the first monsterCount entries of the two parallel arrays are live, so at most eight
    * monsters at once.
    */
   public static int monsterCount;
   public static int[] monsterLane = new int[8];
   public static int[] monsterY = new int[8];
   /**
    * Text id shown in state 9; nextScreen chooses its branch by this value.
    */
   public static int message;
   public static boolean introPending = false;

   public GameEngine(MIDlet midlet) {
      GameEngine.midlet = midlet;
      // Rows start as "---" with score 0; endRun ranks a score only if it is greater than 0.
      playerNames = new StringBuffer[scoreCount];
      playerScores = new int[scoreCount];

      for(int i = 0; i < scoreCount; ++i) {
         playerNames[i] = new StringBuffer("---");
      }
   }

   /**
    * Numbers from resource /name, separated by white space; '#' starts a comment.
    */
   public static short[] readData(MIDlet midlet, String name) {
      // Example: the lines "2 3 1 # sizes" and "7" give {2, 3, 1, 7}.
      String[] lines = TextRenderer.readLines(midlet, "/" + name);
      // First guess at the capacity; it doubles when full.
      short[] data = new short[lines.length * 8];
      int count = 0;

      for(int i = 0; i < lines.length; ++i) {
         String line = lines[i].indexOf('#') < 0 ? lines[i] : lines[i].substring(0, lines[i].indexOf('#'));
         int start = -1;

         // c runs one past the end, so a token that ends the line is still stored.
         for(int c = 0; c <= line.length(); ++c) {
            // Any character at or below space separates tokens.
            if (c < line.length() && line.charAt(c) > ' ') {
               start = start < 0 ? c : start;
            } else if (start >= 0) {
               if (count == data.length) {
                  short[] larger = new short[count * 2];
                  System.arraycopy(data, 0, larger, 0, count);
                  data = larger;
               }

               // A token that is not a short number makes Short.parseShort throw
               // NumberFormatException, which leaves this method.
               data[count++] = Short.parseShort(line.substring(start, c));
               start = -1;
            }
         }
      }

      // Trims the array to the numbers actually read.
      short[] result = new short[count];
      System.arraycopy(data, 0, result, 0, count);
      return result;
   }

   public static void init() {
      state = -1;
      spriteSheets = new SpriteAnimation[7];
      // wrapText reads TextRenderer's current texts, so these wraps depend on the language already
      // set.
      reloadTexts();
   }

   public static void runAction(int step) {
      if (step == 0) {
         // The engine only draws from slot 6.
         spriteSheets[6] = new SpriteAnimation(midlet, "g.ani", "g.bgs", null, true, 240, 299);
      }
   }

   public static void reloadTexts() {
      // Wraps ids 78 to 83 (done, game over, ending and the three hints) to 216 pixels; the level
      // and HUD labels stay one line.
      for(int id = DONE_TEXT; id < HINT_TEXT + 3; ++id) {
         TextRenderer.wrapText(id, 216, true);
      }
   }

   public static void setState(int mode) {
      state = mode;
   }

   public static void release() {
      if (spriteSheets != null && spriteSheets[6] != null) {
         spriteSheets[6].release();
      }

      spriteSheets = null;
      playerNames = null;
      playerScores = null;
   }

   // Align 2 centres the frame on x, y; any other value is a Graphics anchor.
   public static void drawSprite(SpriteAnimation anim, int sequence, int frame, int x, int y, int align, Graphics g) {
      if (anim != null && anim.frames != null) {
         // The sequence maps the frame number to an image index in frames.
         g.drawImage(anim.frames[anim.sequences[sequence][frame]], x, y, align == 2 ? Graphics.HCENTER | Graphics.VCENTER : align);
      }
   }

   public static void drawBackground(Graphics g) {
      drawSprite(spriteSheets[6], 2, 0, 0, 0, Graphics.TOP | Graphics.LEFT, g);
   }

   public static void draw(Graphics g) {
      drawBackground(g);

      for(int i = 0; i < monsterCount; ++i) {
         // Monsters use sequence 1, with x set by their lane.
         drawSprite(spriteSheets[6], 1, 0, 40 + 80 * monsterLane[i], monsterY[i], 2, g);
      }

      drawSprite(spriteSheets[6], 0, 0, 40 + 80 * heroLane, HERO_Y, 2, g);
      // Sequence 3 is drawn at the corner after the hero, and the top-bar texts go over it.
      drawSprite(spriteSheets[6], 3, 0, 0, 0, Graphics.TOP | Graphics.LEFT, g);
      TextRenderer.drawText(LEVEL_TEXT, 0, " " + (level + 1), 4, 1, 0, 0, g, 4);
      TextRenderer.drawText(LEVEL_TEXT + 1, 0, " " + score, 120, 1, 0, 0, g, 1);
      TextRenderer.drawText(LEVEL_TEXT + 2, 0, " " + lives, 236, 1, 0, 0, g, 8);
      // The message panel shows only while the engine waits in state 9 and the canvas is in game
      // mode.
      if (state == 9 && GameCanvas.gameState == 1) {
         drawSprite(spriteSheets[6], 4, 0, 120, 150, 2, g);
         int y = 90;
         if (message == LEVEL_TEXT) {
            TextRenderer.drawText(LEVEL_TEXT, 0, " " + (level + 1), 120, y, 1, 0, g, 1);
            // Moves below the level title plus a 6-pixel gap.
            y += TextRenderer.fontHeights[1] + 6;
            if (hintsOn) {
               // Hints cycle by level: level 4 shows HINT_TEXT + 1.
               y = drawMessage(HINT_TEXT + level % 3, y, g);
            }
         } else {
            y = drawMessage(message, y, g);
         }

         drawMessage(74, y + 6, g);
      }
   }

   private static int drawMessage(int id, int y, Graphics g) {
      TextRenderer.drawText(id, 120, y, 0, 0, 299, g, 1, 0);
      // Returns the y just below every wrapped line of the text.
      return y + TextRenderer.itemHeight(id, 0);
   }

   /**
    * New game: a fresh run from level 0, which also opens the level list.
    */
   public static void newGame() {
      // Lifts -1 to 0 without lowering a higher unlock.
      unlockedLevel = Math.max(unlockedLevel, 0);
      startLevel(0, false);
   }

   /**
    * Continue takes the saved run at progress; any other start is level n with a fresh score.
    */
   public static void startLevel(int n, boolean saved) {
      // Example: Continue after level 1 with progress 2 and runScore 170 starts level 2 at 170
      // points.
      level = saved ? progress : n;
      score = saved ? runScore : 0;
      lives = saved ? runLives : 3;
      begin();
   }

   // The extra level after all twelve.
   public static void startExtra() {
      menuActive = false;
      // At level 12 a monster spawns every 13 frames, moves 16 pixels a frame and is worth 130
      // points; 17 kills end it.
      level = 12;
      score = 0;
      lives = 3;
      begin();
   }

   private static void begin() {
      // Clears the field and centres the hero, then waits on the level intro.
      kills = 0;
      monsterCount = 0;
      heroLane = 1;
      moveDirection = 0;
      spawnDelay = 0;
      introPending = false;
      message = LEVEL_TEXT;
      state = 9;
      GameCanvas.playMidi(1, true);
   }

   /**
    * Play comes back from the pause menu or a hidden screen: the level holds until the next key.
    */
   public static void pause() {
      menuActive = true;
      // A running level that was left for the options shows its intro again instead of resuming at
      // once.
      if (introPending && state == 1) {
         message = LEVEL_TEXT;
         state = 9;
      }

      introPending = false;
      GameCanvas.playMidi(1, true);
   }

   // Leaving the options: the next return to a running level shows its intro again.
   public static void showInfo() {
      // Set only when a level exists, so pause can show its intro again.
      introPending = state != -1;
   }

   public static void update() {
      // Nothing moves during a message or while the pause hold is on.
      if (state != 1 || menuActive) {
         return;
      }

      // A held key moves the hero again when moveDelay runs out.
      if (moveDirection != 0 && --moveDelay <= 0) {
         moveHero();
      }

      // Example: at level 0 a monster appears every 25 frames in a random lane from 0 to 2, but
      // never a ninth.
      if (--spawnDelay <= 0 && monsterCount < monsterY.length) {
         monsterLane[monsterCount] = Math.abs(GameCanvas.random.nextInt() % 3);
         monsterY[monsterCount++] = 20;
         spawnDelay = 25 - level;
      }

      // Runs backwards because removeMonster moves the last entry into slot i, and that entry has
      // already moved this frame; the state check stops the loop at game over.
      for(int i = monsterCount - 1; i >= 0 && state == 1; --i) {
         // At level 0 a monster falls 4 pixels a frame, from 20 to 262 in 61 frames.
         monsterY[i] += 4 + level;
         if (monsterY[i] >= HERO_Y) {
            removeMonster(i);
            if (--lives == 0) {
               progress = -1;
               GameCanvas.saveGame();
               message = GAME_OVER_TEXT;
               state = 9;
            }
         }
      }
   }

   public static void onKeyPressed(int key) {
      // The first key after a pause only clears the hold and is otherwise ignored.
      if (menuActive) {
         menuActive = false;
      } else if (key == 304 || key == 305) {
         // These two keys leave to the menus from play or a message.
         GameCanvas.resetToRoot();
      } else if (state == 9) {
         // A message screen reacts only to key 299.
         if (key == 299) {
            nextScreen();
         }
      } else if (key == 302 || key == 303) {
         // Key 302 moves towards lane 0, key 303 towards lane 2; the first step is immediate.
         moveDirection = key == 302 ? -1 : 1;
         moveHero();
      } else if (key == 299) {
         strike();
      }
   }

   public static void onKeyReleased(int key) {
      // Releasing any key stops the repeat.
      moveDirection = 0;
   }

   // A held key moves on every third frame.
   private static void moveHero() {
      // Clamps to lanes 0 to 2; the delay of 3 makes update repeat the move on every third frame.
      heroLane = Math.max(0, Math.min(2, heroLane + moveDirection));
      moveDelay = 3;
   }

   private static void removeMonster(int index) {
      // Overwrites the removed slot with the last monster, so their order is not kept.
      --monsterCount;
      monsterLane[index] = monsterLane[monsterCount];
      monsterY[index] = monsterY[monsterCount];
   }

   private static void strike() {
      int lowest = -1;

      for(int i = 0; i < monsterCount; ++i) {
         // Picks the monster in the hero's lane that is within reach and has the greatest y.
         if (monsterLane[i] == heroLane && monsterY[i] >= HERO_Y - REACH && (lowest < 0 || monsterY[i] > monsterY[lowest])) {
            lowest = i;
         }
      }

      if (lowest >= 0) {
         removeMonster(lowest);
         // Example: level 1 gives 20 points a kill and needs 6 kills.
         score += 10 * (level + 1);
         if (++kills >= 5 + level) {
            levelDone();
         }
      }
   }

   private static void levelDone() {
      // Level 12 ends with the ending text and saves nothing; the others store the next level, the
      // unlock and the run, then save.
      message = level == 12 ? ENDING_TEXT : DONE_TEXT;
      state = 9;
      if (level < 12) {
         progress = level + 1;
         // Finishing level 11 unlocks everything, shown as 100.
         unlockedLevel = level == 11 ? 100 : Math.max(unlockedLevel, level + 1);
         runScore = score;
         runLives = lives;
         GameCanvas.saveGame();
      }
   }

   private static void nextScreen() {
      // Level-done leads to the next level except after level 11; game over, the ending and the
      // last level-done all end the run.
      if (message == LEVEL_TEXT) {
         state = 1;
      } else if (message == DONE_TEXT && level < 11) {
         ++level;
         begin();
      } else {
         endRun();
      }
   }

   /**
    * Game over or the run finished: a score that beats the last row goes into the table and the
    * player names it; otherwise the table shows.
    */
   private static void endRun() {
      state = -1;
      int row = scoreCount;

      // Example: with scores {40, 30, 20, 10, 5} a score of 20 stops at row 3, below the equal 20,
      // and row 5 means no place.
      while(row > 0 && score > playerScores[row - 1]) {
         --row;
      }

      GameCanvas.gameState = 0;
      GameCanvas.currentMenu = TABLE_MENU;
      if (row < scoreCount) {
         // Moves the lower rows down one, dropping the last row.
         for(int i = scoreCount - 1; i > row; --i) {
            playerNames[i] = playerNames[i - 1];
            playerScores[i] = playerScores[i - 1];
         }

         // The row gets the hero's name now, and the name entry starts from it.
         playerNames[row] = new StringBuffer(GameCanvas.heroName.toString());
         playerScores[row] = score;
         newScoreIndex = row;
         scoreValue = score;
         // StringBuffer.delete clamps its end to the length, so this empties the input.
         GameCanvas.inputText.delete(0, 100);
         GameCanvas.inputText.append(GameCanvas.heroName.toString());
         GameCanvas.cursorPos = GameCanvas.inputText.length();
         GameCanvas.maxInputLength = 10;
         GameCanvas.currentMenu = NAME_MENU;
      }

      // The next menu, name entry or table, starts scrolled to the top.
      GameCanvas.menuScrollOffset[GameCanvas.currentMenu] = 0;
      GameCanvas.repaintNeeded = true;
      GameCanvas.playTrack(0);
   }

   public static void writeState(DataOutputStream output) throws IOException {
      // The byte fields hold values from -1 to 100; readState must read in this same order.
      output.writeByte(progress);
      output.writeByte(unlockedLevel);
      output.writeBoolean(hintsOn);
      output.writeInt(runScore);
      output.writeByte(runLives);

      for(int i = 0; i < scoreCount; ++i) {
         output.writeUTF(playerNames[i].toString());
         output.writeInt(playerScores[i]);
      }
   }

   public static void readState(DataInputStream input) throws IOException {
      // playerNames must already exist, as the constructor creates it.
      progress = input.readByte();
      unlockedLevel = input.readByte();
      hintsOn = input.readBoolean();
      runScore = input.readInt();
      runLives = input.readByte();

      for(int i = 0; i < scoreCount; ++i) {
         playerNames[i] = new StringBuffer(input.readUTF());
         playerScores[i] = input.readInt();
      }
   }
}
