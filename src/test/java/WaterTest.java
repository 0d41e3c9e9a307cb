/*
 * Plays level 5 and walks right until GameSprite's pendingAction is 11, where the action icon
 * shows animId 8. FIRE then takes the hero into the water. Holding UP dives into state 11 and
 * keeps the hero from sinking. Holding RIGHT and LEFT turns it, and the camera stays about 64
 * pixels left of the hero. Last, the hero reaches the ground in state 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WaterTest {

    @Test
    public void theHeroDivesSwimsUpLeftAndRightWithTheCameraOnIt() throws Exception {
        Game.toMenu();
        Game.toLevel(5, 0);
        Game.hold(Game.RIGHT, "the water", () -> Game.getInt("GameSprite", "pendingAction") == 11, 20000);
        Game.frames(1);
        assertEquals(8, Game.memberInt(Game.get("GameScreen", "actionIconSprite"), "animId"));
        Game.press(Game.FIRE);
        Game.frames(1);
        Game.release(Game.FIRE);
        Game.hold(Game.UP, "the dive", () -> Game.memberInt(Game.hero(), "animId") == 34, 5000);
        assertEquals(11, Game.memberInt(Game.hero(), "state"));
        // The depth at the dive is kept so holding UP can be checked to let it sink at most 2
        // pixels.
        int y = Game.heroY();
        Game.hold(Game.UP, "swimming up", () -> Game.memberInt(Game.hero(), "velY") < 0, 2000);
        assertTrue("held up, it hardly sinks", Game.heroY() <= y + 2);
        Game.hold(Game.RIGHT, "swimming right", () -> Game.memberInt(Game.hero(), "velX") >= 512, 2000);
        assertFalse((Boolean) Game.member(Game.hero(), "facingLeft"));
        Game.hold(Game.LEFT, "swimming left", () -> (Boolean) Game.member(Game.hero(), "facingLeft"), 2000);
        assertEquals(11, Game.memberInt(Game.hero(), "state"));
        // For a hero at x 200, cameraX must lie between 132 and 140.
        assertTrue(Math.abs(Game.getInt("GameScreen", "cameraX") - (Game.heroX() - 64)) <= 4);
        Game.waitFor("the ground", () -> Game.memberInt(Game.hero(), "state") == 0, 5000);
    }
}
