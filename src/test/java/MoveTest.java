/*
 * On level 0 the hero jumps and lands back at y 96, beats the enemy, walks up the slope to y 88 at
 * x 300 with cameraX past 200, then climbs the wall and stomps the enemy below.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveTest {

    @Test
    public void walkSlopeJumpClimbAndFallWithTheCamera() throws Exception {
        Game.toMenu();
        Game.toLevel(0, 0);
        assertEquals(96, Game.heroY());
        Game.key(Game.UP);
        // Read right after the eight frames of the tap: below 80 means risen more than 16 pixels.
        int lowest = Game.heroY();
        Game.waitFor("the landing", () -> Game.memberInt(Game.hero(), "state") == 0, 5000);
        assertTrue(lowest < 80);
        assertEquals(96, Game.heroY());
        Game.beatTheEnemy(6);
        // up the slope on to the hill, the camera following
        Game.hold(Game.RIGHT, "the hill", () -> Game.heroX() >= 300, 20000);
        assertEquals(88, Game.heroY());
        assertTrue(Game.getInt("GameScreen", "cameraX") > 200);
        Game.climbTheWall();
        Game.stompTheWaitingEnemy(6);
    }
}
