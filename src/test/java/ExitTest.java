/*
 * Picks the first language and the second sound choice, changes one option and sets a high score.
 * It answers the exit menu first with its second choice, which returns to the main menu, and then
 * with its first, which lets the MIDlet exit. It then overwrites the settings in memory and
 * reloads them to show what was stored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitAsksSavesAndEndsAndTheSettingsComeBack() throws Exception {
		Game.toLanguageMenu();
		Game.choose(0);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.soundMenu);
		Game.choose(1);
		Game.toTitleAndOn();
		Game.choose(2);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.optionsMenu);
		Game.choose(1);
		Game.press(Game.BACK);
		GameCanvas.highScore = 77;

		Game.press(Game.UP);
		Game.choose(0);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.exitMenu);
		Game.choose(1);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.mainMenu);
		Game.press(Game.UP);
		Game.choose(0);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.exitMenu);
		Game.choose(0);
		Game.waitFor(() -> GameCanvas.exitAllowed);

		// what a new start reads first
		GameCanvas.settingValues = new short[] { 1, 5, 1 };
		GameCanvas.highScore = 0;
		GameCanvas.loadSettings();
		assertArrayEquals(new short[] { 0, 6, 1 }, GameCanvas.settingValues);
		assertFalse(GameCanvas.soundOn);
		assertEquals(77, GameCanvas.highScore);
	}
}
