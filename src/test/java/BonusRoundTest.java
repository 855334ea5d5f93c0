/*
 * Enters the bonus round as the second main-menu choice and checks it starts at level 0 with four
 * balls left after launch. It then clears the board and checks that the next level starts with
 * five lives. Back and the second choice lead to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BonusRoundTest {
	@Test
	public void theBonusRoundPlaysOpenLevelsWithItsOwnBalls() throws Exception {
		Game.toMainMenu();
		Game.choose(1);
		Game.waitFor(() -> GameScreen.inGame);
		assertTrue(GameScreen.bonusRound);
		assertEquals(0, GameScreen.chosenLevel);
		Game.launch();
		assertEquals(4, GameScreen.ballsLeft);
		// Waits for a first brick hit, so there are points to compare with the round score later.
		Game.waitFor(() -> GameScreen.bonus > 0);
		int points = GameScreen.bonus;
		Game.clearBoard();
		Game.waitFor(() -> !GameScreen.inGame);
		// playLevel gave 1 and the round goes on with the next level
		Game.waitFor(() -> GameScreen.inGame);
		assertEquals(5, GameScreen.lifeCounts[0]);
		assertTrue(GameScreen.roundScore >= points);
		Game.press(Game.BACK);
		Game.choose(1);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.mainMenu);
	}
}
