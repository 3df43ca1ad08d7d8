import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * The round on the 176x220 screen. Arrows rise in four lanes left of the dancer to a row of target
 * arrows near the top. The lane's key grades the nearest ungraded arrow of that lane by its
 * distance from the target; an arrow that passes the OKAY window unplayed is a MISS.
 */
public final class GameLogic {

	/**
	 * Hits in a row; a MISS sets it back to 0.
	 */
	public int combo;

	private SnakeGameCanvas canvas;

	/**
	 * Lanes from left to right: LEFT, DOWN, UP, RIGHT. The arrow art points up and is turned for
	 * each lane.
	 */
	private final static int[] laneKeys = { GameCanvas.LEFT_PRESSED,
			GameCanvas.DOWN_PRESSED, GameCanvas.UP_PRESSED,
			GameCanvas.RIGHT_PRESSED };

	private final static int[] laneTransforms = { Sprite.TRANS_ROT270,
			Sprite.TRANS_ROT180, Sprite.TRANS_NONE, Sprite.TRANS_ROT90 };

	/**
	 * Lanes start at x 6, 27, 48 and 69, clear of the dancer at x 90.
	 */
	private final static int laneLeft = 6;

	private final static int laneStep = 21;

	private final static int targetY = 24;

	private final static int screenHeight = 220;

	/**
	 * Largest distance from the target in px for PERFECT, GREAT, GOOD and OKAY, and their points.
	 */
	private final static int[] windows = { 2, 5, 9, 14 };

	private final static int[] points = { 100, 70, 40, 10 };

	/**
	 * Enough arrows for the fastest level: 14 px apart over about 220 px.
	 */
	private final static int poolSize = 20;

	private Sprite[] targets;

	private Sprite[] arrows;

	private int[] arrowLane;

	private int noteCount;

	private int speed;

	private int spawnDelay;

	private int spawnTimer;

	private int spawned;

	private int played;

	private int score;

	private int maxCombo;

	/**
	 * PERFECT, GREAT, GOOD, OKAY and MISS counts.
	 */
	private int[] grades = new int[5];

	public GameLogic(SnakeGameCanvas c) {
		canvas = c;
	}

	/**
	 * One-time setup: the target row, and the arrow sprites, hidden, in the canvas's LayerManager.
	 */
	public void init() throws IOException {
		Image targetImage = Image.createImage("/a2.png");
		Image arrowImage = Image.createImage("/a1.png");
		targets = new Sprite[4];
		for (int lane = 0; lane < 4; lane++) {
			targets[lane] = new Sprite(targetImage);
			targets[lane].setTransform(laneTransforms[lane]);
			targets[lane].setPosition(laneLeft + lane * laneStep, targetY);
		}
		arrows = new Sprite[poolSize];
		arrowLane = new int[poolSize];
		for (int i = 0; i < poolSize; i++) {
			arrows[i] = new Sprite(arrowImage);
			arrows[i].setVisible(false);
			canvas.getLayers().append(arrows[i]);
		}
	}

	/**
	 * A fresh round: no arrows on screen, counts, score and combos at 0.
	 */
	public void reset() {
		for (int i = 0; i < poolSize; i++) {
			arrows[i].setVisible(false);
		}
		for (int i = 0; i < grades.length; i++) {
			grades[i] = 0;
		}
		spawned = 0;
		played = 0;
		score = 0;
		combo = 0;
		maxCombo = 0;
	}

	/**
	 * The first arrow comes on the next update.
	 */
	public void start() {
		spawnTimer = 0;
	}

	public void setNoteCount(int count) {
		noteCount = count;
	}

	/**
	 * px an arrow rises each update.
	 */
	public void setSpeed(int pixels) {
		speed = pixels;
	}

	/**
	 * Updates between two arrows.
	 */
	public void setSpawnDelay(int ticks) {
		spawnDelay = ticks;
	}

	/**
	 * One tick: the arrows rise, the next arrow comes when due, the keys that went down grade
	 * their lanes, and arrows past the OKAY window become misses.
	 */
	public void update() {
		for (int i = 0; i < poolSize; i++) {
			if (arrows[i].isVisible()) {
				arrows[i].move(0, -speed);
			}
		}
		if (spawned < noteCount) {
			if (spawnTimer <= 0) {
				spawn();
				spawnTimer = spawnDelay;
			}
			spawnTimer--;
		}
		for (int lane = 0; lane < 4; lane++) {
			if (canvas.isKeyJustPressed(laneKeys[lane])) {
				grade(lane);
			}
		}
		for (int i = 0; i < poolSize; i++) {
			if (arrows[i].isVisible()
					&& arrows[i].getY() < targetY - windows[3]) {
				arrows[i].setVisible(false);
				played++;
				grades[4]++;
				combo = 0;
			}
		}
	}

	/**
	 * An arrow starts below the screen, a whole number of steps from the target, so at every
	 * speed it overlaps the target exactly on some tick.
	 */
	private void spawn() {
		for (int i = 0; i < poolSize; i++) {
			if (!arrows[i].isVisible()) {
				int lane = SnakeGameCanvas.randomInt(4);
				int steps = (screenHeight - targetY + speed - 1) / speed;
				arrowLane[i] = lane;
				arrows[i].setTransform(laneTransforms[lane]);
				arrows[i].setPosition(laneLeft + lane * laneStep, targetY
						+ steps * speed);
				arrows[i].setVisible(true);
				spawned++;
				return;
			}
		}
	}

	/**
	 * Grades the lane's arrow nearest the target; a press with no arrow within the OKAY window
	 * does nothing.
	 */
	private void grade(int lane) {
		int nearest = -1;
		int distance = 0;
		for (int i = 0; i < poolSize; i++) {
			if (arrows[i].isVisible() && arrowLane[i] == lane) {
				int d = Math.abs(arrows[i].getY() - targetY);
				if (nearest == -1 || d < distance) {
					nearest = i;
					distance = d;
				}
			}
		}
		if (nearest == -1) {
			return;
		}
		for (int g = 0; g < windows.length; g++) {
			if (distance <= windows[g]) {
				arrows[nearest].setVisible(false);
				played++;
				grades[g]++;
				score += points[g];
				combo++;
				if (combo > maxCombo) {
					maxCombo = combo;
				}
				return;
			}
		}
	}

	/**
	 * Draws the target row; the canvas paints the arrows after it.
	 */
	public void draw(Graphics g) {
		for (int lane = 0; lane < 4; lane++) {
			targets[lane].paint(g);
		}
	}

	/**
	 * Arrows of the round not yet graded.
	 */
	public int getRemainingNotes() {
		return noteCount - played;
	}

	public int getPlayedNotes() {
		return played;
	}

	public int getScore() {
		return score;
	}

	/**
	 * The score of the round with every arrow PERFECT.
	 */
	public int getMaxScore() {
		return noteCount * points[0];
	}

	public int getMaxCombo() {
		return maxCombo;
	}

	public int getPerfects() {
		return grades[0];
	}

	public int getGreats() {
		return grades[1];
	}

	public int getGoods() {
		return grades[2];
	}

	public int getOkays() {
		return grades[3];
	}

	public int getMisses() {
		return grades[4];
	}
}
