/*
 * Drives enemy kind 6 sprites through the game and checks their behaviour via reflected fields.
 * The first test waits for a turn of direction, requires it outside the pixel band 152 to 208,
 * then walks into view until a kind 2 sprite appears and the hero's health falls below 4. The
 * second taps FIRE frame by frame until the enemy's aiMode is 4, recording animations, game states
 * and health, then checks its script flag and that its slot stays free after the hero leaves and
 * returns. The third stomps a waiting enemy from the wall without losing health.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class EnemyTest {

    @Test
    public void patrolsItsRangeSeesTheHeroShootsAndHurts() throws Exception {
        Game.toMenu();
        Game.toLevel(0, 0);
        Game.hold(Game.RIGHT, "the enemy in view", () -> Game.sprite(6) != null, 10000);
        Object enemy = Game.sprite(6);
        boolean left = (Boolean) Game.member(enemy, "facingLeft");
        Game.waitFor("a turn at the end of the range", () -> (Boolean) Game.member(enemy, "facingLeft") != left, 20000);
        int x = Game.memberInt(enemy, "posX") >> 8;
        // A turn must happen at either end of the patrol: x at most 151 or at least 209.
        assertTrue("turned at " + x, x <= 151 || x >= 209);
        assertEquals(6, Game.memberInt(enemy, "aiMode"));

        Game.hold(Game.RIGHT, "the enemy's sight", () -> Game.heroX() >= 110, 10000);
        Game.waitFor("a shot", () -> Game.sprite(2) != null, 10000);
        Set<Integer> states = new HashSet<>();
        // The hero's state is sampled on every poll because state 4 may last only briefly, and
        // once more a frame after the hit.
        Game.waitFor("a hit", () -> {
            states.add(Game.memberInt(Game.hero(), "state"));
            return Game.memberInt(Game.hero(), "health") < 4;
        }, 20000);
        Game.frames(1);
        states.add(Game.memberInt(Game.hero(), "state"));
        assertTrue(states.contains(4));
    }

    @Test
    public void fireChainsHitsKillsAndTheDeadStayDead() throws Exception {
        Game.toMenu();
        Game.toLevel(0, 1);
        Game.hold(Game.RIGHT, "the enemy", () -> Game.sprite(6) != null
                && (Game.memberInt(Game.sprite(6), "posX") >> 8) - Game.heroX() < 24, 20000);
        Object enemy = Game.sprite(6);
        int id = Game.memberInt(enemy, "id");
        Set<Integer> anims = new HashSet<>();
        Set<Integer> healths = new HashSet<>();
        Set<Integer> states = new HashSet<>();
        boolean[] effect = {false};
        Game.waitFor("the enemy to die", () -> {
            // Press and release are split by frames so each tap reaches the game as a separate key
            // event.
            Game.press(Game.FIRE);
            Game.frames(1);
            Game.release(Game.FIRE);
            Game.frames(1);
            anims.add(Game.memberInt(Game.hero(), "animId"));
            states.add(Game.state());
            healths.add(Game.memberInt(enemy, "health"));
            // Remembers whether a kind 3 sprite was ever seen, since it may vanish again before
            // the loop ends.
            effect[0] |= Game.sprite(3) != null;
            return Game.memberInt(enemy, "aiMode") == 4;
        }, 30000);
        assertTrue(effect[0]);
        assertTrue(healths.contains(4));
        assertTrue("combo: " + anims, anims.contains(23) || anims.contains(41));
        // State 31 is looked for in the twenty frames after the death.
        for (int i = 0; i < 20; i++) {
            Game.frames(1);
            states.add(Game.state());
        }
        assertTrue("the flash: " + states, states.contains(31));
        byte[] script = (byte[]) Game.get("GameScreen", "levelScript");
        int offset = ((int[]) Game.get("GameScreen", "entryOffsets"))[id];
        assertEquals(16, script[offset + 4] & 16);

        // spriteSlots is indexed by script id; -1 means no live sprite holds that entry.
        short[] slots = (short[]) Game.get("GameScreen", "spriteSlots");
        Game.hold(Game.RIGHT, "the body out of view", () -> slots[id] == -1, 30000);
        Game.hold(Game.LEFT, "its place again", () -> Game.heroX() < 150, 30000);
        Game.frames(5);
        // Coming back near the place must not bring the dead enemy back into a slot.
        assertEquals(-1, slots[id]);
    }

    @Test
    public void jumpingOnAnEnemyStompsIt() throws Exception {
        Game.toMenu();
        Game.toLevel(4, 2);
        Game.beatTheEnemy(4);
        Game.climbTheWall();
        Game.waitFor("the enemy below", () -> second() != null, 10000);
        Object waiting = second();
        Game.stompTheWaitingEnemy(4);
        // aiMode 4 is the dead mode that beatTheEnemy waits for, and health 4 means the stomp did
        // not hurt the hero.
        assertEquals(4, Game.memberInt(waiting, "aiMode"));
        assertEquals(4, Game.memberInt(Game.hero(), "health"));
    }

    /** The enemy waiting below the wall: the kind 4 sprite that is still alive. */
    private static Object second() throws Exception {
        return Game.sprite(4, sprite -> Game.memberInt(sprite, "aiMode") != 4);
    }
}
