import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game canvas drawn for the phone's full-screen size: SnakeGameCanvas on 176x220 or
 * larger, SnakeCanvas on anything smaller. The canvas is made on the first startApp and shown
 * again on every later one.
 */
public final class GameMidlet extends MIDlet {

	private Canvas canvas;

	protected void startApp() {
		if (canvas == null) {
			// A plain full-screen canvas tells the full-screen size before a game canvas exists.
			Canvas probe = new Canvas() {
				protected void paint(Graphics g) {
				}
			};
			probe.setFullScreenMode(true);
			if (probe.getWidth() >= 176 && probe.getHeight() >= 220) {
				SnakeGameCanvas large = new SnakeGameCanvas(this);
				large.startTimer();
				canvas = large;
			} else {
				SnakeCanvas small = new SnakeCanvas(this);
				small.startGameThread();
				canvas = small;
			}
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	/**
	 * The canvases stop their music and pause a round in hideNotify.
	 */
	protected void pauseApp() {
	}

	/**
	 * Called by the canvases once the player confirms EXIT.
	 */
	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
