import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.media.Player;

import org.junit.Test;

/** The machines running the tests have no audio device: NullMixerProvider (stubs/) stands in for one. */
public class SoundTest {

    @Test
    public void withSoundOnTheMenuMusicStarts() throws Exception {
        Game.start();
        Game.waitState(29, 20000);
        Game.key(Game.RIGHT_SOFT);
        Game.waitState(5, 20000);
        Game.frames(2);
        // set only once the player of sound 3 has started without an exception
        assertEquals(3, Game.getInt("GameScreen", "currentSound"));
        Player music = (Player) ((Object[]) Game.get("GameScreen", "players"))[3];
        assertEquals(Player.STARTED, music.getState());
        // Sound off on the menu stops it
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        assertNotEquals(Player.STARTED, music.getState());
        assertEquals(-1, Game.getInt("GameScreen", "currentSound"));
    }

    @Test
    public void withSoundOffNothingPlays() throws Exception {
        Game.toMenu();
        Game.frames(2);
        assertNotNull(((Object[]) Game.get("GameScreen", "players"))[3]);
        assertEquals(-1, Game.getInt("GameScreen", "currentSound"));
    }
}
