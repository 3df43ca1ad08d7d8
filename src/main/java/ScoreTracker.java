import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * The round on the 128x160 screen, the same game as GameLogic on the larger one. Arrows rise in
 * four lanes left of the dancer to a row of targets; the lane's key grades the nearest ungraded
 * arrow by its distance from the target, and an arrow that passes the OKAY window is a MISS.
 */
public final class ScoreTracker {

    public int combo; // hits in a row, 0 after a MISS
    private SnakeCanvas canvas;
    // Lanes left to right: LEFT, DOWN, UP, RIGHT. The arrow art points up and is turned.
    private final static int[] laneKeys = {GameCanvas.LEFT_PRESSED, GameCanvas.DOWN_PRESSED,
        GameCanvas.UP_PRESSED, GameCanvas.RIGHT_PRESSED};
    private final static int[] laneTransforms = {Sprite.TRANS_ROT270, Sprite.TRANS_ROT180,
        Sprite.TRANS_NONE, Sprite.TRANS_ROT90};
    // Lanes start at x 4, 21, 38 and 55, clear of the dancer at x 74.
    private final static int laneLeft = 4;
    private final static int laneStep = 17;
    private final static int targetY = 18;
    private final static int screenHeight = 160;
    // Largest distance from the target for PERFECT, GREAT, GOOD and OKAY, and their points.
    private final static int[] windows = {2, 5, 9, 14};
    private final static int[] points = {100, 70, 40, 10};
    private final static int poolSize = 20;
    private Sprite[] targets;
    private Sprite[] arrows;
    private int[] arrowLane;
    private int noteCount;
    private int speed;
    private int spawnDelay;
    private int spawnTimer;
    private int spawned;
    private int played; // arrows graded so far
    private int score;
    private int maxCombo;
    private int[] grades = new int[5]; // PERFECT, GREAT, GOOD, OKAY, MISS

    public ScoreTracker(SnakeCanvas c) {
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
            canvas.getLayerManager().append(arrows[i]);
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
     * Starts the round: the first arrow comes on the next update.
     */
    public void start() {
        spawnTimer = 0;
    }

    /**
     * The number of arrows in the round.
     */
    public void setNoteCount(int count) {
        noteCount = count;
    }

    public void setSpeed(int pixels) {
        speed = pixels;
    }

    /**
     * Frames between two arrows.
     */
    public void setSpawnDelay(int frames) {
        spawnDelay = frames;
    }

    /**
     * One frame: arrows rise, the next one comes when due, keys grade their lanes, and arrows past
     * the OKAY window become misses.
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
            if (arrows[i].isVisible() && arrows[i].getY() < targetY - windows[3]) {
                arrows[i].setVisible(false);
                played++;
                grades[4]++;
                combo = 0;
            }
        }
    }

    private void spawn() {
        // Starts below the screen a whole number of steps from the target, so the arrow overlaps
        // it exactly on some frame at every speed.
        for (int i = 0; i < poolSize; i++) {
            if (!arrows[i].isVisible()) {
                int lane = SnakeCanvas.randomInt(4);
                int steps = (screenHeight - targetY + speed - 1) / speed;
                arrowLane[i] = lane;
                arrows[i].setTransform(laneTransforms[lane]);
                arrows[i].setPosition(laneLeft + lane * laneStep, targetY + steps * speed);
                arrows[i].setVisible(true);
                spawned++;
                return;
            }
        }
    }

    private void grade(int lane) {
        // The lane's arrow nearest the target; nothing happens without one in the OKAY window.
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
     * Arrows not yet graded.
     */
    public int getRemainingNotes() {
        return noteCount - played;
    }

    /**
     * Arrows graded.
     */
    public int getPlayedNotes() {
        return played;
    }

    public int getScore() {
        return score;
    }

    /**
     * The score with every arrow PERFECT.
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
