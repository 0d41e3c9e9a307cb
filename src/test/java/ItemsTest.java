/*
 * On level 0 the hero collects four coins, kind 17, with comboCount at least 2, and twenty frames
 * later no coin sprite with animId up to 2 remains; with health lowered to 3, walking on reaches a
 * pickup that restores it to 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemsTest {

    private static int coinSprites() throws Exception {
        int count = 0;
        for (Object sprite : Game.sprites()) {
            // Only coins with animId at most 2 are counted.
            if (Game.memberInt(sprite, "kind") == 17 && Game.memberInt(sprite, "animId") <= 2) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void coinsCountWithTheComboAndAPickupRestoresAHeart() throws Exception {
        Game.toMenu();
        Game.toLevel(0, 0);
        Game.hold(Game.RIGHT, "four coins", () -> Game.getInt("GameSprite", "coinCount") == 4, 20000);
        assertTrue(Game.getInt("GameSprite", "comboCount") >= 2);
        Game.frames(20);
        assertEquals(0, coinSprites());

        Game.beatTheEnemy(6);
        Game.field(Game.hero(), "health", 3);
        Game.hold(Game.RIGHT, "the pickup", () -> Game.memberInt(Game.hero(), "health") == 4, 40000);
        assertTrue(Game.heroX() >= 400);
    }
}
