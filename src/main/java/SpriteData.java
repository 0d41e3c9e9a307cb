/*
 * Parses a sprite definition from a binary stream and draws its frames. The definition holds
 * source rectangles in a sheet image, frames made of positioned pieces with optional boxes,
 * animations as byte lists, and a motion table. read fills every array and must run before the
 * others. loadImage may then pick the sheet image from GameScreen tables by imageIndex. draw
 * renders one frame's pieces to GameScreen.screenGraphics, mirroring offsets for flips and
 * clipping each piece to the play area.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class SpriteData {

    public int imageIndex = -1;
    /**
     * Four entries per rectangle (x, y, width, height), each read as an unsigned byte, so 0 to
     * 255.
     */
    public short[] sourceRects;
    /**
     * Eight bytes per frame: the first four are read only when flag 0x80 is set, the last four
     * only when 0x40 is set, otherwise they stay zero.
     */
    public byte[] boxes;
    public byte[] pieceCount;
    /**
     * Counts pieces, not bytes; multiply by 4 for the offset into pieceData.
     */
    public short[] pieceStart;
    public byte[] pieceData;
    public byte[] frameCounts;
    public byte[][] frames;
    public byte[] motionIndex;
    public short[] motionTable;
    public Image image;

    public final void read(DataInputStream stream) throws Exception {
        imageIndex = stream.readUnsignedShort();
        int rectCount = stream.readUnsignedShort();
        sourceRects = new short[rectCount * 4];
        for (int i = 0; i < rectCount; i++) {
            for (int j = 0; j < 4; j++) {
                sourceRects[i * 4 + j] = (short) (stream.readByte() & 0xFF);
            }
        }
        int frameTotal = stream.readUnsignedShort();
        boxes = new byte[frameTotal * 8];
        pieceCount = new byte[frameTotal];
        pieceStart = new short[frameTotal];
        short piecePos = 0;
        // The stream gives the total piece count, and each piece takes four bytes.
        pieceData = new byte[stream.readUnsignedShort() << 2];
        for (int i = 0; i < frameTotal; i++) {
            int flags = stream.readUnsignedByte();
            int len = stream.readUnsignedByte();
            pieceCount[i] = (byte) len;
            // Frames take consecutive pieces, so with lengths 2 and 3, frame 0 starts at piece 0
            // and frame 1 at piece 2, which is byte 8.
            pieceStart[i] = piecePos;
            int k = piecePos << 2;
            piecePos += len;
            int l = len << 2;
            while (--l >= 0) {
                pieceData[k++] = stream.readByte();
            }
            if ((flags & 0x80) != 0) {
                stream.readFully(boxes, i * 8, 4);
            }
            if ((flags & 0x40) != 0) {
                stream.readFully(boxes, i * 8 + 4, 4);
            }
        }
        int animationCount = stream.readUnsignedShort();
        frameCounts = new byte[animationCount];
        frames = new byte[animationCount][];
        motionIndex = new byte[animationCount];
        for (int i = 0; i < animationCount; i++) {
            int frameCount = stream.readUnsignedByte();
            frameCounts[i] = (byte) frameCount;
            // Two bytes per animation entry.
            frames[i] = new byte[frameCount * 2];
            stream.readFully(frames[i], 0, frameCount * 2);
            motionIndex[i] = (byte) stream.readUnsignedByte();
        }
        int motionCount = stream.readUnsignedByte();
        // The stored count is one less than the real count, so 0 yields one motion entry.
        motionCount++;
        motionTable = new short[motionCount * 4];
        for (int i = 0; i < motionCount; i++) {
            motionTable[i * 4 + 0] = stream.readShort();
            motionTable[i * 4 + 1] = stream.readShort();
            motionTable[i * 4 + 2] = stream.readShort();
            motionTable[i * 4 + 3] = stream.readShort();
        }
    }

    public final void loadImage() {
        // Indexes below 90, or a null tile row, leave image unchanged.
        if (imageIndex < 90) {
            return;
        }
        if (imageIndex > 104) {
            image = GameScreen.tileSheets[1];
        } else if (GameScreen.tiles[imageIndex - 90] != null) {
            image = GameScreen.tiles[imageIndex - 90][0];
            if (imageIndex == 104) {
                // Index 104 uses column heroIndex*2 of row 14 instead.
                image = GameScreen.tiles[14][GameSprite.heroIndex * 2];
            }
        }
    }

    public final void draw(int index, int x, int y, boolean flipX, boolean flipY) {
        byte[] pieceData = this.pieceData;
        int start = pieceStart[index] << 2;
        int end = start + (pieceCount[index] << 2);
        // Each piece: source rect index, transform, x offset, y offset
        for (int p = start; p < end; p += 4) {
            int transform = pieceData[p + 1];
            // The rectangle number is unsigned and is scaled by four to index sourceRects.
            int rectIndex = (pieceData[p] & 0xFF) << 2;
            short srcX = sourceRects[rectIndex];
            short srcY = sourceRects[rectIndex + 1];
            short srcW = sourceRects[rectIndex + 2];
            short srcH = sourceRects[rectIndex + 3];
            int dx;
            if (flipX) {
                dx = x - pieceData[p + 2];
                // Toggling value 2 pairs each MIDP transform with its horizontally mirrored form,
                // and value 1 does the same vertically.
                transform ^= 2;
            } else {
                dx = x + pieceData[p + 2];
            }
            int dy;
            if (flipY) {
                dy = y - pieceData[p + 3];
                transform ^= 1;
            } else {
                dy = y + pieceData[p + 3];
            }
            // A mirrored piece extends back from its anchor. For example, x=50, offset 10, width
            // 16, flipX, transform 0 gives dx 40, then 24, drawing 24..40, which mirrors 60..76.
            if ((transform & 2) != 0) {
                dx -= srcW;
            }
            if ((transform & 1) != 0) {
                dy -= srcH;
            }
            // The right edge is clamped to 128 and the bottom to 116 with the text overlay, or to
            // 98 without it.
            int right = dx + srcW;
            int bottom = dy + srcH;
            if (GameScreen.textOverlay) {
                if (right > 128) {
                    right = 128;
                }
                if (bottom > 116) {
                    bottom = 116;
                }
            } else {
                if (right > 128) {
                    right = 128;
                }
                if (bottom > 98) {
                    bottom = 98;
                }
            }
            // Skips pieces that lie wholly left or above the screen or that clamp to nothing.
            if (right > 0 && bottom > 0 && right - dx > 0 && bottom - dy > 0) {
                GameScreen.screenGraphics.setClip(dx, dy, right - dx, bottom - dy);
                // Anchor 20 is Graphics.TOP|LEFT.
                GameScreen.screenGraphics.drawRegion(image, srcX, srcY, srcW, srcH, transform, dx, dy, 20);
            }
        }
    }
}
