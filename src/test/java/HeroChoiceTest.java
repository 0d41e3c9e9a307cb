/*
 * Checks the hero choice reached by FIRE from the menu, state 3: RIGHT and LEFT move heroIndex
 * round three heroes, and LEFT_SOFT goes back. With unlockedLevel set, FIRE first asks (state 29),
 * and the level list (state 17) is what LEFT_SOFT returns to from the choice.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HeroChoiceTest {

    private static int hero() throws Exception {
        return Game.getInt("GameSprite", "heroIndex");
    }

    @Test
    public void playOpensTheChoiceThreeHeroesAndBackReturns() throws Exception {
        Game.toMenu();
        Game.key(Game.FIRE);
        assertEquals(3, Game.state());
        assertEquals(0, hero());
        Game.key(Game.RIGHT);
        assertEquals(1, hero());
        Game.key(Game.RIGHT);
        // Three RIGHT taps from 0 wrap back to 0, and LEFT from 0 goes to 2.
        Game.key(Game.RIGHT);
        assertEquals(0, hero());
        Game.key(Game.LEFT);
        assertEquals(2, hero());
        Game.key(Game.LEFT_SOFT);
        assertEquals(5, Game.state());
    }

    @Test
    public void withProgressPlayAsksFirstAndTheListReturnsToItself() throws Exception {
        Game.toMenu();
        Game.set("GameScreen", "unlockedLevel", 1);
        Game.key(Game.FIRE);
        assertEquals(29, Game.state());
        assertEquals(48, Game.getInt("GameScreen", "pendingOption"));
        Game.key(Game.LEFT_SOFT);
        assertEquals(5, Game.state());
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        assertEquals(17, Game.state());
        Game.key(Game.FIRE);
        assertEquals(3, Game.state());
        Game.key(Game.LEFT_SOFT);
        assertEquals(17, Game.state());
    }
}
