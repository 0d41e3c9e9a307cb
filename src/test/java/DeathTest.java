/*
 * Walks the hero from level 4 into a pit, then checks the black-out and the respawn: state 11,
 * position 400, 96, and the camera left of 400.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathTest {

    @Test
    public void aPitBlacksOutAndTheHeroComesBackAtTheCheckpoint() throws Exception {
        Game.toMenu();
        Game.toLevel(4, 2);
        Game.beatTheEnemy(4);
        Game.climbTheWall();
        Game.stompTheWaitingEnemy(4);
        // Health starts below 4 here, so the later check of 4 shows that the respawn refills it.
        Game.field(Game.hero(), "health", 2);
        Game.hold(Game.RIGHT, "the pit", () -> (Boolean) Game.get("GameScreen", "levelEnding"), 20000);
        assertEquals(58, Game.memberInt(Game.hero(), "animId"));
        Game.waitFor("the black-out", () -> Game.getInt("GameScreen", "TICKS") > 40, 10000);
        Game.waitFor("the hero back", () -> !(Boolean) Game.get("GameScreen", "levelEnding"), 10000);
        assertEquals(11, Game.state());
        assertEquals(400, Game.heroX());
        assertEquals(96, Game.heroY());
        assertEquals(4, Game.memberInt(Game.hero(), "health"));
        assertTrue(Game.getInt("GameScreen", "cameraX") < 400);
    }
}
