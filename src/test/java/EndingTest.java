/*
 * Opens all 50 levels and steps the map cursor 49 places right to the last level. It clears that
 * level and checks the ending's background colour. It then checks that select returns to the main
 * menu with level 49's result stored.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {
	@Test
	public void finishingTheLastLevelPlaysTheEndingUntilSelect() throws Exception {
		Game.toMainMenu();
		for (int k = 0; k < 50; k++) {
			GameCanvas.setLevelOpen(k, true);
		}
		Game.choose(0);
		Game.waitFor(() -> GameScreen.initialized);
		Game.sleep(500);
		Game.tap(Game.RIGHT, 49);
		Game.press(Game.SELECT);
		Game.waitFor(() -> GameScreen.inGame);
		assertEquals(49, GameScreen.chosenLevel);
		Game.launch();
		Game.clearBoard();
		Game.results();
		// The ending's boat frames being loaded is the sign that the ending has begun.
		Game.waitFor(() -> GameCanvas.boatFrames != null);
		Game.sleep(300);
		// the ending's own sky blue stays under the text and the soft keys
		assertEquals(0x2B81C1, GameCanvas.graphics.getColor());
		Game.press(Game.SELECT);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.mainMenu);
		assertEquals(0x100, GameCanvas.levelResults[49]);
	}
}
