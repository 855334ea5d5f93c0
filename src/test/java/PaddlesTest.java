/*
 * With the first character, holding the third key charges until the level reaches 850, and the
 * ball launches as state 2 with the charge back at 0. The test then leaves the level from the
 * pause menu and picks the second character on the map. Holding left while the third key is down
 * sends the ball off to the left while the paddle stays where it was.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PaddlesTest {
	@Test
	public void theFirstPaddleChargesAFireBallAndTheSecondAims() throws Exception {
		Game.toMainMenu();
		Game.toLevel();
		Game.press(Game.SELECT);
		Game.hold(Game.THIRD, () -> GameCanvas.chargeLevel >= 850);
		Game.waitFor(() -> GameCanvas.ballStates[0] == 2);
		assertEquals(0, GameCanvas.chargeLevel);
		assertEquals(4, GameScreen.ballsLeft);

		Game.press(Game.BACK);
		Game.waitFor(() -> GameCanvas.shownMenu == GameCanvas.pauseMenu);
		Game.choose(1);
		Game.waitFor(() -> !GameScreen.inGame);
		Game.sleep(500);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Game.waitFor(() -> GameScreen.inGame);
		assertEquals(2, GameScreen.activePaddle);
		Game.press(Game.SELECT);
		GameCanvas.canvas.keyPressed(Game.THIRD);
		Game.hold(Game.LEFT, () -> GameCanvas.altBallMode && GameScreen.nextSpawnTime < GameCanvas.now());
		GameCanvas.canvas.keyReleased(Game.THIRD);
		int x = GameCanvas.getPaddleX();
		Game.press(Game.SELECT);
		Game.waitFor(() -> GameScreen.activeBallCount > 0);
		assertEquals(x, GameCanvas.getPaddleX());
		assertTrue(GameCanvas.ballSpeedX[0] < 0);
	}
}
