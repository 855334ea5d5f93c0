import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The one full-screen canvas. It runs GameScreen's loop on its own thread over a 176x220
 * offscreen image and holds what GameScreen shares: keys, clock, texts, menus, settings, the map
 * and the level's rules.
 */
public final class GameCanvas
		extends Canvas
		implements Runnable {

	public static GameCanvas canvas;
	public static Graphics graphics;
	public static boolean busy;
	public static boolean loading;
	public static boolean exitRequested;
	public static boolean exitAllowed;
	private static Image screen;
	private PMMIDlet midlet;

	// frame pacing and the game clock, which stands still while paused
	private static long frameEnd;
	private static long clockBase;
	private static long pausedAt;
	private static boolean paused;
	private static Random rnd = new Random();

	// keys: bit 1 select/fire, 2 up, 4 pause/back, 8 left, 0x10 right, 0x20 down, 0x40 third control
	public static int keyState;
	public static int previousKeyState;
	private static int heldKeys;
	private static int pressedKeys;
	private static int lastKeys;
	private static boolean keysRead;

	// texts: one array of entries per list, from the chosen language's pack
	private static String[][] texts;
	public static String[] lastTexts;
	private static Font[] fonts;
	public static int[] fontHeights;
	public static String title;
	public static String gameTitle;
	public static String[] menuTexts;
	public static String[] optionTexts;
	public static String[] infoTexts;
	public static String[] helpTexts;
	public static String[] messages;

	// menus
	public static String[] mainMenu;
	public static String[] soundMenu;
	public static String[] optionsMenu;
	public static String[] resetMenu;
	public static String[] exitMenu;
	public static String[] pauseMenu;
	public static String[] bonusPauseMenu;
	public static String[] infoMenu;
	public static String[] resultTexts;
	public static String[] highScoreTexts;
	public static int menuSelection = -1;
	static String[] shownMenu;
	private static int scrollLine;
	public static boolean showSoftKeys;
	public static int softKeyMode;
	public static int softKeyHeight;

	// settings (0 sound, 1 volume, 2 hints) and progress, kept in one record
	public static boolean[] settingFlags = new boolean[3];
	public static short[] settingValues = { 1, 5, 1 };
	public static boolean soundOn;
	public static int volume = 5;
	public static boolean hintsEnabled = true;
	public static int highScore;
	public static int currentLevel;
	public static int lastPlayedLevel;
	public static int firstPaddleLives = 5;
	public static int secondPaddleLives = 5;
	public static int savedScore;
	public static short[] levelResults = new short[50];
	public static byte[] levelStates;

	// data and art shared by the screens
	public static short[] mapData;
	public static short[] mapExtras;
	public static byte[] bounceTable;
	public static Image[] hudIcons;
	public static Image bulletImage;
	public static Image[] boatFrames;
	private static Image[] mapImages;
	private static byte[] levels;

	// scenes drawn over the level
	public static Image overlay;
	public static int overlayState;
	public static byte[] animationSequence;
	public static int sceneFrame;
	private static long sceneEnd;
	private static long introEnd;
	private static String dialog;

	// features that nothing turns on
	public static boolean demoMode;
	public static boolean tutorialMode;
	public static boolean guidedMode;
	public static boolean tutorialOverlay;
	public static boolean afterGameEnabled;
	public static int tutorialStep;

	// the level: 14 rows of 11 cells in 4 stacked layers; positions in units, xScale and yScale of
	// them to a pixel, so that a 14x11 pixel cell is cellSize units both ways
	public static final int xScale = 11;
	public static final int yScale = 14;
	public static final int cellSize = 154;
	public static final int boardOffset = 60;
	private static final int PADDLE_Y = 172;
	private static final int BALL_SPEED = 30;
	public static short[][] cells = new short[4][154];
	public static boolean[] dirtyColumns = new boolean[11];
	public static int[] columnBrickCounts = new int[11];
	public static int chapter;
	private static int level;
	private static int fieldWidth;
	private static int fieldHeight;
	public static int[] ballStates = new int[9];
	public static int[] ballPosX = new int[9];
	public static int[] ballPosY = new int[9];
	public static int[] ballSpeedX = new int[9];
	public static int[] ballSpeedY = new int[9];
	public static int[] bulletXs = new int[10];
	public static int[] bulletYs = new int[10];
	public static boolean[] powerUps = new boolean[20];
	private static int[] powerTimers = new int[20];
	public static int[] bonusSlots;
	public static int bonusCount;
	public static int extraCount;
	public static int speed;
	public static int chargeLevel;
	public static int shakeTimer;
	public static boolean frozen;
	public static boolean hintActive;
	public static boolean altBallMode;
	public static int hitX;
	public static int hitY;
	public static long idleDeadline;
	private static int paddleX;
	private static int aim;
	private static int gunDelay;
	private static int comboFrames;

	public GameCanvas() {
		setFullScreenMode(true);
		canvas = this;
		screen = Image.createImage(176, 220);
	}

	// PMMIDlet's start catches the IOException declared here
	public final void init(PMMIDlet m) throws IOException {
		midlet = m;
		// the MIDlet's exit command goes through exitAllowed; the soft keys still reach the game
		addCommand(new Command("Exit", Command.EXIT, 1));
		setCommandListener(m);
		new Thread(this).start();
	}

	public final void run() {
		GameScreen.run(screen.getGraphics());
		// Reached only after GameScreen's loop has returned; exitAllowed takes whatever
		// exitRequested holds then.
		exitAllowed = exitRequested;
		midlet.checkExit();
	}

	protected final void paint(Graphics g) {
		g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public final void repaintNow() {
		keysRead = false;
		repaint();
		// serviceRepaints waits for paint, so the offscreen image is not drawn into while it is
		// copied. Clearing keysRead lets the next frame read the keys again.
		serviceRepaints();
	}

	public static final void init() {
		SoundManager.setCapacity(10);
	}

	// the whole offscreen image is copied on every repaint, so no region needs marking
	public static final void invalidate(int x, int y, int w, int h) {
	}

	public static final void resetDisplay() {
		graphics.setClip(0, 0, 176, 220);
	}

	public static final void flush() {
		canvas.repaintNow();
	}

	// ---- time ----

	public static final void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static final void idle(int ms) {
		sleep(ms);
	}

	public static final void waitFrame(int ms) {
		// Work done between waitFrame and endFrame counts toward the frame: waitFrame(40) with 30
		// ms of drawing sleeps about 10.
		frameEnd = System.currentTimeMillis() + ms;
	}

	// sleeps out the frame and gives the sounds their one update of the frame
	public static final void endFrame() {
		SoundManager.update();
		// At least 1 ms, so the loop yields even after a frame that ran over.
		sleep(Math.max(1, frameEnd - System.currentTimeMillis()));
	}

	public static final long now() {
		// While paused the clock reads the moment of the pause, so game time stands still.
		// setPaused(false) moves clockBase on by the pause's length.
		return (paused ? pausedAt : System.currentTimeMillis()) - clockBase;
	}

	public static final void setPaused(boolean p) {
		if (p && !paused) {
			pausedAt = System.currentTimeMillis();
		} else if (!p && paused) {
			clockBase += System.currentTimeMillis() - pausedAt;
		}
		paused = p;
	}

	public static final void resetClock(long t) {
		paused = false;
		clockBase = System.currentTimeMillis() - t;
	}

	public static final int random() {
		// The shift drops the sign bit, so random() % n is always 0..n-1: random() % 61 - 30 gives
		// -30..30.
		return rnd.nextInt() >>> 1;
	}

	public static final void seedRandom(int seed) {
		rnd.setSeed(seed);
	}

	// ---- keys ----

	private static int keyBit(int code) {
		// The negative codes are device key codes outside Canvas's KEY_NUM set; an unknown code
		// maps to 0 and changes nothing.
		switch (code) {
		case -5:
		case -6:
		case KEY_NUM5:
			return 1;
		case -1:
		case KEY_NUM2:
			return 2;
		case -7:
			return 4;
		case -3:
		case KEY_NUM4:
			return 8;
		case -4:
		case KEY_NUM6:
			return 0x10;
		case -2:
		case KEY_NUM8:
			return 0x20;
		case KEY_NUM0:
			return 0x40;
		}
		return 0;
	}

	private static synchronized void setKey(int bit, boolean down) {
		if (down) {
			heldKeys |= bit;
			pressedKeys |= bit;
		} else {
			heldKeys &= ~bit;
		}
	}

	protected final void keyPressed(int code) {
		setKey(keyBit(code), true);
	}

	protected final void keyReleased(int code) {
		setKey(keyBit(code), false);
	}

	// A press shorter than a frame still shows for one frame, and a key pressed again since the
	// last read shows as new. The keys are read once a frame (a frame ends with a repaint), so a
	// menu shown inside another loop's frame sees that frame's keys.
	public static final synchronized void updateKeys() {
		if (keysRead) {
			return;
		}
		keysRead = true;
		previousKeyState = lastKeys & ~pressedKeys;
		keyState = lastKeys = heldKeys | pressedKeys;
		pressedKeys = 0;
	}

	// Keys already read count again only once pressed anew; presses not read yet stay. Every
	// caller passes false.
	public static final synchronized void resetKeys(boolean all) {
		heldKeys &= pressedKeys;
		keyState = previousKeyState = lastKeys = 0;
		keysRead = false;
	}

	private static int freshKeys() {
		return keyState & ~previousKeyState;
	}

	// ---- resources ----

	private static byte[] read(String name) {
		try {
			InputStream in = GameCanvas.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	// .pim: width and height in a byte each, then a palette index a pixel; .ppl: ARGB, 4 bytes a colour
	public static final Image loadImage(String pim, String ppl) {
		byte[] p = read("/" + pim);
		byte[] c = read("/" + ppl);
		int w = p[0] & 0xFF;
		int h = p[1] & 0xFF;
		int[] rgb = new int[w * h];
		for (int i = 0; i < rgb.length; i++) {
			int k = (p[i + 2] & 0xFF) * 4;
			// Palette bytes are A, R, G, B in that order. The pixels start after the two header
			// bytes, so pixel i is p[i + 2]. An image is at most 255 pixels each way.
			rgb[i] = (c[k] & 0xFF) << 24 | (c[k + 1] & 0xFF) << 16 | (c[k + 2] & 0xFF) << 8 | (c[k + 3] & 0xFF);
		}
		return Image.createRGBImage(rgb, w, h, true);
	}

	public static final Image loadPackedImage(short pim, short ppl) {
		return loadImage(pim + ".pim", ppl + ".ppl");
	}

	public static final byte[] loadBytes(short id) {
		return read("/" + id + ".dat");
	}

	// a table is big-endian shorts
	public static final short[] loadTable(short id) {
		byte[] b = loadBytes(id);
		short[] t = new short[b.length / 2];
		for (int i = 0; i < t.length; i++) {
			// The high byte is sign-extended, so the table holds signed values: 0xFF, 0x38 gives
			// -200.
			t[i] = (short) (b[2 * i] << 8 | (b[2 * i + 1] & 0xFF));
		}
		return t;
	}

	private static String[] split(String s, char c) {
		Vector v = new Vector();
		int start = 0;
		// Adjacent separators give an empty entry, and a trailing one gives an empty last entry:
		// "a||b|" splits into "a", "", "b", "".
		for (int i; (i = s.indexOf(c, start)) >= 0; start = i + 1) {
			v.addElement(s.substring(start, i));
		}
		v.addElement(s.substring(start));
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

	// a pack has a line a list: "list=entry|entry|..."
	public static final void setLanguage(short code) {
		texts = new String[64][];
		try {
			String[] lines = split(new String(read("/lang" + code + ".txt"), "UTF-8"), '\n');
			for (int i = 0; i < lines.length; i++) {
				int eq = lines[i].indexOf('=');
				if (eq > 0) {
					// List numbers must be below 64. Lines without '=', or starting with it, are
					// skipped.
					texts[Integer.parseInt(lines[i].substring(0, eq))] = split(lines[i].substring(eq + 1), '|');
				}
			}
		} catch (IOException e) {
		}
	}

	// id is list << 16 | entry
	public static final String getText(int id) {
		// getText(42 << 16) is list 42 entry 0; getText(1) is list 0 entry 1.
		return texts[id >> 16][id & 0xFFFF];
	}

	public static final String[] getTextList(int list, int count) {
		String[] l = texts[list];
		// A negative count copies the whole list; a count above its length throws.
		lastTexts = new String[count < 0 ? l.length : count];
		System.arraycopy(l, 0, lastTexts, 0, lastTexts.length);
		return lastTexts;
	}

	public static final void configure(int n) {
		fonts = new Font[n];
		fontHeights = new int[n];
	}

	// The font art is missing: font i draws with a system font as its placeholder.
	public static final void loadPack(int i, short image, short palette, short widths, byte spacing, short map, int face, int count) {
		fonts[i] = Font.getFont(Font.FACE_PROPORTIONAL, i == 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeights[i] = fonts[i].getHeight();
		// The soft key bar is font 0's height plus 2.
		softKeyHeight = fontHeights[0] + 2;
	}

	// the callers' colour stays: the ending, for one, fills with it after the text
	public static final void drawText(int x, int y, String s, int font) {
		int colour = graphics.getColor();
		graphics.setFont(fonts[font]);
		// Font 0 draws white, the others pale yellow.
		graphics.setColor(font == 0 ? 0xFFFFFF : 0xFFFF80);
		graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(colour);
	}

	private static void drawCentred(int x, int y, String s, int font) {
		drawText(x + (176 - textWidth(s, font)) / 2, y, s, font);
	}

	// the sky blue of the full screens
	private static void fillScreen() {
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(43, 129, 193);
		graphics.fillRect(0, 0, 176, 220);
	}

	public static final int textWidth(String s, int font) {
		return fonts[font].stringWidth(s);
	}

	// Draws the lines from firstLine on, at most maxLines of them and only those that fit in h;
	// returns how many lines the whole text takes.
	public static final int drawWrappedText(int x, int y, int w, int h, String s, int font, int firstLine, int maxLines, boolean centred) {
		int lines = 0;
		int lineHeight = fontHeights[font];
		for (int start = 0; start < s.length(); lines++) {
			int end = s.length();
			if (textWidth(s.substring(start), font) > w) {
				end = start;
				int space = s.indexOf(' ', start + 1);
				// A line breaks at the last space that still fits; start = end + 1 drops that
				// space.
				while (space > 0 && textWidth(s.substring(start, space), font) <= w) {
					end = space;
					space = s.indexOf(' ', space + 1);
				}
				// a word wider than the box stands on a line of its own
				if (end == start) {
					end = space > 0 ? space : s.length();
				}
			}
			// Lines before firstLine are measured but not drawn, so the count covers the whole
			// text.
			int row = lines - firstLine;
			if (row >= 0 && row < maxLines && (row + 1) * lineHeight <= h) {
				String line = s.substring(start, end);
				drawText(centred ? x + (w - textWidth(line, font)) / 2 : x, y + row * lineHeight, line, font);
			}
			start = end + 1;
		}
		return lines;
	}

	public static final void drawSprite(Image image, int x, int y) {
		graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static final void drawBackground(Image image, int x, int y) {
		graphics.setClip(0, 0, 176, 220);
		drawSprite(image, x, y);
	}

	// ---- menus ----

	// Builds the menus from the language's texts; the reset of the texts calls it again.
	public static final void loadLevelInfo() {
		title = getText(42 << 16);
		gameTitle = getText(1);
		menuTexts = getTextList(38, -1);
		// The main menu returns the item's place counted from 1; run() has nothing for a 3, so that
		// place stays empty.
		mainMenu = new String[8];
		// menuTexts needs at least 7 entries: 0 and 1 keep their places, and 2..6 go to places
		// 3..7.
		mainMenu[0] = menuTexts[0];
		mainMenu[1] = menuTexts[1];
		System.arraycopy(menuTexts, 2, mainMenu, 3, 5);
		optionTexts = getTextList(40, -1);
		optionsMenu = new String[optionTexts.length];
		resetMenu = getTextList(46, -1);
		exitMenu = getTextList(47, -1);
		pauseMenu = getTextList(48, -1);
		bonusPauseMenu = getTextList(49, -1);
		infoMenu = getTextList(50, -1);
		resultTexts = getTextList(51, -1);
		highScoreTexts = getTextList(52, -1);
		messages = getTextList(24, -1);
	}

	private static String onOff(int value) {
		// A 1 shows entry 2 of list 45, any other value entry 3.
		return getText(45 << 16 | (value == 1 ? 2 : 3));
	}

	// Called once a frame: returns 0 while nothing is chosen, the chosen item counted from first
	// (the items before it are the heading), or 9999 for back. A scroll page only scrolls.
	public static final int showMenu(String[] items, boolean scroll, int x, int first, boolean fullScreen, int softKeys) {
		waitFrame(40);
		updateKeys();
		int fresh = freshKeys();
		if (items != shownMenu) {
			shownMenu = items;
			scrollLine = 0;
		}
		if (items == optionsMenu) {
			// Copied fresh from optionTexts every frame, so the appended values never pile up.
			System.arraycopy(optionTexts, 0, items, 0, items.length);
			items[2] += " " + onOff(settingValues[0]);
			items[3] += " " + settingValues[1];
			items[4] += " " + onOff(settingValues[2]);
		}
		if (menuSelection < first || menuSelection >= items.length || items[menuSelection] == null) {
			menuSelection = first;
		}
		int step = (fresh & 0x20) != 0 ? 1 : (fresh & 2) != 0 ? -1 : 0;
		if (scroll) {
			scrollLine = Math.max(0, scrollLine + step);
		} else if (step != 0) {
			do {
				// Adding items.length - first keeps the sum from going negative, so up from the
				// first item wraps to the last. With length 5, first 1 and selection 1: 1 + (0 - 1
				// + 4) % 4 = 4. Null items are skipped.
				menuSelection = first + (menuSelection - first + step + items.length - first) % (items.length - first);
			} while (items[menuSelection] == null);
		}

		int lineHeight = fontHeights[0] + 4;
		graphics.setClip(0, 0, 176, 220);
		if (fullScreen) {
			fillScreen();
			// the title comes with the texts, after the language menu
			if (title != null) {
				drawCentred(0, 6, title, 1);
			}
		}
		if (scroll) {
			StringBuffer page = new StringBuffer();
			for (int i = 0; i < items.length; i++) {
				page.append(items[i]).append(' ');
			}
			// With softKeyHeight 14 and a 12 pixel font: (220 - 14 - 30) / 12 = 14 rows.
			int rows = (220 - softKeyHeight - 30) / fontHeights[0];
			int lines = drawWrappedText(x + 8, 26, 160, rows * fontHeights[0], page.toString(), 0, scrollLine, rows, false);
			// Clamped after drawing, so scrolling past the end holds at the last page from the
			// next frame on.
			scrollLine = Math.min(scrollLine, Math.max(0, lines - rows));
		} else {
			int rows = 0;
			for (int i = 0; i < items.length; i++) {
				rows += items[i] == null ? 0 : 1;
			}
			// Centred by the shown items: five at a 12 pixel font give lineHeight 16 and y = (220
			// - 80) / 2 = 70.
			int y = (220 - rows * lineHeight) / 2;
			if (!fullScreen) {
				graphics.setColor(0, 0, 64);
				graphics.fillRect(8, y - 4, 160, rows * lineHeight + 8);
			}
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null) {
					if (i == menuSelection) {
						graphics.setColor(0, 64, 128);
						graphics.fillRect(12, y, 152, lineHeight);
					}
					drawCentred(x, y + 2, items[i], 0);
					y += lineHeight;
				}
			}
		}
		showSoftKeys = true;
		softKeyMode = softKeys == 1 ? 1 : 2;
		drawSoftKeys();
		canvas.repaintNow();

		int result = 0;
		if ((fresh & 1) != 0 && !scroll) {
			result = menuSelection - first + 1;
		} else if ((fresh & 4) != 0 && softKeys != 1) {
			result = 9999;
		}
		if (result != 0) {
			// the first three options change their setting in place; any other choice leaves the menu
			if (items == optionsMenu && result <= 3) {
				changeSetting(result - 1);
			} else {
				menuSelection = -1;
			}
		}
		endFrame();
		return result;
	}

	// mode 1: select; 2: select and back; 3: continue (the level's closing line); 4: pause.
	// The callers' colour stays, as with drawText.
	public static final void drawSoftKeys() {
		if (!showSoftKeys) {
			return;
		}
		int colour = graphics.getColor();
		graphics.setClip(0, 0, 176, 220);
		int y = 220 - softKeyHeight;
		if (dialog != null) {
			graphics.setColor(0, 0, 64);
			graphics.fillRect(4, y - 52, 168, 50);
			// 99 lines means as many as fit the 46 pixel box.
			drawWrappedText(8, y - 50, 160, 46, dialog, 0, 0, 99, false);
		}
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, y, 176, softKeyHeight);
		// no labels before a language is chosen
		if (texts != null) {
			String[] keys = texts[41];
			if (softKeyMode != 4) {
				// List 41 holds the labels: on the left entry 0 for modes 1 and 2, entry 3 for
				// mode 3; on the right entry 1 for mode 2, entry 2 for mode 4.
				drawText(2, y + 1, keys[softKeyMode == 3 ? 3 : 0], 0);
			}
			if (softKeyMode == 2 || softKeyMode == 4) {
				String s = keys[softKeyMode == 2 ? 1 : 2];
				drawText(174 - textWidth(s, 0), y + 1, s, 0);
			}
		}
		graphics.setColor(colour);
	}

	// ---- settings and progress ----

	private static void changeSetting(int i) {
		// Volume runs 0..10 and wraps: 10 goes to 0, 5 to 6. The other settings flip between 0 and
		// 1.
		settingValues[i] = (short) (i == 1 ? (settingValues[1] + 1) % 11 : 1 - settingValues[i]);
		settingFlags[i] = true;
		// soundOn still holds the old value here, so the sounds are stopped, and the stop sent,
		// before sound turns off.
		if (i == 0 && soundOn) {
			SoundManager.stopAll();
			SoundManager.update();
		}
		applySettings();
		SoundManager.enabled = soundOn;
		SoundManager.setAllVolumes(volume);
	}

	private static void applySettings() {
		soundOn = settingValues[0] == 1;
		volume = settingValues[1];
		hintsEnabled = settingValues[2] == 1;
	}

	public static final void loadSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("pm", true);
			if (rs.getNumRecords() > 0) {
				// Read in saveProgress's order, so the two change together. Record 1 is the one
				// record the store holds.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				for (int i = 0; i < settingValues.length; i++) {
					settingFlags[i] = in.readBoolean();
					settingValues[i] = in.readShort();
				}
				highScore = in.readInt();
				// Level numbers and lives take a byte each and read back signed, so they must stay
				// within -128..127.
				currentLevel = in.readByte();
				lastPlayedLevel = in.readByte();
				firstPaddleLives = in.readByte();
				secondPaddleLives = in.readByte();
				savedScore = in.readInt();
				for (int i = 0; i < levelResults.length; i++) {
					levelResults[i] = in.readShort();
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		// Runs even when reading failed, with the defaults or with what was read before the
		// failure.
		applySettings();
	}

	public static final void saveProgress() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < settingValues.length; i++) {
				out.writeBoolean(settingFlags[i]);
				out.writeShort(settingValues[i]);
			}
			out.writeInt(highScore);
			out.writeByte(currentLevel);
			out.writeByte(lastPlayedLevel);
			out.writeByte(firstPaddleLives);
			out.writeByte(secondPaddleLives);
			out.writeInt(savedScore);
			for (int i = 0; i < levelResults.length; i++) {
				out.writeShort(levelResults[i]);
			}
			// The record is 121 bytes: 9 for the settings, 4 + 4 + 4 for the scores and the single
			// bytes, and 100 for levelResults.
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("pm", true);
			// The first record added to a new store gets id 1, the id loadSettings reads.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// A level's state is its basic state (1 for a gate) plus 2 once it is open.
	public static final void setLevelOpen(int k, boolean open) {
		// The 2 is added once only; passing false changes nothing.
		if (open && levelStates[k] < 2) {
			levelStates[k] += 2;
		}
		if (open && k > currentLevel) {
			currentLevel = k;
		}
	}

	public static final boolean isLocked(int k) {
		return levelStates[k] < 2;
	}

	public static final boolean isGate(int k) {
		return (levelStates[k] & 1) != 0;
	}

	// ---- the map and the campaign ----

	public static final void prepareMap() {
		mapImages = new Image[4];
		for (int i = 0; i < mapImages.length; i++) {
			mapImages[i] = loadImage("map_" + i + ".pim", "map_" + i + ".ppl");
		}
	}

	// The 50 levels in map order: left and right move over the open ones, up and down pick the
	// character; returns the level, or -1 for back.
	public static final int chooseLevel(Graphics g, int cursor) {
		// the furthest level reached is always open, also right after a reset of the progress
		setLevelOpen(currentLevel, true);
		cursor = Math.min(cursor, currentLevel);
		int who = GameScreen.lifeCounts[1] > 0 ? 1 : 2;
		resetKeys(false);
		while (true) {
			waitFrame(40);
			updateKeys();
			int fresh = freshKeys();
			int step = (fresh & 0x10) != 0 ? 1 : (fresh & 8) != 0 ? -1 : 0;
			// Searches on in the step's direction for the next open level; with none the cursor
			// stays.
			for (int k = cursor + step; step != 0 && k >= 0 && k < levelStates.length; k += step) {
				if (!isLocked(k)) {
					cursor = k;
					break;
				}
			}
			if ((fresh & 2) != 0) {
				who = 1;
			} else if ((fresh & 0x20) != 0) {
				who = 2;
			}
			// The map's music is requested again whenever it has stopped.
			if (!SoundManager.isPlaying(1, -1)) {
				SoundManager.requestPlay(1, 1);
			}

			fillScreen();
			drawCentred(0, 4, gameTitle, 1);
			for (int k = 0; k < levelStates.length; k++) {
				drawSprite(mapImages[isGate(k) ? 2 : isLocked(k) ? 1 : 0], mapData[2 * k] - 6, mapData[2 * k + 1] - 6);
			}
			drawSprite(mapImages[3], mapData[2 * cursor] - 8, mapData[2 * cursor + 1] - 8);
			drawCentred(0, 20, "" + (cursor + 1), 0);
			for (int c = 1; c <= 2; c++) {
				int x = mapExtras[2 * c - 2];
				int y = mapExtras[2 * c - 1];
				if (c == who) {
					g.setColor(255, 255, 255);
					g.drawRect(x - 3, y - 3, 50, 16);
				}
				drawSprite(GameScreen.shieldImages[c - 1], x, y);
				drawText(x + 20, y - 1, "" + GameScreen.lifeCounts[c], 0);
			}
			showSoftKeys = true;
			softKeyMode = 2;
			drawSoftKeys();
			canvas.repaintNow();
			endFrame();

			// A character with no lives left cannot be chosen.
			if ((fresh & 1) != 0 && GameScreen.lifeCounts[who] > 0) {
				GameScreen.activePaddle = who;
				lastPlayedLevel = cursor;
				// Cleared so the select press does not reach the level as well.
				resetKeys(false);
				return cursor;
			}
			if ((fresh & 4) != 0) {
				resetKeys(false);
				return -1;
			}
		}
	}

	// Shows what the level earned and gives its remaining balls back to the character; returns 0
	// for a lost level, else the result 1..3 from the gems.
	public static final int showResults(int chapter, int scoreBase, int gems, int extras, int bonus) {
		boolean won = isLevelCleared();
		// The balls left go back to the character before the result, won or lost.
		GameScreen.lifeCounts[GameScreen.activePaddle] += GameScreen.ballsLeft;
		// A won level earns from 1 to 3: no gems gives 1, five give 3.
		int result = won ? Math.min(3, Math.max(1, gems)) : 0;
		String[] t = getTextList(54, -1);
		// level % 10 + 1 numbers the level within its chapter: level 23 in chapter 2 shows as 3.4.
		String[] lines = { t[won ? 0 : 1] + " " + (chapter + 1) + "." + (level % 10 + 1), t[2] + " " + (scoreBase + bonus), t[3] + " " + gems, t[4] + " " + extras, t[5] + " " + result };
		resetKeys(false);
		do {
			waitFrame(40);
			updateKeys();
			fillScreen();
			for (int i = 0; i < lines.length; i++) {
				drawCentred(0, 50 + 24 * i, lines[i], i == 0 ? 1 : 0);
			}
			softKeyMode = 1;
			drawSoftKeys();
			canvas.repaintNow();
			endFrame();
		} while ((freshKeys() & 1) == 0);
		resetKeys(false);
		return result;
	}

	public static final int afterGame() {
		return 0;
	}

	public static final boolean demoFinished() {
		return true;
	}

	public static final void startTutorial() {
	}

	public static final void drawTutorial() {
	}

	public static final void clearLevel() {
		overlay = null;
		dialog = null;
	}

	// Only the ending (mode 2, its boat has one frame) and the last-brick hint (mode 1, the genie
	// over the level) are reached.
	public static final void startAnimation(int scene, int mode) {
		animationSequence = new byte[1];
		if (mode == 1) {
			overlay = loadImage("scene" + scene + ".pim", "scene" + scene + ".ppl");
			sceneEnd = now() + 2000;
			SoundManager.requestPlay(4, 1);
		}
	}

	public static final void drawOverlay() {
		if (introEnd > now()) {
			drawCentred(0, 150, getText(53 << 16) + " " + (level + 1), 1);
		}
		if (overlay != null) {
			if (sceneEnd < now()) {
				overlay = null;
			} else {
				drawSprite(overlay, (176 - overlay.getWidth()) / 2, 40);
			}
		}
	}

	// ---- the level ----

	public static final void initGame() {
		hudIcons = new Image[11];
		for (int i = 0; i < hudIcons.length; i++) {
			hudIcons[i] = loadImage("bonus_" + i + ".pim", "bonus_" + i + ".ppl");
		}
		bulletImage = loadImage("bullet.pim", "bullet.ppl");
	}

	public static final void initLevels() {
		levels = loadBytes((short) 4400);
	}

	// GameScreen allocates the effect arrays itself; nothing else is kept for them.
	public static final void initEffects() {
	}

	public static final void resetBoard(int n) {
		level = n;
		// Ten levels to a chapter; BOARD_COLOURS has five entries, so n must be below 50.
		chapter = n / 10;
		cells = new short[4][154];
		for (int col = 0; col < 11; col++) {
			dirtyColumns[col] = true;
			columnBrickCounts[col] = 0;
		}
	}

	// A level is 4 layers of 10 rows of 11 cells, a byte a cell: the block type in the low 5 bits,
	// 0x20 for a block that holds a gem.
	public static final void loadLevel(int columns, int width, int height, int n) {
		resetBoard(n);
		fieldWidth = width * xScale;
		fieldHeight = height * yScale;
		int size = 10 * columns;
		for (int f = 0; f < 4; f++) {
			for (int i = 0; i < size; i++) {
				// The layers lie level by level, each 10 * columns bytes: level 3, layer 1 with 11
				// columns starts at (12 + 1) * 110 = 1430. Cells past 10 * columns stay empty. &
				// 0xFF keeps the types unsigned.
				cells[f][i] = (short) (levels[(n * 4 + f) * size + i] & 0xFF);
			}
		}
	}

	public static final void resetLevelState() {
		for (int k = 0; k < 9; k++) {
			ballStates[k] = 0;
		}
		for (int k = 0; k < 10; k++) {
			bulletXs[k] = 0;
		}
		for (int p = 0; p < 20; p++) {
			powerUps[p] = false;
			powerTimers[p] = 0;
		}
		GameScreen.timerRunning = false;
		GameScreen.bonusTime = 0;
		GameScreen.comboCount = 0;
		comboFrames = 0;
		chargeLevel = 0;
		shakeTimer = 0;
		dialog = null;
		overlay = null;
	}

	public static final void resetPaddle() {
		// paddleX is in pixels, unlike the balls: fieldWidth / xScale is the field's width in
		// pixels.
		paddleX = fieldWidth / xScale / 2;
		aim = 20;
	}

	// phase 1 is the level's intro, which starts at its first frame
	public static final void setPhase(int phase) {
		// A negative introEnd marks an intro not yet started; playLevelIntro sets its end on the
		// first frame. Phase 0 means no intro.
		introEnd = -phase;
	}

	private static final int[] BOARD_COLOURS = { 0x103050, 0x104020, 0x402810, 0x301040, 0x202020 };

	// the level's background with its walls, 176 wide; drawGame adds the blocks column by column
	public static final void prepareBoard() {
		GameScreen.boardBuffer = Image.createImage(176, 220);
		Graphics g = GameScreen.boardBuffer.getGraphics();
		g.setColor(BOARD_COLOURS[chapter]);
		g.fillRect(0, 0, 176, 220);
		g.drawImage(GameScreen.wallImages[1], 0, 0, 0);
		g.drawImage(GameScreen.wallImages[0], 0, 0, 0);
		g.drawImage(GameScreen.wallImages[0], 176 - GameScreen.wallImages[0].getWidth(), 0, 0);
		GameScreen.ballImage = GameScreen.ballImages[GameScreen.activePaddle - 1];
		// ballImages holds the balls of paddles 1 and 2, then their other look: paddle 1 uses 0
		// and 2, paddle 2 uses 1 and 3.
		GameScreen.ballAltImage = GameScreen.ballImages[GameScreen.activePaddle + 1];
	}

	public static final void drawHud() {
		drawBackground(GameScreen.shieldImages[GameScreen.activePaddle - 1], 26, 5);
	}

	public static final void releaseLevel() {
		GameScreen.paddleImages = null;
		GameScreen.chargeImages = null;
		overlay = null;
	}

	public static final boolean playLevelIntro(int n, boolean skip) {
		if (skip) {
			introEnd = 0;
		} else if (introEnd < 0) {
			// True for 2500 ms of game time.
			introEnd = now() + 2500;
		}
		return introEnd > now();
	}

	public static final void showDialog(String s) {
		showMessage(GameScreen.activePaddle, s);
	}

	public static final int dialogState() {
		return dialog == null ? 0 : 1;
	}

	// who 1 or 2 is the character that speaks; a null text closes the dialog
	public static final void showMessage(int who, String s) {
		dialog = s;
		if (s != null) {
			SoundManager.requestPlay(who == 1 ? 2 : 3, 1);
		}
	}

	public static final boolean isIndestructible(int type) {
		return type == 8;
	}

	public static final boolean isLevelCleared() {
		for (int f = 0; f < 4; f++) {
			for (int i = 0; i < 154; i++) {
				// Type 0 is empty; indestructible blocks do not hold up the clear.
				if ((cells[f][i] & 0x1F) > 0 && !isIndestructible(cells[f][i] & 0x1F)) {
					return false;
				}
			}
		}
		return true;
	}

	public static final int getPaddleX() {
		return paddleX;
	}

	public static final int getPaddleY() {
		return PADDLE_Y;
	}

	private static int paddleWidth() {
		// Image 2 with power 6, 0 with power 16, else 1; collect never sets both.
		return GameScreen.paddleImages[powerUps[6] ? 2 : powerUps[16] ? 0 : 1].getWidth();
	}

	private static boolean aiming() {
		return GameScreen.activePaddle == 2 || powerUps[3];
	}

	// v is in tenths of a pixel a frame, degrees from straight up
	private static void aimBall(int k, int degrees, int v) {
		double a = Math.toRadians(degrees);
		// Speeds are in units: v 30 straight up gives 0 and -30 * 14 / 10 = -42; at 30 degrees x
		// is 30 * 0.5 * 11 / 10 = 16.
		ballSpeedX[k] = (int) (v * Math.sin(a) * xScale / 10);
		ballSpeedY[k] = (int) (-v * Math.cos(a) * yScale / 10);
	}

	private static boolean launch(int state, int v) {
		for (int k = 0; k < 9; k++) {
			// The first free of the nine slots; with all nine in play nothing is launched and
			// false comes back.
			if (ballStates[k] == 0) {
				ballStates[k] = state;
				ballPosX[k] = paddleX * xScale;
				ballPosY[k] = (PADDLE_Y - 5) * yScale;
				aimBall(k, aiming() ? aim : random() % 61 - 30, v);
				for (int i = 0; i < 6; i++) {
					GameScreen.ballXs[k][i] = 0;
				}
				return true;
			}
		}
		return false;
	}

	public static final boolean launchBall() {
		return launch(1, BALL_SPEED);
	}

	public static final boolean ballReady() {
		return dialog == null;
	}

	// Paddle 1 charges with the third control and sends a fire ball on release; paddle 2 turns
	// its aim with it. Fire shoots the cannons.
	public static final void movePaddle(boolean left, boolean right, boolean third, boolean fire) {
		int dx = (right ? 5 : 0) - (left ? 5 : 0);
		altBallMode = third && GameScreen.activePaddle == 2;
		if (altBallMode) {
			// The aim turns 5 degrees a frame within -60..60 while the paddle stands.
			aim = Math.max(-60, Math.min(60, aim + dx));
		} else {
			int half = paddleWidth() / 2;
			// Keeps the whole paddle inside the field.
			paddleX = Math.max(half, Math.min(fieldWidth / xScale - half, paddleX + dx));
		}
		if (GameScreen.activePaddle == 1) {
			if (third) {
				// Charge rises 30 a frame to 1000, so it is full in 34 frames; from 850 the paddle
				// shakes.
				chargeLevel = Math.min(1000, chargeLevel + 30);
				shakeTimer = chargeLevel >= 850 ? 1 : 0;
			} else if (chargeLevel > 0) {
				// A release at 50 or below fires nothing. The fire ball's speed is 40 below 400,
				// 50 below 850, else 60, and it costs a ball only when launched.
				if (chargeLevel > 50 && GameScreen.ballsLeft > 0 && launch(2, BALL_SPEED * (chargeLevel < 400 ? 4 : chargeLevel < 850 ? 5 : 6) / 3)) {
					GameScreen.ballsLeft--;
				}
				chargeLevel = 0;
				shakeTimer = 0;
			}
		}
		// Fire is ignored for 8 frames after a shot. A shot takes two free bullet slots, one at
		// each end of the paddle.
		if (gunDelay > 0) {
			gunDelay--;
		} else if (fire && powerUps[4]) {
			int half = paddleWidth() / 2;
			for (int k = 0, shot = 0; k < 10 && shot < 2; k++) {
				if (bulletXs[k] == 0) {
					bulletXs[k] = (paddleX + (shot == 0 ? -half : half)) * xScale;
					bulletYs[k] = PADDLE_Y * yScale;
					shot++;
				}
			}
			GameScreen.hitFlags = 3;
			gunDelay = 8;
		}
	}

	// drawGame reverses both speed components after a hit, so the new direction is stored
	// reversed here: by the aim where there is one, else by where the ball meets the paddle.
	public static final boolean checkPaddleHit(int x, int y, boolean fireBall) {
		int w = paddleWidth();
		int left = 9 + paddleX - w / 2;
		int top = 24 + PADDLE_Y;
		if (x + 9 <= left || x >= left + w || y + 9 < top || y > top + 4) {
			return false;
		}
		for (int k = 0; k < 9; k++) {
			// The ball is told apart by its sprite's exact top-left pixel: the field origin 9, 24,
			// plus its centre in pixels, minus 4. Only balls moving down can be turned.
			if (ballStates[k] != 0 && ballSpeedY[k] > 0 && 9 + ballPosX[k] / xScale - 4 == x && 24 + ballPosY[k] / yScale - 4 == y) {
				double vx = ballSpeedX[k] * 10.0 / xScale;
				double vy = ballSpeedY[k] * 10.0 / yScale;
				// The speed's length is taken back to tenths of a pixel, so the bounce keeps the
				// ball's speed. Off-centre hits tilt it: with w 30 and the ball's middle at the
				// paddle's right end, 15 * 60 / 19 gives 47 degrees.
				aimBall(k, aiming() ? aim : (x + 4 - left - w / 2) * 60 / (w / 2 + 4), (int) Math.sqrt(vx * vx + vy * vy));
				ballSpeedX[k] = -ballSpeedX[k];
				ballSpeedY[k] = -ballSpeedY[k];
				hitX = x + 4;
				hitY = y + 8;
				GameScreen.paddleShaken = true;
				return true;
			}
		}
		return false;
	}

	private static int cellAt(int x, int y) {
		// the cells start a pixel into the field
		x -= xScale;
		y -= yScale;
		// x and y are in units. A cell is 14 pixels wide and 11 high, its index is row * 11 +
		// column, and -1 means outside the 14 rows.
		if (x < 0 || y < 0 || x >= 11 * cellSize || y >= 14 * cellSize) {
			return -1;
		}
		return y / cellSize * 11 + x / cellSize;
	}

	// A fire ball goes through what it breaks; everything else turns the ball back.
	private static boolean bounces(int k, int i) {
		if (i < 0 || cells[0][i] == 0) {
			return false;
		}
		// The test itself breaks the block through hitCell; only layer 0 is ever hit.
		boolean solid = isIndestructible(cells[0][i] & 0x1F);
		hitCell(k, i);
		return ballStates[k] != 2 || solid;
	}

	public static final void updateGame() {
		// Power 13 makes the balls half as fast again and power 18 two thirds as fast; with both,
		// f is speed itself. A ball moves its speed * f / 1000 units a frame.
		int f = speed * (powerUps[13] ? 3 : 2) / (powerUps[18] ? 3 : 2);
		for (int k = 0; k < 9; k++) {
			if (ballStates[k] == 0) {
				continue;
			}
			int rx = 4 * xScale;
			int ry = 4 * yScale;
			int x = ballPosX[k] + ballSpeedX[k] * f / 1000;
			int y = ballPosY[k] + ballSpeedY[k] * f / 1000;
			// The x move is tested with the old y and undone on a bounce before y is tested, so
			// each component turns back only for what it meets.
			if (x < rx || x > fieldWidth - rx || bounces(k, cellAt(x + (ballSpeedX[k] > 0 ? rx : -rx), ballPosY[k]))) {
				ballSpeedX[k] = -ballSpeedX[k];
				x = ballPosX[k];
			}
			// There is no bottom wall; below fieldHeight the ball is lost further down.
			if (y < ry || bounces(k, cellAt(x, y + (ballSpeedY[k] > 0 ? ry : -ry)))) {
				ballSpeedY[k] = -ballSpeedY[k];
				y = ballPosY[k];
			}
			ballPosX[k] = x;
			ballPosY[k] = y;
			// Power 8 has no timer; it lasts until it turns a ball back.
			if (powerUps[8] && ballSpeedY[k] > 0 && y > (PADDLE_Y + 5) * yScale) {
				// the line at the paddle turns one ball back, then it is gone
				ballSpeedY[k] = -ballSpeedY[k];
				powerUps[8] = false;
			} else if (y > fieldHeight) {
				ballStates[k] = 0;
				GameScreen.nextSpawnTime = now();
				SoundManager.requestPlay(0, 1);
			}
		}
		for (int k = 0; k < 10; k++) {
			// bulletXs 0 marks a free slot. A bullet climbs 8 pixels a frame and goes at the first
			// block or above the top.
			if (bulletXs[k] > 0) {
				bulletYs[k] -= 8 * yScale;
				int i = cellAt(bulletXs[k], bulletYs[k]);
				if (i >= 0 && cells[0][i] != 0) {
					hitCell(-1, i);
					bulletXs[k] = 0;
				} else if (bulletYs[k] < 0) {
					bulletXs[k] = 0;
				}
			}
		}
		if (isLevelCleared()) {
			// the balls in play leave the cleared board and count among the balls left
			for (int k = 0; k < 9; k++) {
				if (ballStates[k] != 0) {
					ballStates[k] = 0;
					GameScreen.ballsLeft++;
				}
			}
		}
		for (int p = 0; p < 20; p++) {
			// Timers count frames: 500 frames at 40 ms is 20 s. Powers set without power() never
			// run out here.
			if (powerTimers[p] > 0 && --powerTimers[p] == 0) {
				powerUps[p] = false;
			}
		}
		// A hint comes 20 s of game time after the last hit.
		if (hintsEnabled && idleDeadline < now()) {
			hintActive = true;
		}
	}

	// source: the ball's index, -1 for a bullet, -2 for the knock-out of the last bricks
	public static final void hitCell(int source, int index) {
		int cell = cells[0][index];
		// A point near the cell's middle in screen pixels: index 12 (row 1, column 1) gives 9 + 14
		// + 8 = 31 and 24 + 11 + 6 = 41.
		int x = 9 + index % 11 * 14 + 8;
		int y = 24 + index / 11 * 11 + 6;
		idleDeadline = now() + 20000;
		hintActive = false;
		if (isIndestructible(cell & 0x1F)) {
			GameScreen.addHitEffect(x, y);
			return;
		}
		// Bit 0x4000 marks a cracked hard block. The first hit on type 7 sets it for 5 points, and
		// the second removes the block.
		if ((cell & 0x1F) == 7 && (cell & 0x4000) == 0) {
			// a hard block cracks first
			cells[0][index] |= 0x4000;
			GameScreen.addHitEffect(x, y);
			GameScreen.bonus += 5;
		} else {
			// the blocks stacked on it come down a layer
			for (int f = 0; f < 3; f++) {
				cells[f][index] = cells[f + 1][index];
			}
			cells[3][index] = 0;
			GameScreen.bonus += 10;
			GameScreen.addPopup("10", x - 7, y - 5);
			GameScreen.addCellExplosion(index);
			// A gem block always drops a gem (type 0); any other block drops one of types 1..10
			// one time in six.
			if ((cell & 0x20) != 0) {
				drop(0, x - 9, y - 24);
			} else if (random() % 6 == 0) {
				drop(1 + random() % 10, x - 9, y - 24);
			}
		}
		dirtyColumns[index % 11] = true;
		GameScreen.comboCount++;
		comboFrames = 12;
	}

	// a falling bonus: its type + 1, x << 8 and y << 16, in field pixels
	private static void drop(int type, int x, int y) {
		for (int i = 0; i < bonusSlots.length; i++) {
			if (bonusSlots[i] == 0) {
				// The type + 1 keeps 0 for a free slot. x must stay below 256 to fit its byte, and
				// y keeps its sign through >> 16. With every slot taken the bonus is lost.
				bonusSlots[i] = type + 1 | x << 8 | y << 16;
				return;
			}
		}
	}

	private static void power(int p, int frames) {
		powerUps[p] = true;
		powerTimers[p] = frames;
	}

	private static void collect(int type) {
		GameScreen.bonus += 50;
		GameScreen.addPopup("50", 9 + paddleX - 7, 24 + PADDLE_Y - 20);
		if (type > 0) {
			extraCount++;
		}
		switch (type) {
		case 0:
			GameScreen.displayGems++;
			// Only the third gem plays the sound, not any later one.
			if (++bonusCount == 3) {
				SoundManager.requestPlay(5, 1);
			}
			break;
		case 1:
			// The two sizes exclude each other; collecting one again restarts its 500 frames.
			powerUps[16] = false;
			power(6, 500);
			break;
		case 2:
			powerUps[6] = false;
			power(16, 500);
			break;
		case 3:
			for (int k = 0; k < 9; k++) {
				if (ballStates[k] != 0) {
					ballStates[k] = 2;
				}
			}
			break;
		case 4:
			powerUps[8] = true;
			break;
		case 5:
			power(4, 500);
			break;
		case 6:
			power(13, 300);
			break;
		case 7:
			power(18, 300);
			break;
		case 8:
			launchBall();
			// Each launch may fail when all nine slots are taken.
			launchBall();
			break;
		case 9:
			GameScreen.timerRunning = true;
			GameScreen.secondTimer = 25;
			GameScreen.bonusTime = 5;
			break;
		default:
			power(3, 500);
		}
	}

	// the falling bonuses: drawn, moved and caught by the paddle
	public static final void updateBonuses() {
		int w = paddleWidth();
		for (int i = 0; i < bonusSlots.length; i++) {
			int slot = bonusSlots[i];
			if (slot != 0) {
				int type = (slot & 0xFF) - 1;
				int x = slot >> 8 & 0xFF;
				// A bonus falls 2 pixels a frame and stands still during a transition.
				int y = (slot >> 16) + (GameScreen.transitioning ? 0 : 2);
				Image icon = hudIcons[type];
				drawSprite(icon, 9 + x - icon.getWidth() / 2, 24 + y);
				// Caught while its icon overlaps the band from PADDLE_Y to 8 below, and its middle
				// is closer to the paddle's than half their widths together.
				if (y + icon.getHeight() >= PADDLE_Y && y <= PADDLE_Y + 8 && Math.abs(x - paddleX) < (w + icon.getWidth()) / 2) {
					collect(type);
					slot = 0;
				} else {
					// Dropped once it is below the field's height in pixels.
					slot = y > fieldHeight / yScale ? 0 : type + 1 | x << 8 | y << 16;
				}
				bonusSlots[i] = slot;
			}
		}
	}

	// quick hits in a row: three or more give points once the row ends
	public static final int updateCombo() {
		// The row ends 12 frames after the last hit; four hits in it give 40 points.
		if (comboFrames > 0 && !GameScreen.transitioning && --comboFrames == 0) {
			if (GameScreen.comboCount >= 3) {
				int points = GameScreen.comboCount * 10;
				GameScreen.bonus += points;
				GameScreen.addPopup("" + points, 9 + paddleX - 7, 24 + PADDLE_Y - 30);
			}
			GameScreen.comboCount = 0;
		}
		return comboFrames;
	}

	public static final void drawAim() {
		drawAimLine(0x808080);
	}

	public static final void drawAimActive() {
		drawAimLine(0xFFFF00);
	}

	private static void drawAimLine(int colour) {
		double a = Math.toRadians(aim);
		int x = 9 + paddleX;
		int y = 24 + PADDLE_Y;
		graphics.setColor(colour);
		graphics.drawLine(x, y, x + (int) (30 * Math.sin(a)), y - (int) (30 * Math.cos(a)));
	}
}
