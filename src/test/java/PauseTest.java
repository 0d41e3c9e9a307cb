import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class PauseTest {

    private static void pick(int index) throws Exception {
        while (Game.getInt("GameScreen", "menuIndex") != index) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
    }

    private static void pause() throws Exception {
        Game.key(Game.RIGHT_SOFT);
        assertEquals(12, Game.state());
    }

    @Test
    public void resumeSoundHelpAndTheQuestionsOfThePauseMenu() throws Exception {
        Game.toMenu();
        Game.toLevel(0, 0);
        Game.hold(Game.RIGHT, "a few steps", () -> Game.heroX() > 60, 10000);
        int x = Game.heroX();
        pause();
        Game.frames(10);
        assertEquals(x, Game.heroX());
        pick(0);
        assertEquals(11, Game.state());
        assertEquals(x, Game.heroX());

        pause();
        pick(1);
        assertTrue((Boolean) Game.get("GameScreen", "isSoundOn"));
        assertEquals(12, Game.state());
        pick(2);
        assertEquals(15, Game.state());
        Game.key(Game.LEFT_SOFT);
        assertEquals(12, Game.state());

        pick(3);
        assertEquals(50, Game.getInt("GameScreen", "pendingOption"));
        Game.key(Game.LEFT_SOFT);
        assertEquals(12, Game.state());
        pick(3);
        Game.key(Game.RIGHT_SOFT);
        assertEquals(3, Game.state());
        Game.key(Game.FIRE);
        Game.waitState(11, 30000);
        Game.frames(2);
        assertEquals(24, Game.heroX());

        pause();
        pick(4);
        assertEquals(51, Game.getInt("GameScreen", "pendingOption"));
        Game.key(Game.RIGHT_SOFT);
        assertEquals(5, Game.state());
    }

    @Test
    public void hidingTheMidletPausesAndExitAsksThenEnds() throws Exception {
        Game.toMenu();
        Game.toLevel(0, 0);
        Game.frames(5);
        Object canvas = Game.get("TS", "canvas");
        Method hide = canvas.getClass().getMethod("hideNotify");
        hide.invoke(canvas);
        assertEquals(12, Game.state());
        assertEquals(11, Game.getInt("GameScreen", "pausedState"));
        pick(0);
        assertEquals(11, Game.state());

        pause();
        pick(5);
        assertEquals(49, Game.getInt("GameScreen", "pendingOption"));
        Game.press(Game.RIGHT_SOFT);
        Game.release(Game.RIGHT_SOFT);
        Game.waitFor("the MIDlet to end", Game::ended, 5000);
        assertFalse((Boolean) Game.get("GameScreen", "running"));
    }
}
