/*
 * Checks that the map plays sound 1 and that back leaves it. With levels 1 and 3 open, it then
 * moves three steps right to level 3 and one step down to the second character, which starts with
 * five balls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest {
	@Test
	public void theCursorMovesOverOpenLevelsAndTheChoiceTakesACharacter() throws Exception {
		Game.toMainMenu();
		GameCanvas.setLevelOpen(1, true);
		GameCanvas.setLevelOpen(3, true);
		Game.choose(0);
		Game.waitFor(() -> GameScreen.initialized);
		Game.sleep(300);
		assertTrue(SoundManager.isPlaying(1, -1));
		Game.press(Game.BACK);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.mainMenu);

		Game.choose(0);
		Game.sleep(500);
		Game.tap(Game.RIGHT, 3);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Game.waitFor(() -> GameScreen.inGame);
		assertEquals(3, GameScreen.chosenLevel);
		assertEquals(2, GameScreen.activePaddle);
		assertEquals(0, GameScreen.lifeCounts[2]);
		assertEquals(5, GameScreen.ballsLeft);
	}
}
