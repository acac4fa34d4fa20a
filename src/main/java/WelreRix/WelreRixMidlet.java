package WelreRix;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Defines the Midlet class for this dice application. This class does no
 * displaying, but simply initializes, and begins the thread to launch the
 * renderer code.
 */
public class WelreRixMidlet extends MIDlet {
	/**
	 * Instance variable to denote whether the application is paused
	 */
	private boolean paused = false;

	/**
	 * Override base method
	 */
	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/**
	 * Override base method
	 */
	protected void pauseApp() {
		// Read only by startApp.
		paused = true;
		notifyPaused();
	}

	/**
	 * Override base method
	 */
	protected void startApp() {
		// Each start builds a new canvas and repaint thread, so the roll and fade begin afresh.
		DiceCanvas canvas = new DiceCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
		// A restart after pauseApp exits the app rather than resuming it.
		if (paused) {
			this.destroyApp(true);
		}
	}
}
