/*
 * Checks the main menu: RIGHT cycles items 0 to 5 without item 1, FIRE on item 2 toggles isSoundOn
 * without leaving state 5, help (state 15) goes back with LEFT_SOFT, and exit asks first (state
 * 29). The phone's negative key codes act as the game keys: -1 up, -2 right, -3 left, -4 down by
 * the moves seen here, -5 select, -6 and -7 the two soft keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {

    private static int menuIndex() throws Exception {
        return Game.getInt("GameScreen", "menuIndex");
    }

    @Test
    public void itemsCycleSkippingContinueAndSoundTogglesInPlace() throws Exception {
        Game.toMenu();
        // Item 1 is skipped, so RIGHT from 0 runs 2, 3, 4, 5, then wraps to 0 and on to 2.
        int[] expected = {2, 3, 4, 5, 0, 2};
        for (int index : expected) {
            Game.key(Game.RIGHT);
            assertEquals(index, menuIndex());
        }
        Game.key(Game.UP);
        assertEquals(0, menuIndex());
        Game.key(Game.LEFT);
        assertEquals(5, menuIndex());
        Game.key(Game.DOWN);
        Game.key(Game.RIGHT);
        assertEquals(2, menuIndex());
        // Sound starts off because toMenu answered the sound question with no.
        assertFalse((Boolean) Game.get("GameScreen", "isSoundOn"));
        Game.key(Game.FIRE);
        assertTrue((Boolean) Game.get("GameScreen", "isSoundOn"));
        assertEquals(5, Game.state());
        assertEquals(2, menuIndex());
        Game.key(Game.FIRE);
        assertFalse((Boolean) Game.get("GameScreen", "isSoundOn"));
    }

    @Test
    public void thePhonesArrowSelectAndSoftKeysPlayAsTheirGameKeys() throws Exception {
        Game.toMenu();
        Game.key(-2);
        assertEquals(2, menuIndex());
        Game.key(-4);
        assertEquals(3, menuIndex());
        Game.key(-5);
        assertEquals(15, Game.state());
        Game.key(-6);
        assertEquals(5, Game.state());
        Game.key(-1);
        assertEquals(2, menuIndex());
        Game.key(-3);
        Game.key(-3);
        assertEquals(5, menuIndex());
        Game.key(-5);
        assertEquals(29, Game.state());
        // press and release are used instead of key, because key waits eight frames and none are
        // painted once the MIDlet has ended.
        Game.press(-7);
        Game.release(-7);
        Game.waitFor("the MIDlet to end", Game::ended, 5000);
    }

    @Test
    public void helpOpensAndGoesBack() throws Exception {
        Game.toMenu();
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        assertEquals(15, Game.state());
        Game.key(Game.LEFT_SOFT);
        assertEquals(5, Game.state());
    }

    @Test
    public void exitAsksAndEndsTheMidlet() throws Exception {
        Game.toMenu();
        Game.key(Game.LEFT);
        Game.key(Game.FIRE);
        assertEquals(29, Game.state());
        assertEquals(49, Game.getInt("GameScreen", "pendingOption"));
        Game.key(Game.LEFT_SOFT);
        assertEquals(5, Game.state());
        Game.key(Game.FIRE);
        // RIGHT_SOFT answers the exit question, and running is cleared once the MIDlet has ended.
        Game.press(Game.RIGHT_SOFT);
        Game.release(Game.RIGHT_SOFT);
        Game.waitFor("the MIDlet to end", Game::ended, 5000);
        assertFalse((Boolean) Game.get("GameScreen", "running"));
    }
}
