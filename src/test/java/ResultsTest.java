/*
 * Plays the game through its real screens from the main menu. Each play ends a level with all
 * gems, a three-bonus count and 40 extra bonus, which should give result 3 (0x300). The test
 * checks which levels that unlocks. It then clears the in-memory progress and reloads the
 * settings, to prove the results, score and lives were saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultsTest {
	/**
	 * The number of right taps picks the level from the menu cursor. The bonus values are set
	 * after launch so the play itself cannot reset them.
	 */
	private static void playWithAllGems(int rights) throws Exception {
		Game.sleep(500);
		Game.tap(Game.RIGHT, rights);
		Game.press(Game.SELECT);
		Game.waitFor(() -> GameScreen.inGame);
		Game.launch();
		GameCanvas.bonusCount = 3;
		GameScreen.bonus += 40;
		Game.clearBoard();
		Game.results();
	}

	@Test
	public void resultsOpenLevelsUpToTheNextGateAndAreSaved() throws Exception {
		Game.toMainMenu();
		for (int k = 0; k <= 3; k++) {
			GameCanvas.setLevelOpen(k, true);
		}
		// level 3 had result 1: result 3 opens two more
		GameCanvas.levelResults[3] = 0x100;
		// Waiting for initialized before tapping keeps the taps from being lost.
		Game.choose(0);
		Game.waitFor(() -> GameScreen.initialized);
		playWithAllGems(3);
		// Results show up asynchronously, so poll rather than assert at once; with result 3 on
		// level 3, levels up to 5 open and 6 stays locked.
		Game.waitFor(() -> GameCanvas.levelResults[3] == 0x300);
		assertFalse(GameCanvas.isLocked(5));
		assertTrue(GameCanvas.isLocked(6));

		GameCanvas.setLevelOpen(6, true);
		GameCanvas.setLevelOpen(7, true);
		GameCanvas.setLevelOpen(8, true);
		// Four taps land on level 8, as the next wait shows; it then unlocks only level 9.
		playWithAllGems(4);
		Game.waitFor(() -> GameCanvas.levelResults[8] == 0x300);
		assertFalse(GameCanvas.isLocked(9));
		assertTrue(GameCanvas.isLocked(10));
		int lives = GameScreen.lifeCounts[1];
		int score = GameScreen.roundScore;
		assertTrue(score > 0);

		// what a new start reads
		GameCanvas.currentLevel = 0;
		GameCanvas.levelResults = new short[50];
		GameCanvas.savedScore = 0;
		GameCanvas.loadSettings();
		// The game resumes at the level after the last one played.
		assertEquals(9, GameCanvas.currentLevel);
		assertEquals(8, GameCanvas.lastPlayedLevel);
		assertEquals(0x300, GameCanvas.levelResults[8]);
		assertEquals(score, GameCanvas.savedScore);
		assertEquals(lives, GameCanvas.firstPaddleLives);
	}
}
