/*
 * Plays the first open level and drops each bonus type onto the still paddle, checking which
 * power-up flag, ball state or counter each catch sets. The drops run in a fixed order because
 * later checks rest on earlier ones; for example, the extra balls from type 8 are what type 3 then
 * turns from state 1 to state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BonusTest {
	/** Drops a bonus over the paddle, which stands still, and waits for the catch. */
	private static void drop(int type) throws Exception {
		// Packs the slot as type plus one in the low byte, paddle x in the next byte and 150 from
		// bit 16 up, so type 2 at paddle x 70 gives 3 | 70 << 8 | 150 << 16. Type 0 becomes 1, so
		// a pending bonus never reads as an empty slot.
		GameCanvas.bonusSlots[0] = type + 1 | GameCanvas.getPaddleX() << 8 | 150 << 16;
		Game.waitFor(() -> GameCanvas.bonusSlots[0] == 0);
	}

	/**
	 * Counts how many of the nine ball slots hold the given state.
	 */
	private static int balls(int state) {
		int n = 0;
		for (int k = 0; k < 9; k++) {
			n += GameCanvas.ballStates[k] == state ? 1 : 0;
		}
		return n;
	}

	@Test
	public void eachCaughtBonusTurnsOnItsPower() throws Exception {
		Game.toMainMenu();
		Game.toLevel();
		Game.launch();
		for (int i = 0; i < 3; i++) {
			drop(0);
		}
		assertEquals(3, GameCanvas.bonusCount);
		assertEquals(3, GameScreen.displayGems);
		drop(1);
		assertTrue(GameCanvas.powerUps[6]);
		drop(2);
		assertTrue(GameCanvas.powerUps[16]);
		assertFalse(GameCanvas.powerUps[6]);
		drop(8);
		assertTrue(balls(1) >= 2);
		drop(3);
		assertEquals(0, balls(1));
		assertTrue(balls(2) >= 2);
		drop(4);
		assertTrue(GameCanvas.powerUps[8]);
		drop(6);
		assertTrue(GameCanvas.powerUps[13]);
		drop(7);
		assertTrue(GameCanvas.powerUps[18]);
		drop(10);
		assertTrue(GameCanvas.powerUps[3]);
		drop(9);
		assertTrue(GameScreen.timerRunning);
		assertEquals(5, GameScreen.bonusTime);
		drop(5);
		assertTrue(GameCanvas.powerUps[4]);
		GameCanvas.canvas.keyPressed(Game.SELECT);
		Game.waitFor(() -> GameCanvas.bulletXs[0] > 0);
		GameCanvas.canvas.keyReleased(Game.SELECT);
		assertEquals(10, GameCanvas.extraCount);
	}
}
