/*
 * Calls pauseApp during a level and checks that input is skipped and the pause menu is shown. It
 * then requests sound 6, lets the game's frames start it, and checks that startApp has stopped it
 * before the level resumes.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseAppTest {
	@Test
	public void pauseAppPausesTheLevelAndStartAppStopsTheSounds() throws Exception {
		PMMIDlet m = (PMMIDlet) Game.toMainMenu();
		Game.toLevel();
		m.pauseApp();
		assertTrue(GameScreen.skipInput);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.pauseMenu);
		Game.sleep(150);
		SoundManager.requestPlay(6, 1);
		// the game's frames load and start it
		Game.sleep(300);
		m.startApp();
		assertFalse(SoundManager.isPlaying(6, -1));
		Game.choose(0);
		Game.waitFor(() -> !GameScreen.transitioning);
	}
}
