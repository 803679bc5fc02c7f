package com.greedygame.android.core.campaign.units.floatunit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {

    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;
    private static final int YELLOW = 0xFFFFFF00, BLACK = 0xFF000000, CYAN = 0xFF00FFFF;

    /**
     * A 2x4 GIF of three frames: a full frame on the global colour table; a 1x4 interlaced column
     * with a local colour table and a transparent index, disposed to background; a 1x1 pixel with
     * no delay. Application and comment extensions come between them.
     */
    private static byte[] smallGif() {
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        bytes(gif, 'G', 'I', 'F', '8', '9', 'a', 2, 0, 4, 0, 0x81, 2, 0);
        bytes(gif, 0xFF, 0, 0, 0, 0xFF, 0, 0, 0, 0xFF, 0xFF, 0xFF, 0xFF);
        bytes(gif, 0x21, 0xFF, 11, 'T', 'E', 'S', 'T', 'A', 'P', 'P', 'L', '1', '.', '0', 3, 1, 0, 0, 0);
        // Frame 1: rows "red green" four times; 100 ms; disposal 1 (keep)
        bytes(gif, 0x21, 0xF9, 4, 1 << 2, 10, 0, 0, 0);
        bytes(gif, 0x2C, 0, 0, 0, 0, 2, 0, 4, 0, 0);
        bytes(gif, lzw(2, 0, 1, 0, 1, 0, 1, 0, 1));
        // Frame 2 at x=1: yellow, transparent, black, cyan (sent in row order 0, 2, 1, 3);
        // 250 ms; disposal 2 (background); transparent index 3
        bytes(gif, 0x21, 0xF9, 4, 2 << 2 | 1, 25, 0, 3, 0);
        bytes(gif, 0x21, 0xFE, 2, 'h', 'i', 0);
        bytes(gif, 0x2C, 1, 0, 0, 0, 1, 0, 4, 0, 0x80 | 0x40 | 1);
        bytes(gif, 0xFF, 0xFF, 0, 0, 0, 0, 0, 0xFF, 0xFF, 0x12, 0x34, 0x56);
        bytes(gif, lzw(2, 0, 1, 3, 2));
        // Frame 3: one blue pixel at (0, 3); no delay given
        bytes(gif, 0x21, 0xF9, 4, 0, 0, 0, 0, 0);
        bytes(gif, 0x2C, 0, 0, 3, 0, 1, 0, 1, 0, 0);
        bytes(gif, lzw(2, 2));
        bytes(gif, 0x3B);
        return gif.toByteArray();
    }

    @Test
    public void decodesFramesDelaysColoursTransparencyAndDisposal() {
        GifDecoder decoder = new GifDecoder();
        assertEquals(GifDecoder.STATUS_OK, decoder.read(smallGif()));
        assertEquals(3, decoder.getFrameCount());
        assertEquals(2, decoder.getWidth());
        assertEquals(4, decoder.getHeight());
        assertNull(decoder.getNextFrame());

        decoder.advance();
        assertEquals(100, decoder.getNextDelay());
        assertPixels(decoder.getNextFrame(), RED, GREEN, RED, GREEN, RED, GREEN, RED, GREEN);

        // The transparent pixel shows frame 1 beneath; the interlaced rows land in place.
        decoder.advance();
        assertEquals(250, decoder.getNextDelay());
        assertPixels(decoder.getNextFrame(), RED, YELLOW, RED, GREEN, RED, BLACK, RED, CYAN);

        // Frame 2's area is cleared (it has transparency, so to transparent); a 0 delay gives 100.
        decoder.advance();
        assertEquals(100, decoder.getNextDelay());
        assertPixels(decoder.getNextFrame(), RED, 0, RED, 0, RED, 0, BLUE, 0);

        // After the last frame it starts again from the first.
        decoder.advance();
        assertEquals(100, decoder.getNextDelay());
        assertPixels(decoder.getNextFrame(), RED, GREEN, RED, GREEN, RED, GREEN, RED, GREEN);

        assertNotEquals(GifDecoder.STATUS_OK, decoder.read("\u0089PNG\r\n".getBytes()));
        assertNotEquals(GifDecoder.STATUS_OK, decoder.read(null));
        assertEquals(0, decoder.getFrameCount());
    }

    private static void assertPixels(Bitmap frame, int... expected) {
        int[] actual = new int[expected.length];
        frame.getPixels(actual, 0, 2, 0, 0, 2, 4);
        for (int i = 0; i < expected.length; i++) {
            assertEquals("pixel " + i, Integer.toHexString(expected[i]), Integer.toHexString(actual[i]));
        }
    }

    private static void bytes(ByteArrayOutputStream out, int... values) {
        for (int value : values) {
            out.write(value);
        }
    }

    private static void bytes(ByteArrayOutputStream out, byte[] values) {
        out.write(values, 0, values.length);
    }

    /** LZW-codes colour indices into GIF image data: minimum code size, sub-blocks, terminator. */
    private static byte[] lzw(int minCodeSize, int... pixels) {
        ByteArrayOutputStream codes = new ByteArrayOutputStream();
        int clear = 1 << minCodeSize;
        int[] state = {minCodeSize + 1, clear + 2, 0, 0}; // code size, next code, bits, bit count
        Map<Integer, Integer> table = new HashMap<>();
        code(codes, state, clear);
        int prefix = pixels[0];
        for (int i = 1; i < pixels.length; i++) {
            Integer known = table.get(prefix << 8 | pixels[i]);
            if (known != null) {
                prefix = known;
            } else {
                code(codes, state, prefix);
                table.put(prefix << 8 | pixels[i], state[1]++);
                prefix = pixels[i];
            }
        }
        code(codes, state, prefix);
        code(codes, state, clear + 1);
        if (state[3] > 0) {
            codes.write(state[2]);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        bytes(data, minCodeSize, codes.size());
        bytes(data, codes.toByteArray());
        bytes(data, 0);
        return data.toByteArray();
    }

    private static void code(ByteArrayOutputStream out, int[] state, int code) {
        state[2] |= code << state[3];
        state[3] += state[0];
        for (; state[3] >= 8; state[3] -= 8, state[2] >>= 8) {
            out.write(state[2] & 0xFF);
        }
        if (state[1] > (1 << state[0]) - 1 && state[0] < 12) {
            state[0]++;
        }
    }
}
