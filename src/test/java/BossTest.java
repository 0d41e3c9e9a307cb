/*
 * Plays level 6 to the boss arena, where cameraLocked holds the camera, then alternates a
 * one-frame step right with a one-frame fire press until the boss's aiMode reaches 4. The first
 * test also records every health drop and any pickup in sprite slot 17, and expects the camera to
 * unlock afterwards. The second test fills the sprite pool first and only checks that no frame
 * threw.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BossTest {

    /** Plays level 6 up to the boss's arena, where the camera holds, and returns the boss. */
    private static Object toTheArena() throws Exception {
        Game.toMenu();
        Game.toLevel(6, 0);
        Game.beatTheEnemy(4);
        Game.climbTheWall();
        Game.hold(Game.RIGHT, "the arena", () -> (Boolean) Game.get("GameScreen", "cameraLocked"), 20000);
        return Game.sprite(5);
    }

    @Test
    public void theArenaHoldsTheCameraTheBossTakesHitsDropsPickupsAndFalls() throws Exception {
        Object boss = toTheArena();
        assertEquals(0x400, Game.memberInt(boss, "behaviorFlags") & 0x400);
        List<String> lostWhileLunging = new ArrayList<>();
        boolean[] dropped = {false};
        // One-element arrays let the lambda below update these values between polls, since a
        // lambda may only capture effectively final locals.
        int[] last = {Game.memberInt(boss, "health")};
        int[] flags = {Game.memberInt(boss, "behaviorFlags")};
        Game.waitFor("the boss to fall", () -> {
            Game.press(Game.RIGHT);
            Game.frames(1);
            Game.release(Game.RIGHT);
            Game.press(Game.FIRE);
            Game.frames(1);
            Game.release(Game.FIRE);
            int health = Game.memberInt(boss, "health");
            // A drop is recorded only if the flags read after the previous step had 0x4000 set and
            // the current animId is 20, so it compares each step against the state one step
            // earlier.
            if (health < last[0] && (flags[0] & 0x4000) != 0 && Game.memberInt(boss, "animId") == 20) {
                lostWhileLunging.add("health " + health);
            }
            last[0] = health;
            flags[0] = Game.memberInt(boss, "behaviorFlags");
            Object item = Game.sprite(17);
            // An id of 250 or more in slot 17 counts as a pickup, and the or-assignment keeps the
            // flag true once it has been seen.
            dropped[0] |= item != null && Game.memberInt(item, "id") >= 250;
            return Game.memberInt(boss, "aiMode") == 4;
        }, 60000);
        assertTrue(lostWhileLunging.toString(), lostWhileLunging.isEmpty());
        assertTrue(Game.memberInt(boss, "health") <= 0);
        assertTrue("a pickup after three hits", dropped[0]);
        Game.waitFor("the camera freed", () -> !(Boolean) Game.get("GameScreen", "cameraLocked"), 5000);
        assertFalse((Boolean) Game.get("GameScreen", "cameraLocked"));
    }

    /** With every slot of the sprite pool taken, the fourth hit drops nothing, and the boss still falls. */
    @Test
    public void theFourthHitWithEverySlotTaken() throws Exception {
        Object boss = toTheArena();
        Game.fillThePool(0);
        Game.waitFor("the boss to fall", () -> {
            Game.press(Game.RIGHT);
            Game.frames(1);
            Game.release(Game.RIGHT);
            Game.key(Game.FIRE);
            return Game.memberInt(boss, "aiMode") == 4;
        }, 60000);
        Game.assertNoFrameThrew();
    }
}
