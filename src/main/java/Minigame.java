/**
 * Runs one minigame round as a static state machine: setGameMode picks the mode, its key group and
 * its level, init loads the shared sprites, and each frame update advances gameState while paint
 * draws it. Both forward numbered events to the current mode's minigame through dispatchEvent. A
 * state change is queued in nextState and applied only at the end of update, so it shows on the
 * following frame. endRound ranks the player against three generated opponent scores and shows the
 * result; a key press on the result screen adds the place points to Progress.totalScores, and
 * cleanupRound then releases the round's sprites, so init has to run again before another round.
 * The table methods translate between key codes, button ids, slots and key groups, and the public
 * helpers let minigames drive the action button, player sprite, timer and bonus score.
 */
public final class Minigame implements ScreenLayout {
   private static SpriteSheet buttonImage;
   private static Sprite actionButton;
   private static Sprite hudSprite;
   /**
    * Four entries: index 0 is the player and 1 to 3 are the opponents. endRound overwrites them
    * with place points from rankScores, and cleanupRound sets the field to null.
    */
   private static int[] scores;
   private static int bonusScore;
   public static byte gameMode;
   /**
    * Index into keyGroups of the group holding the current mode id, or -1 from groupOf;
    * playRoundEndSound uses it to index sfxIds.
    */
   public static int currentGroup;
   private static boolean bonusEnabled;
   /**
    * Holds the last typed digits, at most five. pushCheatDigit builds it and checkCheatSequence
    * compares it.
    */
   static int cheatBuffer;
   /**
    * Stays 0 until resetCheatState sets it to 10000, and readCheatDigits ignores input while it is
    * 0.
    */
   static int cheatModulus;
   /**
    * While true, update stops counting the timer down; one debug code toggles it.
    */
   static boolean debugFlag;
   private static int posX;
   private static int posY;
   private static int moveStep;
   private static boolean animating;
   private static boolean flipped;
   /**
    * Records whether transition animation 2 has played, so updatePlayerAnimation plays each
    * transition once before the steady loop.
    */
   private static boolean flipToggled;
   private static Sprite playerSprite;
   /**
    * update reads -1 as setup, 0 as loading, 2 as round start, 1 as progress bar, 3 as play, 5, 6
    * and 7 as won, lost and timed out, and 4 as closed.
    */
   public static int gameState;
   /**
    * Holds the state queued by setNextState until the end of update; -1 means nothing is queued.
    */
   private static int nextState;
   /**
    * Can end below zero by up to one frame, because update checks for a positive value before
    * subtracting the frame time.
    */
   private static long timeLeft;
   private static int elapsedTime;
   private static boolean roundStarted;
   private static boolean timerRunning;
   private static boolean timerPaused;
   private static boolean hasWon;
   /**
    * Time given to the last setTimer call; getElapsedTime subtracts timeLeft from it.
    */
   private static int totalTime;
   static Sprite progressBar;
   private static boolean toggle;
   private static boolean roundReady;
   private static boolean acceptingInput;
   private static SpriteSheet backgroundImage;
   private static Sprite menuSprite;
   /**
    * Compared by reference in showMessage to tell a new message from a repeat.
    */
   private static String currentMessage;
   private static String winMessage;
   private static String loseMessage;
   private static String timeoutMessage;
   public static int playerRank;
   // Button ids grouped per key group; the group index is what the minigames use.
   static final int[][] keyGroups;
   // Points given per place after sorting the scores, lowest place first.
   static final int[] rankScores;
   /**
    * Sound ids indexed by key group, chosen by playRoundEndSound.
    */
   static final int[] sfxIds;

   static {
      rankScores = new int[]{4, 6, 8, 10};
      keyGroups = new int[][]{{5, 4, 6, 8}, {0, 14, 12, 15}, {17, 11, 10, 16}, {13}, {7, 3, 1, 2}, {9}};
      sfxIds = new int[]{2, 1, 2, 1, 3, 4};
      posX = 0;
      posY = 0;
      moveStep = 1;
      animating = false;
      flipped = false;
      flipToggled = false;
      // -1 means no state change is queued.
      nextState = -1;
      roundStarted = false;
      timerRunning = true;
      timerPaused = false;
      totalTime = 0;
      menuSprite = null;
      currentMessage = "";
   }

   /**
    * Scans every group from last to first and returns the index of the group holding key, or -1 if
    * no group has it. In this table each id appears once, so the scan order does not change the
    * result. Example: key 12 is in {0, 14, 12, 15}, so the result is 1.
    */
   static int groupOf(int key) {
      for (int group = keyGroups.length - 1; group > -1; --group) {
         for (int slot = keyGroups[group].length - 1; slot > -1; --slot) {
            if (keyGroups[group][slot] == key) {
               return group;
            }
         }
      }

      return -1;
   }

   /**
    * Returns the position of key inside the given group, or -1 if it is absent. group must be a
    * valid index, or the array access throws. Example: key 10 in group 2 {17, 11, 10, 16} gives 2.
    */
   static int slotOf(int key, int group) {
      int slot = keyGroups[group].length - 1;
      int result = -1;

      while(slot > -1) {
         if (keyGroups[group][slot] == key) {
            result = slot;
            break;
         }

         --slot;
      }

      return result;
   }

   /**
    * Returns the table row itself, so writing into the result changes keyGroups for every caller.
    */
   static int[] getGroup(int group) {
      return keyGroups[group];
   }

   /**
    * Maps key codes 139 to 156 to a slot. Any code without a case returns 0, the same result as
    * 139.
    */
   static int keyCodeToSlot(int keyCode) {
      byte index = 0;
      switch(keyCode) {
         case 139:
            index = 0;
            break;
         case 140:
            index = 1;
            break;
         case 141:
            index = 2;
            break;
         case 142:
            index = 3;
            break;
         case 143:
            index = 4;
            break;
         case 144:
            index = 5;
            break;
         case 145:
            index = 7;
            break;
         case 146:
            index = 8;
            break;
         case 147:
            index = 9;
            break;
         case 148:
            index = 10;
            break;
         case 149:
            index = 11;
            break;
         case 151:
            index = 13;
            break;
         case 152:
            index = 14;
            break;
         case 153:
            index = 15;
            break;
         case 154:
            index = 16;
            break;
         case 155:
            index = 17;
            break;
         case 156:
            index = 18;
            break;
         default:
            index = 0;
      }

      return index;
   }

   /**
    * Maps key codes 139 to 156 to button ids 0 to 17, and buttonToKeyCode is its exact inverse
    * over these ranges. Example: 145 gives button 12, and button 12 gives 145 back. Unknown codes
    * give 0, which is also the button for 143.
    */
   static int keyCodeToButton(int keyCode) {
      byte index = 0;
      switch(keyCode) {
         case 139:
            index = 5;
            break;
         case 140:
            index = 6;
            break;
         case 141:
            index = 4;
            break;
         case 142:
            index = 8;
            break;
         case 143:
            index = 0;
            break;
         case 144:
            index = 14;
            break;
         case 145:
            index = 12;
            break;
         case 146:
            index = 15;
            break;
         case 147:
            index = 17;
            break;
         case 148:
            index = 11;
            break;
         case 149:
            index = 10;
            break;
         case 150:
            index = 16;
            break;
         case 151:
            index = 13;
            break;
         case 152:
            index = 1;
            break;
         case 153:
            index = 2;
            break;
         case 154:
            index = 7;
            break;
         case 155:
            index = 3;
            break;
         case 156:
            index = 9;
            break;
         default:
            index = 0;
      }

      return index;
   }

   /**
    * Inverse of keyCodeToButton; a button outside 0 to 17 returns 0.
    */
   static int buttonToKeyCode(int button) {
      int keyCode = 0;
      switch(button) {
         case 0:
            keyCode = 143;
            break;
         case 1:
            keyCode = 152;
            break;
         case 2:
            keyCode = 153;
            break;
         case 3:
            keyCode = 155;
            break;
         case 4:
            keyCode = 141;
            break;
         case 5:
            keyCode = 139;
            break;
         case 6:
            keyCode = 140;
            break;
         case 7:
            keyCode = 154;
            break;
         case 8:
            keyCode = 142;
            break;
         case 9:
            keyCode = 156;
            break;
         case 10:
            keyCode = 149;
            break;
         case 11:
            keyCode = 148;
            break;
         case 12:
            keyCode = 145;
            break;
         case 13:
            keyCode = 151;
            break;
         case 14:
            keyCode = 144;
            break;
         case 15:
            keyCode = 146;
            break;
         case 16:
            keyCode = 150;
            break;
         case 17:
            keyCode = 147;
            break;
         default:
            keyCode = 0;
            break;
      }

      return keyCode;
   }

   /**
    * Maps levels 0 to 5 in order to 71 to 76, so level 3 gives 74; any other level gives 0.
    */
   static int levelToKeyCode(int level) {
      int keyCode = 0;
      switch(level) {
         case 0:
            keyCode = 71;
            break;
         case 1:
            keyCode = 72;
            break;
         case 2:
            keyCode = 73;
            break;
         case 3:
            keyCode = 74;
            break;
         case 4:
            keyCode = 75;
            break;
         case 5:
            keyCode = 76;
            break;
         default:
            keyCode = 0;
            break;
      }

      return keyCode;
   }

   /**
    * Maps raw keys 53 to 72 to an index, returning -1 for 63, 65 and anything outside the cases.
    * 62 and 70 jump to 16 and 17, while 71 and 72 give 10 and 11.
    */
   static int rawKeyToIndex(int rawKey) {
      int index = -1;
      switch(rawKey) {
         case 53:
            index = 0;
            break;
         case 54:
            index = 1;
            break;
         case 55:
            index = 2;
            break;
         case 56:
            index = 3;
            break;
         case 57:
            index = 4;
            break;
         case 58:
            index = 5;
            break;
         case 59:
            index = 6;
            break;
         case 60:
            index = 7;
            break;
         case 61:
            index = 8;
            break;
         case 62:
            index = 16;
            break;
         case 63:
         default:
            index = -1;
            break;
         case 64:
            index = 9;
            break;
         case 65:
            index = -1;
            break;
         case 66:
            index = 12;
            break;
         case 67:
            index = 13;
            break;
         case 68:
            index = 14;
            break;
         case 69:
            index = 15;
            break;
         case 70:
            index = 17;
            break;
         case 71:
            index = 10;
            break;
         case 72:
            index = 11;
      }

      return index;
   }

   /**
    * Gives the level that setGameMode passes to Progress.loadLevel. Modes 9 and 12 to 15 give -1,
    * and modes without a case give 0.
    */
   private static int modeToLevel(int mode) {
      int level;
      switch(mode) {
         case 0:
            level = 3;
            break;
         case 1:
            level = 2;
            break;
         case 2:
            level = 3;
            break;
         case 3:
            level = 6;
            break;
         case 4:
            level = 3;
            break;
         case 5:
            level = 4;
            break;
         case 6:
            level = 3;
            break;
         case 7:
            level = 4;
            break;
         case 8:
            level = 1;
            break;
         case 9:
         case 12:
         case 13:
         case 14:
         case 15:
            level = -1;
            break;
         case 10:
            level = 3;
            break;
         case 11:
            level = 0;
            break;
         case 16:
            level = 12;
            break;
         case 17:
            level = 8;
            break;
         default:
            level = 0;
      }

      return level;
   }

   // Forwards an event to the minigame of the current mode.
   static void dispatchEvent(int event) {
      // Only modes 0, 1, 6, 8 and 9 have a receiver, and events sent in any other mode are
      // dropped. This class sends 0 in setup, 1 while loading, 2 at round start, 3 for per-frame
      // logic, 4 in the play state, 5 while drawing, 6 on cleanup and 8 for a debug code.
      switch(gameMode) {
         case 0:
            ColorSquaresGame.runAction(event);
            break;
         case 1:
            PuzzleGame.onCommand(event);
            break;
         case 6:
            MathPuzzleScene.dispatchAction(event);
            break;
         case 8:
            HoneycombGame.onCommand(event);
            break;
         case 9:
            StoryScreen.runAction(event);
      }

   }

   /**
    * Sets gameState to -1 so the next update runs setup, and clears nextState so a change queued
    * in the previous round is dropped. The mode id doubles as a button id for groupOf; for
    * example, mode 4 lies in group 0.
    */
   static void setGameMode(int mode) {
      gameMode = (byte)mode;
      currentGroup = groupOf(mode);
      gameState = -1;
      nextState = -1;
      roundStarted = false;
      roundReady = true;
      acceptingInput = true;
      toggle = !toggle;
      int level = modeToLevel(gameMode);
      Progress.loadLevel(level);
   }

   /**
    * Queues the state for the end of update; queuing 5 also plays sound 18.
    */
   static void setNextState(int state) {
      if (state == 5) {
         Sound.play(0, 18, 1);
      }

      nextState = state;
   }

   static boolean isFinished() {
      return gameState == 4;
   }

   static boolean didWin() {
      return hasWon;
   }

   /**
    * Key chords, active only when Game.debugEnabled is set: 6+16+10 ends the round as won, 6+17+12
    * ends it as lost, and 6+17+16 sets the time left to zero with the timer running.
    */
   private static void checkDebugKeys() {
      if (Game.debugEnabled) {
         if (Game.isKeyDown(6) && Game.isKeyDown(16) && Game.isKeyDown(10)) {
            setWon(true);
            endRound();
            Game.resetInput();
         } else if (Game.isKeyDown(6) && Game.isKeyDown(17) && Game.isKeyDown(12)) {
            setWon(false);
            endRound();
            Game.resetInput();
         } else if (Game.isKeyDown(6) && Game.isKeyDown(17) && Game.isKeyDown(16)) {
            setTimer(0, true);
         }
      }

   }

   /**
    * Draws the round first, then the footer over it.
    */
   static void paint() {
      draw();
      HudRenderer.drawFooter();
   }

   static void clearMessage() {
      currentMessage = "";
   }

   /**
    * While GameStatus.isBlocking is true, the message is cleared and nothing is drawn.
    */
   static void showMessage(String s) {
      if (GameStatus.isBlocking()) {
         currentMessage = "";
      } else {
         // A different String object resets the text box and starts animation 4. Once that ends, a
         // repeated call switches to animation 3.
         if (currentMessage != s) {
            TextBox.setText(s, TextRenderer.getFontE(), 1, 14, 231, 200, 50, 20, true);
            menuSprite.setAnimation(-1, -1);
            menuSprite.setAnimation(4, -1);
            currentMessage = s;
         } else if (menuSprite.animation != 3 && menuSprite.isAnimationDone()) {
            menuSprite.setAnimation(-1, -1);
            menuSprite.setAnimation(3, -1);
         }

         menuSprite.update(Game.frameTime);
         GraphicsUtil.drawTiledPanel(7, 220, buttonY, 83);
         // The sprite is hidden in the tutorial, but the panel and the text still draw.
         if (!GameStatus.inTutorial) {
            menuSprite.x = menuRight;
            menuSprite.y = menuBottom;
            menuSprite.draw();
         }

         TextBox.draw(!Game.menuOpen);
      }
   }

   static SpriteSheet getBackgroundImage() {
      return backgroundImage;
   }

   static int[] getScores() {
      return scores;
   }

   /**
    * Loads the round's sprites. The action button is created only when gameMode is not 12, 13 or
    * 14, so the mode must be set first, and cleanupRound nulls these fields, so this must run
    * again before the next round. All four scores start at zero.
    */
   static void init() {
      SpriteSheet bonusImage = Game.getSpriteSheet();
      SpriteSheet img = ResourceLoader.loadModel("/22", 2, true);
      progressBar = new Sprite();
      progressBar.setSheet(img);
      progressBar.setAnimation(0, 1);
      progressBar.x = 120;
      progressBar.y = 160;
      progressBar.setFrame(0);
      scores = new int[4];
      menuSprite = Progress.createMessageSprite();
      menuSprite.setAnimation(0, -1);
      menuSprite.x = menuRight;
      menuSprite.y = menuBottom;
      SpriteSheet bgImg = ResourceLoader.loadModel("/9", 1, true);
      backgroundImage = bgImg;
      SpriteSheet playerImg = null;
      playerImg = ResourceLoader.loadModel("/22", 1, true);
      playerSprite = new Sprite();
      playerSprite.setSheet(playerImg);
      playerSprite.setAnimation(0, 1);
      playerSprite.setPosition(posX, posY);
      if (gameMode != 13 && gameMode != 14 && gameMode != 12) {
         buttonImage = ResourceLoader.loadModel("/22", 3, false);
         actionButton = new Sprite();
         actionButton.setSheet(buttonImage);
         actionButton.setAnimation(-1, -1);
         actionButton.setPosition(106, 80);
      }

      hudSprite = new Sprite();
      hudSprite.setSheet(bonusImage);
      hudSprite.setAnimation(-1, -1);
      hudSprite.setPosition(0, 0);
      winMessage = Game.getString(35);
      loseMessage = Game.getString(36);
      timeoutMessage = Game.getString(37);
      Sound.stopAll();
      // The bonus score is reset here only if bonus mode is already enabled.
      if (bonusEnabled) {
         bonusScore = 0;
      }

   }

   static void update() {
      // The state at the start of the frame decides what runs below, even if it changes meanwhile.
      int state = gameState;
      boolean canExecuteGameLogic = true;
      switch(state) {
         // Setup resets status, sends event 0, clears the debug-code input and drops the button
         // sheet and the menu tile sprite. Nothing is queued here, so the state stays -1 until
         // another caller queues one.
         case -1:
            ResourceLoader.needsReset = true;
            GameStatus.reset();
            dispatchEvent(0);
            resetCheatState();
            GameStatus.start(gameMode);
            buttonImage = null;
            MenuScreen.tileSprite = null;
            break;
         case 0:
            dispatchEvent(1);
            break;
         // Waits for the progress bar started in state 2, then queues play state 3 and plays the
         // group's sound.
         case 1:
            if (progressBar.isAnimationDone()) {
               setNextState(3);
               playRoundEndSound();
            } else {
               progressBar.update(Game.frameTime);
            }
            break;
         // Restarts the progress bar at frame 0. Outside the tutorial it queues state 1 so the bar
         // plays; the tutorial goes straight to state 3. Setting roundStarted enables the timer
         // and the per-frame logic below.
         case 2:
            if (!GameStatus.inTutorial) {
               Hud.show(-2, -1);
            }

            dispatchEvent(2);
            progressBar.setAnimation(0, 1);
            progressBar.setFrame(0);
            if (!GameStatus.inTutorial) {
               setNextState(1);
            } else {
               setNextState(3);
            }

            Game.menuOpen = false;
            roundStarted = true;
            playRoundEndSound();
            break;
         case 3:
            if (!LevelMenu.finished) {
               dispatchEvent(4);
            }

            if (actionButton != null && !actionButton.isAnimationDone()) {
               actionButton.update(Game.frameTime);
            }

            if (playerSprite != null && !playerSprite.isAnimationDone()) {
               playerSprite.update(Game.frameTime);
            }

            // When nothing is busy and the level menu is done and paused, marks it finished and
            // opens the menu, which also stops the per-frame logic below.
            if (!GameStatus.isBusy() && LevelMenu.isDone() && LevelMenu.paused) {
               LevelMenu.finished = true;
               Game.menuOpen = true;
            }
            break;
         case 4:
         default:
            break;
         // On the result screen input is closed and game logic stops. Key 18, 11 or 5 adds this
         // round's place points to the totals and cleans up, which queues state 4.
         case 5:
         case 6:
         case 7:
            canExecuteGameLogic = false;
            Hud.show(1, -1);
            acceptingInput = false;
            if (Game.isKeyPressed(18) || Game.isKeyPressed(11) || Game.isKeyPressed(5)) {
               for(int i = 0; i < 4; ++i) {
                  Progress.totalScores[i] += scores[i];
               }

               cleanupRound();
            }
      }

      checkDebugKeys();
      // Skipped while loading and until state 2 starts the round. Event 3 and debug digits also
      // stop in setup, while menu screen 31 is shown, once the level menu has finished, and on the
      // result screen.
      if (state != 0 && roundStarted) {
         if (state != -1 && Game.metaScreen != 31 && !LevelMenu.finished && canExecuteGameLogic) {
            dispatchEvent(3);
            readCheatDigits();
         }

         // Counts down only while the timer is running, not paused and not frozen by debugFlag. In
         // the tutorial it stops while GameStatus is paused; otherwise it waits for the progress
         // bar to finish. Example: 10 left with a 33 ms frame gives -23.
         if (timerRunning && !debugFlag && !timerPaused) {
            elapsedTime += Game.frameTime;
            if (GameStatus.inTutorial) {
               if (!GameStatus.paused && timeLeft > 0L) {
                  timeLeft -= Game.frameTime;
               }
            } else if (timeLeft > 0L && progressBar.isAnimationDone()) {
               timeLeft -= Game.frameTime;
            }
         }
      }

      // Because the queued state is applied only here, a state set during this frame takes effect
      // next frame, and elapsedTime restarts for it.
      if (nextState != -1) {
         gameState = nextState;
         elapsedTime = 0;
         nextState = -1;
      }

      // Releasing key 18, or an interruption while no menu is open, opens menu screen 31 with a
      // fresh stack whose first entry is 13, and stops any sound. This check does nothing in
      // states -1 and 0, or after the result screen closes input.
      if (acceptingInput && gameState >= 1) {
         boolean gameOver = Game.isKeyReleased(18);
         boolean forceExit = Game.interrupted && !Game.menuOpen;
         if (gameOver || forceExit) {
            Game.menuOpen = true;
            Game.metaScreen = 31;
            MenuScreen.stackCursors = new int[10];
            MenuScreen.stackIds = new int[10];
            MenuScreen.stackDepth = 0;
            MenuScreen.stackIds[MenuScreen.stackDepth] = 13;
            Game.needsRedraw = true;
            if (Sound.isPlaying()) {
               Sound.stopAll();
            }
         }
      }

   }

   /**
    * Moves the button even while it is busy, but starts hit animation 1 with its sound only after
    * the previous animation has ended. It needs actionButton, which init creates only outside
    * modes 12, 13 and 14.
    */
   public static void triggerHitAt(int x, int y) {
      actionButton.setPosition(x, y);
      if (actionButton.isAnimationDone()) {
         Sound.play(0, 8, 1);
         actionButton.setAnimation(1, 1);
      }

   }

   public static void resetActionButton() {
      triggerHitAt(120, 160);
   }

   /**
    * Works like triggerHitAt but uses animation 2 and plays no sound.
    */
   private static void triggerAltAt(int x, int y) {
      actionButton.setPosition(x, y);
      if (actionButton.isAnimationDone()) {
         actionButton.setAnimation(2, 1);
      }

   }

   public static void triggerAlt() {
      triggerAltAt(120, 160);
   }

   public static void setFlipped(boolean f) {
      flipped = f;
   }

   public static boolean isFlipped() {
      return flipped;
   }

   public static int getPosX() {
      return posX;
   }

   public static int getPosY() {
      return posY;
   }

   /**
    * Width and height come from frame 0 of the sheet, whatever frame is showing.
    */
   public static int[] getPlayerBounds() {
      return new int[]{posX, posY, playerSprite.sheet.getFrameWidth(0), playerSprite.sheet.getFrameHeight(0)};
   }

   public static Sprite getPlayerSprite() {
      return playerSprite;
   }

   /**
    * Changes nothing until the current animation ends. While flipped, transition 2 plays once and
    * then 0 repeats; when no longer flipped, transition 1 plays once and then 3 repeats.
    */
   public static void updatePlayerAnimation() {
      if (playerSprite.isAnimationDone()) {
         if (flipped) {
            if (flipToggled) {
               playerSprite.setAnimation(0, 1);
            } else {
               playerSprite.setAnimation(2, 1);
               flipToggled = true;
            }
         } else if (flipToggled) {
            playerSprite.setAnimation(1, 1);
            flipToggled = false;
         } else {
            playerSprite.setAnimation(3, 1);
         }
      }

   }

   public static void playCueSound() {
      Sound.play(0, 17, 1);
   }

   public static void setLayout(int id, int index) {
      Progress.setLayout(id, index);
   }

   /**
    * Unlike triggerHitAt, the button moves only when a new animation starts, so a busy button
    * stays where it is.
    */
   public static void triggerHitThenMove(int x, int y) {
      if (actionButton.isAnimationDone()) {
         Sound.play(0, 8, 1);
         actionButton.setAnimation(1, 1);
         actionButton.setPosition(x, y);
      }

   }

   /**
    * Mode 4 plays sound 20 instead of 9.
    */
   public static void triggerActionThenMove(int x, int y) {
      if (actionButton.isAnimationDone()) {
         if (gameMode == 4) {
            Sound.play(0, 20, 1);
         } else {
            Sound.play(0, 9, 1);
         }

         actionButton.setAnimation(0, 1);
         actionButton.setPosition(x, y);
      }

   }

   public static boolean isActionButtonDone() {
      return actionButton.isAnimationDone();
   }

   /**
    * Mode 2 plays sound 45 instead of 9.
    */
   public static void triggerActionAt(int x, int y) {
      actionButton.setPosition(x, y);
      if (actionButton.isAnimationDone()) {
         if (gameMode == 2) {
            Sound.play(0, 45, 1);
         } else {
            Sound.play(0, 9, 1);
         }

         actionButton.setAnimation(0, 1);
      }

   }

   public static void triggerAction() {
      triggerActionAt(120, 160);
   }

   public static void hideActionButton() {
      actionButton.setAnimation(-1, -1);
   }

   public static boolean isActionButtonFinished() {
      return actionButton.isAnimationDone();
   }

   /**
    * Also stores the time as totalTime, the base for getElapsedTime.
    */
   static void setTimer(int time, boolean running) {
      timeLeft = time;
      timerRunning = running;
      totalTime = time;
   }

   static void startTimer() {
      timerRunning = true;
   }

   static void stopTimer() {
      timerRunning = false;
   }

   static void pauseTimer() {
      timerPaused = true;
   }

   static void resumeTimer() {
      timerPaused = false;
   }

   static boolean isTimerRunning() {
      return timerRunning;
   }

   static void setAcceptingInput(boolean a) {
      acceptingInput = a;
   }

   /**
    * Draws the loading screen in state 0; in other states it draws only after roundStarted, so
    * nothing is drawn during setup.
    */
   static void draw() {
      if (gameState == 0) {
         ResourceLoader.drawLoading();
      } else if (roundStarted) {
         GraphicsUtil.fillScreen(Game.graphics, 0);
         Progress.drawBackground();
         dispatchEvent(5);
         if (roundReady) {
            HudRenderer.drawStatus();
            if (!GameStatus.inTutorial && bonusEnabled) {
               HudRenderer.drawScore(bonusScore);
               if (hudSprite.animation == 0 && !hudSprite.isAnimationDone()) {
                  hudSprite.draw();
                  hudSprite.update(Game.frameTime);
               }
            }

            if (playerSprite != null && animating && !playerSprite.isAnimationDone()) {
               playerSprite.draw();
            }

            // The progress bar shows only in state 1; the result panel is drawn as won in state 5
            // and as lost in 6 and 7.
            switch(gameState) {
               case 1:
                  progressBar.draw();
                  break;
               case 5:
                  HudRenderer.drawResultPanel(true);
                  break;
               case 6:
               case 7:
                  HudRenderer.drawResultPanel(false);
            }

            GameStatus.draw();
            // A menu over the round draws its own soft-key labels.
            if (!Game.menuOpen) {
               Hud.draw();
            }
            // The action button exists only outside these modes.
            if (gameMode != 13 && gameMode != 14 && gameMode != 12) {
               drawActionButton();
            }
         }

         // LevelMenu.update runs here, in the drawing path, once the menu is marked finished.
         if (LevelMenu.finished) {
            LevelMenu.update();
         }

      }
   }

   private static void drawActionButton() {
      if (!actionButton.isAnimationDone()) {
         actionButton.draw();
      }

   }

   public static void setBonusEnabled(boolean b) {
      bonusEnabled = b;
   }

   /**
    * A new value restarts the hud sprite's animation 0, which draw shows until it ends; setting
    * the same value again does not restart it.
    */
   public static void setBonusScore(int n) {
      if (bonusScore != n) {
         hudSprite.setAnimation(0, 1);
      }

      bonusScore = n;
   }

   public static void setAnimating(boolean a) {
      animating = a;
   }

   public static void setPlayerPosition(int x, int y) {
      posX = x;
      posY = y;
      playerSprite.setPosition(posX, posY);
   }

   public static void setMoveStep(int s) {
      moveStep = s;
   }

   // Bits: 1 right, 2 left, 4 up, 8 down.
   public static void movePlayer(int directions) {
      // Right and down stop only after passing 240 or 320, so with step 4 posX 238 moves to 242.
      // Left and up stop before reaching 0, so posX 4 stays 4 while posX 5 moves to 1.
      if ((directions & 1) != 0 && posX < 240) {
         posX += moveStep;
      }

      if ((directions & 2) != 0 && posX - moveStep > 0) {
         posX -= moveStep;
      }

      if ((directions & 4) != 0 && posY - moveStep > 0) {
         posY -= moveStep;
      }

      if ((directions & 8) != 0 && posY < 320) {
         posY += moveStep;
      }

      playerSprite.setPosition(posX, posY);
   }

   static boolean isRoundStarted() {
      return roundStarted;
   }

   static int getGameState() {
      return gameState;
   }

   static long getTimeLeft() {
      return timeLeft;
   }

   /**
    * Derived from the timer, not from the elapsedTime field: setTimer(30000, true) with 12000 left
    * gives 18000.
    */
   static long getElapsedTime() {
      return totalTime - timeLeft;
   }

   static byte getGameMode() {
      return gameMode;
   }

   static void endRound() {
      HudRenderer.loadSprites();
      // A running timer at or below zero makes the round a timeout (state 7), except in mode 1.
      // Otherwise hasWon picks state 5 or 6, and the ranking below can still change that choice.
      if (getGameMode() != 1 && timerRunning && getTimeLeft() <= 0L) {
         gameState = 7;
      }

      if (gameState != 7) {
         if (hasWon) {
            Sound.play(0, 18, 1);
            gameState = 5;
         } else {
            Sound.play(0, 6, 1);
            gameState = 6;
         }
      }

      // In modes other than 0, 1 and 13 the three opponents get generated scores. In those three
      // modes the array keeps whatever the minigame wrote through getScores.
      if (gameMode != 13 && gameMode != 0 && gameMode != 1) {
         byte[] data = null;
         // Levels 2 and 3 share table 2; any other level leaves data null, so min and max stay 0.
         switch (Config.level) {
            case 0:
               data = (byte[]) ResourceLoader.readPackBytes("/26", 0);
               break;
            case 1:
               data = (byte[]) ResourceLoader.readPackBytes("/26", 1);
               break;
            case 2:
            case 3:
               data = (byte[]) ResourceLoader.readPackBytes("/26", 2);
               break;
         }
         int min = 0;
         int max = 0;
         if (data != null) {
            // Reads two bytes per mode, offset by 2, and shifts each left by 8 so the arithmetic
            // below keeps fractional precision.
            min = data[gameMode * 2 + 2 + 0] << 8;
            max = data[gameMode * 2 + 2 + 1] << 8;
         }
         int diff;
         // Example: bytes 10 and 40 give min 2560, max 10240 and diff 2560. A zero diff becomes 4.
         if ((diff = (max - min) / 3) == 0) {
            diff = 4;
         }
         // Scores of the three opponents, drawn from the range for this mode and difficulty.
         int[] timeResults = GraphicsUtil.randomUniqueArray(0, diff, 3);
         // Example: at level 1, a drawn value of 100 gives 2560 + 2560 + 100 = 5220, and shifting
         // right by 8 gives 20.
         for (int i = timeResults.length - 1; i > -1; --i) {
            timeResults[i] = min + Config.level * diff + timeResults[i];
            timeResults[i] >>= 8;
         }
         // The player's entry is the bonus score.
         scores[0] = bonusScore;
         scores[1] = timeResults[0];
         scores[2] = timeResults[1];
         scores[3] = timeResults[2];
      }

      // ranks[i] is the score index at place i, lowest first. Each entry is replaced by that
      // place's points, and the player's place becomes playerRank counted from the top; a player
      // at ranks[3] gets 10 points and rank 0.
      int[] ranks = Game.computeRankOrder(scores);
      for(int i = ranks.length - 1; i > -1; --i) {
         scores[ranks[i]] = rankScores[i];
         if (ranks[i] == 0) {
            playerRank = rankScores.length - 1 - i;
         }
      }

      // First place turns a loss into state 5, and any lower place turns a win into 6; a timeout
      // stays 7. Last place, rank 3, also plays sound 6.
      if (playerRank == 0) {
         Sound.play(0, 7, 1);
         if (gameState != 7) {
            gameState = 5;
         }
      } else if (gameState != 7) {
         gameState = 6;
      }

      if (playerRank == rankScores.length - 1) {
         Sound.play(0, 6, 1);
      }

      HudRenderer.setScores(scores);
      menuSprite.x = menuRight;
      menuSprite.y = menuBottom;
      menuSprite.setAnimation(4, 2);
      String message = null;
      // The message follows the final state; state 6 uses the default, the lose message.
      switch(gameState) {
         case 5:
            message = winMessage;
            break;
         case 7:
            message = timeoutMessage;
            break;
         default:
            message = loseMessage;
      }

      TextBox.setText(message, TextRenderer.getFontE(), 1, 14, 231, 200, 50, 20, true);
      HudRenderer.setIconIndex(19);
      // Records the place points, not the raw scores.
      Stats.record(scores);
   }

   /**
    * Sets state 4 directly rather than through the queue. A round that cleanupRound already ended
    * (state 4) is not cleaned up twice.
    */
   static void close() {
      // A round that cleanupRound already ended (state 4) is not cleaned up again here.
      if (gameState != 4) {
         cleanupRound();
      }
      Hud.show(-1, -1);
      winMessage = null;
      loseMessage = null;
      timeoutMessage = null;
      Game.resetInput();
      MenuScreen.resetScreen();
      Game.menuOpen = false;
      Game.metaScreen = 28;
      Sound.play(0, 0, 0);
      gameState = 4;
      HudRenderer.setIconIndex(19);
   }

   static void setWon(boolean s) {
      hasWon = s;
   }

   static boolean isRoundOver() {
      return gameState == 7 || gameState == 5 || gameState == 6;
   }

   /**
    * Releases the round: stops sound, sends event 6, nulls the sprites, scores and background, and
    * turns bonus mode off. State 4 is queued rather than set, so update applies it at the end of
    * the frame. init must run again before anything uses these fields.
    */
   private static void cleanupRound() {
      HudRenderer.unloadSprites();
      setMoveStep(1);
      roundStarted = false;
      Sound.stopAll();
      dispatchEvent(6);
      Game.resetInput();
      setAnimating(false);
      // Only modes that created the action button release it and the hud sprite here.
      if (gameMode != 13 && gameMode != 14 && gameMode != 12) {
         actionButton.sheet = null;
         actionButton = null;
         hudSprite.sheet = null;
         hudSprite = null;
      }

      progressBar = null;
      menuSprite = null;
      scores = null;
      backgroundImage = null;
      currentMessage = null;
      setNextState(4);
      LevelMenu.setPaused(false);
      HudRenderer.setElapsedMode(true);
      if (bonusEnabled) {
         bonusScore = 0;
         setBonusEnabled(false);
      }

   }

   /**
    * True for every state except 4, -1 and 0.
    */
   static boolean isRoundActive() {
      return getGameState() != 4 && getGameState() != -1 && getGameState() != 0;
   }

   /**
    * Mode 4 plays sound 1 directly. Mode 0 uses sfxIds[4], which is 3, instead of its group's
    * entry. Other modes use their group's entry; for example, mode 8 in group 0 gives 2.
    */
   private static void playRoundEndSound() {
      int sfxId = currentGroup;
      if (currentGroup == 0 && gameMode == 4) {
         Sound.play(0, 1, 0);
      } else {
         if (gameMode == 0) {
            sfxId = 4;
         }

         Sound.play(0, sfxIds[sfxId], 0);
      }
   }

   private static void resetCheatState() {
      cheatBuffer = 0;
      debugFlag = false;
      cheatModulus = 1;

      // Four multiplications give 10000, which limits the buffer to five digits.
      for(int i = 1; i < 5; ++i) {
         cheatModulus *= 10;
      }

   }

   // Keeps the last five digits typed.
   private static void pushCheatDigit(int digit) {
      // Example: buffer 12345 and digit 6 give 12345 % 10000 = 2345, then 23456.
      cheatBuffer %= cheatModulus;
      cheatBuffer = cheatBuffer * 10 + digit;
   }

   /**
    * Active only with Game.debugEnabled. 12341 sends event 8, 13137 ends the round as lost with
    * bonus 0, 14321 ends it as won with bonus 100, and 19731 toggles the timer freeze. In debug
    * mode the buffer clears after every confirm, whether or not it matched.
    */
   private static void checkCheatSequence() {
      if (!Game.debugEnabled) {
         return;
      } else {
         switch(cheatBuffer) {
            case 12341:
               dispatchEvent(8);
               break;
            case 13137:
               // Stopping the timer first keeps endRound from choosing the timeout state.
               timerRunning = false;
               hasWon = false;
               bonusScore = 0;
               endRound();
               break;
            case 14321:
               timerRunning = false;
               hasWon = true;
               bonusScore = 100;
               Game.resetInput();
               endRound();
               break;
            case 19731:
               debugFlag = !debugFlag;
         }

         cheatBuffer = 0;
      }
   }

   // Debug codes are typed as digits and confirmed with key 16.
   private static void readCheatDigits() {
      // Digits are ignored until resetCheatState has run in a round's setup.
      if (cheatModulus == 0) {
         return;
      } else {
         if (Game.isKeyPressed(6)) {
            pushCheatDigit(0);
         }

         if (Game.isKeyPressed(7)) {
            pushCheatDigit(1);
         }

         // Keys 1 to 4 also enter the digits 2, 4, 6 and 8.
         if (Game.isKeyPressed(8) || Game.isKeyPressed(1)) {
            pushCheatDigit(2);
         }

         if (Game.isKeyPressed(9)) {
            pushCheatDigit(3);
         }

         if (Game.isKeyPressed(10) || Game.isKeyPressed(3)) {
            pushCheatDigit(4);
         }

         if (Game.isKeyPressed(11)) {
            pushCheatDigit(5);
         }

         if (Game.isKeyPressed(12) || Game.isKeyPressed(4)) {
            pushCheatDigit(6);
         }

         if (Game.isKeyPressed(13)) {
            pushCheatDigit(7);
         }

         if (Game.isKeyPressed(14) || Game.isKeyPressed(2)) {
            pushCheatDigit(8);
         }

         if (Game.isKeyPressed(15)) {
            pushCheatDigit(9);
         }

         if (Game.isKeyPressed(16)) {
            checkCheatSequence();
         }

      }
   }
}
