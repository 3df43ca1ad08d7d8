import java.util.TimerTask;

/**
 * Runs one tick of the game loop. The tick that finds the canvas stopped destroys the MIDlet, so
 * the task cancels itself after it and the MIDlet is destroyed once.
 */
public final class GameTimerTask extends TimerTask {

	private SnakeGameCanvas canvas;

	private Runnable tick;

	public GameTimerTask(SnakeGameCanvas c, Runnable r) {
		canvas = c;
		tick = r;
	}

	public final void run() {
		boolean wasRunning = canvas.running;
		tick.run();
		if (!wasRunning) {
			cancel();
		}
	}
}
