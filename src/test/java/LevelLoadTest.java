import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LevelLoadTest {

    @Test
    public void eachHeroLoadsAndPlaysWithTheHud() throws Exception {
        for (int hero = 0; hero < 3; hero++) {
            Game.toMenu();
            Game.key(Game.FIRE);
            for (int i = 0; i < hero; i++) {
                Game.key(Game.RIGHT);
            }
            Game.key(Game.FIRE);
            Game.waitState(10, 5000);
            Game.waitState(11, 30000);
            Game.frames(2);
            assertEquals(100, Game.getInt("GameScreen", "progress"));
            Object player = Game.hero();
            assertEquals(hero, Game.memberInt(player, "variant"));
            assertEquals(4, Game.memberInt(player, "health"));
            Object[] types = (Object[]) Game.get("GameScreen", "spriteTypes");
            Object[][] tiles = (Object[][]) Game.get("GameScreen", "tiles");
            assertSame(tiles[14][hero * 2], Game.member(types[0], "image"));
            if (hero == 1) {
                assertNotNull(Game.member(types[1], "image"));
            } else {
                assertNull(tiles[13][0]);
            }
            Game.frames(20);
            assertEquals(1 + hero, Game.memberInt(Game.get("GameScreen", "hudSprite"), "animId"));
        }
    }
}
