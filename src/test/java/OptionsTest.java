/*
 * Toggles the first three options in the options menu and checks their values along with the
 * sound, volume and hint flags that follow them. It switches the language to the fourth entry of a
 * five-item list, then resets progress. The reset must clear the high score and level results both
 * in memory and in the stored record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class OptionsTest {
	@Test
	public void changesTheSettingsTheLanguageAndResetsProgress() throws Exception {
		Game.toMainMenu();
		Game.choose(2);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.optionsMenu);
		Game.choose(0);
		Game.choose(1);
		Game.choose(1);
		assertArrayEquals(new short[] { 0, 6, 0 }, GameCanvas.settingValues);
		assertFalse(GameCanvas.soundOn);
		assertFalse(SoundManager.enabled);
		assertEquals(6, GameCanvas.volume);
		assertFalse(GameCanvas.hintsEnabled);

		Game.choose(1);
		Game.waitFor(() -> GameCanvas.shownMenu.length == 5);
		Game.choose(3);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.optionsMenu);
		assertEquals(4, GameScreen.languageIndex);
		assertEquals("44.0", GameCanvas.helpTexts[0]);

		GameCanvas.highScore = 500;
		GameCanvas.levelResults[3] = 0x200;
		Game.choose(4);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.resetMenu);
		Game.choose(0);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.optionsMenu);
		assertEquals(0, GameCanvas.highScore);
		assertEquals(0, GameCanvas.levelResults[3]);
		GameCanvas.highScore = 9;
		// Loading settings after setting 9 shows that the reset reached the store and not only the
		// field.
		GameCanvas.loadSettings();
		assertEquals(0, GameCanvas.highScore);
		Game.press(Game.BACK);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.mainMenu);
	}
}
