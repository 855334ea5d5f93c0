/*
 * Tests single play rules by calling the game's update, collision and scoring methods directly on
 * an idle emulator, without the game loop. Resources and the first paddle load once per class.
 * Before each test, an empty 11-column field is loaded, the level, paddle and bonus slots are
 * reset, speed is set to 1000 and points are set to 0, so every test starts from the same board.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LevelRulesTest {
	@BeforeClass
	public static void emulator() {
		Game.start("IdleMIDlet");
		GameCanvas.init();
		GameCanvas.setLanguage((short) 133);
		GameScreen.loadGameResources();
		GameScreen.activePaddle = 1;
		GameScreen.loadPaddleImages(1);
	}

	@Before
	public void emptyBoard() {
		GameCanvas.loadLevel(11, 157, 193, 0);
		GameCanvas.resetLevelState();
		GameCanvas.resetPaddle();
		GameCanvas.bonusSlots = new int[20];
		GameCanvas.speed = 1000;
		GameCanvas.cells = new short[4][154];
		GameScreen.bonus = 0;
	}

	/** Puts ball 0 at a place in pixels of the field, with a speed in units a frame. */
	private static void ball(int state, int x, int y, int speedX, int speedY) {
		GameCanvas.ballStates[0] = state;
		// Positions are kept in scaled units, so the field pixels are multiplied by the scale
		// factors; speeds are passed in those units unchanged.
		GameCanvas.ballPosX[0] = x * GameCanvas.xScale;
		GameCanvas.ballPosY[0] = y * GameCanvas.yScale;
		GameCanvas.ballSpeedX[0] = speedX;
		GameCanvas.ballSpeedY[0] = speedY;
	}

	@Test
	public void wallsAndTheTopTurnTheBallBack() {
		// A ball at x 6 moving left by 30 units meets the left wall within one update, and its x
		// speed becomes 30.
		ball(1, 6, 100, -30, 0);
		GameCanvas.updateGame();
		assertEquals(30, GameCanvas.ballSpeedX[0]);
		ball(1, 152, 100, 30, 0);
		GameCanvas.updateGame();
		assertEquals(-30, GameCanvas.ballSpeedX[0]);
		ball(1, 80, 6, 0, -40);
		GameCanvas.updateGame();
		assertEquals(40, GameCanvas.ballSpeedY[0]);
	}

	/** Sends ball 0 up into cell 5 of row 2 (field pixels x 71..84, y 23..33). */
	private static void hitFromBelow(int state) {
		ball(state, 77, 40, 0, -42);
		GameCanvas.updateGame();
	}

	@Test
	public void aBlockBreaksAndWhatStandsOnItComesDown() {
		// The first index is the layer, with layer 1 standing on layer 0, and 27 is 2 * 11 + 5, so
		// row 2, column 5. The block in cell 0 keeps the level from counting as cleared.
		GameCanvas.cells[0][27] = 2;
		GameCanvas.cells[1][27] = 4;
		GameCanvas.cells[0][0] = 1;
		hitFromBelow(1);
		assertEquals(4, GameCanvas.cells[0][27]);
		assertEquals(0, GameCanvas.cells[1][27]);
		assertEquals(42, GameCanvas.ballSpeedY[0]);
		assertEquals(10, GameScreen.bonus);
		assertTrue(GameCanvas.dirtyColumns[5]);
	}

	@Test
	public void aHardBlockCracksBeforeItBreaks() {
		GameCanvas.cells[0][27] = 7;
		hitFromBelow(1);
		// The first hit marks type 7 with bit 0x4000 and leaves it in place; the second hit
		// empties the cell.
		assertEquals(7 | 0x4000, GameCanvas.cells[0][27]);
		hitFromBelow(1);
		assertEquals(0, GameCanvas.cells[0][27]);
	}

	@Test
	public void anIndestructibleBlockStaysAndTurnsEvenAFireBall() {
		GameCanvas.cells[0][27] = 8;
		hitFromBelow(2);
		assertEquals(8, GameCanvas.cells[0][27]);
		assertEquals(42, GameCanvas.ballSpeedY[0]);
		assertTrue(GameCanvas.isLevelCleared());
	}

	@Test
	public void aFireBallGoesThroughWhatItBreaks() {
		GameCanvas.cells[0][27] = 3;
		// Cell 0 keeps the level going, and the y speed staying at -42 shows that the fire ball
		// carries on upward.
		GameCanvas.cells[0][0] = 3;
		hitFromBelow(2);
		assertEquals(0, GameCanvas.cells[0][27]);
		assertEquals(-42, GameCanvas.ballSpeedY[0]);
	}

	@Test
	public void thePaddleSendsTheBallBackOutFromWhereItMeetsIt() {
		int px = GameCanvas.getPaddleX();
		int py = GameCanvas.getPaddleY();
		ball(1, px + 10, py - 4, 0, 42);
		// These are the coordinates checkPaddleHit receives for this ball. With the paddle at px
		// 50 and py 170, x is 9 + 50 + 10 - 4 = 65 and y is 24 + 170 - 8 = 186.
		int x = 9 + px + 10 - 4;
		int y = 24 + py - 8;
		assertTrue(GameCanvas.checkPaddleHit(x, y, false));
		// drawGame turns both components after a hit
		assertTrue(-GameCanvas.ballSpeedX[0] > 0);
		assertTrue(-GameCanvas.ballSpeedY[0] < 0);
		assertTrue(GameScreen.paddleShaken);
		// A ball moving upward at the same place is not caught, and neither is one 60 pixels
		// further right.
		ball(1, px + 10, py - 4, 0, -42);
		assertFalse(GameCanvas.checkPaddleHit(x, y, false));
		assertFalse(GameCanvas.checkPaddleHit(x + 60, y, false));
	}

	@Test
	public void aBallBelowTheFieldIsLost() {
		ball(1, 80, 192, 0, 42);
		GameCanvas.updateGame();
		assertEquals(0, GameCanvas.ballStates[0]);
	}

	@Test
	public void theLevelIsClearedWhenOnlyIndestructibleBlocksAreLeft() {
		GameCanvas.cells[0][3] = 8;
		assertTrue(GameCanvas.isLevelCleared());
		GameCanvas.cells[2][3] = 5;
		assertFalse(GameCanvas.isLevelCleared());
	}

	@Test
	public void threeQuickHitsInARowGivePointsWhenTheRowEnds() {
		for (int i = 0; i < 3; i++) {
			// Each hitCell call scores 10, giving 30 for three hits. Calling updateCombo until it
			// returns 0 adds another 30 and sets the combo count back to 0.
			GameCanvas.cells[0][i] = 1;
			GameCanvas.hitCell(0, i);
		}
		assertEquals(30, GameScreen.bonus);
		while (GameCanvas.updateCombo() > 0) {
		}
		assertEquals(60, GameScreen.bonus);
		assertEquals(0, GameScreen.comboCount);
	}
}
