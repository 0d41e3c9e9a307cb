/*
 * Plays level 1 with hero 0 past a series of doors and checks each step through the game's own
 * fields, read by reflection. The hero beats an enemy, climbs the wall and stomps the enemy below,
 * then attacks the door until its tile at column 66, row 10 turns to -1 and its script entry takes
 * flag 16. Walking on then moves a second kind 10 sprite, at x 568, from animation 11 to 14, and a
 * kind 14 sprite opens the last one, at x 594, before the hero reaches the exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class DoorTest {

    /**
     * tileAtCell is looked up on the class of the live canvas object and invoked with a null
     * target, so it must be static.
     */
    private static int tile(int col, int row) throws Exception {
        Method tileAtCell = Game.get("TS", "canvas").getClass().getDeclaredMethod("tileAtCell", int.class, int.class);
        return (Integer) tileAtCell.invoke(null, col, row);
    }

    /**
     * Reads byte 3 of the sprite's entry in levelScript, which starts at entryOffsets[id]; the
     * test compares it with the sprite's animId.
     */
    private static int scriptAnim(Object sprite) throws Exception {
        int id = Game.memberInt(sprite, "id");
        return ((byte[]) Game.get("GameScreen", "levelScript"))[((int[]) Game.get("GameScreen", "entryOffsets"))[id] + 3];
    }

    private static Object doorAt(int x) throws Exception {
        // Positions are fixed point with 8 fraction bits: posX 145408 >> 8 gives pixel 568.
        return Game.sprite(10, sprite -> Game.memberInt(sprite, "posX") >> 8 == x);
    }

    @Test
    public void anAttackBreaksADoorsTilesATriggerOpensTheNextAndAPlateTheLast() throws Exception {
        Game.toMenu();
        Game.toLevel(1, 0);
        Game.hold(Game.RIGHT, "the dialog", () -> Game.state() == 19, 20000);
        Game.key(Game.LEFT_SOFT);
        Game.beatTheEnemy(6);
        Game.climbTheWall();
        Game.stompTheWaitingEnemy(6);
        assertEquals(1, tile(66, 10));
        // Blocked counts as no change in pixel x across two painted frames.
        Game.hold(Game.RIGHT, "the door", () -> {
            int x = Game.heroX();
            Game.frames(2);
            return Game.heroX() == x;
        }, 10000);
        assertTrue(Game.heroX() < 528);
        Object door = Game.sprite(10);
        int id = Game.memberInt(door, "id");
        // FIRE is tapped once per poll, so attacks continue until the tile is gone.
        Game.waitFor("the door broken", () -> {
            Game.key(Game.FIRE);
            return tile(66, 10) == -1;
        }, 10000);
        Game.frames(10);
        byte[] script = (byte[]) Game.get("GameScreen", "levelScript");
        // Bit 16 of byte 4 of the door's script entry must be set once it is broken.
        assertEquals(16, script[((int[]) Game.get("GameScreen", "entryOffsets"))[id] + 4] & 16);

        Object closed = doorAt(568);
        // The check passes as soon as this sprite leaves animation 11.
        Game.hold(Game.RIGHT, "the trigger", () -> Game.memberInt(closed, "animId") != 11, 10000);
        Game.waitFor("the door open", () -> Game.memberInt(closed, "animId") == 14, 5000);
        assertEquals(14, scriptAnim(closed));
        Object lastDoor = doorAt(594);
        assertEquals(11, Game.memberInt(lastDoor, "animId"));
        Game.hold(Game.RIGHT, "the way through", () -> Game.heroX() > 575, 10000);

        // a plate that the hero steps on opens the last door, and stays pressed in the script
        Object plate = Game.sprite(14);
        Game.hold(Game.RIGHT, "the last door open", () -> Game.memberInt(lastDoor, "animId") == 14, 10000);
        assertEquals(6, scriptAnim(plate));
        Game.hold(Game.RIGHT, "the exit", () -> Game.memberInt(Game.hero(), "state") == 20, 10000);
    }
}
