import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Walks from the intro through the language and sound menus to the main menu, checking the shown
 * texts and sound state.
 */
public class StartTest {
	@Test
	public void goesThroughIntroLanguageAndSoundToTheMainMenu() throws Exception {
		Game.toLanguageMenu();
		assertEquals("ENGLISH", GameCanvas.shownMenu[0]);
		Game.choose(1);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.soundMenu);
		// The second menu entry maps to language index 2, so entry positions and indexes differ.
		assertEquals(2, GameScreen.languageIndex);
		assertEquals("45.2", GameCanvas.soundMenu[2]);
		// Picking the first sound entry turns sound on and stores 1 in the first setting.
		Game.choose(0);
		Game.toTitleAndOn();
		assertTrue(SoundManager.enabled);
		assertEquals(1, GameCanvas.settingValues[0]);
		assertEquals("38.0", GameCanvas.mainMenu[0]);
		assertTrue(SoundManager.isPlaying(8, -1));
	}
}
