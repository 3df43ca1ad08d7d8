import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.game.Layer;

import org.junit.Test;

/**
 * The rules of a round, on the 176x220 screen (ScoreTracker on 128x160 keeps the same rules).
 */
public class GameLogicTest {

    /**
     * At level 1 an arrow rises 3 px a tick, so a key can land 15, 12, 9, 6, 3 or 0 px from the
     * target, or past it.
     */
    @Test
    public void distanceFromTheTargetGivesTheGradeAndAMissBreaksTheCombo() throws Exception {
        Phone.mainMenu();
        Phone.startRoundAtLevel(1);
        // Where each arrow, in the order they come, is hit; MISS is never hit, and arrow 8 is
        // first pressed 15 px away, which grades nothing, then on the target.
        final int miss = Integer.MIN_VALUE;
        final int[] plan = {12, 9, 6, 3, 0, -3, -12, miss, 15};
        final List<Layer> order = new ArrayList<Layer>();
        final List<Layer> shown = new ArrayList<Layer>();
        final int[] comboBeforeMiss = new int[1];
        Phone.play(arrows -> {
            List<Integer> keys = new ArrayList<Integer>();
            for (Layer arrow : arrows) {
                if (!shown.contains(arrow)) {
                    order.add(arrow);
                }
            }
            shown.clear();
            shown.addAll(arrows);
            for (Layer arrow : arrows) {
                int n = order.lastIndexOf(arrow);
                int distance = Phone.nextDistance(arrow);
                if (n < plan.length && distance == plan[n] || n == 8 && distance == 0) {
                    keys.add(Phone.laneKey(arrow));
                }
            }
            if (Phone.game("getMisses") == 0) {
                comboBeforeMiss[0] = ((GameLogic) Phone.get(Phone.GAME)).combo;
            }
            int[] codes = new int[keys.size()];
            for (int i = 0; i < codes.length; i++) {
                codes[i] = keys.get(i);
            }
            return codes;
        }, () -> Phone.game(Phone.PLAYED) < 9);

        assertEquals(2, Phone.game("getOkays"));
        assertEquals(2, Phone.game("getGoods"));
        assertEquals(2, Phone.game("getGreats"));
        assertEquals(2, Phone.game("getPerfects"));
        assertEquals(1, Phone.game("getMisses"));
        assertEquals(2 * 10 + 2 * 40 + 2 * 70 + 2 * 100, Phone.game("getScore"));
        assertEquals(7, comboBeforeMiss[0]);
        assertEquals(7, Phone.game("getMaxCombo"));
        assertEquals("the combo starts again after the miss", 1, ((GameLogic) Phone.get(Phone.GAME)).combo);
    }
}
