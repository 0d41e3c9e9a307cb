/*
 * Plays level 0 to the exit and checks that currentLevel becomes 1, then restarts on the same home
 * folder to see unlockedLevel 1 read back; the second test waits on level 7 for states 14 and then
 * 6.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class FinishTest {

    @Test
    public void theExitEndsTheLevelLoadsTheNextAndSavesIt() throws Exception {
        File home = Game.toMenu();
        // Two FIRE taps from the menu start level 0 with the first hero, without the unlock
        // combination.
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        Game.waitState(11, 30000);
        Game.frames(2);
        Game.beatTheEnemy(6);
        Game.climbTheWall();
        Game.stompTheWaitingEnemy(6);
        Game.toTheExit();
        Game.waitState(10, 10000);
        assertEquals(1, Game.getInt("GameScreen", "currentLevel"));
        Game.waitState(11, 30000);

        // The same home folder keeps the record store, so the saved progress is read on the new
        // start.
        Game.start(home);
        Game.waitState(29, 20000);
        Game.key(Game.LEFT_SOFT);
        Game.waitState(5, 20000);
        assertEquals(1, Game.getInt("GameScreen", "unlockedLevel"));
    }

    @Test
    public void finishingTheLastLevelShowsTheCredits() throws Exception {
        Game.toMenu();
        Game.toLevel(7, 0);
        Game.waitState(14, 30000);
        Game.waitState(6, 10000);
    }
}
