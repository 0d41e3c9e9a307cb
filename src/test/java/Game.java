import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode, as a player would start it, and reads the game's own
 * state back. MicroEmulator loads the MIDlet through its own class loader, so the game's classes are
 * reached through that loader. Key codes are sent to the canvas as MicroEmulator sends them.
 */
final class Game {

    /**
     * Canvas key codes for keypad keys 2, 4, 5, 6 and 8. The soft keys are sent as the '*' and '#'
     * codes.
     */
    static final int UP = 50;
    static final int LEFT = 52;
    static final int FIRE = 53;
    static final int RIGHT = 54;
    static final int DOWN = 56;
    static final int LEFT_SOFT = 42;
    static final int RIGHT_SOFT = 35;

    private static ClassLoader loader;
    private static Object canvas;
    private static MIDlet midlet;
    /** What is printed to System.err, kept as it is shown: a frame that throws prints its trace there. */
    private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    static {
        // Output still reaches the real stream while a copy builds up for assertNoFrameThrew.
        // Autoflush is on.
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                err.write(b);
                errors.write(b);
            }
        }, true));
    }

    private Game() {
    }

    /** No frame has thrown since the start: nothing printed to System.err names an exception. */
    static void assertNoFrameThrew() {
        // errors is never cleared, so a trace printed by an earlier test in the same JVM fails
        // this too.
        assertFalse(errors.toString(), errors.toString().contains("Exception"));
    }

    /** Starts the MIDlet with a record store kept in a fresh folder (or the given one). */
    static void start(File home) throws Exception {
        // user.home points the file record store at the folder. stop() runs first so two MIDlets
        // never run at once.
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", home.getAbsolutePath());
        stop();
        // The jar path comes from the midlet.jar property, with the built jar as the default.
        Headless.main(new String[]{"--rms", "file", System.getProperty("midlet.jar", "target/ts-1.0.0.jar")});
        waitFor("the canvas", () -> {
            midlet = MIDletBridge.getCurrentMIDlet();
            // The loader is taken only from the TS MIDlet, so field reads resolve the game's own
            // classes.
            if (midlet == null || !midlet.getClass().getName().equals("TS")) {
                return false;
            }
            loader = midlet.getClass().getClassLoader();
            canvas = get("TS", "canvas");
            return canvas != null;
        }, 20000);
    }

    /** Ends the running MIDlet the way its own loop does when running is cleared. */
    static void stop() throws Exception {
        if (midlet != null && !ended()) {
            set("GameScreen", "running", false);
            waitFor("the MIDlet to end", Game::ended, 5000);
        }
        // Cleared so that state() reports -1 between runs.
        canvas = null;
        loader = null;
    }

    /** True once the MIDlet has told MicroEmulator it is destroyed. */
    static boolean ended() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    static File start() throws Exception {
        // A fresh temporary folder for each start, so no saved progress carries over.
        File home = Files.createTempDirectory("ts-home").toFile();
        start(home);
        return home;
    }

    /** Starts the MIDlet and answers the sound question with no, up to the main menu. */
    static File toMenu() throws Exception {
        File home = start();
        waitState(29, 20000);
        // The left soft key answers no to the sound question.
        key(LEFT_SOFT);
        waitState(5, 20000);
        return home;
    }

    /** From the menu, unlocks every level with the key combination, picks one and a hero, and plays. */
    static void toLevel(int level, int hero) throws Exception {
        for (int code : new int[]{49, 57, 55, 51}) {
            key(code);
        }
        // RIGHT and FIRE open the level list. Each DOWN moves down one level, FIRE picks it, and
        // each RIGHT moves on one hero.
        key(RIGHT);
        key(FIRE);
        for (int i = 0; i < level; i++) {
            key(DOWN);
        }
        key(FIRE);
        for (int i = 0; i < hero; i++) {
            key(RIGHT);
        }
        key(FIRE);
        waitState(11, 30000);
        // Two frames so the level is running before the caller reads positions.
        frames(2);
    }

    static Object hero() throws Exception {
        return get("GameSprite", "player");
    }

    static int heroX() throws Exception {
        // Positions use 8 fraction bits: a posX of 102400 >> 8 is pixel 400.
        return memberInt(hero(), "posX") >> 8;
    }

    static int heroY() throws Exception {
        return memberInt(hero(), "posY") >> 8;
    }

    /** Holds a key until the check passes. */
    static void hold(int code, String what, Check check, long millis) throws Exception {
        press(code);
        try {
            waitFor(what, check, millis);
        } finally {
            release(code);
        }
    }

    /** The live sprites. */
    static List<Object> sprites() throws Exception {
        // Only the first spriteCount entries of the pool are live. The count is read once per
        // call.
        return Arrays.asList((Object[]) get("GameScreen", "sprites")).subList(0, getInt("GameScreen", "spriteCount"));
    }

    /** The first sprite of the given kind, or null. */
    static Object sprite(int kind) throws Exception {
        return sprite(kind, sprite -> true);
    }

    /** The first sprite of the given kind that the filter takes, or null. */
    static Object sprite(int kind, Filter filter) throws Exception {
        for (Object sprite : sprites()) {
            if (memberInt(sprite, "kind") == kind && filter.takes(sprite)) {
                return sprite;
            }
        }
        return null;
    }

    interface Filter {
        boolean takes(Object sprite) throws Exception;
    }

    /** Walks right to the first enemy and attacks it until it is dead. */
    static Object beatTheEnemy(int kind) throws Exception {
        hold(RIGHT, "the enemy", () -> sprite(kind) != null
                && (memberInt(sprite(kind), "posX") >> 8) - heroX() < 24, 20000);
        Object enemy = sprite(kind);
        waitFor("the enemy to die", () -> {
            key(FIRE);
            return memberInt(enemy, "aiMode") == 4;
        }, 30000);
        return enemy;
    }

    /** Walks right up to the wall of the level, jumps at it, climbs it and walks on. */
    static void climbTheWall() throws Exception {
        hold(RIGHT, "the wall", () -> heroX() >= 420, 20000);
        // Three frames at the wall before checking whether he has stopped.
        frames(3);
        hold(RIGHT, "the wall", () -> {
            int x = heroX();
            frames(2);
            return heroX() == x;
        }, 5000);
        // Key code 51 jumps, and the held RIGHT carries him on to the top at y 64.
        key(51);
        hold(RIGHT, "the top of the wall", () -> heroY() == 64 && heroX() > 440, 10000);
    }

    /** On the wall top: waits for the enemy below to come under its foot, then steps off on to it. */
    static void stompTheWaitingEnemy(int kind) throws Exception {
        // The enemy is beneath the wall's edge once its x is below 482.
        waitFor("the enemy below", () -> sprite(kind, sprite -> (memberInt(sprite, "posX") >> 8) < 482) != null, 10000);
        hold(RIGHT, "the fall", () -> memberInt(hero(), "state") == 3, 5000);
        waitFor("the ground", () -> heroY() == 96 && memberInt(hero(), "state") == 0, 5000);
    }

    /** Pauses, takes all but the given number of the sprite pool's 80 slots with coins at the map's corner, and plays on. */
    static void fillThePool(int free) throws Exception {
        // The right soft key pauses while the pool is filled, and FIRE resumes.
        key(RIGHT_SOFT);
        Method spawn = loader.loadClass("GameScreen").getMethod("spawnSprite", int.class, boolean.class);
        // Coins spawn until spriteCount reaches 80 - free. Placing them at (0, 0) keeps them at
        // the map's corner.
        while (getInt("GameScreen", "spriteCount") < 80 - free) {
            Object coin = spawn.invoke(null, 17, false);
            field(coin, "activated", true);
            field(coin, "posX", 0);
            field(coin, "posY", 0);
        }
        key(FIRE);
    }

    /** Walks right until the exit item takes the hero (state 20) and the level is done (state 14). */
    static void toTheExit() throws Exception {
        hold(RIGHT, "the exit", () -> memberInt(hero(), "state") == 20, 20000);
        waitState(14, 10000);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The check always runs at least once, and a timeout message includes the game state.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            }
            // Polls every 20 ms. A check that waits for frames itself makes each pass longer.
            Thread.sleep(20);
        }
    }

    static void waitState(int state, long millis) throws Exception {
        waitFor("state " + state, () -> state() == state, millis);
    }

    static int state() throws Exception {
        // Returns -1 while no MIDlet is running.
        return loader == null ? -1 : getInt("GameScreen", "currentState");
    }

    /** Waits for the given number of frames to be painted. */
    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            int before = frameStart();
            // frameStart changes once per frame, so a new value means one more frame has been
            // painted.
            waitFor("a frame", () -> frameStart() != before, 5000);
        }
    }

    private static int frameStart() throws Exception {
        // Only a change in the value matters, so narrowing the long to an int is enough.
        return (int) ((Long) get("GameScreen", "frameStart")).longValue();
    }

    /** Presses and releases a key between two frames, as a short tap on the phone does. */
    static void key(int code) throws Exception {
        press(code);
        release(code);
        // Eight frames after the tap let the game act on it before the next key.
        frames(8);
    }

    static void press(int code) throws Exception {
        call("keyPressed", code);
    }

    static void release(int code) throws Exception {
        call("keyReleased", code);
    }

    private static void call(String name, int code) throws Exception {
        // keyPressed and keyReleased are made accessible and called on the running canvas.
        Method method = loader.loadClass("GameScreen").getDeclaredMethod(name, int.class);
        method.setAccessible(true);
        method.invoke(canvas, code);
    }

    static Object get(String className, String name) throws Exception {
        // Static fields only, read with a null receiver.
        return field(className, name).get(null);
    }

    static int getInt(String className, String name) throws Exception {
        return ((Number) get(className, name)).intValue();
    }

    static void set(String className, String name, Object value) throws Exception {
        field(className, name).set(null, value);
    }

    /** A field of a game object (a GameSprite, say). */
    static Object member(Object object, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    static void field(Object object, String name, Object value) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
    }

    static int memberInt(Object object, String name) throws Exception {
        return ((Number) member(object, name)).intValue();
    }

    private static Field field(String className, String name) throws Exception {
        Field field = loader.loadClass(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
