/*
 * Leaves one brick on the board with one gem counted and marks all eleven columns for redraw. It
 * waits for the hint countdown to run out, then moves the clock 15 seconds ahead so the level
 * ends. It checks that the gem was spent and that level 0's result was stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LastBrickTest {
	@Test
	public void theLastBrickBringsTheHintThenIsKnockedOutForAGem() throws Exception {
		Game.toMainMenu();
		Game.toLevel();
		Game.launch();
		GameCanvas.bonusCount = GameScreen.displayGems = 1;
		Game.clearBoard();
		GameCanvas.cells[0][0] = 1;
		for (int c = 0; c < 11; c++) {
			GameCanvas.dirtyColumns[c] = true;
		}
		Game.waitFor(() -> GameScreen.countdownActive);
		assertNotNull(GameCanvas.overlay);
		Game.waitFor(() -> !GameScreen.countdownActive);
		GameCanvas.resetClock(GameCanvas.now() + 15000);
		Game.waitFor(() -> !GameScreen.inGame);
		assertEquals(0, GameCanvas.bonusCount);
		assertEquals(0, GameScreen.displayGems);
		Game.results();
		Game.waitFor(() -> GameCanvas.levelResults[0] == 0x100);
	}
}
