/*
 * Drives the MIDlet on the emulator through the Phone helper: each test first calls
 * Phone.mainMenu(), sends key codes, then checks the screen state code and fields that Phone reads
 * by name. State codes seen here: 0 main menu, 1 pause menu, 2 sounds, 3 language, 5 game options,
 * 6 high scores, 10 help, 20 play, 22 quit prompt, 23 exit prompt and 30 the prompt shown after
 * the canvas was hidden outside play. Back and NO leave the main menu cursor on item 0, so later
 * key counts start from GAME.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The menus and screens of the canvas of the run's screen size, keys given as the emulator gives
 * them.
 */
public class ScreensTest {

    /**
     * The main menu has seven rows, 0 GAME to 6 EXIT, and moving past either end wraps around.
     */
    @Test
    public void mainMenuWrapsAndSelectOpensTheItem() throws Exception {
        Phone.mainMenu();
        Phone.key(Phone.UP);
        assertEquals("UP on GAME wraps to EXIT", 6, Phone.getInt(Phone.ITEM));
        Phone.key(Phone.DOWN);
        assertEquals("DOWN on EXIT wraps to GAME", 0, Phone.getInt(Phone.ITEM));
        // From item 0, one DOWN reaches item 1, and SOFT_LEFT opens it just as FIRE does.
        Phone.keys(Phone.DOWN, Phone.SOFT_LEFT);
        assertEquals("GAME OPTIONS", 5, Phone.state());
        Phone.key(Phone.SOFT_RIGHT);

        // LANGUAGE, then the same rows in simplified Chinese.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // Four DOWNs from item 0 land on item 4.
        assertEquals("LANGUAGE", 3, Phone.state());
        assertEquals("opens on the current language", 2, Phone.getInt(Phone.ITEM));
        Phone.keys(Phone.UP, Phone.SOFT_RIGHT);
        String language = Phone.n("language", "languageIndex");
        assertEquals(1, Phone.getInt(language));
        // Five DOWNs from item 0 land on item 5, HELP, which the help test also reaches with two
        // UPs.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("HELP", 10, Phone.state());
        Phone.keys(Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE);
        assertEquals("EXIT asks", 23, Phone.state());
        // After NO the cursor is back on 0, and three UPs (6, 5, 4) reopen LANGUAGE on item 1;
        // DOWN then brings the language back to 2.
        Phone.keys(Phone.SOFT_RIGHT, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(3, Phone.state());
        Phone.keys(Phone.DOWN, Phone.SOFT_RIGHT);
        assertEquals(2, Phone.getInt(language));
        assertEquals(0, Phone.state());
    }

    /**
     * The level is the game options item plus one, so item 2 gives level 3, and the screen reopens
     * on that item.
     */
    @Test
    public void gameOptionsSetTheLevelThatTheNextRoundPlays() throws Exception {
        Phone.mainMenu();
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(5, Phone.state());
        assertEquals("opens on the current level", Phone.getInt("level") - 1, Phone.getInt(Phone.ITEM));
        while (Phone.getInt(Phone.ITEM) != 2) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.state());
        assertEquals(3, Phone.getInt("level"));
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(2, Phone.getInt(Phone.ITEM));
        Phone.key(Phone.SOFT_RIGHT);

        // Level 3: 5 px a tick and 6 ticks between arrows on 176x220, 4 px and 9 ticks on 128x160.
        Phone.key(Phone.FIRE);
        // FIRE on item 0 starts a round of the level just chosen.
        assertEquals(20, Phone.state());
        final Map<Layer, int[]> seen = new HashMap<Layer, int[]>();
        final int[] step = new int[1];
        final int[] gap = new int[1];
        // The first callback measures each tick it sees; play keeps going while the second one is
        // true, that is, until both a speed and a gap have been measured.
        Phone.play(arrows -> {
            int frame = Phone.getInt(Phone.FRAME);
            for (Layer arrow : arrows) {
                int[] before = seen.put(arrow, new int[] {frame, arrow.getY()});
                if (before != null && frame > before[0]) {
                    // Arrows rise, so y shrinks: at y 200 on frame 10 and y 190 on frame 12 the
                    // step is (200 - 190) / 2 = 5 px a tick.
                    step[0] = (before[1] - arrow.getY()) / (frame - before[0]);
                }
            }
            if (arrows.size() == 2) {
                // Two arrows on screen are one spawn interval apart, so the gap is step times
                // ticks between arrows, 5 * 6 = 30 px on the large screen.
                gap[0] = Math.abs(arrows.get(0).getY() - arrows.get(1).getY());
            }
            return new int[0];
        }, () -> step[0] == 0 || gap[0] == 0);
        assertEquals(Phone.LARGE ? 5 : 4, step[0]);
        assertEquals(Phone.LARGE ? 5 * 6 : 4 * 9, gap[0]);
    }

    /**
     * High scores show one table at a time; back clears the combos flag as well.
     */
    @Test
    public void highScoresShowEachTableAndBackReturnsToTheMainMenu() throws Exception {
        Phone.mainMenu();
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(6, Phone.state());
        Phone.key(Phone.SOFT_LEFT);
        // SOFT_LEFT on item 0 shows the scores table alone; item 1 shows the combos table alone.
        assertTrue((Boolean) Phone.get(Phone.SHOW_SCORES));
        assertFalse((Boolean) Phone.get(Phone.SHOW_COMBOS));
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertFalse((Boolean) Phone.get(Phone.SHOW_SCORES));
        assertTrue((Boolean) Phone.get(Phone.SHOW_COMBOS));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.state());
        assertFalse((Boolean) Phone.get(Phone.SHOW_COMBOS));
    }

    /**
     * Each sounds row sets sound and volume to its own index at once, with no select needed.
     */
    @Test
    public void soundsTakeEffectAsTheCursorMovesAndBackReturnsWhereTheyOpened() throws Exception {
        Phone.mainMenu();
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(2, Phone.state());
        while (Phone.getInt(Phone.ITEM) != 0) {
            Phone.key(Phone.UP);
        }
        assertEquals("OFF", 0, Phone.getInt(Phone.SOUND));
        // Item 1 gives sound 1 and volume 1, up to item 3 giving 3 and 3.
        for (int item = 1; item <= 3; item++) {
            Phone.key(Phone.DOWN);
            assertEquals(item, Phone.getInt(Phone.SOUND));
            assertEquals(item, Phone.getInt(Phone.VOLUME));
        }
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.state());

        // From the pause menu BACK goes back to the pause menu.
        Phone.keys(Phone.FIRE, Phone.SOFT_RIGHT);
        // FIRE starts a round from main menu item 0, and SOFT_RIGHT during play opens the pause
        // menu, whose item 1 is sounds.
        assertEquals(1, Phone.state());
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(2, Phone.state());
        // The volume was left at 3 above, so the screen opens on row 3, and UP lowers the volume
        // to 2 right away.
        assertEquals("opens on the current volume", 3, Phone.getInt(Phone.ITEM));
        Phone.key(Phone.UP);
        assertEquals(2, Phone.getInt(Phone.VOLUME));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.state());
    }

    /**
     * The scroll offset stays between 0 and lineCount minus visibleLines.
     */
    @Test
    public void helpScrollsWithinItsLines() throws Exception {
        Phone.mainMenu();
        Phone.keys(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(10, Phone.state());
        // With 20 lines and 8 visible, hidden is 12, the largest offset.
        int hidden = Phone.getInt("lineCount") - Phone.getInt("visibleLines");
        assertTrue("the help text is longer than the screen", hidden > 0);
        Phone.key(Phone.UP);
        assertEquals(0, Phone.getInt("scrollOffset"));
        // This makes hidden + 1 DOWN presses, so the last one tries to go past the end and must be
        // clamped.
        for (int i = 0; i <= hidden; i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals("stops at the last line", hidden, Phone.getInt("scrollOffset"));
        Phone.key(Phone.UP);
        assertEquals(hidden - 1, Phone.getInt("scrollOffset"));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.state());
    }

    @Test
    public void pauseResumesTheSameRoundOrQuitsAfterAsking() throws Exception {
        Phone.mainMenu();
        int start = Phone.getInt(Phone.FRAME);
        Phone.key(Phone.FIRE);
        Phone.waitFor("ten ticks of play", 3000, () -> Phone.getInt(Phone.FRAME) > start + 10);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.state());
        Layer first = Phone.arrows().get(0);
        int y = first.getY();
        int frame = Phone.getInt(Phone.FRAME);
        // While paused, the arrow's y must stay as it was over this wait.
        Thread.sleep(200);
        assertEquals("paused", y, first.getY());
        Phone.key(Phone.SOFT_LEFT);
        assertEquals("RESUME", 20, Phone.state());
        Phone.waitFor("the round going on", 3000, () -> Phone.getInt(Phone.FRAME) > frame + 3);
        assertTrue("the same arrow rises on", first.isVisible() && first.getY() < y);

        // Pause menu item 2 is QUIT; after NO the cursor starts again from item 0, so the second
        // run also needs two DOWNs.
        Phone.keys(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT);
        assertEquals("QUIT asks", 22, Phone.state());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals("NO", 1, Phone.state());
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        assertEquals("YES", 0, Phone.state());
    }

    /**
     * YES on the exit prompt ends the game loop and destroys the MIDlet, after which the emulator
     * shows another MIDlet.
     */
    @Test
    public void exitAsksThenStopsTheLoopAndDestroysTheMidlet() throws Exception {
        Phone.mainMenu();
        Phone.keys(Phone.UP, Phone.FIRE);
        assertEquals(23, Phone.state());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals("NO", 0, Phone.state());
        Phone.keys(Phone.UP, Phone.FIRE, Phone.SOFT_LEFT);
        Phone.waitFor("the MIDlet destroyed", 2000, () -> Phone.destroyed());
        assertFalse((Boolean) Phone.get("running"));
        Phone.waitFor("the launcher", 2000, () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);

        // No tick runs any more: a key left pending for the loop is never taken.
        Thread.sleep(150);
        // Setting running back to true and leaving a key pending would let a live loop take the
        // key; keyPending still true after 300 ms shows that no tick ran.
        Phone.set("running", Boolean.TRUE);
        Phone.set(Phone.n("lastKey", "lastKeyCode"), Integer.valueOf(Phone.SOFT_LEFT));
        Phone.set("keyPending", Boolean.TRUE);
        Thread.sleep(300);
        assertTrue((Boolean) Phone.get("keyPending"));
    }

    /**
     * Showing another Displayable on the same Display hides the game canvas.
     */
    @Test
    public void hiddenInPlayPausesAndHiddenElsewhereAsksForSelect() throws Exception {
        Phone.mainMenu();
        final Display display = Display.getDisplay(Phone.midlet);
        Canvas other = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        Phone.key(Phone.FIRE);
        assertEquals(20, Phone.state());
        display.setCurrent(other);
        Phone.waitFor("hidden", 2000, () -> Phone.state() != 20);
        assertEquals("pause menu", 1, Phone.state());
        // Calling startApp again, as the emulator does on resume, must show the canvas again and
        // keep the pause menu.
        MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
        Phone.waitFor("the canvas again", 2000, () -> display.getCurrent() == Phone.canvas);
        assertEquals(1, Phone.state());

        // YES on the quit prompt returns to the main menu, and DOWN leaves its cursor on item 1
        // before the canvas is hidden.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT, Phone.SOFT_LEFT, Phone.DOWN);
        assertEquals(0, Phone.state());
        display.setCurrent(other);
        Phone.waitFor("hidden", 2000, () -> Phone.state() == 30);
        MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
        Phone.waitFor("the canvas again", 2000, () -> display.getCurrent() == Phone.canvas);
        assertEquals(30, Phone.state());
        // SOFT_LEFT closes the prompt and returns to the main menu with the cursor still on item
        // 1.
        Phone.key(Phone.SOFT_LEFT);
        assertEquals("back where it left", 0, Phone.state());
        assertEquals(1, Phone.getInt(Phone.ITEM));
    }
}
