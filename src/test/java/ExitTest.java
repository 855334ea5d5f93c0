import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
	@Test
	public void noReturnsToTheMainMenuAndYesSavesAndEnds() throws Exception {
		Game.toMainMenu();
		Game.press(Game.UP);
		Game.choose(0);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.exitMenu);
		Game.choose(1);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.mainMenu);
		GameCanvas.highScore = 77;
		Game.press(Game.UP);
		Game.choose(0);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.exitMenu);
		Game.choose(0);
		Game.waitFor(() -> GameCanvas.exitAllowed);
		GameCanvas.highScore = 0;
		GameCanvas.loadSettings();
		assertTrue(GameCanvas.highScore == 77);
	}
}
