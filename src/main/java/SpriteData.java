import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class SpriteData {

    public int frameIndex = -1;
    public short[] palette;
    public byte[] boxes;
    public byte[] pieceCount;
    public short[] pieceStart;
    public byte[] pieceData;
    public byte[] boxSize;
    public byte[][] boxData;
    public byte[] boxExtra;
    public short[] transforms;
    public Image image;

    public final void read(DataInputStream stream) throws Exception {
        frameIndex = stream.readUnsignedShort();
        int paletteCount = stream.readUnsignedShort();
        palette = new short[paletteCount * 4];
        for (int i = 0; i < paletteCount; i++) {
            for (int j = 0; j < 4; j++) {
                palette[i * 4 + j] = (short) (stream.readByte() & 0xFF);
            }
        }
        int pieceCountTotal = stream.readUnsignedShort();
        boxes = new byte[pieceCountTotal * 8];
        pieceCount = new byte[pieceCountTotal];
        pieceStart = new short[pieceCountTotal];
        short piecePos = 0;
        pieceData = new byte[stream.readUnsignedShort() << 2];
        for (int i = 0; i < pieceCountTotal; i++) {
            int flags = stream.readUnsignedByte();
            int len = stream.readUnsignedByte();
            pieceCount[i] = (byte) len;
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
        int boxCount = stream.readUnsignedShort();
        boxSize = new byte[boxCount];
        boxData = new byte[boxCount][];
        boxExtra = new byte[boxCount];
        for (int i = 0; i < boxCount; i++) {
            int l2 = stream.readUnsignedByte();
            boxSize[i] = (byte) l2;
            boxData[i] = new byte[l2 * 2];
            stream.readFully(boxData[i], 0, l2 * 2);
            boxExtra[i] = (byte) stream.readUnsignedByte();
        }
        int transformCount = stream.readUnsignedByte();
        transformCount++;
        transforms = new short[transformCount * 4];
        for (int i = 0; i < transformCount; i++) {
            transforms[i * 4 + 0] = stream.readShort();
            transforms[i * 4 + 1] = stream.readShort();
            transforms[i * 4 + 2] = stream.readShort();
            transforms[i * 4 + 3] = stream.readShort();
        }
    }

    public final void loadImage() {
        if (frameIndex < 90) {
            return;
        }
        if (frameIndex > 104) {
            image = GameScreen.tileSheets[1];
        } else if (GameScreen.tiles[frameIndex - 90] != null) {
            image = GameScreen.tiles[frameIndex - 90][0];
            if (frameIndex == 104) {
                image = GameScreen.tiles[14][GameSprite.heroIndex * 2];
            }
        }
        if (image != null) {
            image.getWidth();
            image.getHeight();
        }
    }

    public final void draw(int index, int x, int y, boolean flipX, boolean flipY) {
        byte[] pieceData = this.pieceData;
        int start;
        int end = (start = pieceStart[index] << 2) + (pieceCount[index] << 2);
        // Each piece: source rect index, transform, x offset, y offset
        for (int p = start; p < end; p += 4) {
            int transform = pieceData[p + 1];
            int paletteIndex = (pieceData[p] & 0xFF) << 2;
            short srcX = palette[paletteIndex];
            short srcY = palette[paletteIndex + 1];
            short srcW = palette[paletteIndex + 2];
            short srcH = palette[paletteIndex + 3];
            int baseX = x;
            int baseY = y;
            int dx;
            if (flipX) {
                dx = baseX - pieceData[p + 2];
                transform ^= 2;
            } else {
                dx = baseX + pieceData[p + 2];
            }
            int dy;
            if (flipY) {
                dy = baseY - pieceData[p + 3];
                transform ^= 1;
            } else {
                dy = baseY + pieceData[p + 3];
            }
            if ((transform & 2) != 0) {
                dx -= srcW;
            }
            if ((transform & 1) != 0) {
                dy -= srcH;
            }
            int left = dx;
            int top = dy;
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
            if (right > 0 && bottom > 0 && right - left > 0 && bottom - top > 0) {
                GameScreen.screenGraphics.setClip(left, top, right - left, bottom - top);
                GameScreen.screenGraphics.drawRegion(image, srcX, srcY, srcW, srcH, transform, dx, dy, 20);
            }
        }
    }
}
