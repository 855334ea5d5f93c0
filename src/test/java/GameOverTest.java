/*
 * Runs both characters out of lives on the first level and checks the game-over result texts. It
 * then checks that the first choice restores five lives to both paddles and returns to level 0.
 * The second half loses the bonus round, with one life left, and checks that its first choice
 * restarts the round with five lives.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest {
	/**
	 * Empties the ball reserve and then loses every ball in play. When line is true, a dialog
	 * comes up first and select dismisses it.
	 */
	private static void loseTheLevel(boolean line) throws Exception {
		Game.launch();
		GameScreen.ballsLeft = 0;
		Game.loseBalls();
		if (line) {
			Game.waitFor(() -> GameCanvas.dialogState() == 1);
			Game.press(Game.SELECT);
		}
	}

	@Test
	public void bothCharactersOutOfBallsEndTheGameAndContinueRestarts() throws Exception {
		Game.toMainMenu();
		GameCanvas.secondPaddleLives = 0;
		Game.toLevel();
		Game.waitFor(() -> GameScreen.bonus == 0);
		// Setting 40 points here, after the level has reset the bonus to 0, gives the result texts
		// a known bonus.
		GameScreen.bonus = 40;
		loseTheLevel(true);
		Game.results();
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.resultTexts);
		assertEquals("0 55.0", GameCanvas.resultTexts[2]);
		assertEquals("55.2 0", GameCanvas.resultTexts[3]);
		assertEquals("55.4", GameCanvas.resultTexts[5]);
		Game.choose(0);
		Game.waitFor(() -> GameCanvas.firstPaddleLives == 5 && GameCanvas.secondPaddleLives == 5);
		assertEquals(5, GameScreen.lifeCounts[1]);
		assertEquals(0, GameCanvas.currentLevel);

		// the bonus round's game over offers another try
		Game.press(Game.BACK);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.mainMenu);
		GameScreen.lifeCounts[0] = 1;
		Game.choose(1);
		Game.waitFor(() -> GameScreen.inGame);
		loseTheLevel(false);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.resultTexts);
		assertEquals("55.3", GameCanvas.resultTexts[5]);
		Game.choose(0);
		Game.waitFor(() -> GameScreen.inGame);
		assertEquals(5, GameScreen.lifeCounts[0]);
	}
}
