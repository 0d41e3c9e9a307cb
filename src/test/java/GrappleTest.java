/*
 * On level 5 the hero walks until pendingAction is 9, and FIRE then puts the hero in state 9 with
 * a kind 7 grappleTarget. The hero must swing to both sides of that point before a second FIRE
 * lets go, and then lands at y 96 in state 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class GrappleTest {

    @Test
    public void atTheSpotFireThrowsTheRopeTheHeroSwingsAndLetsGo() throws Exception {
        Game.toMenu();
        Game.toLevel(5, 0);
        Game.hold(Game.RIGHT, "the grapple spot", () -> Game.getInt("GameSprite", "pendingAction") == 9, 10000);
        Game.frames(1);
        assertEquals(9, Game.memberInt(Game.sprite(16), "animId"));
        assertEquals(10, Game.memberInt(Game.get("GameScreen", "actionIconSprite"), "animId"));
        Game.key(Game.FIRE);
        assertEquals(9, Game.memberInt(Game.hero(), "state"));
        Object point = Game.member(Game.hero(), "grappleTarget");
        assertEquals(7, Game.memberInt(point, "kind"));
        // span keeps the smallest and largest pixel x seen during the swing.
        int[] span = {Game.heroX(), Game.heroX()};
        Game.waitFor("a swing to and fro", () -> {
            span[0] = Math.min(span[0], Game.heroX());
            span[1] = Math.max(span[1], Game.heroX());
            // A full swing reaches left of the point's pixel x and more than 20 pixels right of
            // it.
            return span[0] < Game.memberInt(point, "posX") >> 8 && span[1] > (Game.memberInt(point, "posX") >> 8) + 20;
        }, 10000);
        Game.key(Game.FIRE);
        assertNotEquals(9, Game.memberInt(Game.hero(), "state"));
        Game.waitFor("the ground", () -> Game.memberInt(Game.hero(), "state") == 0 && Game.heroY() == 96, 10000);
    }
}
