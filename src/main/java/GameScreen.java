/*
 * Runs the game's single canvas: run() repaints about every 90 ms, and each paint() latches input,
 * then dispatches on currentState and draws that state's frame. changeState records previousState,
 * resets TICKS and does per-state setup; paint increments TICKS only when no state change happened
 * during the frame, so timed steps count frames spent in the current state. Loading work is split
 * into one step per frame so a progress bar can be drawn between steps. During play, level script
 * entries are spawned into a compact GameSprite pool addressed through a slot table, the camera
 * follows the player, and tiles are drawn incrementally into a wrapping back buffer. Nearly all
 * state is static and shared with GameSprite.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable {

    /**
     * One image per drawn tile layer (index 0 and 1, matching the layer index in drawTileRegion);
     * loaded by loadTileSheets and dropped together with tileLayers in releaseTiles.
     */
    static Image[] tileSheets;
    /**
     * Zero while drawOutlinedText draws its four outline passes and one on the final fill pass;
     * drawText reads it in textMode 1 to choose a different color for the codes 64 and 66 on each
     * pass.
     */
    static int shadowPass;
    /**
     * Receives the second image of each pair that loadTileSheets loads from the tile sheet bundle.
     */
    static Image[] maskImages = new Image[3];
    /**
     * Number of 8-pixel tile columns in each tile sheet, used to turn a tile id into a source row
     * and column.
     */
    static byte[] sheetColumns = new byte[2];
    /**
     * Three row-major layers of tileMapWidth * tileMapHeight bytes; layers 0 and 1 are drawn,
     * where 255 means no tile and bit 7 mirrors the tile, and layer 2 is read by tileAtCell and
     * tileColumn and written by markTiles.
     */
    public static byte[][] tileLayers;
    /**
     * Width and height of the last layer read by loadPlanes; every layer is indexed with these
     * same values.
     */
    static int tileMapWidth;
    static int tileMapHeight;
    public static int currentLevel;
    // level script
    static byte[] levelScript;
    /**
     * Copy of levelScript taken only for level 7; spawning and removing sprites write into
     * levelScript, so this keeps the bytes as first loaded.
     */
    static byte[] levelScriptBackup;
    /**
     * Start offset of each script entry in levelScript; an entry begins with a 2-byte length, byte
     * 4 holds state flags, bytes 6-9 a base position and bytes 10-13 the bounding offsets copied
     * into entryBounds.
     */
    static int[] entryOffsets;
    /**
     * Set by changeState; the hero select state uses it to draw its full screen once and then only
     * the highlighted hero on later frames.
     */
    static boolean needsRedraw = true;
    static boolean isSoundOn;
    static int menuIndex;
    static int savedMenuIndex;
    /**
     * Shared counter with several meanings by state: loading percentage, letterbox bar height in
     * steps of 4 pixels, frame count within a credits page, slide counter on the level-complete
     * screen and portrait animation in dialogs.
     */
    public static int progress;
    /**
     * Highest level the player may select, stored as one byte in the record store; 8 is the value
     * set when every level is unlocked.
     */
    public static int unlockedLevel;
    /**
     * How many keys of comboKeys have been matched so far on the main menu.
     */
    public static int comboIndex;
    /**
     * Key sequence that unlocks all levels from the main menu.
     */
    public static final int[] comboKeys = {32, 8192, 2048, 128};
    /**
     * Set on entering gameplay; drawHud skips its work in the dialog state unless this is set,
     * then clears it, so the HUD is drawn once when a dialog starts.
     */
    public static boolean skipNextScoreDraw;
    /**
     * Back buffer used for tile map pre-rendering.
     */
    public static Image backBuffer;
    /**
     * The view width of the back buffer in pixels
     */
    public static int backBufferWidth;
    /**
     * The view height of the back buffer in pixels
     */
    public static int backBufferHeight;
    /**
     * Back buffer graphics context
     */
    public static Graphics backBufferGraphics;
    static GameSprite effectSprite;
    static GameSprite auxSprite;
    /**
     * Indices into sprites, rebuilt and sorted by drawLayer every frame; a byte is enough because
     * the pool holds at most 80 sprites.
     */
    static byte[] drawOrder;
    static int currentState;
    static int previousState;
    /**
     * Frames spent in the current state; changeState resets it to zero and paint increments it
     * after each frame in which the state did not change.
     */
    static int TICKS;
    /**
     * Holds TICKS while the game is paused by hideNotify; the credits state reads it as a vertical
     * text offset.
     */
    static int savedTicks;
    /**
     * Screen graphics context
     */
    public static Graphics screenGraphics;
    /**
     * While set, the cutscene state repeats runCutscene within one paint until the script ends,
     * and drawText draws nothing.
     */
    public static boolean skipCutscene;
    static byte savedHero;
    /**
     * Text id shown by the confirmation state; it also selects what a confirmation does.
     */
    static int pendingOption;
    /**
     * Flag indicating the screen is blacked out at level end
     */
    static boolean levelEnding;
    public static Image splashImage;
    /**
     * Five copies of the regular font, one per color index; setFontColor swaps the chosen copy
     * into spriteTypes[22].
     */
    public static Image[] fontRegular = new Image[5];
    /**
     * Bold font images; index 1 is drawn at the four outline offsets and index 0 on top by
     * drawOutlinedGlyph.
     */
    public static Image[] fontBold = new Image[5];
    /**
     * Nine entries are allocated; only entry 8 is drawn here, for bold text outside the states
     * with their own bold style.
     */
    static RleSprite[] rleSprites;
    static SpriteData[] spriteTypes;
    /**
     * End offset of each text in textData; text i spans from textOffsets[i - 1] up to
     * textOffsets[i], and text 0 starts at 0.
     */
    public static short[] textOffsets;
    /**
     * Character codes of all texts; -1 ends a line, -2 is a space where a line may wrap, and codes
     * below 0 or above 93 are drawn as blank space.
     */
    public static byte[] textData;
    /**
     * Text ids below this value use the regular font and the others the bold font.
     */
    public static int regularFontCount;
    /**
     * Buffer for packed tile image data
     */
    static byte[] tileBuffer;
    /**
     * Fifteen tile sets, each an array of palette variants; a variant v is stored at index v *
     * stride, where the stride comes from tileSetTable.
     */
    public static Image[][] tiles;
    /**
     * One packed int per tile set: bit 31 doubles the variant stride, bits 24-30 give the set
     * index, bits 16-18 mark which variants to load, bits 8-15 the variant array size, and bits
     * 0-7 a level mask, with 255 meaning load while in state 2.
     */
    static final int[] tileSetTable;
    static int pngWidth;
    static int pngHeight;
    static int pngBitDepth;
    static int pngPaletteSize;
    static int pngTransparent;
    static int pngDataSize;
    static int pngTrnsSize;
    /**
     * Total size of the generated PNG file
     */
    static int pngTotalSize;
    static int pngIdatOffset;
    /**
     * Current write position in the PNG output buffer
     */
    static int pngWritePos;
    /**
     * Table for crc32, built on first use and then kept.
     */
    static int[] crcTable;
    /**
     * PNG file being assembled by buildPng; decodePng releases it once the image is created.
     */
    static byte[] encodedBytes;
    /**
     * Cleared by confirming dialog 49; run() then leaves its loop.
     */
    static boolean running;
    public static long frameStart;
    /**
     * Bits of keys held now, kept up to date by the key event handlers between frames.
     */
    public static int keysDown;
    /**
     * Snapshot of keysDown taken at the start of each frame; keyDown tests this value.
     */
    public static int keysPrevDown;
    /**
     * Keys counted as newly pressed for this frame, computed by readJoypad.
     */
    public static int keysPressed;
    /**
     * Mask of the last key pressed since the previous frame; combined with releasedMask it catches
     * a key pressed and released within one frame.
     */
    public static int keyMask;
    public static int releasedMask;
    /**
     * The last accepted key press and the frames since then, used by readJoypad to drop a repeat
     * of the same press.
     */
    private static int lastPressed;
    private static int pressTimer;
    /**
     * Table of 4-byte end offsets of the bundle opened by openResource; entryLength reads it, so
     * it must run before closeResource clears it.
     */
    static byte[] resIndex;
    static int resCount;
    /**
     * How far the two arrows on the main menu move inward for each menu item, indexed by
     * menuIndex.
     */
    static final byte[] menuArrowOffsets;
    static GameSprite hudSprite;
    static GameSprite actionIconSprite;
    /**
     * Makes drawHud repaint the whole HUD strip, including coins and health, and is cleared after
     * it does.
     */
    static boolean redrawAll;
    static boolean textOverlay;
    /**
     * Counts frames while the dialog panel opens and closes in drawEncounter.
     */
    public static int dialogStep;
    /**
     * Character position where the current text page starts; nextScrollPos is where the next page
     * starts, and -1 marks that no text is left.
     */
    public static int scrollPos;
    public static int nextScrollPos;
    /**
     * Selects how drawText pages text: 0 draws all of it, 256 draws credits from scrollPos, 1 and
     * 16 skip a two-character prefix and stop after three lines.
     */
    static int textMode;
    public static Image loadingIcon;
    public static Image loadingBar;
    public static int cameraX;
    public static int cameraY;
    public static int checkpointCameraX;
    public static int checkpointCameraY;
    static GameSprite playerHero;
    /**
     * Largest camera position, computed by resetCamera from the map size and the 128 x 98 play
     * view.
     */
    static int cameraMaxX;
    static int cameraMaxY;
    /**
     * When set, the camera moves right by scrollSpeed each frame instead of following the player,
     * and layer 0 is read as a 32-column map that repeats.
     */
    static boolean autoScroll;
    /**
     * When set, updateCamera leaves the camera where it is.
     */
    static boolean cameraLocked;
    /**
     * When set, the camera keeps the player centered horizontally.
     */
    static boolean waterMode;
    public static int scrollSpeed;
    public static int targetScrollSpeed;
    /**
     * Largest distance the camera target may move from the current camera position in one frame.
     */
    static int cameraSlack;
    /**
     * Four signed bytes per entry (left, top, right, bottom) added to the entry's base position to
     * form the box isEntryActive tests against the view.
     */
    static byte[] entryBounds;
    /**
     * Pool of 80 sprites; the first spriteCount are live, and removeSprite keeps them packed at
     * the front.
     */
    static GameSprite[] sprites;
    static int entryCount;
    /**
     * Maps a sprite id to its index in sprites, or -1; ids below 250 are script entries and
     * 250-279 are sprites spawned by kind.
     */
    static short[] spriteSlots;
    public static short spriteCount;
    /**
     * Set by removeSprite when another sprite was moved into the removed sprite's index, so
     * updateSprites visits that index again.
     */
    public static boolean listChanged;
    /**
     * Reused result of tileColumn; its ten bytes allow a depth of at most 9.
     */
    public static byte[] columnBuffer;
    public static byte[] recordBuffer;
    /**
     * Nine sound players created by loadSounds and indexed by sound number.
     */
    static Player[] players;
    /**
     * Number of the sound last started, or -1 after a stop.
     */
    static int currentSound;
    static int pausedState;
    static int pausedPreviousState;
    /**
     * Sprite whose rangeLeft picks the cutscene to play (1-based); cleared when the cutscene ends.
     */
    public static GameSprite cutsceneSprite;
    private static short cutsceneCount;
    private static byte[][] cutscenes;
    private static byte[] cutsceneScript;
    /**
     * Index of the first 8-byte command of cutsceneScript not yet known to be finished.
     */
    private static int cutsceneStep;
    static int cutsceneTargetX;
    static int cutsceneTargetY;
    /**
     * Per-frame camera step and the frames left for the current camera move.
     */
    static int cutsceneStepX;
    static int cutsceneStepY;
    static int cutsceneFrames;
    /**
     * Tile rectangle currently held in the back buffer, compared with the view by drawWorld to
     * draw only newly exposed tiles.
     */
    private static int drawnLeft;
    private static int drawnTop;
    private static int drawnRight;
    private static int drawnBottom;
    /**
     * Makes the next drawWorld call draw the whole visible tile region again.
     */
    static boolean redrawTiles;

    static {
        String[] spriteNames = {"/spy", "/hair", "/combo", "/weapon", "/mummy", "/ninja", "/spider", "/font_s", "/font_b"};
        rleSprites = new RleSprite[9];
        tiles = new Image[15][];
        tileSetTable = new int[]{-1912535297, 66303, -2130640129, -2063531464, -2113862913, -2097085945, -2080308672, -2046754281,
                -2029976842, -2013199865, 151061120, -1979645200, -1962867969, -1946091001, -1929313785};
        running = true;
        menuArrowOffsets = new byte[]{0, 0, -2, 0, 10, 10, 0};
        // Starting at -1 means no view has been drawn yet.
        cameraX = -1;
        cameraY = -1;
        columnBuffer = new byte[10];
        recordBuffer = new byte[1];
        players = null;
        currentSound = -1;
        redrawTiles = true;
    }

    /**
     * Creates a new game canvas.
     */
    public GameScreen() {
        // The 144 x 112 buffer is one 8-pixel column and row larger than needed: a 128 x 98 view
        // touches at most 17 columns (136 pixels) and 13 rows (104 pixels) of tiles, so every
        // visible cell has its own place in the wrapping buffer.
        this.setFullScreenMode(true);
        spriteSlots = new short[280];
        sprites = new GameSprite[80];
        drawOrder = new byte[80];

        // All 80 sprite objects are created once here; spawning and removal only reuse them.
        for (int index = 0; index < 80; index++) {
            sprites[index] = new GameSprite();
        }

        hudSprite = new GameSprite();
        actionIconSprite = new GameSprite();
        effectSprite = new GameSprite();
        auxSprite = new GameSprite();
        backBufferWidth = 144;
        backBufferHeight = 112;
        backBuffer = Image.createImage(backBufferWidth, backBufferHeight);
        backBufferGraphics = backBuffer.getGraphics();
    }

    /**
     * Shows a confirmation dialog for the specified operation.
     *
     * @param option a dialog text id
     */
    private static void showDialog(int option) {
        // State 29 shows this text and decides the action once a key is confirmed.
        pendingOption = option;
        changeState(29);
    }

    /**
     * Draws a glyph with a one-pixel outline: four copies offset left, right, up and down, then
     * the glyph on top. For font 8 the bold font's outline and fill images are used and the color
     * arguments have no effect; otherwise the regular font is recolored with setFontColor before
     * each part.
     */
    public static void drawOutlinedGlyph(int font, int glyph, int x, int y, int color, int outlineColor) {
        if (font == 8) {
            spriteTypes[21].image = fontBold[1];
            spriteTypes[21].draw(glyph, x + 1, y, false, false);
            spriteTypes[21].draw(glyph, x - 1, y, false, false);
            spriteTypes[21].draw(glyph, x, y + 1, false, false);
            spriteTypes[21].draw(glyph, x, y - 1, false, false);
            spriteTypes[21].image = fontBold[0];
            spriteTypes[21].draw(glyph, x, y, false, false);
            return;
        }
        setFontColor(outlineColor);
        spriteTypes[22].draw(glyph, x + 1, y, false, false);
        spriteTypes[22].draw(glyph, x - 1, y, false, false);
        spriteTypes[22].draw(glyph, x, y + 1, false, false);
        spriteTypes[22].draw(glyph, x, y - 1, false, false);
        setFontColor(color);
        spriteTypes[22].draw(glyph, x, y, false, false);
    }

    private static void drawOutlinedText(int textId, int offsetX, int x, int y, int width, int color, int outlineColor, int align) {
        // Clipped to the 128 x 116 screen area above the soft-key strip.
        screenGraphics.setClip(0, 0, 128, 116);
        setFontColor(outlineColor);
        shadowPass = 0;
        drawText(textId, x - 1 + offsetX, y, width, align);
        // The color is set again before each pass because drawText can change the font color when
        // it meets codes 64 or 66.
        setFontColor(outlineColor);
        drawText(textId, x + 1 + offsetX, y, width, align);
        setFontColor(outlineColor);
        drawText(textId, x + offsetX, y + 1, width, align);
        setFontColor(outlineColor);
        drawText(textId, x + offsetX, y - 1, width, align);
        shadowPass++;
        setFontColor(color);
        drawText(textId, x + offsetX, y, width, align);
    }

    /**
     * Performs one loading step per frame, chosen by TICKS: reset sprites and free the last level,
     * read tile layers, load tile images (repeated until done), tile sheets, the level script, the
     * entry table, then start the level. paint increments TICKS after each call, so the steps run
     * in consecutive frames.
     */
    private static void advanceLoading() {
        System.gc();
        if (TICKS == 0) {
            resetSprites();
            clearLevelData();
            progress = 5;
        }

        if (TICKS == 1) {
            loadPlanes();
            progress = 25;
        }

        if (TICKS == 2) {
            // If the current hero's variant bit is not set in set 0's variant mask, the mask is
            // replaced by that bit alone and tile set 14 is dropped so it is loaded again; e.g.
            // hero 2 leaves only bit 18 set.
            if ((tileSetTable[0] >> 16 & 1 << GameSprite.heroIndex) == 0) {
                tileSetTable[0] = tileSetTable[0] & -16711681 | 1 << GameSprite.heroIndex + 16;
                tiles[14] = null;
                System.gc();
            }

            // The last set's level mask is made all ones for hero 1, so every level loads it, and
            // cleared for the other heroes, whose level then drops tile set 13.
            int last = tileSetTable.length - 1;
            if (GameSprite.heroIndex == 1) {
                tileSetTable[last] = tileSetTable[last] | 255;
            } else {
                tileSetTable[last] = tileSetTable[last] & -256;
                tiles[13] = null;
            }

            if (loadNextTile()) {
                loadLevelSprites();
                progress = 50;
            } else {
                ++progress;
                TICKS = 1;
            }
        }

        if (TICKS == 3) {
            loadTileSheets();
            progress = 60;
        }

        if (TICKS == 4) {
            loadScripts();
            progress = 75;
        }

        if (TICKS == 5) {
            buildEntryTable();
            progress = 85;
        }

        if (TICKS == 6) {
            initLevel();
            loadCutscenes();
            progress = 100;
            playSound(4);
            changeState(11);
        }

        // Every frame redraws the gradient and progress bar, then the level title, text 63 plus
        // the level number.
        drawBackground();
        drawLoadingScreen();
        drawText(63 + currentLevel, 0, 10, 128, 2);
        System.gc();
    }

    /**
     * Clears stale input when the canvas is shown again and forces a full HUD and screen redraw;
     * in the pause menu the cursor returns to the first item.
     */
    public final void showNotify() {
        clearInput();
        if (currentState == 12) {
            menuIndex = 0;
        }

        needsRedraw = true;
        redrawAll = true;
    }

    public final void hideNotify() {
        clearInput();
        stopSound(currentSound, false);
        // Leaving the screen during play, cutscenes, dialogs or the flash state pauses the game;
        // TICKS and both states are saved so resuming from the pause menu continues the same frame
        // count.
        if (currentState == 11 || currentState == 31 || currentState == 20 || currentState == 19) {
            savedTicks = TICKS;
            pausedPreviousState = previousState;
            pausedState = currentState;
            changeState(12);
        }
    }

    /**
     * Reads the current level's entry of the layer bundle: one skipped byte, then for each of
     * three layers a width, height, two skipped bytes and width * height tile bytes. A read error
     * is swallowed, leaving whatever was read so far.
     */
    private static void loadPlanes() {
        try {
            DataInputStream stream = openResource("/p", currentLevel);
            stream.readByte();
            tileLayers = new byte[3][];

            for (int layer = 0; layer < 3; ++layer) {
                tileMapWidth = stream.readUnsignedShort();
                tileMapHeight = stream.readUnsignedShort();
                stream.readByte();
                stream.readByte();
                tileLayers[layer] = new byte[tileMapWidth * tileMapHeight];
                stream.readFully(tileLayers[layer], 0, tileMapWidth * tileMapHeight);
            }

            closeResource(stream);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the sprite type bundle, which starts with a count and prefixes each type with its byte
     * length; at startup only the twelve listed types are read and every other type is skipped by
     * its length.
     */
    private static void loadSpriteTypes() {
        try {
            DataInputStream stream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
            int count = stream.readUnsignedShort();
            spriteTypes = new SpriteData[count];

            for (int type = 0; type < count; ++type) {
                int length = stream.readUnsignedShort();
                if (type != 0 && type != 1 && type != 23 && type != 3 && type != 22 && type != 21 && type != 7 && type != 17 && type != 18 && type != 16 && type != 19 && type != 20) {
                    stream.skip(length);
                } else {
                    SpriteData data = new SpriteData();
                    spriteTypes[type] = data;
                    data.read(stream);
                }
            }

            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the types needed by the current level group (levels 0-2, 3-5 and 6 on); a type already
     * loaded is skipped, and clearLevelData only frees images, so a type loaded once stays loaded.
     */
    private static void loadLevelSprites() {
        try {
            DataInputStream stream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
            int count = stream.readUnsignedShort();

            for (int type = 0; type < count; ++type) {
                int length = stream.readUnsignedShort();
                if (currentLevel < 3) {
                    if (spriteTypes[type] == null && (type == 6 || type == 10 || type == 9 || type == 2 || type == 15 || type == 8 || type == 14)) {
                        SpriteData data = new SpriteData();
                        spriteTypes[type] = data;
                        data.read(stream);
                    } else {
                        stream.skip(length);
                    }
                } else if (currentLevel < 6) {
                    if (spriteTypes[type] == null && (type == 4 || type == 11)) {
                        SpriteData data = new SpriteData();
                        spriteTypes[type] = data;
                        data.read(stream);
                    } else {
                        stream.skip(length);
                    }
                } else if (spriteTypes[type] == null && (type == 12 || type == 5 || type == 13 || type == 4)) {
                    SpriteData data = new SpriteData();
                    spriteTypes[type] = data;
                    data.read(stream);
                } else {
                    stream.skip(length);
                }
            }

            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads a short length prefix followed by that many raw bytes.
     *
     * @param stream source stream
     * @return the array of bytes read, or null if an error occurs
     */
    private static byte[] readByteArray(DataInputStream stream) {
        try {
            // readShort is signed, so a negative length makes the allocation throw and the method
            // return null.
            byte[] values = new byte[stream.readShort()];
            stream.readFully(values);
            return values;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a short length prefix followed by that many shorts.
     *
     * @param stream source stream
     * @return the array of values read, or null if an error occurs
     */
    private static short[] readShortArray(DataInputStream stream) {
        try {
            short length = stream.readShort();
            short[] values = new short[length];

            for (int index = 0; index < length; ++index) {
                values[index] = stream.readShort();
            }

            return values;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the text bundle: two skipped bytes, the count of regular-font texts, an unsigned text
     * count, that many end offsets, then the text bytes. The behaviour tables for four sprite
     * kinds follow in an inner try, so a short bundle still keeps the texts.
     */
    private static void loadText() {
        try {
            DataInputStream stream = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
            stream.skip(2L);
            regularFontCount = stream.readByte();
            int count = stream.readByte() & 255;
            textOffsets = new short[count];

            for (int index = 0; index < count; ++index) {
                textOffsets[index] = stream.readShort();
            }

            // The last end offset equals the total length of all texts.
            textData = new byte[textOffsets[count - 1]];
            stream.readFully(textData);

            try {
                GameSprite.kind6Index = readByteArray(stream);
                GameSprite.kind6Transitions = readShortArray(stream);
                GameSprite.kind6Actions = readShortArray(stream);
                GameSprite.kind4Index = readByteArray(stream);
                GameSprite.kind4Transitions = readShortArray(stream);
                GameSprite.kind4Actions = readShortArray(stream);
                GameSprite.kind5Index = readByteArray(stream);
                GameSprite.kind5Transitions = readShortArray(stream);
                GameSprite.kind5Actions = readShortArray(stream);
                GameSprite.projectileIndex = readByteArray(stream);
                GameSprite.projectileTransitions = readShortArray(stream);
                GameSprite.projectileActions = readShortArray(stream);
            } catch (Exception e) {
            }

            stream.close();

            // the first text contains a placeholder that is replaced by the MIDlet version digits
            short end = textOffsets[0];
            // Version characters are written backwards, ending just before the placeholder:
            // character ch goes to pos - (length - ch). For version "1.2" the code 2 goes to pos -
            // 1, the code 49 to pos - 2 and the code 1 to pos - 3.
            for (int pos = 0; pos < end; ++pos) {
                if (textData[pos] == -3) {
                    String version = TS.instance.getAppProperty("MIDlet-Version");

                    for (int ch = version.length() - 1; ch >= 0; --ch) {
                        if (version.charAt(ch) == '.') {
                            textData[pos - (version.length() - ch)] = 49;
                        } else {
                            textData[pos - (version.length() - ch)] = (byte) (version.charAt(ch) - 48);
                        }
                    }

                    // Only the first placeholder is replaced.
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Scans levelScript, which starts with a 2-byte entry count; each entry begins with a 2-byte
     * length that excludes those two bytes. E.g. an entry at offset 2 with length 20 puts the next
     * entry at offset 24.
     */
    private static void buildEntryTable() {
        entryCount = readBigEndian(levelScript, 0, 2);
        entryOffsets = new int[entryCount];
        int offset = 2;
        entryBounds = new byte[entryCount * 4];

        for (int entry = 0; entry < entryCount; ++entry) {
            entryOffsets[entry] = offset;
            entryBounds[entry * 4] = (byte) readBigEndian(levelScript, offset + 10, 1);
            entryBounds[entry * 4 + 1] = (byte) readBigEndian(levelScript, offset + 11, 1);
            entryBounds[entry * 4 + 2] = (byte) readBigEndian(levelScript, offset + 12, 1);
            entryBounds[entry * 4 + 3] = (byte) readBigEndian(levelScript, offset + 13, 1);
            offset += 2 + readBigEndian(levelScript, offset, 2);
        }
    }

    /**
     * Loads images for every type present, resets the camera and flags, and forces full redraws of
     * the HUD and tiles. Levels 3 and 7 set scrollSpeed to 4; other levels keep its current value.
     */
    private static void initLevel() {
        try {
            for (int type = 0; type < spriteTypes.length; ++type) {
                if (spriteTypes[type] != null) {
                    spriteTypes[type].loadImage();
                }
            }

            resetCamera();
            redrawAll = true;
            autoScroll = false;
            cameraLocked = false;
            waterMode = false;
            if (currentLevel == 3) {
                scrollSpeed = 4;
            }

            if (currentLevel == 7) {
                scrollSpeed = 4;
            }

            targetScrollSpeed = scrollSpeed;
            redrawTiles = true;
            GameSprite.stompFlag = true;
            GameSprite.comboCount = 0;
            levelEnding = false;
        } catch (Exception e) {
        }
    }

    /**
     * Loads at most one tile image per call: the first wanted set with a variant marked in its
     * mask and not yet loaded is read from its file into a 30 KB buffer, decoded, and false is
     * returned. Only when nothing is left and progress exceeds table length + 25 (40 with 15 sets)
     * does it return true.
     */
    private static boolean loadNextTile() {
        try {
            for (int set = 0; set < tileSetTable.length; set++) {
                boolean wanted = false;
                int entry = tileSetTable[set];
                // Bit 31 set gives a stride of 2, so variants land at indices 0, 2 and 4.
                int stride = (entry >>> 31) + 1;
                int tileSet = entry >> 24 & 127;
                if (tiles[tileSet] == null) {
                    tiles[tileSet] = new Image[entry >> 8 & 255];
                }

                // In state 2 only sets whose level mask is 255 are wanted; in other states the bit
                // for the current level must be set.
                if (currentState == 2 && (entry & 255) == 255) {
                    wanted = true;
                } else if (currentState != 2 && (entry & 1 << currentLevel) != 0) {
                    wanted = true;
                }

                if (wanted) {
                    String name = "/b" + tileSet + ".bin";

                    for (int variant = 0; variant < 3; ++variant) {
                        if ((entry & 1 << variant + 16) != 0 && tiles[tileSet][variant * stride] == null) {
                            DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream(name));
                            tileBuffer = new byte[30720];
                            stream.read(tileBuffer, 0, 30720);
                            stream.close();
                            tiles[tileSet][variant * stride] = loadPackedImage(tileBuffer, 0, variant);
                            tileBuffer = null;
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // Callers start at progress 25 and add one per false result, so at least 16 frames pass
        // before loading reports done, keeping the bar moving.
        if (progress <= tileSetTable.length + 25) {
            return false;
        }
        tileBuffer = null;
        return true;
    }

    /**
     * Decodes count images, or twice as many with withMask, all from one bundle entry; image i
     * uses palette variant i / perFrame. The font bundle uses this to get one image per color.
     * Returns null if reading or decoding throws.
     */
    private static Image[] loadImages(String name, int index, int count, boolean withMask) {
        int perFrame = withMask ? 2 : 1;
        Image[] images = new Image[count * perFrame];

        try {
            DataInputStream stream = openResource(name, index);
            // entryLength must run before closeResource, which clears the index table it reads.
            byte[] data = new byte[entryLength(index)];
            stream.readFully(data);
            closeResource(stream);

            for (int frame = 0; frame < count * perFrame; frame++) {
                images[frame] = loadPackedImage(data, 0, frame / perFrame);
            }

            return images;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Frees the current level: script data, player references and cutscene state, the images of
     * all sprite types but the last two and the HUD sheet, level tile sets, tile layers and
     * sheets. Tile sets 0, 9, 13 and 14 are not freed here.
     */
    private static void clearLevelData() {
        entryBounds = null;
        entryOffsets = null;
        playerHero = null;
        GameSprite.player = null;
        levelScript = null;
        skipCutscene = false;
        cutsceneSprite = null;
        cutsceneScript = null;
        GameSprite.pendingAction = 0;
        if (spriteTypes != null) {
            for (int type = 0; type < spriteTypes.length - 2; ++type) {
                if (spriteTypes[type] != null && spriteTypes[type] != hudSprite.sheet) {
                    spriteTypes[type].image = null;
                }
            }
        }

        tiles[11] = null;
        tiles[2] = null;
        tiles[1] = null;
        tiles[3] = null;
        tiles[8] = null;
        tiles[10] = null;
        tiles[7] = null;
        tiles[5] = null;
        tiles[4] = null;
        tiles[6] = null;
        tiles[12] = null;
        releaseTiles();
    }

    private static Image decodePng(byte[] data, int offset) {
        try {
            // Any exception, including a malformed packed image, yields null.
            encodedBytes = null;
            buildPng(data, offset);
            Image image = Image.createImage(encodedBytes, 0, encodedBytes.length);
            encodedBytes = null;
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes a packed image; variants above zero swap in an alternative palette stored after the image data.
     */
    private static Image loadPackedImage(byte[] data, int offset, int variant) throws Exception {
        // Variant 0 uses the palette stored in place; variant v copies a palette from offset + 4 +
        // imageSize + 16 + paletteSize * v over it, decodes, then copies the original back so
        // other variants can be decoded from the same bytes.
        if (variant <= 0) {
            return decodePng(data, offset);
        }
        readPngHeader(data, offset);
        // Each row takes width * depth bits rounded up to whole bytes, plus one filter byte; e.g.
        // width 16 at depth 4 is 8 bytes, so 8 rows take 72.
        int rowBytes = (pngWidth * pngBitDepth + 7) / 8;
        int imageSize = (rowBytes + 1) * pngHeight;
        byte[] savedPalette = new byte[pngPaletteSize];
        System.arraycopy(data, offset + 4, savedPalette, 0, pngPaletteSize);
        System.arraycopy(data, offset + 4 + imageSize + 16 + pngPaletteSize * variant, data, offset + 4, pngPaletteSize);
        Image image = decodePng(data, offset);
        System.arraycopy(savedPalette, 0, data, offset + 4, pngPaletteSize);
        return image;
    }

    /**
     * Writes the low length bytes of value, most significant first, and advances pngWritePos; e.g.
     * 258 with length 2 writes 1 then 2.
     */
    private static void writeBigEndian(int value, int length) {
        for (; length > 0; --length) {
            encodedBytes[pngWritePos++] = (byte) (value >> (length - 1) * 8);
        }
    }

    /**
     * Builds the CRC-32 table for polynomial 0xEDB88320. Java's signed >> keeps the sign bit, so
     * when the shifted value is negative its top bit is cleared with an xor, giving an unsigned
     * shift.
     */
    private static void buildCrcTable() {
        if (crcTable != null) {
            return;
        }
        crcTable = new int[256];

        for (int index = 0; index < 256; ++index) {
            int value = index;

            for (int bit = 0; bit < 8; ++bit) {
                if ((value & 1) != 0) {
                    value = 0xedb88320 ^ (value >> 1 >= 0 ? value >> 1 : value >> 1 ^ 0x80000000);
                } else {
                    value = value >> 1 >= 0 ? value >> 1 : value >> 1 ^ 0x80000000;
                }
            }

            crcTable[index] = value;
        }
    }

    /**
     * Updates a CRC over length bytes and returns its complement; callers pass -1 so the result is
     * the standard CRC-32 of the range.
     */
    private static int crc32(int crc, byte[] data, int offset, int length) {
        int value = crc;
        buildCrcTable();

        for (int index = 0; index < length; ++index) {
            int shifted;
            // Emulates an unsigned shift by 8: the sign bit is cleared before shifting and put
            // back at bit 23.
            if (value >= 0) {
                shifted = value >> 8;
            } else {
                shifted = (value ^ 0x80000000) >> 8 | 0x800000;
            }
            int tableIndex = (value ^ data[offset + index]) & 255;
            value = crcTable[tableIndex] ^ shifted;
        }

        return ~value;
    }

    /**
     * Writes a tRNS chunk of the given length: all entries opaque except the last one.
     */
    private static void writeChunkBody(int length) {
        // A chunk is its 4-byte length, 4-byte type, data and a CRC over the type and data; the
        // CRC starts at chunkStart, after the length.
        writeBigEndian(length, 4);
        int chunkStart = pngWritePos;
        writeBigEndian(1951551059, 4);

        for (int index = 0; index < length - 1; ++index) {
            writeBigEndian(255, 1);
        }

        // The only call passes 1, giving a single zero entry, so only palette index 0 is made
        // transparent.
        writeBigEndian(0, 1);
        int crc = crc32(-1, encodedBytes, chunkStart, length + 4);
        writeBigEndian(crc, 4);
    }

    /**
     * Unpacks the 4-byte header: bit 30 transparency, bits 26-29 bit depth, bits 17-25 width, bits
     * 8-16 height, bits 0-7 palette color count minus one. E.g. a low byte of 15 means 16 colors
     * and a 48-byte palette.
     */
    private static void readPngHeader(byte[] data, int offset) {
        int header = readBigEndian(data, offset, 4);
        pngTransparent = header >> 30 & 1;
        pngBitDepth = header >> 26 & 0xf;
        pngPaletteSize = ((header & 0xff) + 1) * 3;
        pngHeight = header >> 8 & 0x1ff;
        pngWidth = header >> 17 & 0x1ff;
    }

    /**
     * Sizes of the rebuilt file: 33 bytes for the two leading words and the 25-byte first chunk,
     * the palette chunk with 12 bytes of framing, an optional 13-byte transparency chunk, the data
     * chunk with 11 bytes of wrapping plus 12 of framing, and a final 12-byte empty chunk.
     */
    private static int computePngSizes(int width, int height, int bitDepth, int paletteSize, int transparent) {
        int rowBytes = (width * bitDepth + 7) / 8;
        pngTrnsSize = transparent == 0 ? 0 : 13;
        pngDataSize = (rowBytes + 1) * height;
        pngTotalSize = 33 + (paletteSize + 12) + pngTrnsSize + (pngDataSize + 11 + 12) + 12;
        pngIdatOffset = 33 + paletteSize + 12 + pngTrnsSize + 4;
        return rowBytes;
    }

    /**
     * Allocates the output buffer and writes everything before the image data, computing each
     * chunk's CRC from the bytes just written. Must follow computePngSizes, which sets
     * pngTotalSize.
     */
    private static void writePngHeader(byte[] data, int width, int height, int bitDepth, int paletteSize, int paletteOffset, int transparent, int dataSize) {
        encodedBytes = new byte[pngTotalSize];
        pngWritePos = 0;
        writeBigEndian(-1991225785, 4);
        writeBigEndian(218765834, 4);
        writeBigEndian(13, 4);
        writeBigEndian(1229472850, 4);
        writeBigEndian(width, 4);
        writeBigEndian(height, 4);
        writeBigEndian(bitDepth, 1);
        writeBigEndian(50331648, 4);
        // The first chunk's CRC covers its 4-byte type and 13 data bytes, starting 12 bytes into
        // the file.
        int crc = crc32(-1, encodedBytes, 12, 17);
        writeBigEndian(crc, 4);
        writeBigEndian(paletteSize, 4);
        writeBigEndian(1347179589, 4);
        System.arraycopy(data, paletteOffset, encodedBytes, pngWritePos, paletteSize);
        pngWritePos += paletteSize;
        // Offset 37 is the palette chunk's type, right after its length field at 33.
        crc = crc32(-1, encodedBytes, 37, paletteSize + 4);
        writeBigEndian(crc, 4);
        if (transparent != 0) {
            writeChunkBody(1);
        }

        // The data chunk holds three fixed bytes, a 2-byte length with its complement and a 4-byte
        // checksum around the image bytes, which is the 11 added here.
        writeBigEndian(11 + dataSize, 4);
        writeBigEndian(1229209940, 4);
        writeBigEndian(7904257, 3);
        // The length is written low byte first; e.g. 72 becomes the bytes 0x48, 0x00, and its
        // complement 0xB7, 0xFF.
        int blockLength = (dataSize << 8 | dataSize >> 8 & 255) & 0xffff;
        writeBigEndian(blockLength, 2);
        writeBigEndian(~blockLength, 2);
    }

    /**
     * Skips over the image bytes buildPng already copied, copies the stored checksum and chunk CRC
     * from the packed data instead of computing them, then writes the empty final chunk.
     */
    private static void writePngTrailer(int length, byte[] data, int offset) {
        int checksum = readBigEndian(data, offset, 4);
        pngWritePos += length;
        writeBigEndian(checksum, 4);
        int chunkCrc = readBigEndian(data, offset + 4, 4);
        writeBigEndian(chunkCrc, 4);
        writeBigEndian(0, 4);
        writeBigEndian(1229278788, 4);
        writeBigEndian(-1371381630, 4);
    }

    /**
     * Rebuilds a PNG file from a packed header, palette and compressed image data.
     */
    private static void buildPng(byte[] data, int offset) {
        // The packed layout is a 4-byte header, the palette, then the image bytes followed by the
        // checksum and CRC the trailer copies.
        int pos = offset;
        readPngHeader(data, pos);
        computePngSizes(pngWidth, pngHeight, pngBitDepth, pngPaletteSize, pngTransparent);
        pos += 4;
        writePngHeader(data, pngWidth, pngHeight, pngBitDepth, pngPaletteSize, pos, pngTransparent, pngDataSize);
        int dataPos = pos + pngPaletteSize;
        System.arraycopy(data, dataPos, encodedBytes, pngWritePos, pngDataSize);
        writePngTrailer(pngDataSize, data, dataPos + pngDataSize);
    }

    private static void releaseTiles() {
        // tileSheets is cleared only together with tileLayers.
        if (tileLayers != null) {
            for (int layer = 0; layer < 3; ++layer) {
                tileLayers[layer] = null;
            }

            tileLayers = null;

            for (int sheet = 0; sheet < 2; ++sheet) {
                tileSheets[sheet] = null;
            }

            tileSheets = null;
        }
    }

    /**
     * Loads both tile sheets for the current level group (bundle entries 0-1 for levels 0-2, 2-3
     * for levels 3-5, 4-5 after), each with its second image into maskImages, and records columns
     * per sheet as width / 8.
     */
    private static void loadTileSheets() {
        try {
            if (tileSheets == null) {
                tileSheets = new Image[2];
            }

            for (int sheet = 0; sheet < 2; ++sheet) {
                if (tileSheets[sheet] == null) {
                    int base = 4;
                    if (currentLevel <= 2) {
                        base = 0;
                    } else if (currentLevel <= 5) {
                        base = 2;
                    }

                    Image[] images = loadImages("/mp.bin", base + sheet, 1, true);
                    tileSheets[sheet] = images[0];
                    maskImages[sheet] = images[1];
                }

                System.gc();
            }

            sheetColumns[0] = (byte) (tileSheets[0].getWidth() / 8);
            sheetColumns[1] = (byte) (tileSheets[1].getWidth() / 8);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the current level's entry of the script bundle into levelScript; the bundle's entry 8
     * holds cutscenes instead (see loadCutscenes).
     */
    private static void loadScripts() {
        try {
            DataInputStream stream = openResource("/c", currentLevel);
            int length = entryLength(currentLevel);
            levelScript = new byte[length];
            stream.readFully(levelScript, 0, length);
            closeResource(stream);
            if (currentLevel == 7) {
                levelScriptBackup = new byte[length];
                System.arraycopy(levelScript, 0, levelScriptBackup, 0, length);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The game loop.
     */
    public final void run() {
        // Each frame repaints and waits until 90 ms have passed since the frame began; the second
        // test ends the wait early if the clock goes backwards.
        while (running) {
            frameStart = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();

            do {
                Thread.yield();
            } while (System.currentTimeMillis() < frameStart + 90L && System.currentTimeMillis() >= frameStart);
        }

        TS.instance.destroyApp(true);
    }

    /**
     * Draws the next frame, reads input and runs on tick updates.
     */
    public final void paint(Graphics graphics) {
        // The first Graphics passed in is kept and used by all static drawing helpers, including
        // those called from changeState.
        if (screenGraphics == null) {
            screenGraphics = graphics;
        }

        readJoypad();
        // TICKS is only incremented if the state is unchanged at the end, so a state's first frame
        // after changeState sees 0.
        int stateBefore = currentState;
        switch (currentState) {
            case 0:
                // drawSplash increments TICKS itself and this case returns before the shared
                // increment, so the splash lasts until its TICKS exceeds 20, 22 frames.
                if (drawSplash(TICKS)) {
                    splashImage = null;
                    System.gc();
                    changeState(1);
                }
                return;
            case 1:
                textOverlay = true;
                drawBackground();
                setFontColor(0);
                // Text 1 shows for 19 frames, then text 2, and at frame 38 the dialog with text 47
                // follows.
                if (TICKS >= 19) {
                    drawText(2, 2, 25, 124, 2);
                } else {
                    drawText(1, 2, 25, 124, 2);
                }

                if (TICKS >= 38) {
                    showDialog(47);
                }

                textOverlay = false;
                break;
            case 2:
                drawBackground();
                System.gc();
                if (TICKS == 0) {
                    progress = 0;
                }

                if (TICKS == 1) {
                    progress = 15;
                }

                // Sounds and saved progress are loaded, then the next step repeats one frame per
                // tile image, using TICKS = 2 as advanceLoading does.
                if (TICKS == 2) {
                    loadSounds(0);
                    loadProgress();
                    progress = 25;
                }

                if (TICKS == 3) {
                    if (loadNextTile()) {
                        progress = 80;
                    } else {
                        ++progress;
                        TICKS = 2;
                    }
                }

                if (TICKS == 4) {
                    hudSprite.initKind(18);
                    hudSprite.sheet.loadImage();
                    actionIconSprite.initKind(17);
                    effectSprite.initKind(3);
                    auxSprite.initKind(16);
                    progress = 100;
                }

                if (TICKS == 5) {
                    changeState(5);
                }

                drawLoadingScreen();
                break;
            case 3:
                // The mask 1179648 is the two bits 1048576 and 131072, so either key confirms.
                if (isNewKeyPressed(4)) {
                    GameSprite.heroIndex--;
                    needsRedraw = true;
                } else if (isNewKeyPressed(8)) {
                    GameSprite.heroIndex++;
                    needsRedraw = true;
                } else if (isNewKeyPressed(1179648)) {
                    savedHero = GameSprite.heroIndex;
                    playSound(5);
                    changeState(10);
                } else if (isNewKeyPressed(65536)) {
                    if (previousState == 17) {
                        changeState(previousState);
                    } else {
                        changeState(5);
                    }
                }

                // Adding 3 before the modulo wraps -1 to 2 and 3 to 0.
                GameSprite.heroIndex += 3;
                GameSprite.heroIndex %= 3;
                if (needsRedraw) {
                    drawBackground();
                    drawOutlinedText(17, 0, 0, 20, 128, 3, 4, 2);
                    hudSprite.setAnimation(4, true);
                    hudSprite.draw(-16, -58);
                    hudSprite.setAnimation(5, true);
                    hudSprite.draw(-50, -58);
                    hudSprite.setAnimation(6, true);
                    hudSprite.draw(-84, -58);
                    drawOutlinedText(14, 0, 16, 63, 26, 3, 4, 2);
                    drawOutlinedText(15, 0, 52, 63, 26, 3, 4, 2);
                    drawOutlinedText(16, 0, 86, 63, 26, 3, 4, 2);
                    needsRedraw = false;
                } else {
                    hudSprite.setAnimation(7 + GameSprite.heroIndex, false);
                    hudSprite.draw(-16 - GameSprite.heroIndex * 34, -58);
                }

                screenGraphics.setClip(0, 0, 128, 116);
                screenGraphics.setColor(16777215);
                screenGraphics.drawRect(16 + GameSprite.heroIndex * 34, 38, 26, 20);
                break;
            case 5:
                drawMenu(36, 6, 75, 128);
                // Each matching key advances the combo; after all four, unlockedLevel becomes 8.
                // Any other new key starts it over.
                if (isNewKeyPressed(comboKeys[comboIndex])) {
                    if (++comboIndex >= 4) {
                        comboIndex = 0;
                        unlockedLevel = 8;
                    }
                } else if (anyNewKey()) {
                    comboIndex = 0;
                }

                if (isNewKeyPressed(1179648)) {
                    stopSound(currentSound, false);
                    switch (menuIndex) {
                        case 0:
                            // With progress saved, starting a new game asks for confirmation with
                            // text 48, which resets the level to 0.
                            if (unlockedLevel > 0) {
                                showDialog(48);
                                break;
                            }
                            changeState(3);
                            break;
                        case 1:
                            changeState(17);
                            break;
                        case 2:
                            isSoundOn = !isSoundOn;
                            if (!isSoundOn) {
                                stopSound(currentSound, false);
                            }
                            break;
                        case 3:
                            changeState(15);
                            break;
                        case 4:
                            changeState(6);
                            progress = 0;
                            break;
                        case 5:
                            showDialog(49);
                            break;
                        default:
                            break;
                    }

                    // The cursor returns to the first item except after toggling sound, which
                    // stays on that item.
                    if (menuIndex != 2) {
                        playSound(5);
                        menuIndex = 0;
                        break;
                    }
                    playSound(3);
                    break;
                }
                updateMenuCursor(6);
                savedMenuIndex = menuIndex;
                break;
            case 6:
                // Credits page timing: progress counts 1 to 29 per page; frame 1 and frames 26-27
                // use color 1, frames 2-25 color 0, and frames 28-29 stay black. At 30 the page
                // advances to nextScrollPos, and -1 returns to the main menu.
                if (progress == 0 && savedTicks == 0) {
                    playSound(3);
                }

                screenGraphics.setClip(0, 0, 128, 116);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 116);
                ++progress;
                if (progress >= 30) {
                    scrollPos = nextScrollPos;
                    if (scrollPos == -1) {
                        changeState(5);
                        savedTicks = 0;
                        nextScrollPos = 0;
                        scrollPos = 0;
                    }

                    progress = 0;
                    break;
                }
                if (progress <= 1) {
                    setFontColor(1);
                } else if (progress <= 25) {
                    setFontColor(0);
                } else {
                    if (progress > 27) {
                        break;
                    }

                    setFontColor(1);
                }

                screenGraphics.setClip(0, 12, 128, 116);
                // Mode 256 starts from scrollPos and stops at code 39, recording where the next
                // page begins.
                textMode = 256;
                drawText(0, 0, 12 - savedTicks, 128, 2);
                textMode = 0;
                if (isNewKeyPressed(65536)) {
                    changeState(5);
                    nextScrollPos = 0;
                    scrollPos = 0;
                    savedTicks = 0;
                }
                break;
            case 10:
                setFontColor(0);
                GameSprite.heroIndex = savedHero;
                advanceLoading();
                break;
            case 11:
                // The TICKS check ignores the pause key during the first frames of play.
                if (TICKS > 1 && isNewKeyPressed(131072)) {
                    changeState(12);
                }

                updateSprites();
                updateCamera();
                drawWorld(screenGraphics, cameraX, cameraY);
                layoutSprites();
                drawHud();
                // At level end the letterbox bars grow 4 pixels per frame until they are 20 pixels
                // high, holding TICKS at 0. TICKS is then incremented here and again by paint, so
                // it rises 2 per frame: after 20 the bars keep closing, after 38 text 74 shows,
                // after 68 the player respawns.
                if (levelEnding) {
                    GameSprite.player.velX = 0;
                    screenGraphics.setColor(0);
                    screenGraphics.setClip(0, 0, 128, 116);
                    screenGraphics.fillRect(0, 0, 128, 4 * progress);
                    screenGraphics.fillRect(0, 116 - 4 * progress, 128, 4 * progress);
                    if (4 * progress < 19) {
                        ++progress;
                        TICKS = 0;
                        break;
                    }
                    ++TICKS;
                    if (TICKS > 20) {
                        ++progress;
                        if (TICKS > 38) {
                            drawText(74, 0, 49, 128, 2);
                        }

                        if (TICKS > 68) {
                            levelEnding = false;
                            GameSprite.player.respawn();
                        }
                    }
                }
                break;
            case 12:
                drawMenu(26, 6, 8, 128);
                // The back key resets the cursor and fakes a fire press so the code below resumes
                // the game.
                if (isNewKeyPressed(65536)) {
                    menuIndex = 0;
                    keysPressed = 1048576;
                }

                if (isNewKeyPressed(1179648)) {
                    if (menuIndex == 0) {
                        // Resuming after hideNotify restores the saved state and TICKS directly,
                        // skipping changeState's setup such as clearing input and resetting TICKS.
                        if (pausedState != 0) {
                            TICKS = savedTicks;
                            previousState = pausedPreviousState;
                            currentState = pausedState;
                            pausedState = 0;
                        } else {
                            changeState(11);
                        }

                        redrawAll = true;
                    } else if (menuIndex == 1) {
                        isSoundOn = !isSoundOn;
                    } else if (menuIndex == 2) {
                        changeState(15);
                    } else if (menuIndex == 3) {
                        previousState = currentState;
                        showDialog(50);
                    } else if (menuIndex == 4) {
                        showDialog(51);
                    } else if (menuIndex == 5) {
                        showDialog(49);
                    }

                    playSound(5);
                    if (menuIndex != 1) {
                        menuIndex = 0;
                    }
                    break;
                }
                updateMenuCursor(6);
                break;
            case 14: {
                drawWorld(screenGraphics, cameraX, cameraY);
                layoutSprites();
                drawHud();
                screenGraphics.setClip(0, 0, 128, 116);
                screenGraphics.setColor(15654635);
                screenGraphics.fillRect(0, 42, 128, 32);
                screenGraphics.setColor(10510770);
                screenGraphics.fillRect(0, 44, 128, 28);
                // The banner slides in 12 pixels per frame from -100 and reaches 0 at TICKS 9; it
                // then shakes by one pixel on odd frames for 7 more frames while progress counts
                // to 7. The two texts move from opposite sides.
                int slideX = TICKS * 12 - 100;
                int shake = 0;
                if (slideX >= 0) {
                    slideX = 0;
                    shake = TICKS % 2;
                    if (progress++ > 6) {
                        shake = 0;
                    }
                }

                drawText(72, slideX + shake, 47, 128, 2);
                drawText(73, -slideX - shake, 61, 128, 2);
                // After 50 frames the next level loads; finishing level 7 goes to the credits, and
                // a new highest level is saved.
                if (TICKS > 50) {
                    clearLevelData();
                    ++currentLevel;
                    if (currentLevel >= 8) {
                        changeState(6);
                        menuIndex = 0;
                        break;
                    }

                    if (unlockedLevel < currentLevel) {
                        unlockedLevel = currentLevel;
                        saveProgress();
                    }

                    changeState(10);
                    ++menuIndex;
                }
                break;
            }
            case 15:
                drawBackground();
                setFontColor(0);
                screenGraphics.setClip(0, 2, 128, 117);
                drawText(4, 0, 2, 128, 2);
                if (isNewKeyPressed(65536)) {
                    changeState(previousState);
                }
                break;
            case 17:
                // One item per unlocked level plus the next one, unless all 8 are unlocked; e.g.
                // unlockedLevel 3 shows items 0-3.
                drawMenu(10, unlockedLevel + (unlockedLevel < 8 ? 1 : 0), 5, 128);
                if (isNewKeyPressed(65536)) {
                    changeState(5);
                    break;
                }
                if (isNewKeyPressed(1179648)) {
                    changeState(3);
                    currentLevel = menuIndex;
                    playSound(5);
                    drawBackground();
                    break;
                }
                updateMenuCursor(unlockedLevel + (unlockedLevel < 8 ? 1 : 0));
                break;
            case 19:
                setFontColor(3);
                if (isNewKeyPressed(65536)) {
                    progress = 4;
                    changeState(previousState);
                    GameSprite.dialogSprite.remove(true);
                    GameSprite.dialogSprite = null;
                    redrawAll = true;
                    break;
                }
                // Once the panel is open (rangeTop 3), any key shows the next page; at the end of
                // a text (-1) it moves to the next text id, and the dialog ends when rangeLeft
                // passes rangeRight.
                if (GameSprite.dialogSprite.rangeTop == 3 && anyNewKey()) {
                    scrollPos = nextScrollPos;
                    if (-1 == nextScrollPos) {
                        ++nextScrollPos;
                        ++GameSprite.dialogSprite.rangeLeft;
                    }
                }
                if (GameSprite.dialogSprite.rangeLeft > GameSprite.dialogSprite.rangeRight) {
                    progress = 4;
                    changeState(previousState);
                    GameSprite.dialogSprite.remove(true);
                    GameSprite.dialogSprite = null;
                    redrawAll = true;
                    break;
                }
                drawEncounter();
                break;
            case 20:
                if (isNewKeyPressed(65536)) {
                    skipCutscene = true;
                }

                // When skipping, runCutscene repeats within this frame until it reaches the end
                // and clears skipCutscene.
                do {
                    runCutscene();
                } while (skipCutscene);

                redrawAll = true;
                break;
            case 29: {
                drawBackground();
                setFontColor(0);
                drawText(pendingOption, 0, 38, 128, 2);
                // 196608 combines the bits 65536 and 131072; only 131072 counts as confirming.
                if (!isNewKeyPressed(196608)) {
                    break;
                }

                boolean confirmed = isNewKeyPressed(131072);
                // For text 47 either answer continues to loading and sets whether sound is on.
                if (pendingOption == 47) {
                    drawBackground();
                    changeState(2);
                    isSoundOn = confirmed;
                    break;
                }

                if (!confirmed) {
                    changeState(previousState);
                    redrawAll = true;
                    break;
                }

                GameSprite.coinCount = 0;
                if (pendingOption == 48) {
                    currentLevel = 0;
                    changeState(3);
                    break;
                }
                if (pendingOption == 50) {
                    changeState(3);
                    break;
                }
                if (pendingOption == 51) {
                    changeState(5);
                    break;
                }
                if (pendingOption == 49) {
                    running = false;
                }
                break;
            }
            case 31:
                screenGraphics.setClip(0, 0, 128, 116);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 116);

                // Draws only hero sprites and kinds 4, 5 and 6 with params[9] equal to 1 on a
                // black screen, then the effect at the player; play resumes after 8 frames.
                for (byte order = 0; order < spriteCount; ++order) {
                    drawOrder[order] = order;
                }

                sortSpritesByLayer(0, spriteCount - 1, drawOrder);

                for (int index = 0; index < spriteCount; ++index) {
                    GameSprite sprite = sprites[drawOrder[index]];
                    if (sprite.kind == 0 || (sprite.kind == 6 || sprite.kind == 4 || sprite.kind == 5) && sprite.params[9] == 1) {
                        sprite.sheet.draw(sprite.frameIndex, (sprite.posX >> 8) - cameraX, (sprite.posY >> 8) - cameraY, sprite.facingLeft, false);
                    }
                }

                if (GameSprite.player.variant == 1) {
                    spriteTypes[1].draw(GameSprite.player.frameIndex, (GameSprite.player.posX >> 8) - cameraX, (GameSprite.player.posY >> 8) - cameraY, GameSprite.player.facingLeft, GameSprite.player.mirrored);
                }

                effectSprite.posX = GameSprite.player.posX;
                effectSprite.posY = GameSprite.player.posY;
                effectSprite.setAnimation(0, false);
                effectSprite.draw(cameraX, cameraY);
                if (TICKS > 8) {
                    changeState(11);
                }

                redrawAll = true;
                drawHud();
                break;
            default:
                break;
        }

        if (stateBefore == currentState) {
            ++TICKS;
            setFontColor(2);
            drawStateBar();
        }
    }

    /**
     * A key counts as newly pressed if it is down now but was not last frame, or if it was pressed
     * and released between frames. A second identical press within 6 frames is dropped once:
     * lastPressed is cleared, so a third press gets through.
     */
    private static void readJoypad() {
        keysPressed = ~keysPrevDown & keysDown | keyMask & releasedMask;
        keysPrevDown = keysDown;
        releasedMask = 0;
        keyMask = 0;
        ++pressTimer;
        if (keysPressed != 0) {
            // ignore a repeat of the same key press within a few frames
            if (lastPressed != 0 && pressTimer < 6 && lastPressed == keysPressed) {
                lastPressed = 0;
                keysPressed = 0;
                return;
            }

            pressTimer = 0;
            lastPressed = keysPressed;
        }
    }

    /**
     * Key events only update masks; paint reads them through readJoypad.
     */
    protected final void keyPressed(int keyCode) {
        keyMask = mapKeyCode(keyCode);
        keysDown |= keyMask;
    }

    protected final void keyRepeated(int keyCode) {
        keysDown |= mapKeyCode(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        releasedMask = mapKeyCode(keyCode);
        keysDown &= ~releasedMask;
    }

    private static boolean anyNewKey() {
        return keysPressed != 0;
    }

    /**
     * Tests the snapshot taken at the start of this frame rather than the live mask.
     */
    static boolean keyDown(int mask) {
        return (keysPrevDown & mask) != 0;
    }

    static boolean isNewKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    private static void clearInput() {
        pressTimer = 0;
        lastPressed = 0;
        keysPressed = 0;
        keysDown = 0;
        keysPrevDown = 0;
    }

    /**
     * Several device key codes map to the same bit, so the rest of the code tests bits; an unknown
     * code gives 0 and sets nothing.
     */
    private static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -7:
            case 22:
                return 131072;
            case -6:
            case 21:
                return 65536;
            case -5:
            case 20:
            case 53:
                return 1048576;
            case -4:
            case 5:
            case 54:
                return 8;
            case -3:
            case 2:
            case 52:
                return 4;
            case -2:
            case 6:
            case 56:
                return 2;
            case -1:
            case 1:
            case 50:
                return 1;
            case 23:
                return 262144;
            case 35:
                return 131072;
            case 42:
                return 65536;
            case 48:
                return 16;
            case 49:
                return 32;
            case 51:
                return 128;
            case 55:
                return 2048;
            case 57:
                return 8192;
            default:
                return 0;
        }
    }

    /**
     * Bits 1 and 4 move the cursor back, bits 2 and 8 forward. On the main menu with no level
     * unlocked, item 1 is skipped in the direction moved. Adding count before the modulo wraps,
     * e.g. -1 becomes 5 with 6 items.
     */
    private static void updateMenuCursor(int count) {
        int step = -1;
        if (isNewKeyPressed(5)) {
            --menuIndex;
        } else if (isNewKeyPressed(10)) {
            ++menuIndex;
            step = 1;
        }

        if (currentState == 5 && unlockedLevel == 0 && menuIndex == 1) {
            menuIndex += step;
        }

        menuIndex += count;
        menuIndex %= count;
    }

    /**
     * A bundle starts with an entry count and one 4-byte end offset per entry; entry i starts at
     * the end of entry i - 1, or 0 for the first, counted from after the table. The stream is
     * returned positioned at the entry.
     */
    private static DataInputStream openResource(String name, int index) throws Exception {
        DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream(name));
        resCount = stream.readUnsignedShort();
        resIndex = new byte[resCount * 4];
        stream.readFully(resIndex, 0, resCount * 4);
        int start = 0;

        if (index > 0) {
            start = readBigEndian(resIndex, (index - 1) * 4, 4);
        }

        stream.skip(start);
        return stream;
    }

    /**
     * E.g. end offsets 100 and 250 give entry 1 a start of 100 and a length of 150.
     */
    private static int entryLength(int index) {
        int start = 0;
        if (index > 0) {
            start = readBigEndian(resIndex, (index - 1) * 4, 4);
        }

        return readBigEndian(resIndex, index * 4, 4) - start;
    }

    private static void closeResource(DataInputStream stream) throws Exception {
        stream.close();
        resIndex = null;
        System.gc();
    }

    /**
     * Reads length bytes as an unsigned big-endian number; masking with 255 stops negative bytes
     * from sign-extending, so bytes 1 and 2 give 258.
     */
    static int readBigEndian(byte[] data, int offset, int length) {
        int value = 0;

        for (int index = 0; index < length; ++index) {
            value = value << 8 | data[offset + index] & 255;
        }

        return value;
    }

    /**
     * Records the state being left, resets TICKS and does one-time setup for the state being
     * entered.
     */
    public static void changeState(int state) {
        previousState = currentState;
        currentState = state;
        GameSprite.lastComboFrame = TICKS - GameSprite.lastComboFrame;
        TICKS = 0;
        needsRedraw = true;
        switch (currentState) {
            case 1:
                // Texts, sprite types and fonts are loaded here; drawText and setFontColor depend
                // on them, so this must precede any text drawing.
                loadText();
                loadSpriteTypes();
                fontRegular = loadImages("/font.bin", 0, 5, false);
                fontBold = loadImages("/font.bin", 1, 2, false);
                spriteTypes[22].image = fontRegular[0];
                spriteTypes[21].image = fontBold[0];
                return;
            case 3:
                GameSprite.heroIndex = 0;
                return;
            case 5:
                clearLevelData();
                stopSound(currentSound, false);
                playSound(3);
                menuIndex = savedMenuIndex;
                spriteTypes[18].loadImage();

                try {
                    if (spriteTypes[23].image == null) {
                        spriteTypes[23].image = loadImages("/ld.bin", 1, 1, false)[0];
                    }

                    return;
                } catch (Exception e) {
                    return;
                }
            case 6:
                progress = 0;
                savedTicks = 0;
                nextScrollPos = 0;
                scrollPos = 0;
                return;
            case 11:
                skipNextScoreDraw = true;
                // Clearing input keeps the key that led into play from counting as a press.
                clearInput();
                break;
            case 12:
                menuIndex = 0;
                return;
            case 14:
                GameSprite.player.setAnimation(58, false);
                progress = 0;
                playSound(6);
                return;
            case 19:
                GameSprite.dialogSprite.frozen = true;
                // -1 marks no page shown yet; the first key press in the dialog state then moves
                // to page 0 of the next text.
                nextScrollPos = -1;
                scrollPos = -1;
                return;
            default:
                break;
        }
    }

    /**
     * Draws every live sprite, ordered by drawLayer so higher layers are drawn on top.
     */
    private static void layoutSprites() {
        for (int order = 0; order < spriteCount; ++order) {
            drawOrder[order] = (byte) order;
        }

        sortSpritesByLayer(0, spriteCount - 1, drawOrder);

        for (int index = 0; index < spriteCount; ++index) {
            sprites[drawOrder[index]].draw(cameraX, cameraY);
        }
    }

    /**
     * Quicksort of order by each sprite's drawLayer, with the last element as pivot; equal layers
     * may end up in any order. The right scan stops at low, and the left scan stops at the pivot
     * at high at the latest.
     */
    private static void sortSpritesByLayer(int low, int high, byte[] order) {
        if (high > low) {
            int left = low - 1;
            int right = high;
            int pivot = sprites[order[high]].drawLayer;

            do {
                do {
                    ++left;
                } while (sprites[order[left]].drawLayer < pivot);

                do {
                    --right;
                } while (pivot < sprites[order[right]].drawLayer && right != low);

                if (left >= right) {
                    byte swapped = order[left];
                    order[left] = order[high];
                    order[high] = swapped;
                    sortSpritesByLayer(low, left - 1, order);
                    sortSpritesByLayer(left + 1, high, order);
                    return;
                }

                byte swapped = order[left];
                order[left] = order[right];
                order[right] = swapped;
            } while (true);
        }
    }

    /**
     * The main menu shows one item at a time between two bouncing arrows, with the sound item also
     * showing its on or off text; other menus list itemCount items 12 pixels apart, the selected
     * one in color 0 and the rest in color 1.
     */
    private static void drawMenu(int startY, int itemCount, int offsetX, int panelWidth) {
        textOverlay = true;
        if (currentState == 5) {
            screenGraphics.setClip(0, 0, 128, 116);
            screenGraphics.setColor(9389476);
            screenGraphics.fillRect(0, 0, 128, 116);
            screenGraphics.setColor(4986208);
            screenGraphics.fillRect(0, 0, 128, 14);
            screenGraphics.fillRect(0, 102, 128, 14);
            spriteTypes[23].draw(0, 4, 34, false, false);
            spriteTypes[23].draw(1, 29, 105, false, false);
            screenGraphics.setClip(0, 0, 128, 116);
            setFontColor(0);
            int bounce = TICKS % 2 == 0 ? -2 : 0;
            drawOutlinedGlyph(8, 37, 8 + menuArrowOffsets[menuIndex] + bounce, 81, 2, 1);
            drawOutlinedGlyph(8, 38, 120 - menuArrowOffsets[menuIndex] - bounce, 81, 2, 1);
            if (menuIndex == 2) {
                drawText(offsetX + menuIndex, 6, 81, 88, 2);
                drawText(offsetX + (isSoundOn ? 6 : 7), 50, 81, 88, 2);
            } else {
                drawText(offsetX + menuIndex, 22, 81, 88, 2);
            }
        } else {
            drawBackground();

            for (int item = 0; item < itemCount; ++item) {
                if (item == menuIndex) {
                    drawMenuItem(startY + item * 12, offsetX, item, panelWidth, 0);
                } else {
                    drawMenuItem(startY + item * 12, offsetX, item, panelWidth, 1);
                }
            }
        }

        textOverlay = false;
    }

    /**
     * The level menu draws the number index + 1 and text 5 on each row; the pause menu's sound row
     * also shows the on or off text, and for other rows the id -1 draws nothing.
     */
    private static int drawMenuItem(int y, int textBase, int index, int panelWidth, int color) {
        setFontColor(color);
        if (currentState == 17) {
            spriteTypes[22].draw(index + 1, 85, y, false, false);
            drawText(5, 35, y, panelWidth, 1);
            return 0;
        }
        int textId = index + textBase;
        if (currentState == 12 && index == 1) {
            drawText(textId, -10, y, panelWidth, 2);
        } else {
            drawText(textId, 0, y, panelWidth, 2);
        }
        if (currentState == 12) {
            int valueId;
            if (index == 1) {
                valueId = isSoundOn ? 6 : 7;
            } else {
                valueId = -1;
            }
            drawText(valueId, 15, y, panelWidth, 2);
        }
        return 0;
    }

    /**
     * Colors the regular font by swapping in the matching image, so color must be 0 to 4.
     */
    private static void setFontColor(int color) {
        screenGraphics.setColor(color);
        spriteTypes[22].image = fontRegular[color];
    }

    /**
     * Draws soft-key labels in the bottom strip, left aligned and right aligned; a negative id
     * draws nothing.
     */
    private static void drawHudIcons(int left, int right) {
        screenGraphics.setClip(0, 105, 128, 11);
        textOverlay = true;
        if (left >= 0) {
            drawText(left, 0, 109, 128, 1);
        }

        if (right >= 0) {
            drawText(right, 0, 109, 128, 3);
        }

        textOverlay = false;
    }

    private static void drawStateBar() {
        setFontColor(0);
        switch (currentState) {
            case 3:
            case 12:
            case 17:
                drawHudIcons(56, 57);
                return;
            case 5:
                drawHudIcons(-2, 57);
                return;
            case 6:
            case 15:
                drawHudIcons(60, -2);
                return;
            case 9:
            case 29:
                drawHudIcons(54, 55);
                return;
            case 11:
                return;
            case 13:
                drawHudIcons(58, 59);
                return;
            case 20:
                drawHudIcons(52, -2);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the splash image.
     *
     * @param ticks ticks spent in the splash state
     * @return true if finished
     */
    private static boolean drawSplash(int ticks) {
        screenGraphics.setClip(0, 0, 128, 116);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 128, 116);

        if (splashImage == null) {
            try {
                splashImage = Image.createImage("/gameloft.png");
            } catch (Exception e) {
            }
        }

        if (splashImage != null) {
            screenGraphics.drawImage(splashImage, 64, 58, 3);
        }

        ++TICKS;
        return ticks > 20;
    }

    /**
     * With redrawAll set, repaints the strip, coin count and one health icon per point; then draws
     * the pending action icon and the hero portrait each frame. Coins are drawn as three digits,
     * e.g. 127 as 1, 2, 7.
     */
    private static void drawHud() {
        if (currentState == 19 && !skipNextScoreDraw) {
            return;
        }
        skipNextScoreDraw = false;
        textOverlay = true;
        if (redrawAll) {
            screenGraphics.setClip(0, 98, 128, 18);
            hudSprite.setAnimation(0, true);
            hudSprite.draw(0, -116);
            hudSprite.setAnimation(41, false);
            hudSprite.draw(-69, -110);
            setFontColor(0);
            screenGraphics.setClip(0, 98, 128, 98);
            spriteTypes[22].draw(GameSprite.coinCount / 100, 82, 104, false, false);
            spriteTypes[22].draw(GameSprite.coinCount % 100 / 10, 89, 104, false, false);
            spriteTypes[22].draw(GameSprite.coinCount % 100 % 10, 96, 104, false, false);
            if (GameSprite.player.health > 0) {
                hudSprite.setAnimation(37, false);

                for (int index = 0; index < GameSprite.player.health; ++index) {
                    hudSprite.draw(-31 - index * 9, -110);
                }
            }
        }

        if (GameSprite.pendingAction != 0) {
            switch (GameSprite.pendingAction) {
                case 9:
                    actionIconSprite.setAnimation(10, true);
                    break;
                case 11:
                case 23:
                    actionIconSprite.setAnimation(8, true);
                    break;
                case 15:
                    actionIconSprite.setAnimation(6, true);
                    break;
                default:
                    break;
            }

            actionIconSprite.draw(-113, -113);
        }

        if (hudSprite.frameEnded) {
            hudSprite.setAnimation(1 + GameSprite.heroIndex, true);
        }

        hudSprite.draw(-2, -116);
        redrawAll = false;
        textOverlay = false;
    }

    /**
     * Draws the frozen scene without updating sprites, then the dialog panel shifted 58 pixels
     * down, the current text page and the speaker portrait.
     */
    private static void drawEncounter() {
        drawWorld(screenGraphics, cameraX, cameraY);

        for (byte order = 0; order < spriteCount; ++order) {
            drawOrder[order] = order;
        }

        sortSpritesByLayer(0, spriteCount - 1, drawOrder);

        for (int index = 0; index < spriteCount; ++index) {
            GameSprite sprite = sprites[drawOrder[index]];
            sprite.sheet.draw(sprite.frameIndex, (sprite.posX >> 8) - cameraX, (sprite.posY >> 8) - cameraY, sprite.facingLeft, false);
        }

        if (GameSprite.player.variant == 1) {
            spriteTypes[1].draw(GameSprite.player.frameIndex, (GameSprite.player.posX >> 8) - cameraX, (GameSprite.player.posY >> 8) - cameraY, GameSprite.player.facingLeft, GameSprite.player.mirrored);
        }

        screenGraphics.translate(0, 58);
        hudSprite.setAnimation(39, true);
        hudSprite.draw(0, -50);
        textMode = 1;
        screenGraphics.setClip(0, 0, 128, 58);
        drawOutlinedText(GameSprite.dialogSprite.rangeLeft, 0, 32, 14, 90, 3, 4, 1);
        textMode = 0;
        // the first character of the text selects the speaker portrait
        if (textData[textOffsets[GameSprite.dialogSprite.rangeLeft - 1]] == 19) {
            progress = 38;
        } else if (textData[textOffsets[GameSprite.dialogSprite.rangeLeft - 1]] == 12) {
            progress = 1;
        } else if (textData[textOffsets[GameSprite.dialogSprite.rangeLeft - 1]] == 28) {
            progress = 2;
        } else if (textData[textOffsets[GameSprite.dialogSprite.rangeLeft - 1]] == 10) {
            progress = 3;
        } else if (textData[textOffsets[GameSprite.dialogSprite.rangeLeft - 1]] == 23) {
            progress = savedHero + 1;
        } else if (textData[textOffsets[GameSprite.dialogSprite.rangeLeft - 1]] == 27) {
            if (savedHero != 2) {
                progress = savedHero + 1 + 1;
            } else {
                progress = 1;
            }
        }

        hudSprite.setAnimation(progress, false);
        hudSprite.draw(-6, -36);
        screenGraphics.translate(0, -58);
        // The panel opens for 6 frames, then rangeTop becomes 3; when rangeTop is 4 the count runs
        // back down and the dialog sprite unfreezes at 0.
        if (GameSprite.dialogSprite.rangeTop <= 2) {
            if (dialogStep == 5) {
                GameSprite.dialogSprite.rangeTop = 3;
            }

            ++dialogStep;
        }

        if (GameSprite.dialogSprite.rangeTop == 4) {
            if (dialogStep == 0) {
                GameSprite.dialogSprite.frozen = false;
            }

            --dialogStep;
        }

        screenGraphics.setClip(0, 107, 128, 9);
        screenGraphics.setColor(5915292);
        screenGraphics.fillRect(0, 107, 128, 9);
        setFontColor(0);
        // On the last page of the last text the right label changes from 53 to 57.
        if (nextScrollPos == -1 && GameSprite.dialogSprite.rangeLeft == GameSprite.dialogSprite.rangeRight) {
            drawHudIcons(52, 57);
            return;
        }
        drawHudIcons(52, 53);
    }

    /**
     * Draws the background gradient.
     */
    private static void drawBackground() {
        // The color components are 8.8 fixed-point values stepped once per row from the bottom up;
        // red starts at 167 and gains about 0.76 per row, reaching 254 at the top after 115 steps.
        screenGraphics.setClip(0, 0, 128, 116);
        int colorR = 42752;
        int colorG = 0;
        int colorB = 40192;

        for (int i = 116; i-- > 0; colorB += 194) {
            screenGraphics.setColor((colorR >> 8), (colorG >> 8), (colorB >> 8));

            screenGraphics.fillRect(0, i, 128, 1);

            colorR += 194;
            colorG += 192;
        }
    }

    /**
     * Draws the loading screen with its progress bar.
     */
    private static void drawLoadingScreen() {
        int colorR = 42752;
        int colorG = 0;
        int colorB = 40192;

        for (int i = 116; i-- > 0; colorB += 194) {
            screenGraphics.setColor((colorR >> 8), (colorG >> 8), (colorB >> 8));

            screenGraphics.fillRect(0, i, 128, 1);

            colorR += 194;
            colorG += 192;
        }

        // Images are loaded on first use and released at 100 percent, so a later loading screen
        // loads them again.
        if (loadingBar == null) {
            try {
                loadingIcon = Image.createImage("/icon.png");
            } catch (Exception e) {
            }

            loadingBar = loadImages("/ld.bin", 0, 1, false)[0];
        }

        screenGraphics.drawImage(loadingBar, 12, 101, 20);
        screenGraphics.setColor(16765696);
        // The bar spans 103 pixels at 100 percent; e.g. 50 percent fills 51.
        screenGraphics.fillRect(16, 104, progress * 103 / 100, 3);
        screenGraphics.drawImage(loadingIcon, 12 + progress * 103 / 100, 105, 3);

        if (progress == 100) {
            loadingIcon = null;
            loadingBar = null;
        }
    }

    /**
     * Draws a text wrapped to width, one line at a time: each line is measured up to a -1 code or
     * the last space that fits, then drawn with align 1 left, 2 centered or 3 right if it is on
     * screen. Paging modes resume from scrollPos and record where to continue in nextScrollPos.
     */
    private static void drawText(int id, int x, int y, int width, int align) {
        if (id >= 0 && !skipCutscene) {
            SpriteData font = id < regularFontCount ? spriteTypes[22] : spriteTypes[21];
            int lineCount = 0;
            int textLength;
            int textOffset;
            if (id == 0) {
                textLength = textOffsets[id];
                textOffset = 0;
            } else {
                textLength = textOffsets[id] - textOffsets[id - 1];
                textOffset = textOffsets[id - 1];
            }

            int lineStart = 0;
            int scanPos = 0;
            if (textMode != 0) {
                if (textMode != 256) {
                    // Paging modes other than 256 skip the text's first two codes; drawEncounter
                    // reads the first one to pick the speaker portrait.
                    textOffset += 2;
                    textLength -= 2;
                }

                lineStart = scrollPos;
                if (lineStart < 0) {
                    lineStart = 0;
                }

                scanPos = lineStart;
                lineCount = 0;
            }

            while (lineStart < textLength) {
                int lineWidth = 0;
                int lastSpace = -1;
                int lastSpaceWidth = 0;

                byte charId;
                // measure the line, wrapping at the last space that fits
                while (scanPos < textLength) {
                    if ((charId = textData[scanPos + textOffset]) == -1) {
                        ++scanPos;
                        break;
                    }

                    // A glyph's width comes from its source rectangle plus one pixel of spacing;
                    // codes 0 and below count as 3 or 5 pixels wide, plus spacing.
                    int charWidth = (charId > 0 ? font.sourceRects[(charId << 2) + 2] : id < regularFontCount ? 3 : 5) + 1;
                    if (lineWidth + charWidth > width && lastSpace >= 0) {
                        scanPos = lastSpace;
                        // The break leaves the space at the end of this line and the next line
                        // starts after it.
                        if (lastSpace > 0) {
                            scanPos++;
                        }

                        lineWidth = lastSpaceWidth;
                        break;
                    }

                    lineWidth += charWidth;
                    if (charId == -2) {
                        lastSpace = scanPos;
                        lastSpaceWidth = lineWidth;
                    }

                    ++scanPos;
                }

                // Lines outside -9 to 125 are measured but not drawn, so long texts can start
                // above the screen.
                if (y >= -9 && y <= 125) {
                    int drawX = x;
                    if (align == 3) {
                        drawX += width - lineWidth;
                    } else if (align == 2) {
                        // E.g. a 40-pixel line in a 128-pixel box starts 44 pixels in.
                        drawX += (width - lineWidth) / 2;
                    }

                    for (int charIdx = lineStart; charIdx < scanPos; ++charIdx) {
                        if ((charId = textData[charIdx + textOffset]) < 128) {
                            if (charId == -1) {
                                break;
                            }

                            if (charId < 0 || charId > 93) {
                                // The blank advance of 4 or 6 pixels matches the widths used when
                                // measuring.
                                drawX += id < regularFontCount ? 4 : 6;
                                continue;
                            }
                        }

                        if (id < regularFontCount) {
                            // characters 64 and 66 switch the text color
                            if (charId == 64) {
                                if (textMode == 1) {
                                    if (shadowPass == 0) {
                                        setFontColor(3);
                                        continue;
                                    }
                                    setFontColor(2);
                                    continue;
                                }
                                if (textMode == 16) {
                                    setFontColor(2);
                                }
                                continue;
                            }
                            if (charId == 66) {
                                if (textMode == 1) {
                                    if (shadowPass == 0) {
                                        setFontColor(4);
                                        continue;
                                    }
                                    setFontColor(3);
                                    continue;
                                }
                                if (textMode == 16) {
                                    setFontColor(4);
                                }
                                continue;
                            }
                            // In the credits, code 39 ends the page and the next page starts right
                            // after it.
                            if (currentState == 6 && charId == 39) {
                                nextScrollPos = charIdx + 1;
                                return;
                            }

                            font.draw(charId, drawX, y, false, false);
                        } else if (currentState == 14) {
                            drawOutlinedGlyph(8, charId, drawX, y, 1, 0);
                        } else if (currentState == 5) {
                            drawOutlinedGlyph(8, charId, drawX, y, 0, 1);
                        } else if (currentState != 10 && currentState != 11) {
                            rleSprites[8].drawFrame(screenGraphics, charId, drawX, y, 0);
                        } else {
                            drawOutlinedGlyph(8, charId, drawX, y, 0, 1);
                        }

                        drawX += font.sourceRects[(charId << 2) + 2] + 1;
                    }
                }

                lineStart = scanPos;
                if (scanPos < textLength) {
                    ++lineCount;
                }

                // Modes 1 and 16 stop after three full lines and note where the next page starts.
                if (lineCount >= 3 && (textMode & 17) != 0) {
                    nextScrollPos = lineStart;
                    return;
                }

                // Lines are 11 pixels apart in dialogs and the main menu and 9 elsewhere.
                if (currentState != 19 && currentState != 5) {
                    y += 9;
                } else {
                    y += 11;
                }
            }

            // Reaching the end of a paged text marks it finished with -1.
            if (textMode != 0) {
                nextScrollPos = -1;
            }
        }
    }

    private static void resetCamera() {
        // E.g. a map 100 tiles wide gives a largest camera x of 800 - 128 = 672.
        cameraMaxX = tileMapWidth * 8 - 128;
        cameraMaxY = tileMapHeight * 8 - 98;
        cameraX = 0;
        cameraY = 0;
    }

    /**
     * Picks a target from the player's position, limits its move to cameraSlack from the current
     * camera, then clamps it to the map. Facing right puts the player 62 pixels from the left edge
     * and facing left 85, leaving room ahead; just after turning, x stays put for that frame.
     */
    private static void updateCamera() {
        if (cameraLocked) {
            return;
        }
        int maxX = cameraX + cameraSlack;
        int minX = cameraX - cameraSlack;
        int maxY = cameraY + cameraSlack;
        int minY = cameraY - cameraSlack;
        int targetX;
        int targetY;
        if (playerHero == null) {
            targetX = 0;
            targetY = 0;
        } else if (playerHero.kind == 0) {
            if (playerHero.state == 11) {
                targetX = (playerHero.posX >> 8) - 64;
                targetY = (playerHero.posY >> 8) - 65 - 20;
            } else {
                if (waterMode) {
                    targetX = (playerHero.posX >> 8) - 64;
                } else if (playerHero.wasFacingLeft == playerHero.facingLeft) {
                    if (playerHero.facingLeft) {
                        targetX = (playerHero.posX >> 8) - 85;
                    } else {
                        targetX = (playerHero.posX >> 8) - 42 - 20;
                    }
                } else {
                    targetX = cameraX;
                }

                if (playerHero.state == 2) {
                    targetY = (playerHero.posY >> 8) - 98 - 20;
                } else if (currentLevel >= 6) {
                    targetY = (playerHero.posY >> 8) - 73 - 8 - 20;
                } else {
                    targetY = (playerHero.posY >> 8) - 73 + 8 - 20;
                }
            }
        } else {
            targetX = (playerHero.posX >> 8) - 42;
            targetY = (playerHero.posY >> 8) - 73 - 8 - 20;
        }

        if (currentLevel == 5 || currentLevel == 6 || currentLevel == 7) {
            targetY += 20;
        }

        // The slack limit is applied before the map clamp, so the map bounds win.
        if (targetX > maxX) {
            targetX = maxX;
        } else if (targetX < minX) {
            targetX = minX;
        }

        if (targetY > maxY) {
            targetY = maxY;
        } else if (targetY < minY) {
            targetY = minY;
        }

        if (targetX < 0) {
            targetX = 0;
        } else if (targetX > cameraMaxX) {
            targetX = cameraMaxX;
        }

        if (targetY < 0) {
            targetY = 0;
        } else if (targetY > cameraMaxY) {
            targetY = cameraMaxY;
        }

        // Under auto-scroll x grows by scrollSpeed without the map clamp and stops while the level
        // is ending.
        if (autoScroll) {
            if (!levelEnding) {
                cameraX += scrollSpeed;
            }
        } else {
            cameraX = targetX;
        }

        cameraY = targetY;
    }

    /**
     * Spawns script entries that have no live sprite and now pass isEntryActive, then updates each
     * live sprite that is activated or near the view and removes the rest.
     */
    private static void updateSprites() {
        for (int entry = 0; entry < entryCount; ++entry) {
            if (spriteSlots[entry] == -1 && isEntryActive(levelScript[entryOffsets[entry] + 4], entry << 2)) {
                spawnSprite(entry, true);
            }
        }

        for (int index = 0; index < spriteCount; index++) {
            GameSprite sprite = sprites[index];
            if (sprite.activated || isOnScreen(sprite)) {
                sprite.update();
            } else {
                sprite.remove(false);
            }

            // a removal moved another sprite into this slot
            if (listChanged) {
                --index;
                listChanged = false;
            }
        }
    }

    /**
     * An entry qualifies only with flag 8 set and flag 16 clear; flag 4 makes it active anywhere,
     * otherwise its box must overlap the 128 x 98 view. E.g. base (200, 40) with offsets -16 and
     * 16 is active while cameraX is between 56 and 216 and the vertical range overlaps too.
     */
    private static boolean isEntryActive(int flags, int boundsIndex) {
        if ((flags & 8) != 0 && (flags & 16) == 0) {
            if ((flags & 4) != 0) {
                return true;
            } else if (playerHero == null) {
                return false;
            } else {
                int baseX = readBigEndian(levelScript, entryOffsets[boundsIndex >> 2] + 6, 2);
                int baseY = readBigEndian(levelScript, entryOffsets[boundsIndex >> 2] + 8, 2);
                int left = entryBounds[boundsIndex++] + baseX;
                int top = entryBounds[boundsIndex++] + baseY;
                if (cameraX + 128 >= left && cameraY + 98 >= top) {
                    int right = entryBounds[boundsIndex++] + baseX;
                    int bottom = entryBounds[boundsIndex] + baseY;
                    return cameraX <= right && cameraY <= bottom;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * The sprite's savedX is used as a margin around the view, in pixels.
     */
    static boolean isOnScreen(GameSprite sprite) {
        int x = sprite.posX >> 8;
        int y = sprite.posY >> 8;
        int margin = sprite.savedX;
        return (y < cameraY + 98 + margin && y >= cameraY - margin && x < cameraX + 128 + margin && x >= cameraX - margin);
    }

    /**
     * Takes the next free pool object. With useEntry, entryId is a script entry whose fields are
     * loaded and which gets flag 8; otherwise it is a kind, and the sprite gets the first free
     * dynamic id from 250 to 279. Returns null when all 80 are live.
     */
    public static GameSprite spawnSprite(int entryId, boolean useEntry) {
        GameSprite sprite;

        if (spriteCount >= 80) {
            return null;
        }

        (sprite = sprites[spriteCount]).slot = spriteCount;

        if (!useEntry) {
            for (int slot = 250; slot < 280; slot++) {
                if (spriteSlots[slot] == -1) {
                    sprite.id = slot;
                    spriteSlots[slot] = spriteCount;
                    break;
                }
            }

            sprite.initKind(entryId);

        } else {
            sprite.id = entryId;
            spriteSlots[entryId] = spriteCount;
            sprite.loadFromBytes(levelScript, entryOffsets[entryId]);
            levelScript[entryOffsets[entryId] + 4] |= 8;
        }

        spriteCount++;
        sprite.init();
        return sprite;
    }

    /**
     * Swap-removes: the last live sprite moves into the freed index and its slot entry follows,
     * and the freed object is parked at the end so the pool keeps 80 distinct objects. E.g. with 5
     * live, removing index 1 moves index 4 there. With save, script entries write their state back
     * for a later respawn.
     */
    public static void removeSprite(GameSprite sprite, boolean save) {
        int slot = sprite.id;
        spriteSlots[slot] = -1;

        if (save && slot < 250) {
            sprite.saveToBytes(levelScript, entryOffsets[slot]);
        }

        spriteCount--;

        if (sprite.slot != spriteCount) {
            listChanged = true;
            short index = sprite.slot;

            if (sprites[spriteCount].id >= 0) {
                spriteSlots[sprites[spriteCount].id] = index;
            }

            if (cutsceneSprite == sprite) {
                cutsceneSprite = sprites[spriteCount];
            }

            sprites[index] = sprites[spriteCount];
            sprites[index].slot = index;
            sprites[spriteCount] = sprite;
        }

        sprite.reset();
    }

    private static void resetSprites() {
        for (int i = 0; i < 80; i++) {
            sprites[i].reset();
        }
        for (int i = 0; i < 280; i++) {
            spriteSlots[i] = -1;
        }

        spriteCount = 0;
    }

    /**
     * Returns null for a negative id or one with no live sprite.
     */
    static GameSprite findSprite(int index) {
        return index >= 0 && spriteSlots[index] >= 0 ? sprites[spriteSlots[index]] : null;
    }

    /*
     * Returns true if bit 0x10 is set in the entry's state byte
     */
    static boolean isTriggered(int entry) {
        return (levelScript[entryOffsets[entry] + 4] & 16) != 0;
    }

    /**
     * Reads layer 2; cells outside the map read as 1.
     */
    public static int tileAtCell(int x, int y) {
        int index = tileIndex(x, y, 2);
        if (index < 0) {
            return 1;
        }
        byte type = tileLayers[2][index];
        if (type == -1) {
            return -1;
        }
        return type;
    }

    /**
     * Converts the hitbox corners from pixels to 8-pixel cells and writes flag into layer 2 for
     * every covered cell inside the map.
     */
    public static void markTiles(GameSprite sprite, int flag) {
        int left = ((sprite.posX >> 8) + sprite.hitBox[0]) / 8;
        int right = ((sprite.posX >> 8) + sprite.hitBox[2]) / 8;
        int top = ((sprite.posY >> 8) + sprite.hitBox[1]) / 8;
        int bottom = ((sprite.posY >> 8) + sprite.hitBox[3]) / 8;

        for (int col = left; col <= right; ++col) {
            for (int row = top; row <= bottom; ++row) {
                int index;
                if ((index = tileIndex(col, row, 2)) >= 0) {
                    tileLayers[2][index] = (byte) flag;
                }
            }
        }
    }

    /**
     * Fills entries 0 to depth with layer 2 values at column x and rows y, y - 1 and up; x and y
     * are fixed-point pixels with 8 fraction bits, so >> 11 gives the 8-pixel cell. Cells outside
     * the map read as 1.
     */
    public static byte[] tileColumn(int x, int y, int depth) {
        int col = x < 0 ? -1 : x >> 11;
        int row = y < 0 ? -1 : y >> 11;

        for (int step = 0; step <= depth; ++step) {
            columnBuffer[step] = -1;
            int index;
            if ((index = tileIndex(col, row - step, 2)) >= 0) {
                byte type = tileLayers[2][index];
                columnBuffer[step] = type;
            } else {
                columnBuffer[step] = 1;
            }
        }

        return columnBuffer;
    }

    public static int tileAt(int x, int y) {
        return tileAtCell(x >> 11, y >> 11);
    }

    private static int tileIndex(int x, int y, int layer) {
        // Under auto-scroll layer 0 is addressed as 32 columns wide; everything else uses the map
        // width. Returns -1 outside the map.
        if (layer == 0 && autoScroll) {
            return x >= 0 && x < 32 && y >= 0 && y < tileMapHeight ? y * 32 + x : -1;
        } else {
            return x >= 0 && x < tileMapWidth && y >= 0 && y < tileMapHeight ? y * tileMapWidth + x : -1;
        }
    }

    /**
     * Record 1 holds one byte, the highest unlocked level; with no record it stays as before.
     */
    private static void loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("TS", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return;
            }

            store.getRecord(1, recordBuffer, 0);
            unlockedLevel = recordBuffer[0];
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static void saveProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("TS", true);
            recordBuffer[0] = (byte) unlockedLevel;
            if (store.getNumRecords() == 0) {
                store.addRecord(recordBuffer, 0, 1);
            } else {
                store.setRecord(1, recordBuffer, 0, 1);
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Creates players for bundle entries first to 8 in order: entries 1 and 2 as WAV, the others
     * as MIDI, each realized at once.
     */
    private static void loadSounds(int first) {
        try {
            DataInputStream stream = openResource("/sound.bin", first);
            players = new Player[9];

            while (first < 9) {
                byte[] data = new byte[entryLength(first)];
                stream.readFully(data);
                ByteArrayInputStream input = new ByteArrayInputStream(data);
                if (first != 1 && first != 2) {
                    players[first] = Manager.createPlayer(input, "audio/midi");
                } else {
                    players[first] = Manager.createPlayer(input, "audio/x-wav");
                }

                players[first].realize();
                ++first;
            }

            closeResource(stream);
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts sound unless sound is off or the same sound is already started (state 400), stopping
     * any other sound first.
     */
    static void playSound(int sound) {
        if (!isSoundOn) {
            return;
        }
        if (sound <= 9 && (sound != currentSound || players[sound].getState() != 400)) {
            if (sound != currentSound) {
                stopSound(currentSound, false);
            }

            try {
                players[sound].start();
                currentSound = sound;
            } catch (Exception e) {
            }
        }
    }

    /**
     * With sound -1 the array access throws inside the try and nothing changes.
     */
    private static void stopSound(int sound, boolean close) {
        try {
            if (close) {
                players[sound].close();
            } else {
                players[sound].deallocate();
            }

            currentSound = -1;
        } catch (Exception e) {
        }
    }

    /**
     * Entry 8 of the script bundle holds the cutscenes: a count, then each cutscene with a 2-byte
     * length.
     */
    private static void loadCutscenes() {
        try {
            DataInputStream stream = openResource("/c", 8);
            cutsceneCount = stream.readShort();
            cutscenes = new byte[cutsceneCount][];

            for (int index = 0; index < cutsceneCount; ++index) {
                short length = stream.readShort();
                cutscenes[index] = new byte[length];
                stream.readFully(cutscenes[index], 0, length);
            }

            closeResource(stream);
        } catch (Exception e) {
        }
    }

    /**
     * Runs one frame of the current cutscene: commands wait until the letterbox bars reach 20
     * pixels, camera moves and sprite animation commands run, the scene is drawn or only advanced
     * when skipping, and at the end control returns to play.
     */
    private static void runCutscene() {
        clearInput();
        if (cutsceneScript == null) {
            if (cutscenes == null || cutsceneSprite == null) {
                return;
            }

            // rangeLeft on the triggering sprite selects the cutscene, 1-based.
            cutsceneScript = cutscenes[cutsceneSprite.rangeLeft - 1];
            cutsceneStep = 0;
            progress = 0;
        }

        // each command is 8 bytes; skip commands that have finished
        int pos;
        // Commands are 8 bytes; byte 2 holds frames left, and commands at 0 are finished.
        for (pos = cutsceneStep * 8; pos < cutsceneScript.length && cutsceneScript[pos + 2] == 0; pos += 8) {
            ++cutsceneStep;
        }

        if (pos >= cutsceneScript.length) {
            skipCutscene = false;
            cutsceneScript = null;
            if (cutsceneSprite.facingLeft) {
                for (int index = 0; index < spriteCount; ++index) {
                    GameSprite sprite = sprites[index];
                    if (sprite.kind == 0 && sprite != GameSprite.player) {
                        GameSprite.player.remove(true);
                        GameSprite.player = sprite;
                        playerHero = sprite;
                        GameSprite.player.drawLayer = 60;
                        GameSprite.player.health = 4;
                        listChanged = false;
                        GameSprite.heroIndex = sprite.variant;
                        break;
                    }
                }
            }

            // Play resumes by setting the state directly, so TICKS is not reset and no setup runs.
            // If the trigger sprite faces left, control first moves to another hero sprite.
            currentState = 11;
            GameSprite.player.snapToGround();
            GameSprite.player.state = 0;
            redrawTiles = true;
            playerHero.wasFacingLeft = playerHero.facingLeft;
            cutsceneSprite.frozen = false;
            cutsceneSprite.finished = true;
            cutsceneSprite = null;
            return;
        }

        // The first pending command runs if its byte 1 is 0 or negative, then each following one
        // whose byte 1 is negative; byte 1 becomes -2 after running, so sprite setup happens once
        // while byte 2 counts frames down.
        for (int group = 0; pos < cutsceneScript.length && (cutsceneScript[pos + 1] == group || cutsceneScript[pos + 1] <= -1) && 4 * progress >= 19; group = -1, pos += 8) {
            if (cutsceneScript[pos + 0] == 0) {
                if (cutsceneScript[pos + 3] == -1) {
                    cutsceneStepX = 0;
                    cutsceneStepY = 0;
                } else {
                    // Targets are in 16-pixel units and each step is the distance divided by the
                    // frames left; e.g. target byte 10 is 160, and from camera 100 over 6 frames
                    // each step is 10.
                    cutsceneTargetX = (cutsceneScript[pos + 3] & 255) * 16;
                    cutsceneTargetY = (cutsceneScript[pos + 4] & 255) * 16;
                    if (cutsceneScript[pos + 2] != 0) {
                        cutsceneStepX = (cutsceneTargetX - cameraX) / cutsceneScript[pos + 2];
                        cutsceneStepY = (cutsceneTargetY - cameraY) / cutsceneScript[pos + 2];
                    } else {
                        cutsceneStepX = cutsceneTargetX - cameraX;
                        cutsceneStepY = cutsceneTargetY - cameraY;
                    }

                    cutsceneFrames = cutsceneScript[pos + 2];
                }
            } else {
                byte entry = cutsceneScript[pos + 3];
                // Byte 3 names the entry, byte 4 the animation and byte 5 the facing; a kind 18
                // sprite set to face left opens the dialog state.
                if (cutsceneScript[pos + 1] > -2 && spriteSlots[entry] != -1) {
                    if (cutsceneScript[pos + 5] == 1) {
                        sprites[spriteSlots[entry]].facingLeft = true;
                        if (sprites[spriteSlots[entry]].kind == 18) {
                            changeState(19);
                        }
                    } else {
                        sprites[spriteSlots[entry]].facingLeft = false;
                    }

                    sprites[spriteSlots[entry]].setAnimation(cutsceneScript[pos + 4], true);
                    if (sprites[spriteSlots[entry]].kind == 18) {
                        sprites[spriteSlots[entry]].setAnimation(40, true);
                    }

                    if ((sprites[spriteSlots[entry]].category & 6) != 0) {
                        sprites[spriteSlots[entry]].refreshFlags();
                    }

                    sprites[spriteSlots[entry]].stateTime--;
                }
            }

            --cutsceneScript[pos + 2];
            cutsceneScript[pos + 1] = -2;
        }

        updateSprites();
        if (cutsceneStepX == 0 && cutsceneStepY == 0 || cutsceneFrames <= 0) {
            if (cutsceneFrames <= 0) {
                cutsceneStepX = 0;
                cutsceneStepY = 0;
            }
        } else {
            cameraX += cutsceneStepX;
            cameraY += cutsceneStepY;
            --cutsceneFrames;
        }

        if (!skipCutscene) {
            drawWorld(screenGraphics, cameraX, cameraY);
            layoutSprites();
        } else {
            for (int index = 0; index < spriteCount; ++index) {
                sprites[index].advanceFrame();
            }
        }

        drawHud();
        screenGraphics.setColor(0);
        screenGraphics.setClip(0, 0, 128, 116);
        screenGraphics.fillRect(0, 0, 128, 4 * progress);
        screenGraphics.fillRect(0, 116 - 4 * progress, 128, 4 * progress);
        drawStateBar();
        // Until the bars are 20 pixels high, progress grows and cutsceneStep goes back to 0.
        if (4 * progress < 19) {
            ++progress;
            cutsceneStep = 0;
        }
    }

    /**
     * Converts the view to 8-pixel cells, draws only cells that came into view since the last call
     * into the wrapping back buffer, then copies the view out in up to four pieces where the
     * buffer wraps.
     */
    private static void drawWorld(Graphics graphics, int x, int y) {
        int left = x >> 3;
        int right = x + 128 >> 3;
        int top = y >> 3;
        int bottom = y + 98 >> 3;
        if (redrawTiles) {
            redrawTiles = false;
            drawTileRegion(left, top, right, bottom);
            drawnLeft = left;
            drawnTop = top;
            drawnRight = right;
            drawnBottom = bottom;
        }

        // render only the tiles that scrolled into view
        if (left != drawnLeft || right != drawnRight) {
            // A jump of more than one column is still covered, because everything from the old
            // edge to the new one is drawn.
            if (right > drawnRight) {
                drawTileRegion(drawnRight + 1, top, right, bottom);
            } else if (left < drawnLeft) {
                drawTileRegion(left, top, drawnLeft - 1, bottom);
            }

            drawnLeft = left;
            drawnRight = right;
        }

        if (top != drawnTop || bottom != drawnBottom) {
            if (bottom > drawnBottom) {
                drawTileRegion(left, drawnBottom + 1, right, bottom);
            } else if (top < drawnTop) {
                drawTileRegion(left, top, right, drawnTop - 1);
            }

            drawnTop = top;
            drawnBottom = bottom;
        }

        // the back buffer wraps around, so the view may need up to four blits
        int srcX = x % backBufferWidth;
        int srcY = y % backBufferHeight;
        int endX = (x + 128) % backBufferWidth;
        int endY = (y + 98) % backBufferHeight;
        if (endX > srcX) {
            if (endY > srcY) {
                drawImageClip(graphics, srcX, srcY, 128, 98, 0, 0);
                return;
            }
            drawImageClip(graphics, srcX, srcY, 128, 98 - endY, 0, 0);
            drawImageClip(graphics, srcX, 0, 128, endY, 0, 98 - endY);
            return;
        }
        if (endY > srcY) {
            drawImageClip(graphics, srcX, srcY, 128 - endX, 98, 0, 0);
            drawImageClip(graphics, 0, srcY, endX, 98, 128 - endX, 0);
            return;
        }
        drawImageClip(graphics, srcX, srcY, 128 - endX, 98 - endY, 0, 0);
        drawImageClip(graphics, srcX, 0, 128 - endX, endY, 0, 98 - endY);
        drawImageClip(graphics, 0, srcY, endX, 98 - endY, 128 - endX, 0);
        drawImageClip(graphics, 0, 0, endX, endY, 128 - endX, 98 - endY);
    }

    /**
     * Draws layers 0 and 1 of each cell into the back buffer, wrapping buffer positions with the
     * buffer size. A tile byte of 255 draws nothing, the low 7 bits pick the tile and bit 7 draws
     * it mirrored; e.g. tile 37 on a 16-column sheet is read from (40, 16).
     */
    private static void drawTileRegion(int left, int top, int right, int bottom) {
        int startX = (left << 3) % backBufferWidth;
        int bufY = (top << 3) % backBufferHeight;

        for (int row = top; row <= bottom; ++row) {
            int bufX = startX;

            for (int col = left; col <= right; ++col) {
                for (int layer = 0; layer < 2; ++layer) {
                    int index;
                    if (autoScroll && layer == 0) {
                        index = tileIndex(col % 32, row, layer);
                    } else {
                        index = tileIndex(col, row, layer);
                    }

                    int tile;
                    if (index >= 0 && (tile = tileLayers[layer][index] & 255) != 255) {
                        int tileId = tile & 127;
                        byte columns = sheetColumns[layer];
                        int srcY = tileId / columns << 3;
                        int srcX = tileId % columns << 3;
                        int transform = 0;
                        if ((tileLayers[layer][index] & 128) != 0) {
                            transform = 2;
                        }

                        backBufferGraphics.drawRegion(tileSheets[layer], srcX, srcY, 8, 8, transform, bufX, bufY, 20);
                    }
                }

                bufX += 8;
                if (bufX >= backBufferWidth) {
                    bufX -= backBufferWidth;
                }
            }

            bufY += 8;
            if (bufY >= backBufferHeight) {
                bufY -= backBufferHeight;
            }
        }
    }

    /**
     * Clips to the destination rectangle and draws the whole buffer shifted so the source
     * rectangle lands there.
     */
    private static void drawImageClip(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(backBuffer, destX - srcX, destY - srcY, 20);
    }
}
