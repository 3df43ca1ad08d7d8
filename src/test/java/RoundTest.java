import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.game.Layer;

import org.junit.Test;

/**
 * Whole rounds at the fastest level through the canvas of the run's screen size, and what the
 * results lead to: name entry and the high-score tables in the record store.
 */
public class RoundTest {

    static final Phone.Player ON_TIME = arrows -> {
        List<Integer> keys = new ArrayList<Integer>();
        for (Layer arrow : arrows) {
            if (Phone.nextDistance(arrow) == 0) {
                keys.add(Phone.laneKey(arrow));
            }
        }
        int[] codes = new int[keys.size()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = keys.get(i);
        }
        return codes;
    };

    @Test
    public void everyKeyOnTimeScoresAllPerfectAndTheNameGoesInBothTables() throws Exception {
        Phone.clearRecordStores();
        Phone.toMainMenu();
        Phone.startRoundAtLevel(5);
        Phone.play(ON_TIME, () -> Phone.state() == 20);
        assertEquals(21, Phone.state());
        assertEquals(100, Phone.game("getPerfects"));
        assertEquals(0, Phone.game("getMisses"));
        assertEquals(100, Phone.game("getMaxCombo"));
        assertEquals(Phone.game(Phone.MAX_SCORE), Phone.game("getScore"));

        // CONTINUE: the score enters the empty table, so the name is asked.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(12, Phone.state());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals("NEXT with no letter does nothing", 12, Phone.state());
        // Multi-tap: 2 four times within a second gives A, B, C, then the digit itself.
        Phone.keys('2', '2', '2', '2');
        Thread.sleep(1100);
        // After the window a new letter starts; 9 has four letters before its digit.
        Phone.keys('9', '9', '1');
        assertEquals("2X-   ", new String((char[]) Phone.get(Phone.NAME)));
        Phone.key(Phone.SOFT_LEFT);
        assertEquals("CLEAR deletes", "2X    ", new String((char[]) Phone.get(Phone.NAME)));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(6, Phone.state());
        int maxScore = Phone.game(Phone.MAX_SCORE);
        assertEquals(maxScore, ((int[]) Phone.get(Phone.SCORES))[0]);
        assertEquals(100, ((int[]) Phone.get(Phone.COMBOS))[0]);

        // The tables are read back from the record store by the next start.
        Phone.start();
        assertEquals(maxScore, ((int[]) Phone.get(Phone.SCORES))[0]);
        assertEquals("2X    ", ((String[]) Phone.get(Phone.SCORE_NAMES))[0]);
        assertEquals(100, ((int[]) Phone.get(Phone.COMBOS))[0]);
        assertEquals("2X    ", ((String[]) Phone.get(Phone.COMBO_NAMES))[0]);
    }

    @Test
    public void noKeyMissesEveryArrowAndGoesStraightToHighScores() throws Exception {
        Phone.clearRecordStores();
        int[] stored = Phone.LARGE ? new int[] {300, 900, 500, 700, 100} : new int[] {300, 900, 500};
        Phone.writeTable("HighScoreSnake", stored, "OLD");
        Phone.writeTable("HighCombosSnake", stored, "OLD");
        Phone.toMainMenu();
        int[] sorted = Phone.LARGE ? new int[] {900, 700, 500, 300, 100} : new int[] {900, 500, 300};
        assertArrayEquals(sorted, (int[]) Phone.get(Phone.SCORES));
        Phone.startRoundAtLevel(5);
        Phone.play(arrows -> new int[0], () -> Phone.state() == 20);
        assertEquals(21, Phone.state());
        assertEquals(100, Phone.game("getMisses"));
        assertEquals(0, Phone.game("getScore"));
        assertEquals(0, Phone.game("getMaxCombo"));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(6, Phone.state());
        assertArrayEquals(sorted, (int[]) Phone.get(Phone.COMBOS));
    }
}
