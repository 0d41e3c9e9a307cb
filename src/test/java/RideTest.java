/*
 * Plays level 5 from the menu and walks the hero right to the kind 11 cart with category 1280,
 * then key 51 puts the hero on it. While the cart runs, each poll answers the kind 16 prompt: LEFT
 * for animId 7, RIGHT for animId 8. The test checks that the hero and cart moved together, that
 * the cart stopped against the wall, and that the hero then lands at y 96.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RideTest {

    @Test
    public void aCartCarriesTheHeroOnItAndStopsAtTheWall() throws Exception {
        Game.toMenu();
        Game.toLevel(5, 0);
        Game.hold(Game.RIGHT, "the cart", () -> Game.heroX() >= 170, 20000);
        // the cart: the kind 11 sprite that the hero rides (category 1280); the bar is kind 11 too
        Object cart = Game.sprite(11, sprite -> Game.memberInt(sprite, "category") == 1280);
        Game.frames(2);
        Game.key(51);
        Game.waitFor("the hero on the cart", () -> Game.memberInt(Game.hero(), "state") == 18, 5000);
        assertEquals(cart, Game.member(Game.hero(), "platform"));
        // Both starting x values are kept so the cart's travel can be compared with the hero's.
        int cartX = Game.memberInt(cart, "posX") >> 8;
        int heroX = Game.heroX();
        Game.waitFor("the wall", () -> {
            Object prompt = Game.sprite(16);
            if (prompt != null && Game.memberInt(prompt, "animId") == 7) {
                Game.key(Game.LEFT);
            } else if (prompt != null && Game.memberInt(prompt, "animId") == 8) {
                Game.key(Game.RIGHT);
            }
            return Game.memberInt(cart, "animId") == 3;
        }, 10000);
        int moved = (Game.memberInt(cart, "posX") >> 8) - cartX;
        assertTrue("moved " + moved, moved > 20);
        // The hero must have shifted by the cart's distance within 16 pixels: if the cart moved
        // 40, the hero must have moved between 25 and 55.
        assertTrue(Math.abs(Game.heroX() - heroX - moved) < 16);
        assertEquals(0, Game.memberInt(cart, "velX"));
        // The cart's right edge, 12 past its x, must stay at or left of 232.
        assertTrue((Game.memberInt(cart, "posX") >> 8) + 12 <= 232);
        Game.waitFor("the fall off", () -> Game.memberInt(Game.hero(), "state") == 0 && Game.heroY() == 96, 5000);
    }
}
