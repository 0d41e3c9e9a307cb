/*
 * Checks two level objects through Game's helpers. In level 2, key 51 makes the spring throw the
 * hero; the hero's highest point must be above y 40, and it must land to the right at y 96 while
 * the spring stays put. In level 5, an UP jump lets the category 512 bar catch the hero in state
 * 7, swing it over and land it beyond the bar.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpringTest {

    @Test
    public void aSpringThrowsTheHeroHigherThanAJump() throws Exception {
        Game.toMenu();
        Game.toLevel(2, 0);
        Object spring = Game.sprite(8);
        // One-element arrays let the lambda keep the lowest y and whether animId 48 was seen,
        // because captured locals must be effectively final; top starts at 96, the ground y.
        int[] top = {96};
        boolean[] thrown = {false};
        Game.press(51);
        Game.frames(1);
        Game.release(51);
        Game.waitFor("the top of the throw", () -> {
            top[0] = Math.min(top[0], Game.heroY());
            thrown[0] |= Game.memberInt(Game.hero(), "animId") == 48;
            // The wait stops at the peak: after the throw, velY at zero or above means the hero
            // has stopped rising.
            return thrown[0] && Game.memberInt(Game.hero(), "velY") >= 0;
        }, 10000);
        assertTrue("top " + top[0], top[0] < 40);
        Game.hold(Game.RIGHT, "a landing beside it", () -> Game.heroY() == 96
                && Game.memberInt(Game.hero(), "state") == 0, 10000);
        assertTrue(Game.heroX() > 66);
        assertEquals(56, Game.memberInt(spring, "posX") >> 8);
    }

    @Test
    public void aBarCatchesTheJumpingHeroAndSwingsItOver() throws Exception {
        Game.toMenu();
        Game.toLevel(5, 0);
        Object bar = Game.sprite(11);
        assertEquals(512, Game.memberInt(bar, "category"));
        Game.press(Game.UP);
        Game.frames(1);
        Game.release(Game.UP);
        Game.waitFor("the catch", () -> Game.memberInt(Game.hero(), "animId") == 45, 5000);
        assertEquals(7, Game.memberInt(Game.hero(), "state"));
        // At the catch the hero's x equals the bar's, on the same scale as heroX().
        assertEquals(Game.memberInt(bar, "posX") >> 8, Game.heroX());
        Game.waitFor("the swing over", () -> Game.memberInt(Game.hero(), "animId") == 46, 5000);
        Game.waitFor("the landing", () -> Game.memberInt(Game.hero(), "state") == 0, 5000);
        assertTrue(Game.heroX() > (Game.memberInt(bar, "posX") >> 8) + 20);
    }
}
