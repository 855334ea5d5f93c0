/*
 * Runs the game from startup to exit, with all state held in static fields shared with GameCanvas
 * and SoundManager. run plays the logo intro and splash, asks for language and sound, and shows
 * the title. It then loops over a menu state machine whose states launch the campaign, the bonus
 * round, options, help, info, high score and exit. playLevel drives one level frame by frame and
 * calls drawGame each frame, which redraws the board columns into boardBuffer and draws the
 * paddle, balls, effects, counters and messages. The pools that drawGame and the add methods touch
 * (popupTimers, explosionStates, effectActive) are allocated by playLevel and set to null again
 * when a level ends.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
	/**
	 * Graphics of boardImage, created lazily in playLevel; run sets it to null after each level
	 * because playLevel builds a new boardImage each time.
	 */
	private static Graphics offGraphics;
	public static Graphics screenGraphics;
	public static Image backgroundImage;
	public static boolean dialogPending;
	/**
	 * Set by resetProgress and read once by the loop in run, which then restarts level selection
	 * at index 0 and clears the flag.
	 */
	private static boolean levelReset;
	/**
	 * Hit-effect slots: effectActive holds 0 for a free slot or the 1-based frame of hitImages
	 * being shown; addHitEffect and drawGame use only the first four slots.
	 */
	public static int[] effectXs;
	public static int[] effectYs;
	public static int[] effectActive;
	/**
	 * Milliseconds added to nextSpawnTime before playLevel launches a waiting ball without a key
	 * press.
	 */
	public static int pauseDelay = 3000;

	public static int stackOffsetX;
	public static int stackOffsetY;
	/**
	 * Recounted from GameCanvas.ballStates on every drawGame call; playLevel reads it to decide
	 * whether a ball is in play.
	 */
	public static int activeBallCount;
	/**
	 * Score shown on screen, moved step by step toward bonus by drawCounter instead of jumping.
	 */
	public static int displayScore;
	/**
	 * Score of the current level; in a bonus round it starts from roundScore, so it carries the
	 * running total.
	 */
	public static int bonus;
	/**
	 * Score summed over the levels of a run; written to GameCanvas.savedScore after each campaign
	 * level.
	 */
	public static int roundScore;
	public static boolean bonusRound;
	public static boolean paddleShaken;
	public static boolean loading;
	public static String[] labels;
	public static boolean skipInput;
	public static Image[] ballImages;
	public static long nextSpawnTime;

	public static int scaleX;
	public static int scaleY;
	public static long offsetX;
	public static long offsetY;

	public static boolean clearBackground;
	/**
	 * Index 0 holds the bonus-round balls, indexes 1 and 2 the lives of the two paddles;
	 * activePaddle selects between 1 and 2.
	 */
	public static short[] lifeCounts = new short[3];
	public static int activePaddle;
	public static final short[] powerValues = { 1, 2, 4 };
	public static int comboCount;
	public static int extraLives;
	public static boolean showIntro = true;
	public static int[] wobbleOffsets = { 0, -10, 0, 10 };
	public static long startTime;
	public static int bounceCount;
	public static Image explosionImage;
	public static int chosenLevel;
	public static int loadedTheme = -1;
	public static boolean initialized = false;
	public static int languageIndex = -1;
	public static boolean inGame;
	public static boolean waitingForKey = false;
	public static byte[] sineTable = { 15, 17, 18, 20, 21, 22, 24, 25, 26, 27,
			28, 29, 29, 30, 30, 30, 30, 30, 29, 29, 28, 27, 26, 25, 24, 23, 21,
			20, 18, 17, 15, 14, 12, 11, 9, 8, 6, 5, 4, 3, 2, 1, 1, 0, 0, 0, 0,
			0, 1, 1, 2, 3, 4, 5, 6, 7, 9, 10, 12, 13 };
	public static int introFrame;
	public static boolean introDone;
	/**
	 * While true, playLevel skips all input, ball launching and GameCanvas.updateGame.
	 */
	public static boolean ballLocked;
	public static int frameCounter;
	public static boolean timerRunning;
	/**
	 * Frame countdown from 25: each time it passes below zero, one unit of bonusTime is spent on
	 * an extra ball launch.
	 */
	public static int secondTimer;
	public static int bonusTime;
	public static int scoreBase;
	/**
	 * While true, the frame counter, explosion and popup animation and the score counter stand
	 * still; pause, countdown and the end-of-level dialog set it.
	 */
	public static boolean transitioning = false;
	public static int lastIndex;
	public static int comboTimer;
	public static boolean countdownActive;
	public static long countdownEnd;
	public static String[] strings;
	/**
	 * Destructible bricks on the board, summed by drawGame from the per-column counts.
	 */
	public static int brickCount;
	/**
	 * 0 means the one-brick hint has not run yet; otherwise the time after which playLevel starts
	 * knocking out bricks.
	 */
	public static long hintDeadline;
	/**
	 * Per-ball trails of the last six screen positions, drawn only for balls in state 2; an entry
	 * with x equal to 0 counts as empty.
	 */
	public static int[][] ballXs;
	public static int[][] ballYs;
	public static Image[] shieldImages;
	public static Image[] wallImages;
	public static Image[] hitImages;
	public static Image[] paddleImages;
	public static Image[] chargeImages;
	public static Image digitImage;
	public static Image boardBuffer;
	public static Image boardImage;
	public static Image crackImage;
	public static Image specialImage;
	public static Image ballImage;
	public static Image ballAltImage;
	public static Image[][] blockImages;
	public static Image cursorImage;
	public static Image hintImage;
	/**
	 * Green values of the six outer trail circles, from the newest position to the oldest.
	 */
	public static int[] ringFadeGreen = { 128, 108, 78, 48, 19, 0 };
	public static int[] ringBlue = { 255, 0, 0, 0 };
	public static int[] ringGreen = { 255, 255, 192, 128 };
	/**
	 * 0 when GameCanvas.isLevelCleared reported a cleared board on the previous frame, 1
	 * otherwise; playLevel also forces 1 when the last ball is lost.
	 */
	public static int runState;
	public static int displayGems;
	public static short ballsLeft;
	public static long messageEnd;
	public static int messageIndex;

	public static boolean hintVisible;
	/**
	 * Bit 0 and bit 1 lower the left and the right cursor sprite by 4 pixels for one drawn frame;
	 * drawGame clears the bits afterwards.
	 */
	public static int hitFlags;
	public static Image[] explosionImages;

	/**
	 * Explosion pool of 20 slots: a state of 0 is free, otherwise the 1-based frame of
	 * explosionImages.
	 */
	public static int[] explosionStates = new int[20];
	public static int[] explosionXs = new int[20];
	public static int[] explosionYs = new int[20];
	/**
	 * Popup pool of 10 slots; a timer of 0 marks a free slot.
	 */
	public static int[] popupXs = new int[10];
	public static int[] popupYs = new int[10];
	public static String[] popupTexts = new String[10];
	public static int[] popupTimers = new int[10];
	/**
	 * Drawing program for drawShapes: rows starting with 2 set an RGB colour, rows starting with 7
	 * fill a rectangle given as x, y, width and height around the centre.
	 */
	public static short drawCommands[][] = {
			{2,255,0,0},
			{7,-200,-200,300,300},
			{2,255,255,255},
			{7,-57,-9,3,18},
			{7,-50,-9,3,18},
			{7,-50,-9,13,3},
			{7,-40,-9,3,18},
			{7,-33,-2,5,3},
			{7,-24,-9,3,18},
			{7,-24,-9,15,3},
			{7,-24,-2,10,3},
			{7,-5,-9,3,18},
			{7,-5,6,15,3},
			{7,8,-9,3,18},
			{7,15,-9,3,10},
			{7,15,-9,17,3},
			{7,29,-1,3,10},
			{7,15,-1,17,3},
			{7,15,6,17,3},
			{7,36,-9,3,18},
			{7,43,-9,15,18},
			{2,255,0,0},
			{7,46,-6,9,12}
				};

	/**
	 * Gives each of the three lifeCounts slots and both saved paddle counters 5 again and clears
	 * both scores. With keepLevel it also rewinds progress to the start of the current block of
	 * ten levels, but never more than two levels back. For example, currentLevel 27 gives start
	 * 20, which is below 25, so start becomes 25; currentLevel 21 gives start 20, which is not
	 * below 19, so it stays 20.
	 */
	public static final void resetLives(boolean keepLevel) {
		lifeCounts[0] = 5;
		lifeCounts[1] = 5;
		lifeCounts[2] = 5;
		bonus = 0;
		roundScore = 0;
		GameCanvas.firstPaddleLives = 5;
		GameCanvas.secondPaddleLives = 5;
		GameCanvas.savedScore = 0;
		if (keepLevel) {
			int start = 10 * (GameCanvas.currentLevel / 10);
			if (start < GameCanvas.currentLevel - 2) {
				start = GameCanvas.currentLevel - 2;
			}
			// Every result from start to the end is cleared, and each level state of 2 or more is
			// lowered by 2.
			for (int i = start; i < GameCanvas.levelResults.length; i++) {
				GameCanvas.levelResults[i] = 0;
				if (GameCanvas.levelStates[i] >= 2) {
					GameCanvas.levelStates[i] -= 2;
				}
			}
			// The rewind target is reopened and made current and last played, then progress is
			// saved.
			GameCanvas.setLevelOpen(start, true);
			GameCanvas.currentLevel = start;
			GameCanvas.lastPlayedLevel = start;
			GameCanvas.saveProgress();
		}
	}

	/**
	 * Full wipe: scores, lives, high score, all results and raised level states; levelReset then
	 * makes the menu loop restart selection at level 0.
	 */
	public static final void resetProgress() {
		resetLives(false);
		GameCanvas.highScore = 0;
		GameCanvas.currentLevel = 0;
		for (int i = 0; i < GameCanvas.levelResults.length; i++) {
			GameCanvas.levelResults[i] = 0;
		}
		for (int i = 0; i < GameCanvas.levelStates.length; i++) {
			if (GameCanvas.levelStates[i] >= 2) {
				GameCanvas.levelStates[i] -= 2;
			}
		}
		GameCanvas.saveProgress();
		levelReset = true;
	}

	/**
	 * Loads the three paddle images for the given type; drawGame shows image 2 with power-up 6,
	 * image 0 with power-up 16, and image 1 otherwise. Charge images are only reloaded for type 1.
	 */
	public static final void loadPaddleImages(int paddleType) {
		if (paddleType == 1) {
			chargeImages = null;
			chargeImages = new Image[3];
			for (int i = 0; i < chargeImages.length; i++) {
				chargeImages[i] = GameCanvas.loadImage("charge_" + i + ".pim", "charge_" + i + ".ppl"); 
			}
		}
		paddleImages = null;
		paddleImages = new Image[3];
		for (int i = 0; i < paddleImages.length; i++) {
			String baseName = "paddle_" + paddleType + i;
			paddleImages[i] = GameCanvas.loadImage(baseName + ".pim", baseName + ".ppl"); 
		}
	}

	/**
	 * Does nothing in demo mode or when the theme is already loaded. The crack and special
	 * overlays are loaded only once. Block slots 1 to 6 come from files and 7 and 8 from the pack,
	 * while slot 0 and the second set stay empty. The theme number is only recorded in
	 * loadedTheme.
	 */
	public static final void loadBlockImages(int theme) {
		if (GameCanvas.demoMode) {
			return;
		}
		
		if (theme == loadedTheme) {
			return;
		}

		if (crackImage == null) {
			crackImage = GameCanvas.loadPackedImage((short) 9280, (short) -5741);
		}

		if (specialImage == null) {
			specialImage = GameCanvas.loadPackedImage((short) -19825, (short) 32604);
		}

		// The outer array is created once and its nine slots are refilled on each theme change.
		if (blockImages == null) {
			blockImages = new Image[2][];
			blockImages[0] = new Image[9];
			blockImages[1] = null;
		}
		
		for (int i = 1 ; i <= 6; i++) {
			blockImages[0][i] = GameCanvas.loadImage("blk_0" + i + ".pim","blk_0" + i + ".ppl");
		}
		blockImages[0][7] = GameCanvas.loadPackedImage((short) -14757, (short) 2952); 
		blockImages[0][8] = GameCanvas.loadPackedImage((short) 24079, (short) -27684);

		loadedTheme = theme;
	}

	/**
	 * With load false, draws one frame (background and wrapped text 0 from y 73) and returns at
	 * once. With load true, it repeats the frame with soft keys until key bit 1 is down, then
	 * drops the background so it is reloaded on the next call.
	 */
	public static final void showTitleScreen(boolean load) {
		if (backgroundImage == null) {
			backgroundImage = GameCanvas.loadPackedImage((short) 40358, (short) 20597);
		}
		String s = GameCanvas.getText(0);
		boolean waiting = true;

		GameCanvas.updateKeys();
		while (waiting) {
			GameCanvas.waitFrame(20);
			GameCanvas.updateKeys();

			screenGraphics.setClip(0, 0, 176, 220);

			// The current colour is saved and restored around the black fill.
			int color = screenGraphics.getColor();
			screenGraphics.setColor(0, 0, 0);
			screenGraphics.fillRect(0, 0, 176, 220);
			screenGraphics.setColor(color);

			screenGraphics.drawImage(backgroundImage, 0, 0, 0);
			GameCanvas.drawWrappedText(0, 73, 176, 220, s, 0, 0, 999, true);
			if (load) {
				GameCanvas.showSoftKeys = true;
				GameCanvas.softKeyMode = 1;
				GameCanvas.drawSoftKeys();
			}

			GameCanvas.canvas.repaintNow();
			if (!load) {
				return;
			}

			GameCanvas.endFrame();
			// Keys are cleared before the loop ends, and the released background memory is
			// collected twice with a short sleep.
			if ((GameCanvas.keyState & 1) > 0) {
				GameCanvas.resetKeys(false);
				backgroundImage = null;
				System.gc();
				System.gc();
				GameCanvas.sleep(100);
				waiting = false;
			}
		}
	}

	/**
	 * Frees sound slot 9, loads the theme music into slot 8 (which the menus play), and loads the
	 * map tables and the level state bytes used by the campaign.
	 */
	public static final void loadThemeMusic() {
		SoundManager.release(9);
		SoundManager.load(8, "theme", 1, 15902);
		GameCanvas.mapData = GameCanvas.loadTable((short) -17461);
		GameCanvas.mapExtras = GameCanvas.loadTable((short) 20712);
		GameCanvas.levelStates = GameCanvas.loadBytes((short) 3803);
	}
	
	/**
	 * Loads everything a level needs, once, when the menu first starts a game. This covers sound
	 * slots 0 to 7, shield, wall, explosion, ball, digit, hint, cursor and hit images, and the
	 * theme-0 block images. It also allocates ten trails of six positions and initialises the
	 * game, boards, effects, texts and bounce table. initialized is set last.
	 */
	public static final void loadGameResources() {
		GameCanvas.busy = true;
		SoundManager.load(0, "ball_lost", 1, 141);	
		SoundManager.load(2, "boy_speak", 1, 112);
		SoundManager.load(3, "girl_speak", 1, 113);
		SoundManager.load(4,"genie", 1, 1834);
		SoundManager.load(5,"all3gems", 1, 696);
		SoundManager.load(6,"rounddone", 1, 497);
		SoundManager.load(7,"gameover", 1, 261);
		SoundManager.load(1, "map_theme", 1, 5810); 
		
		shieldImages = new Image[2];
		wallImages = new Image[2];
		shieldImages[0] =  GameCanvas.loadPackedImage((short) 7959, (short) -11580); 
		shieldImages[1] =  GameCanvas.loadPackedImage((short) 12883, (short) -128);
		
		wallImages[0] = GameCanvas.loadPackedImage((short) -29294, (short) 16449);
		wallImages[1] = GameCanvas.loadPackedImage((short) -24362, (short) 27909); 

		explosionImages = new Image[3];
		
		for (int i = 0; i < explosionImages.length; i++) {
			explosionImages[i] = GameCanvas.loadImage("explosion2_" + i + ".pim", "explosion2_" + i + ".ppl");
		}

		if (explosionImage == null) {
			explosionImage = GameCanvas.loadPackedImage((short) -1247, (short) 14066); 
		}

		specialImage = GameCanvas.loadPackedImage((short) -19825, (short) 32604);

		ballImages = new Image[4];
		ballImages[0] = GameCanvas.loadPackedImage((short)-6730, (short)10341); 
		ballImages[1] = GameCanvas.loadPackedImage((short)-14200, (short)1371); 
		ballImages[2] = GameCanvas.loadPackedImage((short)-10223, (short)5570); 
		ballImages[3] = GameCanvas.loadPackedImage((short) 3660, (short) -15457); 
		digitImage = GameCanvas.loadPackedImage((short) -4792, (short) 8347);
		hintImage = GameCanvas.loadPackedImage((short) 1929, (short) -13734);
		loadBlockImages(0);

		cursorImage = GameCanvas.loadPackedImage((short) 21533, (short) -26162);

		if (hitImages == null) {

			hitImages = new Image[4];

			for (int i = 0; i < 4; i++) {
				hitImages[i] = GameCanvas.loadImage("hit2_" + i + ".pim", "hit2_" + i + ".ppl");
			}
		}

		// Ten trails are allocated, while drawGame only walks ball slots 0 to 8.
		ballXs = new int[10][];
		ballYs = new int[10][];

		for (int i = 0; i < 10; i++) {
			ballXs[i] = new int[6];
			ballYs[i] = new int[6];
		}

		GameCanvas.initGame();
		GameCanvas.initLevels();
		GameCanvas.resetBoard(0);
		
		GameCanvas.busy = true;
		effectActive = new int[20];
		effectXs = new int[20];
		effectYs = new int[20];
		GameCanvas.initEffects();
		
		strings = GameCanvas.getTextList(37, -1);
		
		GameCanvas.bounceTable = GameCanvas.loadBytes((short)-8746);
		GameCanvas.busy = false;
		initialized = true;
	}

	/**
	 * Shows the language menu until it returns 1 to 5; the result minus one indexes codes. It
	 * returns true only when the choice differs from the current languageIndex, so callers reload
	 * texts only on a real change.
	 */
	public static final boolean selectLanguage() {
		short[] codes = { 133, -24943, -9097, 3400, 20266 };
		String[] names = { "ENGLISH", "FRANCAIS", "DEUTSCH", "ESPANOL", "ITALIANO" };
		int result;
		while ((result = GameCanvas.showMenu(names, false, 0, 0, true, 1)) <= 0 || result > 5) {
		}
		if (result != languageIndex) {
			languageIndex = result;
			GameCanvas.setLanguage(codes[result - 1]);
			return true;
		}
		return false;
	}

	/**
	 * Blocks in the info menu until it returns 1, with waitingForKey set for that time, then
	 * resets the display.
	 */
	public static final void showInfoScreen() {
		waitingForKey = true;
		skipInput = false;
		int action = 3;
		while (action != 1) {
			action = GameCanvas.showMenu(GameCanvas.infoMenu, false, 0, 2, true, 1);
		}
		skipInput = false;
		waitingForKey = false;
		GameCanvas.resetDisplay();
	}
  
	/**
	 * Runs the whole application. First the startup sequence: red flash, logo zoom, splash, fade,
	 * packs, language, sound choice, and a title frame shown during further loading. Then the
	 * title waits for a key, levels up to currentLevel are opened, and the menu loop runs. The
	 * loop returns only from the exit state; any exception also ends it silently.
	 */
	public static final void run(Graphics g) {
		try {
			// Screen graphics are shared with GameCanvas, which draws most of the content.
			screenGraphics = g;
			GameCanvas.graphics = screenGraphics;
			ballsLeft = 5;
			skipInput = false;
			inGame = true;
			screenGraphics.setColor(255, 0, 0);
			screenGraphics.setClip(0, 0, 176, 220);
			screenGraphics.fillRect(0, 0, 176, 220);
			GameCanvas.canvas.repaintNow();
				
			GameCanvas.init();
			
			int i = 0;
			
			playLogoIntro();
			
			showSplash();
			screenGraphics.setClip(0, 0, 176, 220);
			fadeScreen(screenGraphics, true);
	
			startTime = System.currentTimeMillis();
			
			System.gc();System.gc();
			GameCanvas.sleep(100);
			GameCanvas.busy = true;
			GameCanvas.configure(2);
			GameCanvas.loadPack(0, (short) 24694, (short) -21083, (short) 4300, (byte) 5, (short) 24080, 0, 2);
			
			GameCanvas.loadSettings();
		    GameCanvas.busy = true;
	        // Sound stays off through the language and sound menus and is switched on only when
	        // the player picks entry 1 of the sound menu.
	        SoundManager.enabled = false;
			selectLanguage();
			GameCanvas.soundOn=false;
			GameCanvas.soundMenu = GameCanvas.getTextList(45, -1);
	
			int result = 0;
			// The sound menu is repeated until it returns something other than 0; choice 1 stores
			// setting value 1 (on), any other choice stores 0.
			while (result == 0) {
				result = GameCanvas.showMenu(GameCanvas.soundMenu, false, 0, 2, true, 1);
			}
	
			GameCanvas.settingFlags[0] = true;
			GameCanvas.settingValues[0] = (short) ((result == 1) ? 1 : 0);
			GameCanvas.soundOn = GameCanvas.settingValues[0] == 1;
	
			SoundManager.enabled = GameCanvas.soundOn;

			GameCanvas.loadPack(1, (short) -5483, (short) 10054, (short) -26065, (byte) 3, (short) -11021, 1, 2);

			// The title is drawn once without waiting while music, map data and the random seed
			// are prepared.
			showTitleScreen(false);
		
			loadThemeMusic();
			
			GameCanvas.seedRandom((int)System.currentTimeMillis());
			
			GameCanvas.resetClock(0L);
	
			System.gc();System.gc();
			GameCanvas.sleep(100);
	
			screenGraphics.setClip(0, 0, 176, 220);
			
			System.gc();System.gc();
			GameCanvas.sleep(100);
	
			GameCanvas.idle(50);
	
			GameCanvas.prepareMap();
			
			GameCanvas.busy = false;
			showIntro = false;
	        SoundManager.setAllVolumes(GameCanvas.volume);
			SoundManager.requestPlay(8, 1);
			SoundManager.update();
			// Theme music (slot 8) is started before the waiting title so it plays during the
			// title.
			showTitleScreen(true);
			
			GameCanvas.busy = true;
	        GameCanvas.loadLevelInfo();
	        // Every level up to and including the saved currentLevel is opened again on start.
	        for (i = 0; i <= GameCanvas.currentLevel; i ++) {
	        	GameCanvas.setLevelOpen(i, true);
	        }
	        
			int action = 0;
			int level = 0;
			// Bonus-round balls always start at 5, while paddle lives and score come from the
			// saved progress.
			lifeCounts[0] = 5;
			lifeCounts[1] = (short)GameCanvas.firstPaddleLives;
			lifeCounts[2] = (short)GameCanvas.secondPaddleLives;
			roundScore = GameCanvas.savedScore;
			labels = GameCanvas.getTextList(55, -1);
			GameCanvas.busy = false;
			
			inGame = false;
			skipInput = false;
				
			int screenState = 0;  // menu state, 0 is the main menu
			
			// State 0 is the main menu, 1 the campaign, 2 the bonus round, 4 options, 41 reset
			// confirmation, 5 help, 6 info, 7 high score and 8 exit. The state blocks are plain
			// ifs in order, so a state chosen in an earlier block runs in the same pass.
			while (true) {
				// action is set to 1 after a level ends; the next pass collects garbage and clears
				// it.
				if (action != 0) { 
					System.gc();
					action = 0;
				}
	        	if (levelReset) {
	        		level = 0;
	        		levelReset = false;
	        	}
	        	
	        	// Theme music is restarted whenever it has stopped, except in the two play states.
	        	if (screenState != 1 && screenState != 2 && !SoundManager.isPlaying(8, -1)) {
	        		SoundManager.requestPlay(8,1);
	        	}

	        	if (screenState == 0) {
	        		
	        		level = 0;
	        		
	        		screenState = GameCanvas.showMenu(GameCanvas.mainMenu, false, 0, 0, true, 1);
	        		
	        		// A menu result of 9999 keeps the main menu.
	        		if (screenState == 9999) {
	        			screenState = 0;
	        		}

	        		// Before play, the display and all sounds are reset and game resources are
	        		// loaded on first use.
	        		if (screenState == 1 || screenState == 2) {
	        			GameCanvas.resetDisplay();
	        			SoundManager.stopAll();
	        			SoundManager.update();
	        			System.gc();
	        			GameCanvas.resetDisplay();
	        			if (!initialized) {
	        				loadGameResources();	        					
	        			}
	        		
	        			// When both paddles are out of lives, a full life reset happens before a
	        			// new game starts.
	        			if (lifeCounts[1] == 0 && lifeCounts[2] == 0) {
	        				resetLives(false);
	        			}
	        			
	        			bonus = 0;
	        			// The campaign continues the saved score; the bonus round starts at zero
	        			// with 5 balls.
	        			if (screenState == 1) {
	        				roundScore = GameCanvas.savedScore;
	        			} else {
		        			roundScore = 0;
		        			lifeCounts[0] = 5;
	        			}
	        		}
	        	}
	        	
	        	if (screenState == 1) {
	    	        bonusRound = false;
        			lifeCounts[1] = (short)GameCanvas.firstPaddleLives;
        			lifeCounts[2] = (short)GameCanvas.secondPaddleLives;
        			SoundManager.stop(8);
        			SoundManager.update();

	        		// chooseLevel returns -1 when the player backs out, which returns to the main
	        		// menu with sound stopped.
	        		chosenLevel = GameCanvas.chooseLevel(screenGraphics, level);
	        		
	        		if (chosenLevel == -1) {
	        			screenState = 0;
		        		SoundManager.stopAll();
		        		SoundManager.update();
		        		continue;
	        		}
	        		
	        		level = chosenLevel;
	        		
	        		// The chosen paddle's lives are moved into ballsLeft for the level and written
	        		// back only if the level is abandoned.
	        		ballsLeft = lifeCounts[activePaddle];
	        		
	        		// The level's playLevel result is negative when abandoned (-2 also leaves to
	        		// the main menu), positive when finished, and 0 in the demo or tutorial cases.
	        		lifeCounts[activePaddle] = 0;
	        		
	            	int levelResult = playLevel(chosenLevel);
	              	
	            	inGame = false;
	            	offGraphics = null;
	            	GameCanvas.resetKeys(false);
	          
	            	// On abandon the unused balls go back to the paddle.
	            	if (levelResult < 0) {
	        			if (levelResult == -2) {
	        				screenState = 0;
	        			}
	            		lifeCounts[activePaddle] = ballsLeft;
	            		action = 1;
	            	}
	            	// The result is stored in the high byte of levelResults when it beats the
	            	// stored one, keeping the low byte. The number of levels to unlock is the
	            	// improvement, or the whole result if none was stored. Example: stored 1 and
	            	// new 3 give opened 2, and up to two locked following levels are opened.
	            	if (levelResult > 0) {
	            		roundScore += bonus;
	            		int opened = levelResult;
	            			
						// The scan stops at the first gate level, after that gate may itself have
						// been opened, even when unlocks remain.
						if ((GameCanvas.levelResults[level] >> 8) < levelResult) {
	            			if ((GameCanvas.levelResults[level] >> 8) > 0) {
	            				opened = levelResult - (GameCanvas.levelResults[level] >> 8);
	            			}
	            			GameCanvas.levelResults[level] = (short) ((levelResult << 8)
												+ (GameCanvas.levelResults[level] & 0x00FF));
							// unlock as many following levels as the result is better than before
							for (int k = level + 1; k < GameCanvas.levelStates.length; k++) {
								if (opened > 0 && GameCanvas.isLocked(k)) {
									GameCanvas.setLevelOpen(k, true);
									opened--;
								}
								if (GameCanvas.isGate(k)) {
									break;
								}
							}
						}
							
						// Index 49 is the last campaign level here, so finishing it shows the
						// ending and returns to the main menu.
						if (level == 49) {
							showEnding();
	            			screenState = 0;
						}
	            		level = level + 1;
	            			
	            		action = 1;
	            	}
	            	
	            	// Lives of the active paddle are capped at 5.
	            	if (lifeCounts[activePaddle] > 5) {
	            		lifeCounts[activePaddle] = 5;
	            	}
	            	// Game over when both paddles have no lives: the result screen shows the score
	            	// and either the new-record label or the old high score.
	            	if (lifeCounts[1] + lifeCounts[2] == 0) {
	            		boolean done = false;
	            		boolean shownTopScore = false;
	            		SoundManager.requestPlay(7,1);
	            		
	            		GameCanvas.resultTexts[2] = roundScore + " " + labels[0];
	            		if (GameCanvas.highScore < roundScore) {
	            			shownTopScore = true;
	            			GameCanvas.resultTexts[3] = labels[1];
	            			GameCanvas.highScore = roundScore;
	            		} else {
	            			GameCanvas.resultTexts[3] = labels[2] + " " + GameCanvas.highScore;
	            		}
	            		GameCanvas.resultTexts[5] = labels[4];
	            		
	            		// While a new record is shown, its label is swapped with an empty string
	            		// depending on whether the current 500 ms period is even, each time
	            		// showMenu returns.
	            		while (!done) {
	            			if (shownTopScore) {
	                    		long time = System.currentTimeMillis();
	            				if ( (time / 500) % 2 == 0) {
	    	            			GameCanvas.resultTexts[3] = labels[1];
	            				} else {
	            					GameCanvas.resultTexts[3] = "";
	            				}
	            			}
	            			
	            			int choice = GameCanvas.showMenu(GameCanvas.resultTexts, false, 0, 5, true, 1);
	            			GameCanvas.resetKeys(false);
	            			if (choice == 1) {
	            				// Retry restarts at the first level of the block of ten containing
	            				// lastPlayedLevel - 1, e.g. lastPlayedLevel 25 gives (24 / 10) *
	            				// 10 = 20; resetLives(true) then rewinds saved progress as well.
	            				level = ((GameCanvas.lastPlayedLevel - 1) / 10) * 10;
	            				done = true;
	            			}
	            			if (choice == 2) {
	            				screenState = 0;
	                			done = true;
	            			}
	            		}
	            		SoundManager.stop(7);
	            		resetLives(true);
	            	}
		        
	            	if (GameCanvas.afterGameEnabled) {
	            		if (GameCanvas.afterGame() == -2) {
	            			screenState = 0;
	                	}
		            }
	            	
					// Lives and score are saved after every campaign level, whatever its outcome.
					GameCanvas.firstPaddleLives = lifeCounts[1];
					GameCanvas.secondPaddleLives = lifeCounts[2];
					GameCanvas.savedScore = roundScore;
					GameCanvas.saveProgress();
	        	}
	        	if (screenState == 2) {
	        		SoundManager.stop(8);
	        		SoundManager.update();

		        	bonusRound = true;

		        	// The bonus round picks a random level among the first count indexes, where
		        	// count is the number of unlocked levels (at least 1).
		        	int count = 0;
		        	for (int k = 0; k < GameCanvas.levelStates.length; k++) {
		        		if (!GameCanvas.isLocked(k)) {
		        			count++;
		        		}
		        	}
		        	if (count == 0) {
		        		count = 1;
		        	}

		        	chosenLevel = GameCanvas.random() % count;
		        	
		        	// Indexes whose next number is a multiple of ten are replaced by the previous
		        	// level, e.g. 19 becomes 18.
		        	if ((chosenLevel + 1) % 10 == 0) {
		        		chosenLevel--;
		        	}
		            	
		            // The paddle is chosen at random as 1 or 2.
		            activePaddle = 1 + (GameCanvas.random() % 2);
		            
	        		ballsLeft = lifeCounts[0];
	          	    int levelResult = playLevel(chosenLevel);
	            	inGame = false;
	            	offGraphics = null;
	            	// playLevel started bonus from roundScore in a bonus round, so bonus already
	            	// holds the running total.
	            	roundScore = bonus;
	            	
		        	lifeCounts[0] = ballsLeft;
		        	
		        	if (lifeCounts[0] > 5) {
	            		lifeCounts[0] = 5;
	            	}
		        	
		        	GameCanvas.resetKeys(false);
		        	// -1 from playLevel leaves to the main menu.
		        	if (levelResult == -1) {
	        			action = 1;
	        			chosenLevel = 0;
	        			screenState = 0;
	        		}
	        		// When the bonus balls run out, the result screen offers to restart (5 balls,
	        		// zero score) or leave.
	        		if (lifeCounts[0] == 0) {
	        			GameCanvas.resultTexts[2] = roundScore + " " + labels[0];
	            		if (GameCanvas.highScore < roundScore) {
	            			GameCanvas.resultTexts[3] = labels[1];
	            			GameCanvas.highScore = roundScore;
	            		} else {
	            			GameCanvas.resultTexts[3] = labels[2] + " " + GameCanvas.highScore;
	            		}

	            		GameCanvas.resultTexts[5] = labels[3];
	            		boolean done = false;
		            	while (!done) {
		            		int choice = GameCanvas.showMenu(GameCanvas.resultTexts, false, 0, 5, true, 1);
		            		GameCanvas.resetKeys(false);
		            		if (choice == 1) {    			
	            				roundScore = 0;
	            				bonus = 0;
	            				lifeCounts[0] = 5;
		            			done = true;
		            		}
		            		if (choice == 2) {
		            			screenState = 0;
		            			done = true;
		            		}
		            	}
	        		}
	        	}
	        	
	        	if (screenState == 4) {
	                // Any non-zero options choice saves progress; the third-last entry changes
	                // language and the second-last opens the reset confirmation with selection 5.
	                int choice = GameCanvas.showMenu(GameCanvas.optionsMenu, false, 0, 2, true, -1);
	                if (choice != 0) {
	                	GameCanvas.saveProgress();
	                }
	                if (choice == GameCanvas.optionsMenu.length - 2 - 1) {
	        			if (selectLanguage()) {
	        				reloadTexts();	
	        			}
	        		}
	                else if (choice == GameCanvas.optionsMenu.length - 2) {
	                	screenState = 41;
	                	GameCanvas.menuSelection = 5;
	                } else if (choice == 9999) {
	                	screenState = 0;
	                }
	        	}
	        	if (screenState == 41) {
	        		// Only choice 2 resets progress; every handled choice returns to the options
	        		// menu.
	        		int choice = GameCanvas.showMenu(GameCanvas.resetMenu, false, 0, 4, true, -1);
	        		if (choice == 1) {
	        			screenState = 4;
	        		} else if (choice == 2) {
	            		resetProgress();
	        			screenState = 4;
	        		} else if (choice == 9999) {
	        			screenState = 4;
	        		}
	        	}
	        	
	        	if (screenState == 5) {
	        		// Help and info texts are loaded on first use and kept.
	        		if (GameCanvas.helpTexts  == null) {
	        			GameCanvas.helpTexts = GameCanvas.getTextList(44,-1);
	        		}
	        		if (GameCanvas.showMenu(GameCanvas.helpTexts, true, 0, 0, true, -1) == 9999) {
	        			screenState = 0;
	        		}
	        	}
	        	if (screenState == 6) {
	        		if (GameCanvas.infoTexts  == null) {
	        			GameCanvas.infoTexts = GameCanvas.getTextList(43,-1);
	        		}
	        		if (GameCanvas.showMenu(GameCanvas.infoTexts, true, 0, 0, true, -1) == 9999) {
	        			screenState = 0;
	        		}
	        	}
	        	if (screenState == 7) {
	        		GameCanvas.highScoreTexts[1] = GameCanvas.highScore + "";
	        		if (GameCanvas.showMenu(GameCanvas.highScoreTexts, false, 0, 3, true, -1) > 0) {
	        			screenState = 0;
	        		}
	        	}
	        	if (screenState == 8) {
	        		GameCanvas.resetKeys(false);
	        		// Choice 1 saves, stops sound, fades to black and flags exit before returning;
	        		// choice 2 or 9999 goes back.
	        		int choice = GameCanvas.showMenu(GameCanvas.exitMenu, false, 0, 2, true, -1);
	        		if (choice == 1) {

	            		GameCanvas.saveProgress();
	        			SoundManager.stopAll();
	        			SoundManager.update();

	            		fadeScreen(screenGraphics, false);
	            		GameCanvas.exitRequested = true;
	            		return;
	        		}
	        		if (choice == 2 || choice == 9999) {
	        			screenState = 0;
	        		}
	        	}
	        	// Each pass ends by clearing GameCanvas pause.
	        	GameCanvas.setPaused(false);
			}
		} catch (Exception e) {
			return;
		}
	}
	
	/**
	 * Clears the level and shows the ending text with a boat frame picked from animationSequence
	 * every 250 ms, on a blue background with 17-pixel text margins. It waits until key bit 1 is
	 * pressed.
	 */
	public static final void showEnding() {
		GameCanvas.clearLevel(); 
		 
		GameCanvas.sceneFrame = 0;
		GameCanvas.startAnimation(33,2);
        String s = GameCanvas.getText(0x00220000);
        screenGraphics.setColor(43,129,193);
        screenGraphics.setClip(0,0,176,220);
        if (GameCanvas.boatFrames == null) {
                GameCanvas.boatFrames = new Image[1];
                for (int i = 0; i < GameCanvas.boatFrames.length; i++) {
                        GameCanvas.boatFrames[i] = GameCanvas.loadImage("boat" + i + ".pim", "boat" + i + ".ppl");
                }
        }
         
        GameCanvas.showSoftKeys = true;
	    GameCanvas.softKeyMode = 1;
	    GameCanvas.updateKeys();
        while ((GameCanvas.keyState & 1) == 0) {
                GameCanvas.waitFrame(20);
                GameCanvas.updateKeys();
                screenGraphics.fillRect(0,0,176,220);
                int curFrame = GameCanvas.animationSequence[(int) ((System.currentTimeMillis() / 250) % GameCanvas.animationSequence.length)];
                screenGraphics.drawImage(GameCanvas.boatFrames[curFrame], 70,132, 0);

                GameCanvas.drawWrappedText(17,17, 176 - 34, 220 - 34,s,0,0,10000,true);
                 
                GameCanvas.drawSoftKeys();
                GameCanvas.canvas.repaintNow();
                GameCanvas.endFrame();
        }
        GameCanvas.resetKeys(false);
	}

	// false fades from black to white, true fades from white to the sky blue
	public static final void fadeScreen(Graphics g, boolean out) {
		// Fading down (out false) steps the grey level by 4 from 0 to 252, 64 fills in all.
		int level = 0;
		if (!out) {
			while (level <= 255) {
				g.setColor(level, level, level);
				g.fillRect(0, 0, 176, 220);
				level += 4;
				GameCanvas.canvas.repaintNow();
				GameCanvas.sleep(4L);
			}
			return;
		}
		// Each channel shrinks until it is no longer above its bound, and the loop ends after the
		// first fill where none changed. Red stops at 40, since 45 is still above 43; green
		// reaches 129 and blue 193 exactly.
		int running = 255;
		int blue = 255;
		int green = 255;
		int red = 255;
		while (running >= 0) {
			g.setColor(red, green, blue);
			g.fillRect(0, 0, 176, 220);
			running = -1;
			if (red > 43) {
				red -= 5;
				running = 1;
			}
			if (green > 129) {
				green -= 3;
				running = 1;
			}
			if (blue > 193) {
				running = 1;
				blue -= 2;
			}
			GameCanvas.canvas.repaintNow();
			GameCanvas.sleep(4L);
		}
	}

	/**
	 * Uses the first free of four slots; the effect is dropped when all four are busy.
	 * effectActive must have been allocated by playLevel.
	 */
	public static final void addHitEffect(int x, int y) {
		for (int i = 0; i < 4; i++) {
			if (effectActive[i] == 0) {
				effectActive[i] = 1;
				effectXs[i] = x;
				effectYs[i] = y;
				break;
			}
		}
		
	}

	/**
	 * Reveals a centred image on white over 100 frames of 10 ms each: frame i shows the first i
	 * rows, and row i is repeated down to the bottom of the screen. A first key press jumps to the
	 * full image, and a second ends the loop by setting i to 9999.
	 */
	public static final void showSplash() {
		Image image = GameCanvas.loadPackedImage((short) 18565, (short) -31402);

		int y = (220 - image.getHeight()) / 2;
		int x = (176 - image.getWidth()) / 2;
	
		screenGraphics.setColor(0xFF, 0xFF, 0xFF);
		screenGraphics.fillRect(0, 0, 176, 220);
		
		screenGraphics.setClip(x, y, image.getWidth(), image.getHeight());

		for (int i = 0 ; i < 100; i++) {
			GameCanvas.updateKeys();
			if ((GameCanvas.keyState & 1) > 0) {
				 if ((GameCanvas.previousKeyState & 1) == 0) {
					 // Only a fresh press (bit 1 down now, up before) counts.
					 if (i < image.getHeight()) {
						 i = image.getHeight();
					 } else { 
					     i = 9999;
					 }
				}
			}
			// The area is repainted with the current fill colour (white) before each frame's
			// partial image.
			screenGraphics.setClip(x, y, image.getWidth(), 220);
			screenGraphics.fillRect(x, y, 200, 220);
			
			if (i < image.getHeight()) {
				screenGraphics.setClip(x, y, image.getWidth(), i);
			} else { 
				screenGraphics.setClip(x, y, image.getWidth(), image.getHeight());
			}
			screenGraphics.drawImage(image, x, y, 0);
			
			// stretch the last revealed line down to the bottom
			int k = 0;
			if (i < image.getHeight()) {
				for (int j = i; j < 220; j++) {
					screenGraphics.setClip(x, y + j, image.getWidth(), 1);
					screenGraphics.drawImage(image, x, y + k, 0);
					k++;
				}
			}
			
			GameCanvas.canvas.repaintNow();
			GameCanvas.sleep(10);
			
		}
	}
	
	/**
	 * Zooms drawCommands in from a tiny scale, then shows a flash followed by the logo on white
	 * until introFrame passes 60. Scales grow only on odd frame counts, by 30 + scale / 15: scale
	 * 20 becomes 51, then 84, up to the cap 12820. A key during the zoom jumps to the logo,
	 * skipping the flash; a key while the logo shows ends the intro.
	 */
	public static final void playLogoIntro() {
		Image logo = GameCanvas.loadPackedImage((short) 3875, (short) -15632);
		boolean transition = false;
		scaleX = 20;
		scaleY = 20;
		offsetX = 88L;
		offsetY = 110L;
		while (!introDone) {
			GameCanvas.waitFrame(20);

			if ((frameCounter & 1) == 1) {
				if (scaleY < 10000 + 2820) {
					scaleX += 30 + scaleX / 15;
					scaleY += 30 + scaleY / 15;
					if (scaleX > 10000 + 2820) {
						scaleX = 10000  + 2820;
					}
					if (scaleY > 10000 + 2820) {
						scaleY = 10000 + 2820;
					}
				} else {
					transition = true;
					// The check happens before the increment, so the intro ends after the 61st
					// step of the transition.
					if (introFrame++ == 60) {
						introDone = true;
					}
				}
			}
			GameCanvas.updateKeys();
			
			if ((GameCanvas.keyState & 1) > 0) {
				if ((GameCanvas.previousKeyState & 1) == 0) {
					if (transition) {
						introDone = true;
					} else {
						scaleY = 12820;
						introFrame = 10;
					}
				}
			}
			
			if (transition) {
				if (introFrame < 10) {
					// Frames 0 to 4 fade green and blue from 250 down to 50 on a red fill, and
					// frames 5 to 9 raise them from 0 to 200.
					if (introFrame < 5) {
						screenGraphics.setColor(255, (5 - introFrame)*50 , (5 - introFrame) * 50 );
					} else {
						screenGraphics.setColor(255, (introFrame - 5)*50, (introFrame - 5) * 50);
					}
					screenGraphics.fillRect(0, 0, 176, 220);
				} else {
					screenGraphics.setColor(255, 255, 255);
					screenGraphics.fillRect(0, 0, 176, 220);
					screenGraphics.drawImage(logo, (176 - logo.getWidth()) / 2, (220 - logo.getHeight()) / 2, 0);
					screenGraphics.setColor(0,0,0);
					screenGraphics.drawString("(C) BRIGHTLEAF 2006", (176 - screenGraphics.getFont().stringWidth("(C) BRIGHTLEAF 2006")) / 2, 220 - 3 * screenGraphics.getFont().getHeight() / 2, 0);
				}
			} else {
				drawShapes(screenGraphics, drawCommands); 
			}
			
			GameCanvas.canvas.repaintNow();
			
			if (!transitioning) {
				frameCounter++;
			}
						
			GameCanvas.endFrame();
		}
	}

	/**
	 * Plays one level in a frame loop and returns 1 to 3 for pause actions 4 to 6, -1 or -2 for
	 * quitting, 1 at the end of a bonus round, 0 for demo end or a tutorial loss, and otherwise
	 * the value from showResults. It allocates the effect pools, loads the paddle images, and
	 * builds boardImage as a clean copy of the board area. All of these are released on every exit
	 * except the demo one.
	 */
	public static final int playLevel(int level) {

		SoundManager.stopAll();
		SoundManager.update();
		SoundManager.stop(1);
		SoundManager.stop(8);
		System.gc();
		
		GameCanvas.loadLevel(11, 157, 193, level);
		
		GameCanvas.resetLevelState();
		
		popupTimers = new int [10];
		explosionStates = new int [20];
		effectActive  = new int [20];
		loadPaddleImages(activePaddle);		
		lastIndex = 0;
		scoreBase = 0;
	    if (!GameCanvas.demoMode) {
	    	bonus = 0;
	    }
		// In a bonus round the level starts from the run's total, so the shown score keeps
		// counting up.
		if (bonusRound) {
			bonus = roundScore;
		}
		GameCanvas.resetPaddle();
		
		hintDeadline = 0;
		displayGems = 0;
		runState = 1;
		activeBallCount = 0;
		displayScore = 0;
		GameCanvas.altBallMode = false;

		GameCanvas.bonusSlots = new int[20];
		GameCanvas.powerUps[0] = false;
		GameCanvas.bonusCount = 0;
		GameCanvas.extraCount = 0;
		stackOffsetX = 0;
		GameCanvas.setPhase(1);
		
		boolean finished = false;
		boolean gotBonus = false;
		boolean shownExit = false;
		
		comboTimer = 0;
		screenGraphics.setClip(0, 0, 176, 220);

		GameCanvas.prepareBoard();
		GameCanvas.drawHud();
		
		// boardImage is 154 by 134 pixels, 11 columns of 14 and room for 12 rows of 11. It
		// receives boardBuffer shifted left by 10, and drawGame later copies it back at +10 to
		// erase single columns.
		if (boardImage == null && !GameCanvas.demoMode) {
			boardImage = Image.createImage(11 * 14, 11 * 12 + 2); 
		} 
		
		if (!GameCanvas.demoMode) {
			if (offGraphics == null) {
				offGraphics = boardImage.getGraphics();
			}
		
			offGraphics.drawImage(boardBuffer, -10, 0, 0);
		}
		
		hintVisible = false;
		boolean noBallYet = true;
		boolean pause = false;
		
		// The first spawn is held far in the future; the end of the level intro, or a closed
		// dialog, brings it forward.
		nextSpawnTime = GameCanvas.now() + 5 * 30000;
		// runState 0 is harmless here because noBallYet blocks the end test.
		runState = 0;
		GameCanvas.speed = 1000;
		GameCanvas.hintActive = false;
		messageIndex = -1;

		displayScore = bonus;
		
		GameCanvas.invalidate(0, 0, 176, 220);
		
		if (GameCanvas.tutorialMode) {
			int[] posFrame = {23,26,28,30,32};
			GameCanvas.startAnimation(posFrame[GameCanvas.tutorialStep], 1);
			GameCanvas.invalidate(0, 0, 176, 220);
		}
		
		boolean wasBusy = GameCanvas.busy;
		GameCanvas.busy = false;
		GameCanvas.busy = wasBusy;
		  
		if (GameCanvas.demoMode) {
			messageIndex = 0;
			messageEnd = GameCanvas.now() + 2000;
		}
		skipInput = false;
		inGame = true;
		while (true) {
			
			GameCanvas.waitFrame(40);
			
			if (GameCanvas.demoMode) {
				if (GameCanvas.demoFinished()) {
					return 0;
				}
			}

			// with one brick left, hint once and later start knocking bricks out
			if (!noBallYet) {
				// The hint animation and its 3-second countdown pause run only in chapter 0,
				// outside bonus rounds and the tutorial, with hints enabled. In every case
				// hintDeadline is set 15 s ahead.
				if (brickCount == 1 && !GameCanvas.frozen) {
					if (!GameCanvas.tutorialMode) {
						if (hintDeadline == 0) {
							if (GameCanvas.chapter == 0) {
								if (!bonusRound) {
									if (GameCanvas.hintsEnabled) {
										GameCanvas.startAnimation(35, 1);
	
										GameCanvas.invalidate(0, 0, 176, 220);
										GameCanvas.setPaused(true);
										
										countdownActive = true;
										transitioning = true;
										countdownEnd = System.currentTimeMillis() + 3000;
									}
								}
							}
							
							hintDeadline = GameCanvas.now() + 15000;
							
						} else if (hintDeadline < GameCanvas.now()) {
							// Past the deadline, each frame hits the first destructible cell of
							// the ground layer among the 154 cells and removes one gem if any are
							// shown.
							for (int i = 0; i < 154; i++) {
								if ((GameCanvas.cells[0][i] > 0) && !GameCanvas.isIndestructible((GameCanvas.cells[0][i] & 0x001F))) {
									GameCanvas.hitCell(-2, i);
									break;
								}
							}
							
							if (displayGems > 0) {
								displayGems--;
								GameCanvas.bonusCount--;
							}
						}
					}
				}
			}
			
			// noBallYet stays true until the first ball appears, so the clear check cannot end a
			// level before any play has happened.
			if (noBallYet) {
				if (activeBallCount >= 1) {
					noBallYet = false;
				}
			}
			
			stackOffsetY = 7;
			GameCanvas.updateKeys();
			
			// The level ends when no ball is in play and none are left (lost), or when the board
			// was cleared after the first ball. It waits until bonusTime and the combo timer are
			// both zero.
			if (((activeBallCount == 0 && ballsLeft == 0) || (runState == 0 && !noBallYet))
					&& bonusTime == 0 && comboTimer == 0) {
				if (activeBallCount == 0 && ballsLeft == 0) {
					runState = 1;
				}
				
				GameCanvas.altBallMode = false;
				
				// A clear plays sound 6 and adds bonus to the saved score just once, guarded by
				// gotBonus.
				if (activeBallCount == 0 && runState == 0) {
					if (GameCanvas.tutorialMode && GameCanvas.tutorialStep < 4) {
						int[] posFrame = {25,27,29,31};
						GameCanvas.startAnimation(posFrame[GameCanvas.tutorialStep], 1);
					}
					SoundManager.requestPlay(6, 1);
					
					if (!gotBonus) {
						GameCanvas.savedScore += bonus;
						gotBonus = true;
					}
				}
				
				if (bonusRound) {
					finished = true;
				}
				
				// On a loss, one random dialog text is shown once (a different text set for paddle
				// 1), and the game keeps drawing until the dialog closes. Key bits 1 and 4 go to
				// showMessage(4, null).
				if (runState > 0 && !finished) {
					
					if (!shownExit && GameCanvas.hintsEnabled) {
						if (activePaddle == 1) {
							String s =  GameCanvas.getText(0x00150000 + GameCanvas.random() % 12);
							GameCanvas.showDialog(s);
						} else {
							String s = GameCanvas.getText(0x00140000 + GameCanvas.random() % 10);
							GameCanvas.showDialog(s);
						}
						shownExit = true;
						transitioning = true;
					}
					
					drawGame();
					
					if (GameCanvas.dialogState() == 0) {
						finished = true;
						transitioning = false;
					}
					GameCanvas.softKeyMode = 3;

			        GameCanvas.drawSoftKeys();
			        GameCanvas.invalidate(0, 220 - GameCanvas.softKeyHeight, 176, GameCanvas.softKeyHeight);
			       
					if ((GameCanvas.keyState & 1) > 0 || (GameCanvas.keyState & 4) > 0) {
						GameCanvas.showMessage(4, null);
					}
				}
				
				// Both a clear and a finished loss release all level state before returning.
				if (runState == 0 || finished) {
					GameCanvas.resetDisplay();
					boardBuffer = null;
					popupTimers = null;
					explosionStates = null;
					effectActive   = null;
					GameCanvas.bonusSlots = null;
					boardImage = null;
					
					GameCanvas.releaseLevel();	
			    
					if (bonusRound) {
						return 1;
					}
					if (GameCanvas.tutorialMode && runState > 0) {
						return 0;
					}
					
					GameCanvas.showSoftKeys = true;
					inGame = false;
					int result = GameCanvas.showResults(GameCanvas.chapter, scoreBase, GameCanvas.bonusCount, GameCanvas.extraCount, bonus);
	
					lastIndex = lastIndex + 1;
					wipeScreen();
					lastIndex = 0;
					GameCanvas.showSoftKeys = false;
	
					return result;
				}
			} else {
				// While level is non-negative, the level intro is playing: a fresh key press
				// advances it, and when it finishes level is set to -1 so this branch never runs
				// again. After the intro, spawning opens 500 ms later, or in guided mode the
				// tutorial starts with a dialog.
				if (!ballLocked && !transitioning) {
					if (level > -1) {
						if ((GameCanvas.keyState & 1) > 0 && (GameCanvas.previousKeyState & 1) == 0) {
							GameCanvas.playLevelIntro(level, true);
						}
						if (!GameCanvas.playLevelIntro(level, false)) {
							level = -1;
							
							if (!GameCanvas.guidedMode) {
								nextSpawnTime = GameCanvas.now() + 500;
							} else {
								GameCanvas.startTutorial();
								GameCanvas.showMessage(activePaddle, strings[0]);
								dialogPending = true;
							}
							if (GameCanvas.tutorialMode) {
								// The tutorial gets an idle deadline of now, other levels 20 s.
								GameCanvas.idleDeadline = GameCanvas.now();
							} else {
								GameCanvas.idleDeadline = GameCanvas.now() + 20000L;
							}
						}
					} else {
						// A fresh key launches a ball once spawning is open; ballsLeft drops only
						// when launchBall reports success.
						if ((GameCanvas.keyState & 1) > 0 && (GameCanvas.previousKeyState & 1) == 0) {
							if (GameCanvas.guidedMode) {
								GameCanvas.showMessage(4, null);
							}
							if (ballsLeft > 0 && activeBallCount == 0 && nextSpawnTime < GameCanvas.now()
									&& (!GameCanvas.guidedMode || !dialogPending) && GameCanvas.launchBall()) {
								ballsLeft--;
							}
						} else if (ballsLeft > 0 && activeBallCount == 0 && nextSpawnTime + pauseDelay < GameCanvas.now()
								&& (!GameCanvas.guidedMode || !dialogPending) && GameCanvas.launchBall()) {
							// launch on its own after a pause
							ballsLeft--;
						}
				
						// A timer step every 26 frames (25 down to -1) spends one unit of
						// bonusTime on an extra launch that does not use ballsLeft. Example:
						// bonusTime 2 gives two extra balls about 26 frames apart, then the timer
						// stops.
						if (timerRunning) {
							secondTimer--;
							if (secondTimer < 0) {
								secondTimer = 25;
								if (bonusTime > 0) {
									bonusTime--;
									GameCanvas.launchBall();
								}
								else {
									timerRunning = false;
								}
							}
						}
						
						// Paddle input is taken from key bits 0x08, 0x10, 0x40 and 0x01.
						GameCanvas.movePaddle((GameCanvas.keyState & 0x08) > 0, (GameCanvas.keyState & 0x10) > 0,
								(GameCanvas.keyState & 0x40) > 0, (GameCanvas.keyState & 0x1) > 0);
					}

					// A fresh press of key bit 4, or a pending skipInput, opens the pause;
					// keyState is cleared so the press is not seen again.
					if ((GameCanvas.keyState & 4) > 0
							&& (GameCanvas.previousKeyState & 4) == 0 || skipInput) {
						skipInput = false;
						transitioning = true;
						pause = true;
						GameCanvas.setPaused(true);
						GameCanvas.keyState = 0;
					}
					
					GameCanvas.updateGame();
				}
				
				// While pause is set, drawGame is not called.
				if (!pause) {
					drawGame();
				}
			}
		
			if (transitioning && pause) {
				int action = 0;
				if (bonusRound) {
					action = GameCanvas.showMenu(GameCanvas.bonusPauseMenu, false, 0, 2, false, -1);
				} else {
					action = GameCanvas.showMenu(GameCanvas.pauseMenu, false, 0, 2, false, -1);
				}
				
				// Action 7 opens all 50 levels, gives each at least result 1, and then acts as
				// action 4.
				if (action == 7) {
					
					for (int i = 0; i < 50; i++) {
						GameCanvas.setLevelOpen(i, true);
						if ((GameCanvas.levelResults[i] >> 8) < 1) {
							GameCanvas.levelResults[i] = 0x0100;
						}
					}
					action = 4;
				}
				
				if (action >= 4 && action <= 6) {
					transitioning = false;
					return action - 3;
				}
				
				// Resuming starts a 3-second countdown, or one that ends at once if no ball has
				// appeared yet outside demo mode.
				if (action == 1 || action == 9999) {
					skipInput = false;
					pause = false;
					countdownActive = true;
					countdownEnd = System.currentTimeMillis() + 3000;
					if (noBallYet && !GameCanvas.demoMode) {
						countdownEnd = System.currentTimeMillis();
					}
					GameCanvas.invalidate(0, 0, 176, 220);
					GameCanvas.overlay = null;
				}
				// Action 2 returns -1 and action 3 returns -2, both after releasing level state
				// and wiping the screen.
				if (action == 2 || action == 3) {
					skipInput = false;
					boardBuffer = null;
					popupTimers = null;
					explosionStates = null;
					effectActive   = null;
					GameCanvas.bonusSlots = null;
					boardImage = null;
					
					GameCanvas.releaseLevel();	
					wipeScreen();
					transitioning = false;
					
					if (action == 3) {
						return -2;
					} 
					GameCanvas.overlay = null;
					return -1;
					
				}
			}
			
			if (GameCanvas.overlayState == 0 && !transitioning) {
				screenGraphics.setClip(0, 0, 176, 220);
				GameCanvas.drawOverlay();
			}
			
			GameCanvas.canvas.repaintNow();
			// runState is taken from isLevelCleared after the frame, and the end test at the top
			// of the next frame reads it.
			if (GameCanvas.isLevelCleared()) {
				runState = 0;
			} else {
				runState = 1;
			}

			GameCanvas.endFrame();
			if (!transitioning) {
				frameCounter++;
			}
		}
	}

	/**
	 * Covers the screen in blue tiles of 29 by 36, row by row: 7 columns and 7 rows, 49 tiles with
	 * a 5 ms pause each. Keys are reset first.
	 */
	public static final void wipeScreen() {
		
		GameCanvas.resetKeys(false);
		
		screenGraphics.setColor(43,129,193);
		
		int height = 220;
		int width = 176;
		int blockWidth = 29;
		int blockHeight = 36;
		for (int y = 0; y < height; y+= blockHeight) {
			for (int x = 0; x < width; x+= blockWidth) {
				screenGraphics.setClip(x, y, blockWidth, blockHeight);
				screenGraphics.fillRect(x, y, blockWidth, blockHeight);
				GameCanvas.canvas.repaintNow();
				GameCanvas.sleep(5);
			}
		}
	}

	/**
	 * Moves score a fifth of the way toward limit (at least 1) unless transitioning, pads it with
	 * zeros to len digits, and draws it right-aligned at x. Example: limit 100 from 0 gives 20,
	 * 36, 48. A score at or above limit stays, so passing the same value twice draws a fixed
	 * number.
	 */
	public static final int drawCounter(Graphics g, int limit, int score, int len, int x, int y) {
		if (score < limit && !transitioning) {
			int delta  = (limit - score) / 5 ;
			if (delta == 0) {
				delta = 1;
			}
			score += delta;
		}
		
		String str = score + "";
		
		for (int i = str.length(); i < len; i++) {
			str = "0" + str;
		}

		drawDigits(g, str, x , y);
		
		return score;
	}
	
	/**
	 * Draws characters from the last one leftward, each in a 7 by 9 cell with its left edge at x -
	 * 7 * i. digitImage is a vertical strip, so shifting it up by 9 * c shows digit c through the
	 * clip.
	 */
	public static final void drawDigits(Graphics g, String str, int x, int y) {
		for (int i = 0; i < str.length(); i++) {
			int c = (str.charAt (str.length() - 1 - i)) - '0';
			g.setClip(x  - (7 * i), y, 7, 9);
			GameCanvas.drawSprite(digitImage, x - (7 * i), y - (9 * c));
			
		}
	}

	/**
	 * Draws one game frame: board background and HUD, then counters, paddle, charge and aim, dirty
	 * board columns, bullets, balls with trails, the waiting ball, hit effects, explosions,
	 * popups, messages and soft keys. It also recounts activeBallCount and brickCount and handles
	 * paddle collisions for drawn balls. It needs boardBuffer, boardImage, the paddle images and
	 * the pools set up by playLevel.
	 */
	public static final void drawGame() {
		screenGraphics.setClip(0, 0, 176, 220);
		
		if (clearBackground) {
			screenGraphics.setClip(0, 0, 176, 220);
			
            screenGraphics.setColor(0, 0, 0);
			screenGraphics.fillRect(0, 0, 176, 220);
		}

		if (176 > boardBuffer.getWidth()) {
	    	int color = screenGraphics.getColor();
	        screenGraphics.setColor(0, 0, 0);
	        
	        screenGraphics.setClip(0, 0, 0, 220);
	        screenGraphics.fillRect(0, 0, 0, 220);
	        screenGraphics.setClip(176, 0, 0, 220);
	        screenGraphics.fillRect(176, 0, 0, 220);
	        screenGraphics.setColor(color);
		}
		
		GameCanvas.drawBackground(boardBuffer, 0, 0);
		GameCanvas.drawHud();
		
		screenGraphics.setClip(0, 0, 176, 220);
		// Passing the same value as limit and score draws balls left and gems without animation;
		// only the score animates toward bonus.
		drawCounter(screenGraphics, ballsLeft, ballsLeft, 2, 47, 5);
		displayScore = drawCounter(screenGraphics, bonus, displayScore, 7, 105, 5);
		screenGraphics.setClip(0, 0, 176, 220);
		GameCanvas.drawSprite(GameCanvas.hudIcons[0], 124, 5);
		drawCounter(screenGraphics, displayGems, displayGems, 2, 140, 5);
		screenGraphics.setClip(0, 0, 176, 220);

		if (GameCanvas.tutorialMode && GameCanvas.tutorialOverlay)
			GameCanvas.drawTutorial();

		Image image = null;
		if (GameCanvas.powerUps[6]) {
			image = paddleImages[2];
		} else if (GameCanvas.powerUps[16]) {
			image = paddleImages[0];
		} else {
			image = paddleImages[1];
		}
		
		// Board coordinates start at screen x 9 and y 24; the paddle image is centred on the
		// paddle x.
		int paddleX = 9 + GameCanvas.getPaddleX() - image.getWidth() / 2;
		
		int paddleY = 24 + GameCanvas.getPaddleY();
		if (GameCanvas.shakeTimer > 0) {
			
			// random() % 3 - 1 adds -1, 0 or 1 for non-negative random values.
			paddleX += GameCanvas.random() % 3  - 1;
			paddleY += GameCanvas.random() % 3  - 1;
		}
		// paddleShaken drops the paddle 3 pixels for a single frame.
		if (paddleShaken) {
			paddleY += 3;
			paddleShaken = false;
		}
		// With power-up 8, a white line is drawn just below the paddle top on one frame of every
		// 16.
		if (GameCanvas.powerUps[8] && (frameCounter & 0xF) == 0xF) {
			screenGraphics.setColor(255,255,255);
			screenGraphics.drawLine(9, paddleY + 5, 166, paddleY + 5);
			GameCanvas.invalidate(9, paddleY + 5, 158, 1);
		}
		GameCanvas.drawSprite(image, paddleX, paddleY);
		
		// Charge above 50 and below 400 shows image 0, below 850 image 1, and from 850 up image 2,
		// which blinks on bit 2 of the frame counter (two frames on, two off).
		if (GameCanvas.chargeLevel > 50) {
		   if (GameCanvas.chargeLevel < 400) {
		    GameCanvas.drawSprite(chargeImages[0],paddleX + image.getWidth() / 2 - 8 , paddleY + 3); 
		   } else if (GameCanvas.chargeLevel < 850) {
			   GameCanvas.drawSprite(chargeImages[1],paddleX + image.getWidth() / 2 - 8 , paddleY + 3);
		   } else if ((frameCounter & 2) > 0) {
			   GameCanvas.drawSprite(chargeImages[2],paddleX + image.getWidth() / 2 - 8 , paddleY + 3);
		   }
		}
		
		screenGraphics.setClip(0, 0, 176, 220);

		if (GameCanvas.powerUps[3]) {
			GameCanvas.drawAimActive();
		} else if (activePaddle == 2 && !GameCanvas.powerUps[0]) {
			if (GameCanvas.altBallMode) {
				GameCanvas.drawAimActive();
			} else {
				GameCanvas.drawAim();
			}
		}

		screenGraphics.setClip(0, 0, 176, 220);
		if (GameCanvas.powerUps[4]) {
			// Cursor sprites sit at both paddle ends, 6 pixels above the paddle, each lowered 4
			// pixels while its hitFlags bit is set.
			GameCanvas.drawSprite(cursorImage, paddleX - 5, paddleY +  (18 - 24) + ((hitFlags & 1) * 4));
			GameCanvas.drawSprite(cursorImage, paddleX + image.getWidth() - 5, paddleY + (18 - 24) + (((hitFlags & 2) >> 1) * 4));
		}
		hitFlags = 0;
		screenGraphics.setColor(0, 0, 170);
		
		Graphics graphics = boardBuffer.getGraphics();
		brickCount = 0;
		if (!GameCanvas.demoMode) {
			// redraw the changed columns of the board
			for (int col = 0; col < 11; col++) {
				// Each dirty column is restored from boardImage, its destructible bricks are
				// recounted, and its cells are redrawn. Clean columns keep their cached count,
				// which still goes into brickCount.
				if (GameCanvas.dirtyColumns[col]) {
					GameCanvas.columnBrickCounts[col] = 0;
					
					// Example: column 3 gives 9 + 42 + 1 = 52.
					int screenX = 9 + col * 14 + 1; 
					
					graphics.setClip(screenX, 0, 14, boardImage.getHeight());
					graphics.drawImage(boardImage, 10, 0, 0);
					GameCanvas.invalidate(screenX, 0, 14, boardImage.getHeight());
					
					for (int row = 0; row < 14; row++) {
						int i = row * 11 + col;
						// Up to four stacked layers per cell, each drawn 7 pixels (stackOffsetY)
						// higher. Low 5 bits give the type, 0x20 selects the special image, bits
						// 0xC0 the block set and 0x4000 adds the crack overlay. For row 2, layer
						// 1: 25 + 22 - 7 = 40.
						for (int f = 0; f < 4; f++) {
							if ((GameCanvas.cells[f][i] & 0x001F) > 0) {
								short cell = GameCanvas.cells[f][i];
								int type = cell & 0x001F;
								if (!GameCanvas.isIndestructible(type)) {
									GameCanvas.columnBrickCounts[col]++; 
								}
								
								if ((cell & 0x0020) > 0) {
									graphics.drawImage(specialImage, screenX, 25 + (row * 11) - (stackOffsetY * f), 0);
								} else {
									graphics.drawImage(blockImages[(cell & 0x00C0) >> 6][type], screenX, 25 + (row * 11) - (stackOffsetY * f), 0);
								}
								
								if ((cell & 0x4000) > 0) {
									graphics.drawImage(crackImage, screenX, 25 + (row * 11) - (stackOffsetY * f), 0);
								}								
							} else {
								// An empty layer above the ground ends the stack for that cell; an
								// empty ground layer does not.
								if (f > 0) {
									f = 100;
								}
							}
						}
					}
					GameCanvas.dirtyColumns[col] = false;
				}
				brickCount += GameCanvas.columnBrickCounts[col];
			}
			
			screenGraphics.setClip(0, 0, 176, 220);
		}
		
		if (!GameCanvas.demoMode) {
			for (int k = 0; k < 10; k++) {
				// Bullet positions are in board units, divided by the scale and centred on a
				// 4-pixel sprite.
				if (GameCanvas.bulletXs[k] > 0) {
					GameCanvas.drawSprite(GameCanvas.bulletImage, 9 + (GameCanvas.bulletXs[k] / GameCanvas.xScale) - 2, 24 + GameCanvas.bulletYs[k] / GameCanvas.yScale - 2);
				}
			}
		}
		
		activeBallCount = 0;

		for (int k = 0; k < 9; k++) {
			if (GameCanvas.ballStates[k] != 0) {
				activeBallCount++;
				
				int ballX = 9 + GameCanvas.ballPosX[k] / GameCanvas.xScale - 4;
				int ballY = 24 + GameCanvas.ballPosY[k] / GameCanvas.yScale - 4;
				
				// A ball touching the paddle sprite reverses both speeds and adds an explosion
				// centred on the hit point. A state-2 ball drops to state 1 with its vertical
				// speed halved.
				if (GameCanvas.checkPaddleHit(ballX, ballY, GameCanvas.ballStates[k] == 2)) {
					addExplosion(GameCanvas.hitX - 20, GameCanvas.hitY - 20);
					
					GameCanvas.ballSpeedX[k] = -GameCanvas.ballSpeedX[k];
					GameCanvas.ballSpeedY[k] = -GameCanvas.ballSpeedY[k];
					if (GameCanvas.ballStates[k] == 2) {
						GameCanvas.ballStates[k] = 1;
						GameCanvas.ballSpeedY[k] /= 2;
					}
				}

				// The trail draws six outer circles of 8, 8, 7, 7, 6 and 6 pixels fading in green,
				// then four inner circles of 4, 4, 3 and 3 pixels. It then shifts every entry back
				// and stores the current position at index 0.
				if (GameCanvas.ballStates[k] == 2) {

					screenGraphics.setColor(0xFF, 0xFF, 0xFF);
					
					for (int i = 0; i < 6; i++) {
						screenGraphics.setColor(0xFF, ringFadeGreen[i], 0);

						if (ballXs[k][i] == 0) {
							continue;
						}
						int g = 9 - (i / 2);
						
						screenGraphics.fillArc(ballXs[k][i], ballYs[k][i], g - 1, g - 1, 0, 360);
						GameCanvas.invalidate(ballXs[k][i], ballYs[k][i], g, g);
					}

					for (int i = 0; i < 4; i++) {
						screenGraphics.setColor(0xFF, ringGreen[i], ringBlue[i]);

						if (ballXs[k][i] == 0) {
							continue;
						}
						int g = 5 - (i / 2);
						
						screenGraphics.fillArc(ballXs[k][i], ballYs[k][i], g - 1, g - 1, 0, 360);
						GameCanvas.invalidate(ballXs[k][i], ballYs[k][i], g, g);
					}
					// shift the trail by one position
					for (int i = 4; i >= 0; i--) {
						ballXs[k][i + 1] = ballXs[k][i];
						ballYs[k][i + 1] =  ballYs[k][i];
					}
					ballXs[k][0] = ballX;
					ballYs[k][0] =  ballY;
					
				}
			
				// Power-up 13 hides the ball except when frame bit 3 is set (8 of every 16
				// frames); power-up 18 switches between the two ball images on alternate frames.
				if (!GameCanvas.powerUps[13] || (frameCounter & 8) > 0) {
					if (GameCanvas.powerUps[18] && (frameCounter & 1) <= 0) {
						GameCanvas.drawSprite(ballAltImage, ballX, ballY);
					} else {
						GameCanvas.drawSprite(ballImage, ballX, ballY);
					}
				}
				
				screenGraphics.setClip(ballX, ballY, 9, 9);
				
				// The ball's cell comes from board units via boardOffset and cellSize; the 2-by-4
				// block of cells from there is checked for raised layers to draw over the ball.
				int x = (GameCanvas.ballPosX[k] - GameCanvas.boardOffset) / GameCanvas.cellSize;
				int y = (GameCanvas.ballPosY[k] - GameCanvas.boardOffset) / GameCanvas.cellSize;
	
				if (!GameCanvas.demoMode) {
					// redraw the stacked blocks over the ball
					for (int i = x; i < x + 2 && i < 11; i++) {
						for (int j = y; j < y + 4 && j < 14; j++) {
							int cell = (j * 11) + i;
							for (int fill = 1; fill < 4; fill++) {
								if (GameCanvas.cells[fill][cell] > 0) {
									int gameX = 9 + i * 14 - (stackOffsetX * fill);
									int gameY = 24 + j * 11 - (stackOffsetY * fill);
									screenGraphics.drawImage(blockImages[0][GameCanvas.cells[fill][cell] & 0x001F] , gameX, gameY, 0);
								} else {
									fill = 10;
								}
							}			
						}
					}
				}

				screenGraphics.setClip(0, 0, 176, 220);
			}
		}
		
		// The waiting ball sits on the paddle, with the hint sprite moving by bounceTable entries
		// chosen from the time, one every 100 ms across and one every 50 ms up and down.
		if (activeBallCount == 0 && ballsLeft > 0 && nextSpawnTime < GameCanvas.now() && GameCanvas.ballReady() ) {
			GameCanvas.drawSprite(ballImage, (9 + GameCanvas.getPaddleX() - 4), (paddleY - 9));
			
			GameCanvas.drawSprite(hintImage, (9 + GameCanvas.getPaddleX() - 4 + ((7 * ((GameCanvas.bounceTable[(int)((GameCanvas.now() / 100) % GameCanvas.bounceTable.length)] / 2) - 25) / 10))), (paddleY - 4 - 5 - ((7 * (GameCanvas.bounceTable[(int)((GameCanvas.now() / 50) % GameCanvas.bounceTable.length)] / 4)) / 10)));
			if (!hintVisible) {
				hintVisible = true;
			}
		}

		// Hit effects advance one frame per draw and free their slot after the last image.
		for (int f = 0; f < 4; f++) {
			if (effectActive[f] > 0) {
				GameCanvas.drawSprite(hitImages[effectActive[f] - 1], effectXs[f] - 7, effectYs[f] - 6);
				effectActive[f]++;
				if (effectActive[f] > hitImages.length) {
					effectActive[f] =  0;
				}
			}
		}

		drawExplosions();

		// A non-zero combo timer keeps playLevel from ending the level.
		comboTimer = GameCanvas.updateCombo();
		
		// Paddle 1 sets power-up 0 on every frame; the plain aim display for paddle 2 depends on
		// that power-up being off.
		if (activePaddle == 1) {
			GameCanvas.powerUps[0] = true;
		}

		drawPopups();
		GameCanvas.updateBonuses();
		
		// The countdown number overrides a timed message, which overrides the hint text. The shown
		// number is 1 plus whole seconds left: 2500 ms left shows 3, 400 ms shows 1. When the
		// countdown ends, the game is unpaused and transitioning is cleared.
		String mess = null;
		if (GameCanvas.hintActive && activeBallCount > 0) {
			mess =  strings[1];
		}
		if (messageIndex > -1) {
			mess = GameCanvas.messages[messageIndex];
		}
		if (countdownActive) {
			long now = System.currentTimeMillis(); 
			if (countdownEnd > now) {
				mess = "" + (1 + ((countdownEnd - now) / 1000));
			} else {
				countdownActive = false;
				transitioning = false;
				GameCanvas.setPaused(false);
			}
		}
		// A timed message is dropped once messageEnd passes; any message is drawn only while bit
		// 256 of the clock is set, so it blinks in 256 ms phases.
		if (mess != null) {
			if (messageEnd < GameCanvas.now()) {
				messageIndex = -1;
			}
			if ((System.currentTimeMillis() & 256) > 0) {
				int size = GameCanvas.textWidth(mess, 0);
				screenGraphics.setClip(0, 0, 176, 220);
				GameCanvas.drawText((176 - size) / 2, (220 - GameCanvas.fontHeights[0]) / 2, mess, 0);
				GameCanvas.invalidate((176 - size) / 2, ((220 - GameCanvas.fontHeights[0]) / 2), size, GameCanvas.fontHeights[0]);
			}
		}
		
		// When the pending dialog closes, nextSpawnTime 0 lets the next ball launch at once.
		if (dialogPending) {
			if (GameCanvas.dialogState() == 1) {
			      GameCanvas.invalidate(0, 220 - GameCanvas.softKeyHeight, 176, GameCanvas.softKeyHeight);
			} else {
				dialogPending = false;	
				nextSpawnTime = 0;
			}
		}
		GameCanvas.showSoftKeys = true;
		GameCanvas.softKeyMode = 4;

		// Any screen height below boardBuffer is filled black.
		int h = 220 - boardBuffer.getHeight();
		if (h > 0) {
	    	int color = screenGraphics.getColor();
	        screenGraphics.setColor(0, 0, 0);
	        screenGraphics.setClip(0, 220 - h, 176, h);
	        screenGraphics.fillRect(0,220 - h, 176, h);
	        screenGraphics.setClip(0, 0, 176, 220);
	        screenGraphics.setColor(color);
		}
		
		if (!countdownActive) {
			GameCanvas.drawSoftKeys();
		}

	}

	/**
	 * Takes the first free of the 20 slots; the explosion is dropped when all are busy.
	 */
	public static final void addExplosion(int ballx, int bally) {
		for (int i = 0; i < explosionStates.length; i++) {
			if (explosionStates[i] == 0) {
				explosionStates[i] = 1;
				explosionXs[i] = ballx;
				explosionYs[i] = bally;
				break;
			}
		}
	}

	/**
	 * Converts a cell index to its top-left screen position, 10 pixels up and left. Example: cell
	 * 25 is column 3, row 2, giving x 9 + 42 - 10 = 41 and y 24 + 22 - 10 = 36.
	 */
	public static final void addCellExplosion(int cell) {
		addExplosion(9 + cell % 11 * 14 - 10, 24 + cell / 11 * 11 - 10);
	}

	/**
	 * Each explosion advances one image on odd frame counts, stays still while transitioning, and
	 * frees its slot after the last image.
	 */
	public static final void drawExplosions() {
		
		for (int i = 0; i < explosionStates.length; i++) {
			if (explosionStates[i] > 0) {
				GameCanvas.drawSprite(explosionImages[explosionStates[i] - 1],
						explosionXs[i],
						explosionYs[i]);
				if ((frameCounter & 1) == 1 && !transitioning) {
					explosionStates[i]++;
				}
				if (explosionStates[i] > explosionImages.length) {
					explosionStates[i] = 0;
				}
			}
		}
		
	}
	
	/**
	 * Reloads every text list after a language change. Menu texts and messages are reloaded only
	 * if they were loaded before, and the title is taken from lastTexts after its list is read.
	 */
	public static final void reloadTexts() {
		GameCanvas.busy = true;
		GameCanvas.resetDisplay();
		GameCanvas.loadLevelInfo();
		
		if (GameCanvas.menuTexts != null) {
			GameCanvas.menuTexts = GameCanvas.getTextList(38, -1);	
		}

		if (GameCanvas.title != null) {
			GameCanvas.getTextList(42, -1);			
			GameCanvas.title = GameCanvas.lastTexts[0];
		}
		
		GameCanvas.infoTexts = GameCanvas.getTextList(43, -1);
	    GameCanvas.helpTexts = GameCanvas.getTextList(44, -1);
		
		strings = GameCanvas.getTextList(37, -1);
		labels = GameCanvas.getTextList(55, -1);
		GameCanvas.optionTexts = GameCanvas.getTextList(40, -1);
		if (GameCanvas.messages != null) {
			GameCanvas.messages = GameCanvas.getTextList(24, -1);	
		}		
		GameCanvas.gameTitle = GameCanvas.getText(1);
		
		GameCanvas.busy = false;
	}

	/**
	 * Takes the first free of the 10 slots with a lifetime of 10 drawn frames; the popup is
	 * dropped when all are busy.
	 */
	public static final void addPopup(String str, int x, int y) {
		for (int i = 0; i < popupTimers.length; i++) {
			if (popupTimers[i] == 0) {
				popupTimers[i] = 10;
				popupXs[i] = x;
				popupYs[i] = y;
				popupTexts[i] = str;
				break;
			}
		}
	}

	/**
	 * Each popup is centred on its x by moving the right-aligned digits half their width right,
	 * and rises one pixel per frame unless transitioning.
	 */
	public static final void drawPopups() {
		for (int i = 0; i < popupTimers.length; i++) {
			if (popupTimers[i] > 0) { 
				drawDigits(screenGraphics, popupTexts[i], popupXs[i] + ((popupTexts[i].length() * 7) / 2), popupYs[i]);
				if (!transitioning) {
					popupYs[i]--;
					popupTimers[i]--;
				}
			}
		}
	}
	
	// command 2 sets a colour, command 7 fills a rectangle scaled by scaleX/scaleY
	public static final void drawShapes(Graphics g, short[][] commands) {
		// Coordinates and sizes are multiplied by 10000 / scale around offsetX and offsetY, so
		// scale 10000 is 1:1. At 20000, a rectangle at -200 starts at offsetX - 100 with width 150
		// for 300; other opcodes are ignored.
		for (int i = 0; i < commands.length; i++) {
			switch (commands[i][0]) {
			case 2: 
				g.setColor(commands[i][1], commands[i][2], commands[i][3]); 
				break;
			case 7: 
				g.fillRect((int) offsetX + (10000 * commands[i][1] / scaleX), (int) offsetY + (10000 * commands[i][2] / scaleY), (10000 * commands[i][3] / scaleX), 
						(10000 * commands[i][4] / scaleY)); 
				break;
			}
		}
	}
}
