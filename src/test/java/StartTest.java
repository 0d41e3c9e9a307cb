/*
 * Starts the game and walks its states: 1, then 29 with option 47 pending. The right soft key
 * answers it with sound on (state 2). Loading reaches 100 and the menu opens on entry 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashIntroSoundQuestionLoadingThenMenu() throws Exception {
        Game.start();
        Game.waitState(1, 20000);
        Game.waitState(29, 20000);
        assertEquals(47, Game.getInt("GameScreen", "pendingOption"));
        Game.key(Game.RIGHT_SOFT);
        Game.waitState(2, 5000);
        assertTrue((Boolean) Game.get("GameScreen", "isSoundOn"));
        Game.waitState(5, 20000);
        assertEquals(100, Game.getInt("GameScreen", "progress"));
        assertEquals(0, Game.getInt("GameScreen", "menuIndex"));
    }
}
