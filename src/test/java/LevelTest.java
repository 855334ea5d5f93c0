/*
 * Clears the first level and checks its stored result, the unlocked next level, the lives and the
 * saved score. It then plays level 1, holds a ball still for pauseDelay and checks how long the
 * next ball waits. Finally it loses the level with its last ball and checks that level 1's result
 * stays 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest {
	@Test
	public void aClearedLevelCountsAndOpensTheNextAndALostOneEndsWithALine() throws Exception {
		Game.toMainMenu();
		Game.toLevel();
		assertEquals(1, GameScreen.activePaddle);
		assertTrue(GameCanvas.cells[0][0] > 0);
		Game.launch();
		assertEquals(4, GameScreen.ballsLeft);
		Game.waitFor(() -> GameScreen.bonus > 0);
		Game.clearBoard();
		Game.results();
		Game.waitFor(() -> GameCanvas.levelResults[0] == 0x100);
		assertFalse(GameCanvas.isLocked(1));
		assertEquals(5, GameScreen.lifeCounts[1]);
		assertEquals(GameScreen.roundScore, GameCanvas.savedScore);
		assertTrue(GameScreen.roundScore > 0);

		// the next level, lost with its last ball
		Game.sleep(500);
		Game.press(Game.SELECT);
		Game.waitFor(() -> GameScreen.inGame);
		assertEquals(1, GameCanvas.lastPlayedLevel);
		Game.launch();
		// a ball held still past pauseDelay, then lost: the next waits on the paddle for pauseDelay
		GameCanvas.speed = 0;
		GameCanvas.bonusSlots = new int[20];
		Game.sleep(GameScreen.pauseDelay);
		GameCanvas.speed = 1000;
		Game.loseBalls();
		long lost = GameCanvas.now();
		Game.waitFor(() -> GameScreen.activeBallCount > 0);
		assertTrue(GameCanvas.now() - lost > GameScreen.pauseDelay - 300);
		GameScreen.ballsLeft = 0;
		Game.loseBalls();
		Game.waitFor(() -> GameCanvas.dialogState() == 1);
		Game.press(Game.SELECT);
		Game.results();
		Game.waitFor(() -> GameCanvas.savedScore == GameScreen.roundScore && GameScreen.lifeCounts[1] == 0);
		assertEquals(0, GameCanvas.levelResults[1]);
		assertEquals(5, GameScreen.lifeCounts[2]);
	}
}
