/*
 * Opens the credits screen from the menu (state 6) and checks three things: the version bytes just
 * before the -3 marker in the screen's text, an automatic scroll through at least three pages that
 * ends in state 5, and a left soft key that returns to state 5 at once.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class AboutTest {

    private static void openAbout() throws Exception {
        Game.toMenu();
        Game.key(Game.LEFT);
        Game.key(Game.LEFT);
        Game.key(Game.FIRE);
        assertEquals(6, Game.state());
    }

    @Test
    public void creditsCarryTheVersionAndScrollPageByPageBackToTheMenu() throws Exception {
        openAbout();
        byte[] text = (byte[]) Game.get("GameScreen", "textData");
        // Scans forward to the first -3 byte, so the five bytes checked below are the ones that
        // end just before that marker.
        int marker = 0;
        while (text[marker] != -3) {
            marker++;
        }
        // MIDlet-Version 1.0.0 from the manifest: digits as their values, dots as glyph 49
        assertArrayEquals(new byte[]{1, 49, 0, 49, 0}, Arrays.copyOfRange(text, marker - 5, marker));
        int pages = 1;
        int scroll = 0;
        // Polls every 50 ms until the screen leaves state 6. Each rise of scrollPos above the last
        // value seen counts one more page, added to the first page already counted.
        while (Game.state() == 6) {
            int now = Game.getInt("GameScreen", "scrollPos");
            if (now > scroll) {
                pages++;
                scroll = now;
            }
            Thread.sleep(50);
        }
        assertEquals(5, Game.state());
        assertTrue("pages: " + pages, pages >= 3);
    }

    @Test
    public void softKeyReturnsToTheMenu() throws Exception {
        openAbout();
        Game.key(Game.LEFT_SOFT);
        assertEquals(5, Game.state());
    }
}
