/*
 * Checks where resetting lives sends the player back to. Each run opens every level up to a chosen
 * one and gives each a result. It then expects the current level to fall back to a fixed restart
 * level, with that level's result cleared and the levels after it locked again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RestartPointTest {
	/**
	 * Reloads the level states on every call, so the second run in the test starts from the same
	 * layout.
	 */
	private static void restartFrom(int level, int expected) {
		GameCanvas.levelStates = GameCanvas.loadBytes((short) 3803);
		GameCanvas.currentLevel = level;
		for (int k = 0; k <= level; k++) {
			GameCanvas.setLevelOpen(k, true);
			GameCanvas.levelResults[k] = 0x100;
		}
		// Passing true must move currentLevel back; 0x100 on the level before the restart shows
		// earlier results survive.
		GameScreen.resetLives(true);
		assertEquals(expected, GameCanvas.currentLevel);
		assertEquals(0, GameCanvas.levelResults[expected]);
		assertEquals(0x100, GameCanvas.levelResults[expected - 1]);
		assertFalse(GameCanvas.isLocked(expected));
		assertTrue(GameCanvas.isLocked(expected + 1));
		assertTrue(GameCanvas.isGate(29));
	}

	@Test
	public void theRestartIsTheGroupsStartButNoMoreThanTwoLevelsBack() {
		Game.start("IdleMIDlet");
		// From 27 the player goes back two, to 25; from 21 only one, to 20.
		restartFrom(27, 25);
		restartFrom(21, 20);
	}
}
