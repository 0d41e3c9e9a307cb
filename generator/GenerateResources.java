import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Writes every resource the game loads, in the layouts GameScreen, SpriteData and GameSprite read.
 * Art is a flat placeholder: each sprite type is drawn as blocks of its own colour, sized as its frames
 * give. Sounds are silent. Run: java generator/GenerateResources.java src/main/resources
 */
public class GenerateResources {

    static File out;

    public static void main(String[] args) throws Exception {
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();
        writePng("gameloft.png", 96, 32, 0x2050a0);
        writePng("icon.png", 8, 8, 0xffc000);
        writeLoadingSheets();
        writeFonts();
        writeTexts();
        writeSpriteTypes();
        writeImageSets();
        writeSounds();
        Levels.write();
    }

    // ---------------------------------------------------------------- helpers

    static void save(String name, byte[] data) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(new File(out, name))) {
            stream.write(data);
        }
    }

    static void writePng(String name, int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ImageIO.write(image, "png", new File(out, name));
    }

    /** The container openResource reads: u16 count, u32 end offset of each entry, then the entries. */
    static byte[] indexed(List<byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(entries.size());
        int end = 0;
        for (byte[] entry : entries) {
            end += entry.length;
            data.writeInt(end);
        }
        for (byte[] entry : entries) {
            data.write(entry);
        }
        return bytes.toByteArray();
    }

    /**
     * A packed image as loadPackedImage reads it: header, palette, raw scanlines (filter 0), Adler-32 of
     * the scanlines, CRC-32 of the IDAT chunk buildPng writes, eight spare bytes, then one more palette
     * for each extra variant. Palette entry 0 is transparent.
     */
    static byte[] packedImage(int width, int height, byte[] pixels, int[][] palettes) throws IOException {
        int entries = palettes[0].length;
        int header = 1 << 30 | 8 << 26 | width << 17 | height << 8 | (entries - 1);
        byte[] rows = new byte[(width + 1) * height];
        for (int y = 0; y < height; y++) {
            System.arraycopy(pixels, y * width, rows, y * (width + 1) + 1, width);
        }
        if (rows.length > 0xffff) {
            throw new IllegalArgumentException("image too large for one stored block");
        }
        Adler32 adler = new Adler32();
        adler.update(rows);
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        DataOutputStream chunkData = new DataOutputStream(chunk);
        chunkData.writeBytes("IDAT");
        chunkData.write(new byte[]{0x78, (byte) 0x9c, 1, (byte) rows.length, (byte) (rows.length >> 8),
                (byte) ~rows.length, (byte) (~rows.length >> 8)});
        chunkData.write(rows);
        chunkData.writeInt((int) adler.getValue());
        CRC32 crc = new CRC32();
        crc.update(chunk.toByteArray());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(header);
        writePalette(data, palettes[0]);
        data.write(rows);
        data.writeInt((int) adler.getValue());
        data.writeInt((int) crc.getValue());
        data.write(new byte[8]);
        for (int v = 1; v < palettes.length; v++) {
            writePalette(data, palettes[v]);
        }
        return bytes.toByteArray();
    }

    static void writePalette(DataOutputStream data, int[] palette) throws IOException {
        for (int rgb : palette) {
            data.write(rgb >> 16);
            data.write(rgb >> 8);
            data.write(rgb);
        }
    }

    // ---------------------------------------------------------------- image sheets

    /** Flat-colour rectangles packed in rows onto one 8-bit sheet. */
    static class Sheet {
        final int width;
        int height;
        int rowX;
        int rowY;
        int rowHeight;
        final List<int[]> rects = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();

        Sheet(int width) {
            this.width = width;
            colors.add(0xff00ff);
        }

        int colorIndex(int rgb) {
            int index = colors.indexOf(rgb);
            if (index < 0) {
                colors.add(rgb);
                index = colors.size() - 1;
            }
            return index;
        }

        /** Places a w x h block; returns its x, y on the sheet. */
        int[] place(int w, int h, int rgb) {
            for (int[] rect : rects) {
                if (rect[2] == w && rect[3] == h && rect[4] == colorIndex(rgb)) {
                    return rect;
                }
            }
            if (rowX + w > width) {
                rowX = 0;
                rowY += rowHeight;
                rowHeight = 0;
            }
            int[] rect = {rowX, rowY, w, h, colorIndex(rgb)};
            rects.add(rect);
            rowX += w;
            rowHeight = Math.max(rowHeight, h);
            height = Math.max(height, rowY + h);
            return rect;
        }

        byte[] pixels() {
            int h = Math.max(height, 1);
            byte[] pixels = new byte[width * h];
            for (int[] rect : rects) {
                for (int y = rect[1]; y < rect[1] + rect[3]; y++) {
                    for (int x = rect[0]; x < rect[0] + rect[2]; x++) {
                        pixels[y * width + x] = (byte) rect[4];
                    }
                }
            }
            return pixels;
        }

        int[] palette() {
            int[] palette = new int[colors.size()];
            for (int i = 0; i < palette.length; i++) {
                palette[i] = colors.get(i);
            }
            return palette;
        }

        byte[] packed(int[][] extraPalettes) throws IOException {
            int[][] palettes = new int[1 + extraPalettes.length][];
            palettes[0] = palette();
            System.arraycopy(extraPalettes, 0, palettes, 1, extraPalettes.length);
            return packedImage(width, Math.max(height, 1), pixels(), palettes);
        }
    }

    static final Sheet[] SETS = new Sheet[15];

    static Sheet set(int id) {
        if (SETS[id] == null) {
            SETS[id] = new Sheet(256);
        }
        return SETS[id];
    }

    // ---------------------------------------------------------------- sprite types (/a)

    /** One sprite type in the layout SpriteData.read reads. */
    static class Type {
        final int image;
        final Sheet sheet;
        final int color;
        final List<int[]> modules = new ArrayList<>();
        final List<int[][]> frames = new ArrayList<>();
        final List<int[]> anims = new ArrayList<>();
        final List<int[]> motions = new ArrayList<>();

        Type(int image, Sheet sheet, int color) {
            this.image = image;
            this.sheet = sheet;
            this.color = color;
            motions.add(new int[]{0, 0, 0, 0});
        }

        int module(int x, int y, int w, int h) {
            modules.add(new int[]{x, y, w, h});
            return modules.size() - 1;
        }

        /** A flat block of w x h in the given colour, as a module of this type's sheet. */
        int block(int w, int h, int rgb) {
            int[] rect = sheet.place(w, h, rgb);
            for (int i = 0; i < modules.size(); i++) {
                int[] m = modules.get(i);
                if (m[0] == rect[0] && m[1] == rect[1] && m[2] == w && m[3] == h) {
                    return i;
                }
            }
            return module(rect[0], rect[1], w, h);
        }

        /** A frame: pieces (module, transform, dx, dy) ..., hit box, body box (null for none). */
        int frame(int[] pieces, int[] hit, int[] body) {
            frames.add(new int[][]{pieces, hit, body});
            return frames.size() - 1;
        }

        /** A frame of one block standing on the anchor: w wide, h tall, centred. */
        int standing(int w, int h, int rgb) {
            int[] box = {-w / 2, -h, w - w / 2, 0};
            return frame(new int[]{block(w, h, rgb), 0, -w / 2, -h}, box, box);
        }

        /** A frame of one block placed at dx, dy from the anchor, with no boxes. */
        int at(int w, int h, int rgb, int dx, int dy) {
            return frame(new int[]{block(w, h, rgb), 0, dx, dy}, null, null);
        }

        int empty(int[] box) {
            return frame(new int[0], box, box);
        }

        int motion(int velX, int velY, int accelX, int accelY) {
            motions.add(new int[]{velX, velY, accelX, accelY});
            return motions.size() - 1;
        }

        /** Sets animation id to frames (frame, duration pairs) with the given motion. */
        void anim(int id, int motion, int... frameDurations) {
            while (anims.size() <= id) {
                anims.add(null);
            }
            int[] anim = new int[frameDurations.length + 1];
            anim[0] = motion;
            System.arraycopy(frameDurations, 0, anim, 1, frameDurations.length);
            anims.set(id, anim);
        }

        /** Fills animations up to count - 1 that nothing set with the given frame. */
        void fill(int count, int frame) {
            while (anims.size() < count) {
                anims.add(null);
            }
            for (int i = 0; i < count; i++) {
                if (anims.get(i) == null) {
                    anim(i, 0, frame, 4);
                }
            }
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeShort(image);
            data.writeShort(modules.size());
            for (int[] m : modules) {
                for (int v : m) {
                    data.write(v);
                }
            }
            int pieces = 0;
            for (int[][] f : frames) {
                pieces += f[0].length / 4;
            }
            data.writeShort(frames.size());
            data.writeShort(pieces);
            for (int[][] f : frames) {
                data.write((f[1] != null ? 0x80 : 0) | (f[2] != null ? 0x40 : 0));
                data.write(f[0].length / 4);
                for (int v : f[0]) {
                    data.write(v);
                }
                for (int b = 1; b <= 2; b++) {
                    if (f[b] != null) {
                        for (int v : f[b]) {
                            data.write(v);
                        }
                    }
                }
            }
            data.writeShort(anims.size());
            for (int[] a : anims) {
                data.write((a.length - 1) / 2);
                for (int i = 1; i < a.length; i++) {
                    data.write(a[i]);
                }
                data.write(a[0]);
            }
            data.write(motions.size() - 1);
            for (int[] m : motions) {
                for (int v : m) {
                    data.writeShort(v);
                }
            }
            return bytes.toByteArray();
        }
    }

    static final Type[] TYPES = new Type[24];

    /** Hero colours, one palette of image set 14 each. */
    static final int[] HERO_COLORS = {0x3070ff, 0x30c050, 0xe04040};

    static Type type(int id, int set, int color) {
        TYPES[id] = new Type(90 + set, set(set), color);
        return TYPES[id];
    }

    static void writeSpriteTypes() throws IOException {
        Hero.build();
        buildHud();
        buildItems();
        buildPrompts();
        buildEffects();
        Objects.build();
        List<byte[]> entries = new ArrayList<>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(TYPES.length);
        for (Type type : TYPES) {
            byte[] entry = type.bytes();
            data.writeShort(entry.length);
            data.write(entry);
        }
        save("a", bytes.toByteArray());
    }

    /** Type 18: the HUD, the hero choice pictures, the dialog box and portraits. */
    static void buildHud() {
        Type t = type(18, 0, 0x404060);
        t.anim(0, 0, t.at(128, 18, 0x303048, 0, -18), 4);
        for (int hero = 0; hero < 3; hero++) {
            t.anim(1 + hero, 0, t.at(14, 14, HERO_COLORS[hero], 0, -16), 8);
            int picture = t.at(26, 20, HERO_COLORS[hero], 0, -20);
            t.anim(4 + hero, 0, picture, 4);
            t.anim(7 + hero, 0, picture, 3, t.at(26, 20, 0xffffff, 0, -20), 3);
        }
        t.anim(37, 0, t.at(7, 6, 0xff3030, 0, -6), 4);
        t.anim(38, 0, t.at(14, 14, 0xc08040, 0, -16), 8);
        t.anim(39, 0, t.at(128, 50, 0x202060, 0, -50), 4);
        t.anim(40, 0, t.empty(new int[]{-4, -8, 4, 0}), 4);
        t.anim(41, 0, t.at(6, 6, 0xffd000, 0, -6), 4);
        t.fill(42, t.empty(null));
    }

    /** Type 17: coins, the health pickup, the level exit and the action spots; the HUD's action icons. */
    static void buildItems() {
        Type t = type(17, 1, 0xffd000);
        int coin = t.standing(6, 6, 0xffd000);
        t.anim(0, 0, coin, 4);
        t.anim(1, 0, coin, 4);
        t.anim(2, t.motion(0, -256, 0, 0), t.standing(4, 4, 0xffffff), 3, coin, 3);
        t.anim(3, 0, t.standing(8, 24, 0x00e0e0), 4);
        t.anim(15, 0, t.empty(new int[]{-12, -24, 12, 0}), 4);
        t.anim(17, 0, t.standing(7, 6, 0xff3030), 4);
        t.anim(18, 0, t.standing(4, 4, 0xffffff), 3);
        t.anim(6, 0, t.at(10, 10, 0xff8000, 0, -10), 4);
        t.anim(8, 0, t.at(10, 10, 0x40a0ff, 0, -10), 4);
        t.anim(10, 0, t.at(10, 10, 0xffffff, 0, -10), 4);
        t.fill(19, coin);
    }

    /** Type 16: on-screen prompts (arrows, press fire). */
    static void buildPrompts() {
        Type t = type(16, 2, 0xff80ff);
        int prompt = t.standing(6, 6, 0xff80ff);
        int hidden = t.empty(new int[]{-8, -16, 8, 0});
        t.anim(11, 0, hidden, 4);
        t.anim(12, 0, hidden, 4);
        t.fill(20, prompt);
    }

    /** Type 3: hit effects; type 19: camera zones and cutscene starts; type 20: triggers, checkpoints. */
    static void buildEffects() {
        Type t = type(3, 11, 0xffffff);
        t.anim(0, 0, t.standing(16, 24, 0xffffff), 2);
        t.anim(1, 0, t.standing(10, 10, 0xffff80), 2, t.standing(6, 6, 0xffff80), 2);
        t.anim(2, 0, t.standing(8, 8, 0xffa040), 2, t.standing(4, 4, 0xffa040), 2);
        Type zone = type(19, 2, 0);
        zone.fill(8, zone.empty(new int[]{-8, -98, 8, 0}));
        Type trigger = type(20, 2, 0);
        trigger.fill(5, trigger.empty(new int[]{-4, -32, 4, 0}));
    }

    static void writeImageSets() throws IOException {
        for (int id = 0; id < 15; id++) {
            Sheet sheet = set(id);
            int[][] extra = new int[0][];
            if (id == 14) {
                extra = new int[2][];
                for (int v = 1; v < 3; v++) {
                    int[] palette = sheet.palette();
                    palette[sheet.colorIndex(HERO_COLORS[0])] = HERO_COLORS[v];
                    extra[v - 1] = palette;
                }
            }
            save("b" + id + ".bin", sheet.packed(extra));
        }
    }

    // ---------------------------------------------------------------- loading bar, title (/ld.bin)

    static void writeLoadingSheets() throws IOException {
        Sheet bar = new Sheet(111);
        bar.place(111, 9, 0x606080);
        Sheet title = new Sheet(120);
        int[] logo = title.place(120, 24, 0xe0a020);
        int[] maker = title.place(70, 8, 0x8080a0);
        Type t = new Type(23, title, 0);
        t.frame(new int[]{t.module(logo[0], logo[1], 120, 24), 0, 0, -24}, null, null);
        t.frame(new int[]{t.module(maker[0], maker[1], 70, 8), 0, 0, -4}, null, null);
        TYPES[23] = t;
        List<byte[]> entries = new ArrayList<>();
        entries.add(bar.packed(new int[0][]));
        entries.add(title.packed(new int[0][]));
        save("ld.bin", indexed(entries));
    }

    // ---------------------------------------------------------------- fonts (/font.bin, types 21, 22)

    /** Glyph ids: 0-9 digits, 10-35 letters, 37 and 38 the menu arrows, 49 the dot. */
    static final Map<Character, Integer> GLYPHS = new LinkedHashMap<>();

    static {
        for (char c = '0'; c <= '9'; c++) {
            GLYPHS.put(c, c - '0');
        }
        for (char c = 'A'; c <= 'Z'; c++) {
            GLYPHS.put(c, 10 + c - 'A');
        }
        GLYPHS.put('-', 36);
        GLYPHS.put('<', 37);
        GLYPHS.put('>', 38);
        GLYPHS.put(',', 40);
        GLYPHS.put('!', 41);
        GLYPHS.put('?', 42);
        GLYPHS.put(':', 43);
        GLYPHS.put('\'', 44);
        GLYPHS.put('*', 45);
        GLYPHS.put('#', 46);
        GLYPHS.put('x', 33);
        GLYPHS.put('.', 49);
    }

    static final int[] REGULAR_COLORS = {0xffffff, 0x909090, 0xffe040, 0xfff0c0, 0x000000};
    static final int[] BOLD_COLORS = {0xffffff, 0x102040};

    static void writeFonts() throws IOException {
        List<byte[]> entries = new ArrayList<>();
        entries.add(font(22, new Font(Font.SANS_SERIF, Font.PLAIN, 8), 8, REGULAR_COLORS));
        entries.add(font(21, new Font(Font.SANS_SERIF, Font.BOLD, 10), 10, BOLD_COLORS));
        save("font.bin", indexed(entries));
    }

    /** Draws the glyphs from a JDK font onto one sheet; glyph g is frame g, one piece of module g. */
    static byte[] font(int typeId, Font awtFont, int height, int[] colors) throws IOException {
        int count = 94;
        int width = 256;
        BufferedImage image = new BufferedImage(width, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(awtFont);
        g.setColor(Color.WHITE);
        Type t = new Type(typeId, null, 0);
        int x = 0;
        int y = 0;
        for (int glyph = 0; glyph < count; glyph++) {
            String text = null;
            for (Map.Entry<Character, Integer> e : GLYPHS.entrySet()) {
                if (e.getValue() == glyph && e.getKey() != 'x') {
                    text = String.valueOf(e.getKey());
                }
            }
            if (glyph == 37) {
                text = "\u25c0";
            } else if (glyph == 38) {
                text = "\u25b6";
            }
            int w = text == null ? 0 : Math.max(1, g.getFontMetrics().stringWidth(text));
            if (x + w > width) {
                x = 0;
                y += height;
            }
            if (text != null) {
                g.drawString(text, x, y + g.getFontMetrics().getAscent() - 1);
            }
            t.frame(new int[]{t.module(x, y, w, height), 0, 0, 0}, null, null);
            x += w;
        }
        g.dispose();
        int sheetHeight = y + height;
        byte[] pixels = new byte[width * sheetHeight];
        for (int py = 0; py < sheetHeight; py++) {
            for (int px = 0; px < width; px++) {
                if ((image.getRGB(px, py) >>> 24) > 128) {
                    pixels[py * width + px] = 1;
                }
            }
        }
        TYPES[typeId] = t;
        int[][] palettes = new int[colors.length][];
        for (int v = 0; v < colors.length; v++) {
            palettes[v] = new int[]{0xff00ff, colors[v]};
        }
        return packedImage(width, sheetHeight, pixels, palettes);
    }

    // ---------------------------------------------------------------- texts and AI tables (/s)

    static final int REGULAR_FONT_COUNT = 63;
    static final String[] TEXTS = new String[83];

    static {
        TEXTS[0] = "TS\nVERSION ^^^^^~|A PLATFORM GAME\nIN EIGHT LEVELS|MADE BY\nTHE TS TEAM|THANK YOU\nFOR PLAYING";
        TEXTS[1] = "THE THREE HEROES\nSET OUT TO CROSS\nTHE EIGHT LANDS.";
        TEXTS[2] = "COLLECT THE COINS\nAND REACH THE EXIT\nOF EVERY LEVEL.";
        TEXTS[4] = "4 6 MOVE\n2 JUMP, 1 3 JUMP\nLEFT OR RIGHT\n5 ACTION\n8 DOWN\n* LEFT SOFT KEY\n# RIGHT SOFT KEY";
        TEXTS[5] = "LEVEL";
        TEXTS[6] = "ON";
        TEXTS[7] = "OFF";
        TEXTS[8] = "RESUME";
        TEXTS[9] = "SOUND";
        TEXTS[10] = "HELP";
        TEXTS[11] = "RESTART LEVEL";
        TEXTS[12] = "MAIN MENU";
        TEXTS[13] = "EXIT GAME";
        TEXTS[14] = "CAT";
        TEXTS[15] = "SAM";
        TEXTS[16] = "ACE";
        TEXTS[17] = "CHOOSE YOUR HERO";
        TEXTS[47] = "ENABLE SOUND?";
        TEXTS[48] = "START A NEW GAME?";
        TEXTS[49] = "EXIT THE GAME?";
        TEXTS[50] = "RESTART THE LEVEL?";
        TEXTS[51] = "QUIT TO THE MENU?";
        TEXTS[52] = "SKIP";
        TEXTS[53] = "NEXT";
        TEXTS[54] = "NO";
        TEXTS[55] = "YES";
        TEXTS[56] = "BACK";
        TEXTS[57] = "OK";
        TEXTS[58] = "MENU";
        TEXTS[59] = "PLAY";
        TEXTS[60] = "BACK";
        String[] levels = {"GREEN HILLS", "DEEP WOODS", "OLD RUINS", "DESERT ROAD", "RIVER BANKS", "DARK CAVES",
                "STONE FORT", "LAST ROAD"};
        for (int level = 0; level < 8; level++) {
            TEXTS[63 + level] = levels[level];
        }
        TEXTS[72] = "LEVEL";
        TEXTS[73] = "COMPLETE";
        TEXTS[74] = "TRY AGAIN";
        TEXTS[75] = "PLAY";
        TEXTS[76] = "CONTINUE";
        TEXTS[77] = "SOUND";
        TEXTS[78] = "HELP";
        TEXTS[79] = "ABOUT";
        TEXTS[80] = "EXIT";
        TEXTS[81] = "ON";
        TEXTS[82] = "OFF";
    }

    /** Glyph ids for a text: '\n' ends a line (-1), ' ' a space (-2), '~' the version marker (-3),
     * '|' ends a credits page (39), '^' a byte the version digits overwrite. */
    static byte[] encode(String text) {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int glyph;
            if (c == '\n') {
                glyph = -1;
            } else if (c == ' ') {
                glyph = -2;
            } else if (c == '~') {
                glyph = -3;
            } else if (c == '|') {
                glyph = 39;
            } else if (c == '^') {
                glyph = 0;
            } else if (c == '@') {
                glyph = 64;
            } else if (c == '%') {
                glyph = 66;
            } else {
                glyph = GLYPHS.get(c);
            }
            bytes[i] = (byte) glyph;
        }
        return bytes;
    }

    static void writeTexts() throws IOException {
        Dialogs.addTexts(TEXTS);
        ByteArrayOutputStream textBytes = new ByteArrayOutputStream();
        short[] ends = new short[TEXTS.length];
        for (int i = 0; i < TEXTS.length; i++) {
            textBytes.write(encode(TEXTS[i] == null ? "" : TEXTS[i]));
            ends[i] = (short) textBytes.size();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(0);
        data.write(REGULAR_FONT_COUNT);
        data.write(TEXTS.length);
        for (short end : ends) {
            data.writeShort(end);
        }
        data.write(textBytes.toByteArray());
        for (Object[] table : Ai.tables()) {
            byte[] index = (byte[]) table[0];
            data.writeShort(index.length);
            data.write(index);
            for (int t = 1; t <= 2; t++) {
                short[] values = (short[]) table[t];
                data.writeShort(values.length);
                for (short v : values) {
                    data.writeShort(v);
                }
            }
        }
        save("s", bytes.toByteArray());
    }

    // ---------------------------------------------------------------- sounds (/sound.bin)

    static void writeSounds() throws IOException {
        // a minute of silence: the end of the track after 11520 ticks (96 a beat at 120 beats a minute), so
        // that a started player stays started as a tune would
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0xda, 0, (byte) 0xff, 0x2f, 0};
        int samples = 800;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(wav);
        data.writeBytes("RIFF");
        data.writeInt(Integer.reverseBytes(36 + samples));
        data.writeBytes("WAVEfmt ");
        data.writeInt(Integer.reverseBytes(16));
        data.writeShort(Short.reverseBytes((short) 1));
        data.writeShort(Short.reverseBytes((short) 1));
        data.writeInt(Integer.reverseBytes(8000));
        data.writeInt(Integer.reverseBytes(8000));
        data.writeShort(Short.reverseBytes((short) 1));
        data.writeShort(Short.reverseBytes((short) 8));
        data.writeBytes("data");
        data.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            data.write(0x80);
        }
        List<byte[]> entries = new ArrayList<>();
        for (int sound = 0; sound < 9; sound++) {
            entries.add(sound == 1 || sound == 2 ? wav.toByteArray() : midi);
        }
        save("sound.bin", indexed(entries));
    }

    // ---------------------------------------------------------------- the hero (types 0 and 1)

    /** Type 0: the hero, on image set 14 (one palette per hero); type 1: the overlay drawn for hero 1. */
    static class Hero {
        static void build() {
            Type t = type(0, 14, HERO_COLORS[0]);
            int c = HERO_COLORS[0];
            int stand = t.standing(10, 22, c);
            int step = t.standing(10, 21, c);
            int crouch = t.standing(12, 16, c);
            int jump = t.standing(10, 20, c);
            int attackBox[] = {-5, -22, 5, 0};
            int attack = t.frame(new int[]{t.block(10, 22, c), 0, -5, -22, t.block(10, 4, 0xffffff), 0, 5, -16},
                    attackBox, new int[]{-5, -20, 17, -4});
            int hang = t.frame(new int[]{t.block(10, 22, c), 0, -5, -22}, new int[]{-5, -22, 5, 0}, new int[]{-5, -22, 5, 0});
            int swim = t.standing(20, 10, c);
            int vehicle = t.standing(24, 14, c);
            int dead = t.standing(22, 6, c);
            int still = 0;
            int walk = t.motion(512, 0, 0, 0);
            int gravity = t.motion(0, 0, 0, 128);
            int drift = t.motion(256, 0, 0, 128);
            t.anim(0, still, stand, 8);
            t.anim(1, walk, stand, 3, step, 3);
            t.anim(6, t.motion(0, -768, 0, 0), jump, 1);
            t.anim(7, t.motion(384, -768, 0, 128), jump, 12);
            t.anim(8, t.motion(384, 0, 0, 128), jump, 4);
            t.anim(9, t.motion(0, -1024, 0, 128), jump, 6);
            t.anim(10, still, crouch, 3);
            t.anim(11, still, crouch, 5);
            t.anim(12, still, hang, 3);
            t.anim(13, still, hang, 3);
            t.anim(14, still, hang, 3);
            t.anim(15, still, crouch, 4);
            t.anim(16, drift, jump, 4);
            int hurt = t.motion(-512, 0, 0, 0);
            t.anim(17, hurt, crouch, 6);
            t.anim(18, hurt, crouch, 6);
            t.anim(19, hurt, crouch, 6);
            t.anim(20, still, dead, 8);
            t.anim(21, gravity, dead, 4);
            t.anim(22, still, attack, 3, stand, 3);
            t.anim(23, still, attack, 3, stand, 3);
            for (int a = 24; a <= 28; a++) {
                t.anim(a, still, attack, 3);
            }
            t.anim(29, still, attack, 6);
            t.anim(30, still, hang, 2);
            t.anim(31, still, hang, 2);
            t.anim(32, still, hang, 2);
            t.anim(33, still, swim, 4);
            t.anim(34, still, swim, 4);
            t.anim(35, still, vehicle, 4);
            t.anim(36, t.motion(0, -512, 0, 0), vehicle, 4);
            t.anim(37, t.motion(0, 512, 0, 0), vehicle, 4);
            t.anim(38, still, vehicle, 6);
            t.anim(39, still, swim, 4);
            t.anim(40, still, attack, 6);
            t.anim(41, still, attack, 3, stand, 3);
            t.anim(42, still, attack, 6);
            t.anim(43, still, attack, 6);
            t.anim(44, still, attack, 3, stand, 3);
            t.anim(45, still, hang, 4);
            // over the bar: a flat hit box, so the bar lets go, while the hero swings up and forward
            int over = t.frame(new int[]{t.block(10, 22, c), 0, -5, -22}, new int[]{0, 0, 0, 0}, new int[]{-5, -22, 5, 0});
            t.anim(46, t.motion(384, -1024, 0, 128), over, 6);
            t.anim(48, t.motion(0, -2048, 0, 128), jump, 4);
            t.anim(49, t.motion(0, -2048, 0, 128), jump, 4);
            t.anim(50, t.motion(512, -2048, 0, 128), jump, 4);
            t.anim(51, gravity, jump, 4);
            t.anim(52, gravity, jump, 4);
            t.anim(58, still, stand, 8);
            t.anim(59, still, stand, 8);
            t.anim(60, still, dead, 8);
            t.fill(61, stand);

            // the overlay follows the hero's frames one for one
            Type overlay = type(1, 0, 0xffe060);
            for (int[][] frame : t.frames) {
                int top = frame[1] == null ? -22 : frame[1][1];
                overlay.frame(new int[]{overlay.block(6, 4, 0xffe060), 0, -3, top - 4}, null, null);
            }
        }
    }

    // ---------------------------------------------------------------- enemies and level objects

    /** Types 2 and 4-15: enemies, shots and level objects, each a block of its own colour. */
    static class Objects {
        static void build() {
            enemy(type(6, 12, 0xc06000), 0xc06000, 6);
            enemy(type(4, 1, 0xa000a0), 0xa000a0, 6);
            enemy(type(5, 10, 0x800000), 0x800000, 16);
            Type shot = type(2, 3, 0xff6000);
            // the shot leaves from the top of its owner's body box, so its own box hangs below its anchor
            shot.anim(0, shot.motion(768, 0, 0, 0), shot.frame(new int[]{shot.block(6, 4, 0xff6000), 0, -3, 0},
                    new int[]{-3, 0, 3, 4}, new int[]{-3, 0, 3, 4}), 60);
            shot.fill(4, shot.standing(6, 4, 0xff6000));
            door(type(10, 3, 0x604020), 0x604020);
            Type spring = type(8, 8, 0x00a0a0);
            int up = spring.standing(12, 8, 0x00a0a0);
            int pressed = spring.standing(12, 4, 0x00a0a0);
            for (int anim = 0; anim < 8; anim += 2) {
                spring.anim(anim, 0, up, 4);
                spring.anim(anim + 1, 0, pressed, 4);
            }
            // kind 11: 0 a cart at rest (category 1280: the hero rides it), 1 rolling, 3 broken on a wall
            Type cart = type(11, 5, 0x4080c0);
            int rest = cart.standing(24, 8, 0x4080c0);
            cart.anim(0, 0, rest, 4);
            cart.anim(1, cart.motion(512, 0, 0, 0), rest, 4);
            cart.anim(3, 0, cart.standing(24, 4, 0x4080c0), 6);
            cart.fill(25, cart.standing(12, 12, 0x4080c0));
            // kind 13: 0 a falling rock, 3 come to rest
            Type rock = type(13, 10, 0xa0a0a0);
            int stone = rock.standing(12, 12, 0xa0a0a0);
            rock.anim(0, rock.motion(0, 0, 0, 128), stone, 4);
            rock.fill(4, stone);
            // kind 14: 5 a plate in the floor, 6 pressed
            Type plate = type(14, 12, 0x806080);
            plate.anim(5, 0, plate.standing(12, 4, 0x806080), 4);
            plate.anim(6, 0, plate.standing(12, 2, 0x806080), 4);
            plate.fill(8, plate.standing(12, 12, 0x806080));
            int[][] plain = {{7, 11, 0x808080, 8}, {9, 8, 0x806040, 8},
                    {12, 10, 0x40c080, 22}, {15, 12, 0xc0c000, 6}};
            for (int[] p : plain) {
                Type t = type(p[0], p[1], p[2]);
                t.fill(p[3], t.standing(12, 12, p[2]));
            }
        }

        /**
         * Doors (kind 10): 0 closed, marking its tiles solid until an attack breaks it (1, then it goes); 11
         * closed and 12 opening, 14 open, 13 closing, for doors a trigger opens. Its box stops a row above
         * its foot, so that the tiles it marks leave the ground alone.
         */
        static void door(Type t, int color) {
            int[] box = {-4, -32, 3, -1};
            int closed = t.frame(new int[]{t.block(8, 32, color), 0, -4, -32}, box, box);
            int half = t.frame(new int[]{t.block(8, 16, color), 0, -4, -32}, box, box);
            int open = t.frame(new int[0], box, box);
            t.anim(0, 0, closed, 4);
            t.anim(1, 0, half, 3, open, 3);
            t.anim(11, 0, closed, 4);
            t.anim(12, 0, half, 4);
            t.anim(13, 0, half, 4);
            t.anim(14, 0, open, 4);
            t.fill(15, closed);
        }

        /**
         * Enemies (kinds 4, 5, 6): 1 watch, 3 walk, 18 dying, 20 lunge, 22 shoot, 23 hurt. They stand 24 high:
         * the hero stomps one when its feet come down on the upper part of that height.
         */
        static void enemy(Type t, int color, int watch) {
            int stand = t.standing(12, 24, color);
            int[] box = {-6, -24, 6, 0};
            int lunge = t.frame(new int[]{t.block(12, 24, color), 0, -6, -24, t.block(8, 4, 0xffffff), 0, 6, -16},
                    box, new int[]{-6, -24, 14, 0});
            t.anim(1, 0, stand, watch);
            t.anim(3, t.motion(256, 0, 0, 0), stand, 4, t.standing(12, 23, color), 4);
            t.anim(18, 0, t.standing(20, 6, color), 8);
            t.anim(20, t.motion(512, 0, 0, 0), lunge, 6);
            t.anim(22, 0, stand, 8);
            t.anim(23, t.motion(-256, 0, 0, 0), t.standing(12, 22, 0xffffff), 4);
            t.fill(45, stand);
        }
    }

    // ---------------------------------------------------------------- AI tables

    /**
     * One AI table as runAi reads it: index bytes ([2m, 2m+1] first transition and count of mode m, [24, 25]
     * the distance table, [26] the base of the random groups, [28, 29] the hit table), transitions as
     * (event, action) pairs, and actions as (mode | value << 8, anim, flags) triples.
     */
    static class AiTable {
        final List<int[]> actions = new ArrayList<>();
        final List<List<int[]>> modes = new ArrayList<>();
        final List<int[]> distances = new ArrayList<>();
        final List<int[]> random = new ArrayList<>();
        final List<int[]> hits = new ArrayList<>();

        AiTable() {
            for (int m = 0; m < 12; m++) {
                modes.add(new ArrayList<>());
            }
        }

        int action(int mode, int value, int anim, int flags) {
            actions.add(new int[]{mode | value << 8, anim, flags});
            return actions.size() - 1;
        }

        /** Pads the actions up to count with copies of one, so every index a Branches array names exists. */
        void padActions(int count, int copy) {
            while (actions.size() < count) {
                actions.add(actions.get(copy));
            }
        }

        void on(int mode, int event, int action) {
            modes.get(mode).add(new int[]{event, action});
        }

        /** Hit table entries: each event (attacker kind << 8 | its animation, or a death event) to one action. */
        void hits(int action, int... events) {
            for (int event : events) {
                hits.add(new int[]{event, action});
            }
        }

        Object[] bytes() {
            byte[] index = new byte[30];
            List<int[]> pairs = new ArrayList<>();
            for (int m = 0; m < 12; m++) {
                index[2 * m] = (byte) pairs.size();
                index[2 * m + 1] = (byte) modes.get(m).size();
                pairs.addAll(modes.get(m));
            }
            index[24] = (byte) pairs.size();
            index[25] = (byte) distances.size();
            pairs.addAll(distances);
            index[26] = (byte) pairs.size();
            pairs.addAll(random);
            index[28] = (byte) pairs.size();
            index[29] = (byte) hits.size();
            pairs.addAll(hits);
            short[] transitions = new short[pairs.size() * 2];
            for (int i = 0; i < pairs.size(); i++) {
                transitions[2 * i] = (short) pairs.get(i)[0];
                transitions[2 * i + 1] = (short) pairs.get(i)[1];
            }
            short[] table = new short[actions.size() * 3];
            for (int i = 0; i < actions.size(); i++) {
                for (int j = 0; j < 3; j++) {
                    table[3 * i + j] = (short) actions.get(i)[j];
                }
            }
            return new Object[]{index, transitions, table};
        }
    }

    /** The four AI tables at the end of /s, in the order GameScreen.loadText reads them. */
    static class Ai {
        static final int TURN = 0x2000;
        static final int RANDOM = 0x1000;
        static final int BY_VARIANT = 0x3000;
        /** Flags: 1 no reaction at the end of the animation, 0x20 react on touching the hero, 0x80 no death
         * check, 0x400 boss health bar, 0x1000 not hostile, 0x2000 dies at once when health runs out. */
        static final int STEADY = 1;

        static Object[][] tables() {
            return new Object[][]{fighter(true).bytes(), fighter(false).bytes(), boss().bytes(), projectile().bytes()};
        }

        /** Kind 6 (shoots, then lunges when near) and kind 4 (lunges). */
        static AiTable fighter(boolean shoots) {
            AiTable t = new AiTable();
            int patrol = t.action(6, 0, 3, STEADY);
            int watch = t.action(7, 0, 1, 0);
            int shoot = t.action(8, 1, 22, 0);
            int lunge = t.action(8, 0, 20, 0x20);
            int hurt = t.action(7, 2, 23, 0x2080);
            int dying = t.action(4, 0, 18, 0x1080 | STEADY);
            int stomped = t.action(7, 6, 23, 0x2080);
            int approach = t.action(7, 0, 3, 0);
            t.padActions(38, watch);
            t.on(2, 1, patrol);
            t.on(2, 3, patrol);
            t.on(6, 3, TURN | patrol);
            t.on(6, -2, BY_VARIANT | 1);
            t.on(7, -3, patrol);
            t.on(7, -4, patrol);
            t.on(8, 22, approach);
            t.on(8, 20, watch);
            t.distances.add(new int[]{24 << 8, lunge});
            t.distances.add(new int[]{64 << 8, approach});
            t.distances.add(new int[]{100 << 8, shoots ? shoot : approach});
            t.distances.add(new int[]{32767, approach});
            for (int g = 0; g < 8; g++) {
                t.random.add(new int[]{6300, g == 2 || g == 4 ? (shoots ? shoot : approach) : watch});
            }
            t.random.add(new int[]{6300, watch});
            t.hits(hurt, 22, 23, 24, 25, 26, 27, 28, 41, 42, 43, 44, 40, 11 << 8 | 1);
            t.hits(stomped, 8, 9, 16);
            t.hits(dying, -12, -18, -19);
            return t;
        }

        /** Kind 5, the boss: lunges to and fro, hit only between lunges; four lives; drops pickups; then goes. */
        static AiTable boss() {
            AiTable t = new AiTable();
            int bar = 0x400;
            int watch = t.action(8, 0, 1, bar);
            int lunge = t.action(8, 0, 20, bar | 0x4000 | 0x20);
            int hurt = t.action(8, 1, 23, bar | 0x2080);
            // the fallen boss goes at once, saved as finished: a body of kind 5 would bar the way
            int dying = t.action(4, 0, -4, 0x1080);
            t.padActions(42, watch);
            t.on(2, 1, watch);
            t.on(8, 1, lunge);
            t.on(8, 20, TURN | watch);
            t.on(8, 23, watch);
            t.random.add(new int[]{6300, watch});
            t.hits(hurt, 22, 23, 24, 25, 26, 27, 28, 41, 42, 43, 44);
            t.hits(dying, -12, -18, -19);
            return t;
        }

        /** Kind 2, the shot: flies until it hits a wall or the hero, then goes. Kind 9's logs (mode 10, rolling
         * left as 0 and right as 4) go the same way; kind 14's plate goes down. */
        static AiTable projectile() {
            AiTable t = new AiTable();
            t.action(8, 0, 0, 8 | STEADY);
            int gone = t.action(8, 0, -3, 0);
            t.action(8, 0, -3, 0);
            t.on(8, 0, gone);
            t.action(10, 0, 0, STEADY);
            t.action(10, 0, 4, STEADY);
            int logGone = t.action(10, 0, -3, 0);
            t.on(10, 0, logGone);
            t.on(10, 4, logGone);
            // kind 14's plate (mode 2): stepped on as 5, it stays down as 6
            t.on(2, 5, t.action(2, 0, 6, 0x100 | STEADY));
            return t;
        }
    }

    // ---------------------------------------------------------------- dialogs and cutscenes

    /**
     * A dialog text starts with the speaker's initial (J, C, S, A, N for the hero played, R for the next one)
     * and one byte that is not drawn. Level 1 holds a dialog; level 2 a cutscene that pans the camera to
     * another hero, turns it, opens a dialog and hands control to it.
     */
    static class Dialogs {
        static final int FIRST = 18;
        static final int CUTSCENE_DIALOG = 20;

        static void addTexts(String[] texts) {
            texts[18] = "J-WELCOME, TRAVELLER. THE ROAD AHEAD IS LONG, AND GUARDS WATCH EVERY HILL. "
                    + "KEEP THE COINS, AND MIND THE WALLS.";
            texts[19] = "N-THEN I HAD BETTER GET GOING.";
            texts[20] = "R-UP HERE! LET ME TAKE THE LEAD FOR A WHILE.";
            texts[21] = "N-ALL RIGHT, THE WALL IS YOURS.";
        }

        /** Entry 8 of /c: the cutscenes, each a list of 8-byte commands as runCutscene reads them. */
        static byte[] cutscenes() throws IOException {
            int otherHero = Levels.OTHER_HERO;
            int dialog = Levels.OTHER_HERO + 1;
            byte[][] commands = {
                    // camera to (400, 0) over 20 frames, the other hero turning to face left with it
                    {0, 0, 20, 400 / 16, 0, 0, 0, 0},
                    {1, -1, 20, (byte) otherHero, 0, 1, 0, 0},
                    // the dialog sprite faces left: the dialog opens
                    {1, 0, 1, (byte) dialog, 40, 1, 0, 0},
                    // the other hero walks a step, then stands
                    {1, 0, 6, (byte) otherHero, 1, 0, 0, 0},
                    {1, 0, 4, (byte) otherHero, 0, 0, 0, 0},
            };
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeShort(1);
            data.writeShort(commands.length * 8);
            for (byte[] command : commands) {
                data.write(command);
            }
            return bytes.toByteArray();
        }
    }

    // ---------------------------------------------------------------- levels (/p, /c, /mp.bin)

    static class Levels {
        static final int W = 96;
        static final int H = 16;
        static final int GROUND = 12;
        static final int EMPTY = -1;
        static final int SOLID = 1;
        static final int PIT = 0;
        /** Layer 1's water tile. */
        static final int WATER = 2;

        /** Levels 3 and 7 start the hero in the vehicle, with the camera scrolling by itself. */
        static boolean vehicle(int level) {
            return level == 3 || level == 7;
        }

        static void write() throws IOException {
            List<byte[]> planes = new ArrayList<>();
            List<byte[]> scripts = new ArrayList<>();
            for (int level = 0; level < 8; level++) {
                planes.add(plane(level));
                scripts.add(script(level));
            }
            scripts.add(Dialogs.cutscenes());
            save("p", indexed(planes));
            save("c", indexed(scripts));
            List<byte[]> sheets = new ArrayList<>();
            int[][] groundColors = {{0x87c8ff, 0x70b0e0}, {0x6a4a2a, 0x40a040, 0x3070c0},
                    {0xf0d890, 0xe0c070}, {0xa07040, 0xd0a050, 0x3070c0},
                    {0x303040, 0x404058}, {0x606060, 0x808080, 0x3070c0}};
            for (int[] colors : groundColors) {
                Sheet sheet = new Sheet(8 * colors.length);
                for (int color : colors) {
                    sheet.place(8, 8, color);
                }
                sheets.add(sheet.packed(new int[0][]));
            }
            save("mp.bin", indexed(sheets));
        }

        /** Layer 2 of a level: what sprites stand on. */
        static byte[][] collision(int level) {
            byte[][] map = new byte[H][W];
            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) {
                    map[y][x] = (byte) (y >= GROUND ? SOLID : EMPTY);
                }
            }
            if (vehicle(level)) {
                if (level == 3) {
                    // a block on the road that the vehicle crashes into unless it goes round
                    for (int y = GROUND - 2; y < GROUND; y++) {
                        map[y][40] = SOLID;
                        map[y][41] = SOLID;
                    }
                }
                return map;
            }
            if (level == 5) {
                // the wall that stops the cart
                map[GROUND - 1][29] = SOLID;
                map[GROUND - 2][29] = SOLID;
            }
            // a hill: slope up (8, 9, 10), a raised stretch, slope down (11, 12, 13)
            for (int x = 30; x < 48; x++) {
                map[GROUND - 1][x] = SOLID;
            }
            map[GROUND - 1][30] = 8;
            map[GROUND - 1][31] = 9;
            map[GROUND - 1][32] = 10;
            map[GROUND - 1][45] = 11;
            map[GROUND - 1][46] = 12;
            map[GROUND - 1][47] = 13;
            // a wall to climb
            for (int y = GROUND - 4; y < GROUND; y++) {
                for (int x = 54; x < 58; x++) {
                    map[y][x] = SOLID;
                }
            }
            if (level == 4 || level == 5) {
                for (int y = GROUND; y < H; y++) {
                    for (int x = 64; x < 67; x++) {
                        map[y][x] = PIT;
                    }
                }
            }
            return map;
        }

        static byte[] plane(int level) throws IOException {
            byte[][] map = collision(level);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.write(0);
            for (int layer = 0; layer < 3; layer++) {
                // with autoScroll, layer 0 is read 32 columns wide and repeats
                int width = layer == 0 && vehicle(level) ? 32 : W;
                data.writeShort(width);
                data.writeShort(H);
                data.write(0);
                data.write(0);
                for (int y = 0; y < H; y++) {
                    for (int x = 0; x < width; x++) {
                        int tile = map[y][x];
                        if (layer == 0) {
                            data.write(y > 6 && (x / 6) % 3 == 0 ? 1 : 0);
                        } else if (layer == 1) {
                            // 0 ground, 1 top of the ground, 2 water; 0xFF draws nothing
                            if (tile == EMPTY && level == 5 && x >= 15 && x < 22 && y >= 7) {
                                data.write(WATER);
                            } else if (tile == EMPTY) {
                                data.write(0xff);
                            } else if (tile == PIT) {
                                data.write(WATER);
                            } else {
                                data.write(y > 0 && map[y - 1][x] == EMPTY ? 1 : 0);
                            }
                        } else {
                            data.write(tile);
                        }
                    }
                }
            }
            return bytes.toByteArray();
        }

        /** One level script entry: kind, anim, flags, x, y, the box that spawns it, then the params. */
        static void entry(DataOutputStream data, int kind, int anim, int flags, int x, int y, int[] box, int... params)
                throws IOException {
            data.writeShort(12 + params.length);
            data.write(kind);
            data.write(anim);
            data.write(flags);
            data.write(params.length);
            data.writeShort(x);
            data.writeShort(y);
            for (int v : box) {
                data.write(v);
            }
            for (int v : params) {
                data.write(v);
            }
        }

        static final int MAY_SPAWN = 8;
        static final int ALWAYS = 4;
        static final int LEFT = 1;
        static final int MIRRORED = 2;
        /** The entry of the second hero in level 2: after the hero, seven coins, checkpoint, pickup, exit, two
         * enemies and the spring. */
        static final int OTHER_HERO = 14;
        static final int[] NEAR = {-16, -32, 16, 8};
        static final int[] WIDE = {-40, -32, 40, 8};

        static byte[] script(int level) throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(body);
            int count = 0;
            int ground = GROUND * 8;
            entry(data, 0, vehicle(level) ? 35 : 0, ALWAYS | MAY_SPAWN, 24, ground, NEAR);
            count++;
            for (int x : new int[]{64, 76, 88, 100, 290, 300, 310}) {
                entry(data, 17, 0, MAY_SPAWN, x, x > 200 && x < 400 ? ground - 12 : ground - 4, NEAR);
                count++;
            }
            entry(data, 20, 0, MAY_SPAWN, 400, ground, NEAR);
            count++;
            entry(data, 17, 17, MAY_SPAWN, 420, ground - 4, NEAR);
            count++;
            entry(data, 17, 3, MAY_SPAWN, 600, ground, NEAR, 0, 0);
            count++;
            // an enemy patrolling 30 px either side, seeing 90 px ahead (kind 6 in levels 0-2, 4 after)
            int sight = 90;
            if (!vehicle(level) && level != 5) {
                entry(data, level < 3 ? 6 : 4, 1, MAY_SPAWN | LEFT, 180, ground, WIDE, -30, 30, -sight, -30, sight, 10, 0);
                count++;
            }
            if (level < 6 && !vehicle(level)) {
                // one waiting below the far side of the wall, to be jumped on
                entry(data, level < 3 ? 6 : 4, 1, MAY_SPAWN | LEFT, 478, ground, WIDE, -2, 2, -60, -40, 60, 10, 0);
                count++;
            }
            if (level == 1) {
                entry(data, 18, 40, MAY_SPAWN, 200, ground, NEAR, Dialogs.FIRST, Dialogs.FIRST + 1);
                count++;
            }
            if (level == 1) {
                // a door to break with an attack, then a door that a trigger in front of it opens
                entry(data, 10, 0, MAY_SPAWN, 532, ground, WIDE);
                int door = count + 1;
                entry(data, 10, 11, MAY_SPAWN, 568, ground, WIDE);
                entry(data, 20, 0, LEFT | MIRRORED | MAY_SPAWN, 548, ground, NEAR, 0, 0, 0, 0, door, 0, 0);
                // a plate (kind 14 anim 5) that opens the door after it when the hero (entry 0) steps on it
                entry(data, 14, 5, MAY_SPAWN, 582, ground, WIDE, 0, count + 4);
                entry(data, 10, 11, MAY_SPAWN, 594, ground, WIDE);
                count += 5;
            }
            if (level == 2) {
                // a spring (category 256) throwing the hero straight up; left and right steer off it (params[2])
                entry(data, 8, 4, MAY_SPAWN, 56, ground, NEAR);
                count++;
                // the other hero on the wall (always updated, as the first: off screen he is not culled), the
                // dialog sprite and the cutscene (facing left: control passes at its end), all three spawned by
                // the trigger the hero walks through past the checkpoint
                entry(data, 0, 0, ALWAYS, 448, 64, NEAR);
                entry(data, 18, 40, LEFT, 448, 64, NEAR, Dialogs.CUTSCENE_DIALOG, Dialogs.CUTSCENE_DIALOG + 1);
                entry(data, 19, 1, LEFT, 400, 0, NEAR, 0, 0);
                entry(data, 20, 0, LEFT | MIRRORED | MAY_SPAWN, 410, ground, NEAR, 0, 0, 0, 0, OTHER_HERO, OTHER_HERO + 1,
                        OTHER_HERO + 2);
                // before the exit, a pile (kind 9 anim 1) sending a log rolling left every 40 ticks at 2 px a tick
                entry(data, 9, 1, MAY_SPAWN, 590, ground, WIDE, 2);
                count += 5;
            }
            if (level == 5) {
                // a grapple spot (mode 1) below a grapple point, the water's spot (mode 3: swim), and a cart
                entry(data, 17, 15, MAY_SPAWN, 60, ground, NEAR, 1, count + 1);
                entry(data, 7, 0, MAY_SPAWN, 84, 40, WIDE, 0, 0, -1);
                entry(data, 17, 15, MAY_SPAWN, 140, ground, NEAR, 3, 0);
                entry(data, 11, 0, MAY_SPAWN, 190, ground, WIDE);
                // a bar (category 512) above the start, for the hero to catch in a jump
                entry(data, 11, 12, MAY_SPAWN, 36, 68, WIDE);
                count += 5;
            }
            if (level == 7) {
                // a ledge dropping a rock (kind 13 anim 2) as the camera comes near, on to the vehicle below
                entry(data, 13, 2, MAY_SPAWN, 300, 16, new int[]{40, -16, 60, 100});
                count++;
            }
            if (level == 6) {
                // the boss's arena: a camera lock, the boss, and a trigger that frees the camera when it is beaten
                int zone = count;
                entry(data, 19, 0, MAY_SPAWN, 470, 11, new int[]{100, -20, 127, 100});
                count++;
                int boss = count;
                entry(data, 5, 1, MAY_SPAWN | LEFT, 560, ground, WIDE, 0, 0, -100, -40, 100, 10, 3);
                count++;
                entry(data, 20, 0, LEFT | ALWAYS | MAY_SPAWN, 470, ground, NEAR, 0, boss, 0, 0, zone, 0, 0);
                count++;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream script = new DataOutputStream(bytes);
            script.writeShort(count);
            script.write(body.toByteArray());
            return bytes.toByteArray();
        }
    }
}
