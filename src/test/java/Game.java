import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts a MIDlet in MicroEmulator without a window and drives the game's keys. */
final class Game {
	static final int SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, BACK = -7, THIRD = '0';

	interface Check {
		boolean ok() throws Exception;
	}

	static MIDlet start(String midlet) {
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", midlet });
		return MIDletBridge.getCurrentMIDlet();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	static void waitFor(Check c) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !c.ok(); sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
		}
	}

	static void press(int code) {
		GameCanvas.canvas.keyPressed(code);
		sleep(60);
		GameCanvas.canvas.keyReleased(code);
		sleep(120);
	}

	/** Holds a key down until the check passes. */
	static void hold(int code, Check c) throws Exception {
		GameCanvas.canvas.keyPressed(code);
		waitFor(c);
		GameCanvas.canvas.keyReleased(code);
	}

	/** Moves the cursor down n times in the menu on show, then selects. */
	static void choose(int n) {
		for (int i = 0; i < n; i++) {
			press(DOWN);
		}
		press(SELECT);
	}

	/** Starts the game and takes it through the intro to the language menu. */
	static MIDlet toLanguageMenu() throws Exception {
		MIDlet m = start("PMMIDlet");
		waitFor(() -> GameCanvas.canvas != null);
		while (!GameScreen.introDone) {
			press(SELECT);
			sleep(300);
		}
		waitFor(() -> GameCanvas.shownMenu != null);
		return m;
	}

	/** Starts the game with English and sound on, and opens the main menu. */
	static MIDlet toMainMenu() throws Exception {
		MIDlet m = toLanguageMenu();
		choose(0);
		waitFor(() -> GameCanvas.shownMenu == GameCanvas.soundMenu);
		choose(0);
		toTitleAndOn();
		return m;
	}

	/** From the main menu: Play, then the first open level on the map with the first character. */
	static void toLevel() throws Exception {
		choose(0);
		waitFor(() -> GameScreen.initialized);
		sleep(300);
		press(SELECT);
		waitFor(() -> GameScreen.inGame);
	}

	/** Taps a key n times, a frame apart. */
	static void tap(int code, int n) {
		for (int i = 0; i < n; i++) {
			GameCanvas.canvas.keyPressed(code);
			GameCanvas.canvas.keyReleased(code);
			sleep(80);
		}
	}

	/** Skips the level's intro and launches the first ball. */
	static void launch() throws Exception {
		press(SELECT);
		waitFor(() -> GameScreen.nextSpawnTime < GameCanvas.now());
		press(SELECT);
		waitFor(() -> GameScreen.activeBallCount > 0);
	}

	/** Loses the balls in play, once one is. */
	static void loseBalls() throws Exception {
		waitFor(() -> GameScreen.activeBallCount > 0);
		waitFor(() -> {
			for (int k = 0; k < 9; k++) {
				GameCanvas.ballPosY[k] = 5000;
			}
			return GameScreen.activeBallCount == 0;
		});
	}

	static void clearBoard() {
		GameCanvas.cells = new short[4][154];
	}

	/** Waits for the results of a level and leaves them. */
	static void results() throws Exception {
		waitFor(() -> !GameScreen.inGame);
		sleep(300);
		press(SELECT);
	}

	/** Waits for the title screen, which a held select leaves for the main menu. */
	static void toTitleAndOn() throws Exception {
		waitFor(() -> !GameScreen.showIntro);
		hold(SELECT, () -> GameScreen.backgroundImage == null);
		waitFor(() -> GameCanvas.shownMenu == GameCanvas.mainMenu);
	}
}
