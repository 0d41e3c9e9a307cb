import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CutsceneTest {

    private static Object toTheCutscene() throws Exception {
        Game.toMenu();
        Game.toLevel(2, 0);
        Game.beatTheEnemy(6);
        Object first = Game.hero();
        Game.hold(Game.RIGHT, "the cutscene", () -> Game.state() == 20, 30000);
        return first;
    }

    private static void assertTheOtherHeroPlays(Object first) throws Exception {
        Game.waitState(11, 20000);
        Object hero = Game.hero();
        assertNotSame(first, hero);
        assertEquals(1, Game.memberInt(hero, "variant"));
        assertEquals(1, Game.getInt("GameSprite", "heroIndex"));
        // it turned, then took a step of six frames to the right on the wall
        assertEquals(460, Game.heroX());
        assertEquals(64, Game.heroY());
        Game.frames(20);
        assertEquals(2, Game.memberInt(Game.get("GameScreen", "hudSprite"), "animId"));
        Game.hold(Game.LEFT, "the new hero walking", () -> Game.heroX() < 450, 5000);
    }

    @Test
    public void panningTurningADialogAndTheOtherHeroTakesOver() throws Exception {
        Object first = toTheCutscene();
        int cameraX = Game.getInt("GameScreen", "cameraX");
        Game.waitFor("the pan", () -> Game.getInt("GameScreen", "cameraX") == 400, 10000);
        assertTrue(cameraX != 400);
        Game.waitState(19, 10000);
        assertEquals(20, Game.memberInt(Game.get("GameSprite", "pendingTarget"), "rangeLeft"));
        assertTrue((Boolean) Game.member(Game.sprite(0, sprite -> sprite != first), "facingLeft"));
        Game.waitFor("the cutscene again", () -> {
            Game.key(Game.FIRE);
            return Game.state() == 20;
        }, 20000);
        assertTheOtherHeroPlays(first);
    }

    @Test
    public void theLeftSoftKeySkipsToTheEnd() throws Exception {
        Object first = toTheCutscene();
        Game.key(Game.LEFT_SOFT);
        assertTheOtherHeroPlays(first);
    }
}
