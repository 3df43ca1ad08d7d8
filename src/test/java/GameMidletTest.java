import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * GameMidlet starts the canvas that fits the screen, which asks the sound question first and
 * goes through the two splash images to the main menu.
 */
public class GameMidletTest {

    @Test
    public void yesTurnsMusicOnAndGoesThroughTheSplashToTheMainMenu() throws Exception {
        Phone.start();
        assertEquals(Phone.LARGE ? "SnakeGameCanvas" : "SnakeCanvas", Phone.canvas.getClass().getName());
        assertEquals(-2, Phone.state());
        long asked = System.currentTimeMillis();
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(-1, Phone.state());
        assertEquals(1, Phone.getInt(Phone.SOUND));
        Phone.waitFor("the second splash image", 3000, () -> Phone.getInt(Phone.n("splashStage", "splashStep")) == 1);
        Phone.waitFor("the main menu", 3000, () -> Phone.state() == 0);
        assertTrue(System.currentTimeMillis() - asked >= 4000);
    }

    @Test
    public void noTurnsMusicOffAndGoesThroughTheSplashToTheMainMenu() throws Exception {
        Phone.start();
        assertEquals(-2, Phone.state());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(-1, Phone.state());
        assertEquals(0, Phone.getInt(Phone.SOUND));
        Phone.waitFor("the main menu", 6000, () -> Phone.state() == 0);
    }
}
