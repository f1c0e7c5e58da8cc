package app.allavo.sdk.core.vision;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the frames of an animated GIF (GIF89a) to a stream. The caller writes the "GIF89a" header
 * before the first frame and the ';' trailer after the last one; this class writes everything in
 * between: the logical screen descriptor (sized from the first frame), the palette, the loop block
 * and, for each frame, a graphic control block, the image descriptor and the LZW-coded pixels.
 * Colours are mapped to a fixed 256-colour palette (3 bits red, 3 bits green, 2 bits blue).
 */
public final class GifEncoder {

    /** Frame delay in hundredths of a second: about the 15 frames a second the camera delivers. */
    private static final int FRAME_DELAY = 7;

    /** Times the animation repeats (0 = forever); -1 writes no loop block, so it plays once. */
    public int loopCount = -1;

    /** Palette index drawn as transparent; -1 for none. */
    public int transparentIndex = -1;

    /** True: one palette in the screen descriptor for all frames; false: a palette in each frame. */
    public boolean useGlobalPalette = true;

    /** True until the first frame has been written with the screen descriptor. */
    private boolean firstFrame;

    /**
     * @param firstFrame true when the stream holds only the header, so the next frame starts the
     *                   logical screen
     */
    public GifEncoder(boolean firstFrame) {
        this.firstFrame = firstFrame;
    }

    /**
     * Appends one frame, the size of the bitmap, at the top left of the screen.
     */
    public void addFrame(OutputStream os, Bitmap bitmap) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (firstFrame) {
            writeShort(os, width);
            writeShort(os, height);
            // global palette flag, 8 bits of colour resolution, 256 entries
            os.write(useGlobalPalette ? 0xF7 : 0x70);
            os.write(0);   // background colour index
            os.write(0);   // square pixels
            if (useGlobalPalette) {
                writePalette(os);
            }
            if (loopCount >= 0) {
                os.write(new byte[]{0x21, (byte) 0xFF, 11});
                os.write("NETSCAPE2.0".getBytes("US-ASCII"));
                os.write(new byte[]{3, 1});
                writeShort(os, loopCount);
                os.write(0);
            }
            firstFrame = false;
        }

        // graphic control extension: frame delay, transparency, dispose to background
        os.write(new byte[]{0x21, (byte) 0xF9, 4});
        os.write(0x08 | (transparentIndex >= 0 ? 1 : 0));
        writeShort(os, FRAME_DELAY);
        os.write(transparentIndex >= 0 ? transparentIndex : 0);
        os.write(0);

        // image descriptor
        os.write(0x2C);
        writeShort(os, 0);
        writeShort(os, 0);
        writeShort(os, width);
        writeShort(os, height);
        os.write(useGlobalPalette ? 0 : 0x87);
        if (!useGlobalPalette) {
            writePalette(os);
        }

        byte[] indexed = new byte[width * height];
        for (int y = 0, i = 0; y < height; y++) {
            for (int x = 0; x < width; x++, i++) {
                int c = bitmap.getPixel(x, y);
                indexed[i] = (byte) (((c >> 16) & 0xE0) | (((c >> 8) & 0xE0) >> 3) | ((c & 0xC0) >> 6));
            }
        }
        writeLzw(os, indexed);
    }

    private static void writePalette(OutputStream os) throws IOException {
        byte[] table = new byte[768];
        for (int i = 0; i < 256; i++) {
            table[i * 3] = (byte) (((i >> 5) & 7) * 255 / 7);
            table[i * 3 + 1] = (byte) (((i >> 2) & 7) * 255 / 7);
            table[i * 3 + 2] = (byte) ((i & 3) * 255 / 3);
        }
        os.write(table);
    }

    private static void writeShort(OutputStream os, int value) throws IOException {
        os.write(value & 0xFF);
        os.write((value >> 8) & 0xFF);
    }

    /**
     * LZW-codes 8-bit indices as GIF wants them: variable code width from 9 to 12 bits, a clear
     * code when the table is full, packed least significant bit first into blocks of up to 255 bytes.
     */
    private static void writeLzw(OutputStream os, byte[] data) throws IOException {
        final int clear = 256, end = 257;
        os.write(8);   // minimum code size
        BlockWriter out = new BlockWriter(os);
        Map<Integer, Integer> table = new HashMap<>();
        int next = 258, width = 9;
        out.write(clear, width);
        int prefix = data.length > 0 ? data[0] & 0xFF : -1;
        for (int i = 1; i < data.length; i++) {
            int k = data[i] & 0xFF;
            Integer code = table.get((prefix << 8) | k);
            if (code != null) {
                prefix = code;
                continue;
            }
            out.write(prefix, width);
            if (next < 4096) {
                // the decoder widens its codes once the new entry needs one more bit
                if (next == (1 << width) && width < 12) {
                    width++;
                }
                table.put((prefix << 8) | k, next++);
            } else {
                out.write(clear, width);
                table.clear();
                next = 258;
                width = 9;
            }
            prefix = k;
        }
        if (prefix >= 0) {
            out.write(prefix, width);
            // the decoder adds its entry for this code too, and may widen before the end code
            if (next == (1 << width) && width < 12) {
                width++;
            }
        }
        out.write(end, width);
        out.finish();
        os.write(0);   // block terminator
    }

    /** Packs codes into bytes and the bytes into sub-blocks of at most 255. */
    private static final class BlockWriter {
        private final OutputStream os;
        private final byte[] block = new byte[255];
        private int count, bits, bitCount;

        BlockWriter(OutputStream os) {
            this.os = os;
        }

        void write(int code, int width) throws IOException {
            bits |= code << bitCount;
            bitCount += width;
            while (bitCount >= 8) {
                put(bits & 0xFF);
                bits >>>= 8;
                bitCount -= 8;
            }
        }

        void finish() throws IOException {
            if (bitCount > 0) {
                put(bits & 0xFF);
                bits = 0;
                bitCount = 0;
            }
            flush();
        }

        private void put(int b) throws IOException {
            block[count++] = (byte) b;
            if (count == 255) {
                flush();
            }
        }

        private void flush() throws IOException {
            if (count > 0) {
                os.write(count);
                os.write(block, 0, count);
                count = 0;
            }
        }
    }
}
