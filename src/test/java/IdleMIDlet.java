import javax.microedition.midlet.MIDlet;

/** Gives the tests of single rules a started emulator without the game's own loop. */
public class IdleMIDlet extends MIDlet {
	protected void startApp() {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
