/*
 * Runs the MIDlet lifecycle: the first start creates, shows and initializes the game canvas, later
 * starts and every pause stop all sounds, and the Exit command ends the MIDlet only when the game
 * allows it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class PMMIDlet
		extends MIDlet
		implements CommandListener {
	private GameCanvas canvas;

	public final void startApp() {
		if (canvas == null) {
			try {
				canvas = new GameCanvas();
				Display.getDisplay(this).setCurrent(canvas);
				canvas.init(this);
			} catch (IOException ex) {
			}
		} else {
			// Stop requests are only flags; update applies them, so both calls are needed for the
			// sounds to stop now.
			SoundManager.stopAll();
			SoundManager.update();
		}
	}

	public final void pauseApp() {
		GameScreen.skipInput = true;
		SoundManager.stopAll();
		SoundManager.update();
		notifyPaused();
	}


	public final void destroyApp(boolean unconditional) {
	}

	public final void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.EXIT)
			checkExit();
	}


	public final void checkExit() {
		if (canvas != null && GameCanvas.exitAllowed) {
			notifyDestroyed();
		}
	}

}
