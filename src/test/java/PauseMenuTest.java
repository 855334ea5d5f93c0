/*
 * Pauses a running level with the back soft key and checks that the clock stands still. It checks
 * that resuming runs a countdown before time moves again. It also checks that the second choice
 * gives up the level and the ball in play, and that the third returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {
	@Test
	public void theSoftKeyPausesTheClockAndTheMenuResumesLeavesOrQuits() throws Exception {
		Game.toMainMenu();
		Game.toLevel();
		Game.launch();
		Game.press(Game.BACK);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.pauseMenu);
		long t = GameCanvas.now();
		Game.sleep(300);
		assertEquals(t, GameCanvas.now());
		Game.choose(0);
		Game.waitFor(() -> GameScreen.countdownActive);
		Game.waitFor(() -> !GameScreen.countdownActive);
		assertTrue(GameCanvas.now() > t);

		Game.press(Game.BACK);
		Game.choose(1);
		Game.waitFor(() -> !GameScreen.inGame);
		// the ball in play is given up with the level
		assertEquals(4, GameScreen.lifeCounts[1]);
		Game.sleep(500);
		Game.press(Game.SELECT);
		Game.waitFor(() -> GameScreen.inGame);
		Game.press(Game.BACK);
		Game.choose(2);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.mainMenu);
	}
}
