/*
 * Builds a bare canvas on an idle emulator with a 176 by 220 offscreen image, two packs, a
 * language and the level info. It tests showMenu one key at a time, the pausable game clock, and
 * loadSettings when no record is stored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuClockRecordTest {
	@BeforeClass
	public static void emulator() {
		Game.start("IdleMIDlet");
		new GameCanvas();
		GameCanvas.graphics = Image.createImage(176, 220).getGraphics();
		GameCanvas.configure(2);
		GameCanvas.loadPack(0, (short) 0, (short) 0, (short) 0, (byte) 0, (short) 0, 0, 0);
		GameCanvas.loadPack(1, (short) 0, (short) 0, (short) 0, (byte) 0, (short) 0, 0, 0);
		GameCanvas.setLanguage((short) 133);
		GameCanvas.loadLevelInfo();
	}

	/**
	 * Sends one press and release of the key, then runs a single showMenu step. The step returns 0
	 * while the menu is still open, or the answer once a key has ended it.
	 */
	private static int key(int code, String[] items, int first, int softKeys) {
		GameCanvas.canvas.keyPressed(code);
		GameCanvas.canvas.keyReleased(code);
		return GameCanvas.showMenu(items, false, 0, first, true, softKeys);
	}

	@Test
	public void menuCountsFromTheFirstChoiceSkipsTheEmptyPlaceAndGoesBack() {
		String[] main = GameCanvas.mainMenu;
		assertEquals(0, GameCanvas.showMenu(main, false, 0, 0, true, -1));
		assertEquals(0, key(Game.DOWN, main, 0, -1));
		assertEquals(0, key(Game.DOWN, main, 0, -1));
		assertEquals(4, key(Game.SELECT, main, 0, -1));
		assertEquals(0, key(Game.UP, main, 0, -1));
		assertEquals(8, key(Game.SELECT, main, 0, -1));
		// The values come from calls that each continue from the last, so the cursor moves carried
		// by the DOWN and UP steps decide what SELECT returns.
		assertEquals(9999, key(Game.BACK, main, 0, -1));
		// the first of the exit menu's choices is item 2
		assertEquals(1, key(Game.SELECT, GameCanvas.exitMenu, 2, -1));
		// with only select on the soft keys, back does nothing
		assertEquals(0, key(Game.BACK, GameCanvas.exitMenu, 2, 1));
	}

	@Test
	public void gameClockStandsStillWhilePaused() {
		GameCanvas.resetClock(1000);
		GameCanvas.setPaused(true);
		long paused = GameCanvas.now();
		Game.sleep(200);
		assertEquals(paused, GameCanvas.now());
		GameCanvas.setPaused(false);
		Game.sleep(50);
		long t = GameCanvas.now();
		// After 50 ms unpaused, the clock should have moved about 50 ms from where it stopped,
		// within 30 ms either way. For example, a clock stopped at 1000 should read between 1020
		// and 1080.
		assertEquals(paused + 50, t, 30);
	}

	@Test
	public void withoutARecordTheDefaultsStand() {
		GameCanvas.loadSettings();
		// With the store in memory and nothing saved, these defaults and five lives for the first
		// paddle remain.
		assertArrayEquals(new short[] { 1, 5, 1 }, GameCanvas.settingValues);
		assertEquals(5, GameCanvas.firstPaddleLives);
	}
}
