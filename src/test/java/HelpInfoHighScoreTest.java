/*
 * Moves down three, four and then five places in the main menu to open help, info and the high
 * score screen. It checks that back or select returns to the main menu each time. It also checks
 * that the high score screen shows the value set just before it opens.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpInfoHighScoreTest {
	@Test
	public void helpAndInfoScrollAndGoBack() throws Exception {
		Game.toMainMenu();
		Game.choose(3);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.helpTexts);
		Game.press(Game.SELECT);
		Game.press(Game.DOWN);
		Game.press(Game.BACK);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.mainMenu);
		Game.choose(4);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.infoTexts);
		Game.press(Game.BACK);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.mainMenu);

		GameCanvas.highScore = 321;
		Game.choose(5);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.highScoreTexts);
		assertEquals("321", GameCanvas.highScoreTexts[1]);
		Game.press(Game.SELECT);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.mainMenu);
	}
}
