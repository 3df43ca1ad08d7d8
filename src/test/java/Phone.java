import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs GameMidlet in MicroEmulator without a window, as org.microemu.app.Headless does, on the
 * screen size of the test run (system property screen), with a record store in memory. Keys go in
 * through the MIDlet's DisplayAccess, the way the emulator's keypad gives them.
 */
final class Phone {

    static final boolean LARGE = !"128x160".equals(System.getProperty("screen"));
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** The two canvases keep the same things under other names: 176x220 name, 128x160 name. */
    static final String STATE = n("state", "screenState"), ITEM = n("menuItem", "menuCursor"),
            SOUND = n("snd", "soundSetting"), VOLUME = n("volume", "soundLevel"), GAME = n("game", "scoreTracker"),
            FRAME = n("frame", "frameCount"), NAME = n("name", "nameBuffer"),
            SCORES = n("highScore", "highScores"), SCORE_NAMES = n("highScoreName", "scoreNames"),
            COMBOS = n("highCombos", "comboScores"), COMBO_NAMES = n("highCombosName", "comboNames"),
            SHOW_SCORES = n("showScores", "showingScores"), SHOW_COMBOS = n("showCombos", "showingCombos"),
            MAX_SCORE = "getMaxScore", PLAYED = "getPlayedNotes";

    private static Common emulator;
    static MIDlet midlet;
    static Object canvas;
    private static Thread tickThread;

    static String n(String large, String small) {
        return LARGE ? large : small;
    }

    /** Sets up the emulator once; its record store stays for every MIDlet started after. */
    static void boot() throws Exception {
        if (emulator == null) {
            emulator = (Common) field(new Headless(), "emulator");
            List params = new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--appclassloader", "system"}));
            if (!LARGE) {
                params.addAll(Arrays.asList(new String[] {"--resizableDevice", "128", "160"}));
            }
            params.add("GameMidlet");
            emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                    J2SEDevice.class);
        }
    }

    static void clearRecordStores() throws Exception {
        boot();
        ((MemoryRecordStoreManager) emulator.getRecordStoreManager()).deleteStores();
    }

    /** Starts GameMidlet anew, the one before stopped as EXIT stops it, and waits for its canvas. */
    static void start() throws Exception {
        boot();
        if (midlet != null && !destroyed()) {
            set("running", Boolean.FALSE);
            waitFor("the MIDlet before destroyed", 3000, () -> destroyed());
            waitFor("the launcher after it", 3000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        }
        tickThread = null;
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = field(midlet, "canvas");
        waitFor("the canvas shown", 3000, () -> Display.getDisplay(midlet).getCurrent() == canvas);
    }

    /** A new MIDlet through the sound question (YES) and the splash, on the main menu. */
    static void toMainMenu() throws Exception {
        start();
        key(SOFT_LEFT);
        waitFor("the main menu", 6000, () -> state() == 0);
    }

    /** The running MIDlet's main menu with the cursor on GAME where it stands there, else a new one. */
    static void mainMenu() throws Exception {
        if (midlet == null || destroyed() || state() != 0) {
            toMainMenu();
        }
        while (getInt(ITEM) != 0) {
            key(UP);
        }
    }

    /** Sets the level in GAME OPTIONS, then starts a round with GAME. */
    static void startRoundAtLevel(int level) throws Exception {
        keys(DOWN, FIRE);
        while (getInt(ITEM) != level - 1) {
            key(DOWN);
        }
        keys(SOFT_RIGHT, FIRE);
        waitFor("play", 1000, () -> state() == 20);
    }

    static boolean destroyed() throws Exception {
        return ((Boolean) field(midlet, MIDlet.class, "destroyed")).booleanValue();
    }

    /**
     * Press and release as the keypad does, then wait until the canvas has taken the key on a
     * tick and the tick has ended.
     */
    static void key(int code) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        final boolean[] delivered = new boolean[1];
        Display.getDisplay(midlet).callSerially(() -> delivered[0] = true);
        waitFor("the key delivered", 2000, () -> delivered[0]);
        waitFor("the key taken", 2000, () -> !((Boolean) get("keyPending")).booleanValue());
        Thread.sleep(60);
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    static int state() throws Exception {
        return getInt(STATE);
    }

    static int getInt(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    static Object get(String name) throws Exception {
        return field(canvas, name);
    }

    static void set(String name, Object value) throws Exception {
        Field f = find(canvas.getClass(), name);
        f.set(canvas, value);
    }

    /** A value of the round logic, through its own getter, e.g. "getScore". */
    static int game(String getter) throws Exception {
        Object game = get(GAME);
        Method m = game.getClass().getMethod(getter);
        return ((Integer) m.invoke(game)).intValue();
    }

    static int gameConstant(String name) throws Exception {
        return ((Integer) field(get(GAME), name)).intValue();
    }

    static Object field(Object o, String name) throws Exception {
        return field(o, o.getClass(), name);
    }

    static Object field(Object o, Class c, String name) throws Exception {
        return find(c, name).get(o);
    }

    private static Field find(Class c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** Writes a high-score table as the canvases do: an int score, then a UTF name. */
    static void writeTable(String store, int[] scores, String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        for (int score : scores) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(score);
            out.writeUTF(name);
            out.close();
            rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        }
        rs.closeRecordStore();
    }

    /** What a player does on one tick of play: the key codes to press, given the arrows. */
    interface Player {
        int[] keys(List<Layer> arrows) throws Exception;
    }

    /** The arrows on screen: the visible sprites in the canvas's LayerManager. */
    static List<Layer> arrows() throws Exception {
        List<Layer> arrows = new ArrayList<Layer>();
        LayerManager layers = (LayerManager) get(n("lmgr", "layerManager"));
        for (int i = 0; i < layers.getSize(); i++) {
            if (layers.getLayerAt(i).isVisible()) {
                arrows.add(layers.getLayerAt(i));
            }
        }
        return arrows;
    }

    /** Arrow y less the target row, as it will be after the next tick's move. */
    static int nextDistance(Layer arrow) throws Exception {
        return arrow.getY() - gameConstant("speed") - gameConstant("targetY");
    }

    static int laneKey(Layer arrow) throws Exception {
        int lane = (arrow.getX() - gameConstant("laneLeft")) / gameConstant("laneStep");
        return new int[] {LEFT, DOWN, UP, RIGHT}[lane];
    }

    /**
     * Plays ticks while the check holds. On each tick the canvas is held at getKeyStates, where
     * the arrows stand still, and the keys the player chooses are pressed and released then, so
     * that tick's update reads them.
     */
    static void play(Player player, Check whilePlaying) throws Exception {
        int handled = -1;
        long end = System.currentTimeMillis() + 120000;
        while (whilePlaying.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("round did not end");
            }
            boolean handledTick = false;
            synchronized (canvas) {
                long wait = System.currentTimeMillis() + 100;
                while (!handledTick && System.currentTimeMillis() < wait) {
                    if (!atKeyStates()) {
                        Thread.sleep(1);
                        continue;
                    }
                    handledTick = true;
                    if (getInt(FRAME) != handled) {
                        handled = getInt(FRAME);
                        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
                        for (int code : player.keys(arrows())) {
                            display.keyPressed(code);
                            display.keyReleased(code);
                        }
                    }
                }
            }
            // let the tick go on past getKeyStates
            Thread.sleep(2);
        }
    }

    /** Whether the game loop's thread waits for the canvas's lock in getKeyStates. */
    private static boolean atKeyStates() {
        if (tickThread == null) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (stoppedInKeyStates(t)) {
                    tickThread = t;
                }
            }
        }
        return tickThread != null && stoppedInKeyStates(tickThread);
    }

    private static boolean stoppedInKeyStates(Thread t) {
        StackTraceElement[] stack = t.getStackTrace();
        return t.getState() == Thread.State.BLOCKED && stack.length > 1
                && stack[0].getMethodName().equals("getKeyStates") && stack[1].getMethodName().equals("run")
                && stack[1].getClassName().equals(canvas.getClass().getName());
    }
}
