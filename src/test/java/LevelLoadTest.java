/*
 * The first test starts each of the three heroes through menu and choice, waits for state 10 and
 * then 11, and checks loading progress 100, the player's variant and health 4, the images of
 * sprite types 0 and 1 against the tiles table, and the HUD animation. The second reads resource
 * "/a", a count and then one block per sprite type, each with a length in front, and parses each
 * block twice into SpriteData. The second parse gets a stream that passes on at most one byte per
 * read, so boxes, frames and motionTable must match.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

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
            // assertSame checks identity: type 0 uses the very image at tiles[14][hero * 2].
            assertSame(tiles[14][hero * 2], Game.member(types[0], "image"));
            if (hero == 1) {
                assertNotNull(Game.member(types[1], "image"));
            } else {
                assertNull(tiles[13][0]);
            }
            Game.frames(20);
            // After twenty frames the HUD animation is 1 + hero, so 1 to 3.
            assertEquals(1 + hero, Game.memberInt(Game.get("GameScreen", "hudSprite"), "animId"));
        }
    }

    /** A stream may hand over fewer bytes than asked for: the sprite types read the same, one byte at a time. */
    @Test
    public void spriteTypesReadTheSameFromAStreamThatHandsOverOneByteAtATime() throws Exception {
        DataInputStream sheets = new DataInputStream(LevelLoadTest.class.getResourceAsStream("/a"));
        int count = sheets.readUnsignedShort();
        for (int type = 0; type < count; type++) {
            byte[] bytes = new byte[sheets.readUnsignedShort()];
            sheets.readFully(bytes);
            SpriteData whole = new SpriteData();
            whole.read(new DataInputStream(new ByteArrayInputStream(bytes)));
            SpriteData chunked = new SpriteData();
            // Capping each bulk read at one byte makes every multi-byte read come in many small
            // pieces.
            chunked.read(new DataInputStream(new FilterInputStream(new ByteArrayInputStream(bytes)) {
                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    return super.read(buffer, offset, Math.min(length, 1));
                }
            }));
            assertArrayEquals("boxes of type " + type, whole.boxes, chunked.boxes);
            assertArrayEquals("animations of type " + type, whole.frames, chunked.frames);
            assertArrayEquals("motions of type " + type, whole.motionTable, chunked.motionTable);
        }
    }
}
