/*
 * Checks level 3, where the hero drives in state 8 and the camera scrolls by itself. Climbing and
 * dropping back must happen while the camera moves; a crash must cut health from 4 to 3 and slow
 * scrolling below 5 before it recovers to 6. The level ends through states 14 and 11 into level 4.
 * Level 7 checks rocks: a falling one hurts the hero near its x, and when the pool is full a
 * ledge's rock fails without any frame throwing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VehicleTest {

    @Test
    public void theVehicleDrivesSpeedsUpCrashesAndFinishesTheLevel() throws Exception {
        Game.toMenu();
        Game.toLevel(3, 0);
        assertEquals(8, Game.memberInt(Game.hero(), "state"));
        assertTrue((Boolean) Game.get("GameScreen", "autoScroll"));
        // Kept to show that auto scroll moved the camera more than 20 during the climb.
        int cameraX = Game.getInt("GameScreen", "cameraX");
        Game.hold(Game.UP, "a climb", () -> Game.heroY() < 90, 5000);
        Game.hold(Game.DOWN, "the road again", () -> Game.heroY() > 90 && Game.memberInt(Game.hero(), "velY") == 0, 5000);
        assertTrue(Game.getInt("GameScreen", "cameraX") > cameraX + 20);
        // Waiting on health below 4 ends the wait at the first hit, so the next line can require
        // exactly 3.
        Game.waitFor("the crash", () -> Game.memberInt(Game.hero(), "health") < 4, 10000);
        assertEquals(3, Game.memberInt(Game.hero(), "health"));
        assertTrue("slowed down", Game.getInt("GameScreen", "scrollSpeed") < 5);
        Game.waitFor("full speed", () -> Game.getInt("GameScreen", "scrollSpeed") == 6, 10000);
        Game.waitState(14, 10000);
        Game.waitState(11, 30000);
        assertEquals(4, Game.getInt("GameScreen", "currentLevel"));
    }

    @Test
    public void aFallingRockHurtsTheDriver() throws Exception {
        Game.toMenu();
        Game.toLevel(7, 0);
        Game.waitFor("the rock", () -> Game.memberInt(Game.hero(), "health") < 4, 20000);
        assertEquals(18, Game.memberInt(Game.hero(), "animId"));
        Object rock = Game.sprite(13);
        // The rock must be within 24 pixels of the hero, comparing its x shifted by 8 with
        // heroX().
        assertTrue(Math.abs((Game.memberInt(rock, "posX") >> 8) - Game.heroX()) < 24);
    }

    /** The ledge takes the pool's last slot as the camera comes near: its rock finds none, and the level goes on. */
    @Test
    public void theLedgeWithNoSlotForItsRock() throws Exception {
        Game.toMenu();
        Game.toLevel(7, 0);
        Game.waitFor("the ledge near", () -> Game.getInt("GameScreen", "cameraX") >= 190, 20000);
        Game.fillThePool(1);
        Game.waitFor("the ledge", () -> Game.sprite(13) != null, 10000);
        Game.frames(10);
        // This passes only if no frame threw during the wait and the 10 extra frames.
        Game.assertNoFrameThrew();
    }
}
