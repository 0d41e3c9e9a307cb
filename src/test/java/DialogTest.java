/*
 * Walks right through level 1 until state 19 opens a dialog, then checks its texts (read as
 * dialogSprite's rangeLeft) against the progress values. It also checks that play resumes in state
 * 11 at the hero's x from before the dialog. A second test skips the dialog with the left soft
 * key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DialogTest {

    private static int text() throws Exception {
        return Game.memberInt(Game.get("GameSprite", "dialogSprite"), "rangeLeft");
    }

    private static int toTheDialog() throws Exception {
        Game.toMenu();
        Game.toLevel(1, 2);
        Game.hold(Game.RIGHT, "the dialog", () -> Game.state() == 19, 20000);
        return Game.heroX();
    }

    @Test
    public void pagesThroughItsTextsWithTheSpeakersPortraitAndPlayResumes() throws Exception {
        int x = toTheDialog();
        Game.waitFor("the box open", () -> Game.memberInt(Game.get("GameSprite", "dialogSprite"), "rangeTop") == 3, 5000);
        assertEquals(18, text());
        assertEquals(38, Game.getInt("GameScreen", "progress"));
        Set<Integer> pages = new HashSet<>();
        // Fire is pressed while text 18 shows. The set keeps each distinct scrollPos only once, so
        // a size of at least two means the text paged.
        while (text() == 18) {
            pages.add(Game.getInt("GameScreen", "scrollPos"));
            Game.key(Game.FIRE);
        }
        assertTrue("pages: " + pages, pages.size() >= 2);
        assertEquals(19, text());
        Game.frames(2);
        // N: the hero played, hero 2
        assertEquals(3, Game.getInt("GameScreen", "progress"));
        int[] resumedAt = {-1};
        Game.waitFor("the end of the dialog", () -> {
            Game.press(Game.FIRE);
            Game.release(Game.FIRE);
            // After each fire press, polls up to 40 times at 20 ms (about 800 ms) and keeps the
            // hero's x from the first poll in state 11. While the value stays -1, the outer wait
            // presses fire again.
            for (int i = 0; i < 40 && resumedAt[0] < 0; i++) {
                Thread.sleep(20);
                if (Game.state() == 11) {
                    resumedAt[0] = Game.heroX();
                }
            }
            return resumedAt[0] >= 0;
        }, 20000);
        assertNull(Game.get("GameSprite", "dialogSprite"));
        assertEquals(x, resumedAt[0]);
        Game.hold(Game.RIGHT, "play again", () -> Game.heroX() > x, 5000);
    }

    @Test
    public void theLeftSoftKeySkipsIt() throws Exception {
        toTheDialog();
        Game.frames(8);
        Game.key(Game.LEFT_SOFT);
        assertEquals(11, Game.state());
        assertNull(Game.get("GameSprite", "dialogSprite"));
    }
}
