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
        // Game state 20 is the cutscene. The first hero is kept so he can be told apart from the
        // hero who takes over.
        Game.hold(Game.RIGHT, "the cutscene", () -> Game.state() == 20, 30000);
        return first;
    }

    private static void assertTheOtherHeroPlays(Object first) throws Exception {
        // Play resumes in state 11 with a different hero object, of variant 1 and hero index 1.
        Game.waitState(11, 20000);
        Object hero = Game.hero();
        assertNotSame(first, hero);
        assertEquals(1, Game.memberInt(hero, "variant"));
        assertEquals(1, Game.getInt("GameSprite", "heroIndex"));
        // it turned, then took a step of six frames to the right on the wall
        assertEquals(460, Game.heroX());
        assertEquals(64, Game.heroY());
        Game.frames(20);
        // Twenty frames on, the HUD sprite shows animId 2 for the new hero.
        assertEquals(2, Game.memberInt(Game.get("GameScreen", "hudSprite"), "animId"));
        Game.hold(Game.LEFT, "the new hero walking", () -> Game.heroX() < 450, 5000);
    }

    /** He plays on as the first hero would: off the wall, a jump (he is not culled), past the logs to the exit. */
    private static void playOnToTheExit() throws Exception {
        Object hero = Game.hero();
        // the first hero took the checkpoint before the cutscene stopped him
        assertEquals(400, Game.getInt("GameSprite", "checkpointX") >> 8);
        // He steps off the wall top at y 64 to the ground at y 96, standing in state 0.
        Game.hold(Game.RIGHT, "the ground", () -> Game.heroY() == 96 && Game.memberInt(hero, "state") == 0, 5000);
        // Key code 51 jumps, and hero state 1 is the jump.
        Game.hold(51, "the jump", () -> Game.memberInt(hero, "state") == 1, 2000);
        Game.waitFor("the landing", () -> Game.memberInt(hero, "state") == 0, 5000);
        // He is still among the live sprites, so the jump did not cull him.
        assertTrue(Game.sprites().contains(hero));
        assertEquals(4, Game.memberInt(hero, "health"));
        Game.toTheExit();
    }

    @Test
    public void panningTurningADialogAndTheOtherHeroTakesOver() throws Exception {
        Object first = toTheCutscene();
        int cameraX = Game.getInt("GameScreen", "cameraX");
        // The camera pans to x 400. The assert after this checks that it actually moved.
        Game.waitFor("the pan", () -> Game.getInt("GameScreen", "cameraX") == 400, 10000);
        assertTrue(cameraX != 400);
        Game.waitState(19, 10000);
        // The dialog shows text 20, read from rangeLeft.
        assertEquals(20, Game.memberInt(Game.get("GameSprite", "dialogSprite"), "rangeLeft"));
        // The kind 0 sprite that is not the first hero faces left.
        assertTrue((Boolean) Game.member(Game.sprite(0, sprite -> sprite != first), "facingLeft"));
        // FIRE pages through the dialog until state 20 comes back.
        Game.waitFor("the cutscene again", () -> {
            Game.key(Game.FIRE);
            return Game.state() == 20;
        }, 20000);
        assertTheOtherHeroPlays(first);
        playOnToTheExit();
    }

    /** With every slot of the sprite pool taken, the trigger finds no room for the other hero and the hero walks on. */
    @Test
    public void theTriggerWithEverySlotTaken() throws Exception {
        Game.toMenu();
        Game.toLevel(2, 0);
        Game.beatTheEnemy(6);
        // With no free slot the other hero cannot be spawned. The walk to the wall must not throw.
        Game.fillThePool(0);
        Game.hold(Game.RIGHT, "the wall", () -> Game.heroX() >= 420, 20000);
        Game.assertNoFrameThrew();
    }

    @Test
    public void theLeftSoftKeySkipsToTheEnd() throws Exception {
        Object first = toTheCutscene();
        // The left soft key skips to the same ending as the full cutscene.
        Game.key(Game.LEFT_SOFT);
        assertTheOtherHeroPlays(first);
    }
}
