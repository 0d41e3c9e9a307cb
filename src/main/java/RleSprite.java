/*
 * Decodes run-length encoded, palette-indexed sprite frames into RGB images and draws them with a
 * transform. drawFrame reads the frame's width and height into static fields, then looks up a
 * cached image by cell. On a miss it evicts through a ring of cache slots, calls decodePixels and
 * builds an image from the shared pixel buffer. The static buffers and sizes are shared by every
 * instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RleSprite {

    private static int[] rowBuffer = new int[2048];
    private static int[] pixelBuffer;
    byte[] runData;
    int[] rowOffsets;
    int[][] palettes;
    /**
     * Selects the palette and the row of cache cells; while negative, drawFrame draws nothing.
     */
    int frame = -1;
    Image[] frameCache;
    int[] cacheSlots;
    int cacheCursor;
    int cacheSize;
    int alphaShift;
    int indexMask;
    int frameCount;
    byte[] frameSizes;
    static int frameWidth;
    static int frameHeight;

    public final void drawFrame(Graphics graphics, int column, int x, int y, int transform) {
        if (column >= frameCount || frame < 0) {
            return;
        }
        loadFrameSize(column);
        if (frameWidth <= 0 || frameHeight <= 0) {
            return;
        }
        // Cells are laid out frame-major, e.g. column 3, frameCount 10, frame 2 gives cell 23, and
        // 23 % 10 recovers column 3 for decoding.
        int cell = column + frameCount * frame;
        if (frameCache[cell] == null) {
            // Ring buffer of decoded images: evict the oldest cached cell before reusing its slot
            if (cacheSlots[cacheCursor] >= 0) {
                frameCache[cacheSlots[cacheCursor] >> 16] = null;
            }
            // The cell sits in the upper 16 bits, so a non-negative slot marks an occupied entry.
            cacheSlots[cacheCursor] = cell << 16;
            cacheSlots[cacheCursor] += 256;
            cacheCursor = (cacheCursor + 1) % cacheSize;
            decodePixels(cell % frameCount, frameWidth * frameHeight);
            frameCache[cell] = Image.createRGBImage(pixelBuffer, frameWidth, frameHeight, true);
        }
        graphics.drawRegion(frameCache[cell], 0, 0, frameWidth, frameHeight, transform, x, y, 20);
        // Drops the reference so an oversized array from decodePixels can be collected.
        pixelBuffer = null;
    }

    private void decodePixels(int row, int count) {
        int pixelIndex = 0;
        // Frames over 2048 pixels get their own array, and smaller ones reuse the static
        // rowBuffer.
        if (count > 2048) {
            pixelBuffer = new int[count];
        } else {
            pixelBuffer = rowBuffer;
        }
        int[] palette = palettes[frame];
        int offset = rowOffsets[row];
        // Each byte holds a run length in its high bits and a palette index in its low bits
        while (pixelIndex < count) {
            // With alphaShift 4 and indexMask 0x0F, byte 0x35 gives a run of 4 pixels of palette
            // entry 5.
            int run = ((runData[offset] & 0xFF) >> alphaShift) + 1;
            int color = palette[runData[offset++] & indexMask];
            while (--run >= 0) {
                pixelBuffer[pixelIndex++] = color;
            }
        }
    }

    private void loadFrameSize(int index) {
        int offset = index * 2;
        // Each index has two unsigned bytes, so each dimension is 0 to 255.
        frameWidth = frameSizes[offset] & 0xFF;
        frameHeight = frameSizes[offset + 1] & 0xFF;
    }
}
