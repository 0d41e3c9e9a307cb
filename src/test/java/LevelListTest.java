/*
 * Checks that the key combination 1, 9, 7, 3 sets unlockedLevel to 8 and that the level list moves
 * and goes back. The second test saves unlockedLevel 2 with saveProgress, restarts on the same
 * folder, and finds 2 again, read from the record store.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;

public class LevelListTest {

    @Test
    public void comboUnlocksAllLevelsAndTheListMovesAndGoesBack() throws Exception {
        Game.toMenu();
        for (int code : new int[]{49, 57, 55, 51}) {
            Game.key(code);
        }
        assertEquals(8, Game.getInt("GameScreen", "unlockedLevel"));
        Game.key(Game.RIGHT);
        assertEquals(1, Game.getInt("GameScreen", "menuIndex"));
        Game.key(Game.FIRE);
        assertEquals(17, Game.state());
        // DOWN and RIGHT both step one entry forward, so alternating them still makes nine steps.
        for (int i = 0; i < 9; i++) {
            Game.key(i % 2 == 0 ? Game.DOWN : Game.RIGHT);
        }
        // eight entries: nine steps down come round to the second
        assertEquals(1, Game.getInt("GameScreen", "menuIndex"));
        Game.key(Game.UP);
        Game.key(Game.UP);
        // From entry 1, two UP taps pass entry 0 and wrap round to 7.
        assertEquals(7, Game.getInt("GameScreen", "menuIndex"));
        Game.key(Game.LEFT_SOFT);
        assertEquals(5, Game.state());
    }

    @Test
    public void progressComesFromTheRecordStore() throws Exception {
        File home = Game.toMenu();
        Game.set("GameScreen", "unlockedLevel", 2);
        // saveProgress is invoked with a null target, so it is static on the canvas class.
        Method save = Game.get("TS", "canvas").getClass().getDeclaredMethod("saveProgress");
        save.setAccessible(true);
        save.invoke(null);

        Game.start(home);
        Game.waitState(29, 20000);
        Game.key(Game.LEFT_SOFT);
        Game.waitState(5, 20000);
        assertEquals(2, Game.getInt("GameScreen", "unlockedLevel"));
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        assertEquals(17, Game.state());
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        // the two unlocked levels and the next one
        assertEquals(0, Game.getInt("GameScreen", "menuIndex"));
    }
}
