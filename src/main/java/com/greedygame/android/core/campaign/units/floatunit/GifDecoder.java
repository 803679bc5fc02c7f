package com.greedygame.android.core.campaign.units.floatunit;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes a GIF87a / GIF89a image held in memory, following the GIF89a specification. read()
 * parses the blocks and keeps each frame's place in the data; a frame's LZW data is decoded only
 * when getNextFrame() draws it onto the logical screen, which keeps the pixels of earlier frames
 * as their disposal methods say.
 */
class GifDecoder {

    //-----------------------------------CONSTANTS-------------------------------------------//
    static final int STATUS_OK           = 0;
    /** The data is not a GIF, or holds no image. */
    static final int STATUS_FORMAT_ERROR = 1;
    /** No data was given. */
    static final int STATUS_OPEN_ERROR   = 2;

    /** Delays under MIN_DELAY_MS (often 0) are shown for DEFAULT_DELAY_MS, as browsers do. */
    private static final int MIN_DELAY_MS     = 20;
    private static final int DEFAULT_DELAY_MS = 100;

    private static final int MAX_CODES = 4096;
    private static final int[] INTERLACE_START = {0, 4, 2, 1};
    private static final int[] INTERLACE_STEP  = {8, 8, 4, 2};

    // Disposal methods of the graphic control extension
    private static final int DISPOSE_BACKGROUND = 2;
    private static final int DISPOSE_PREVIOUS   = 3;

    //---------------------------------VARIABLES--------------------------------------------//
    /** One image of the GIF and the graphic control extension before it. */
    private static class Frame {
        int x, y, width, height;
        boolean interlaced;
        int[] colorTable;
        int transparentIndex = -1;
        int dispose;
        int delay;
        /** Offset of the LZW minimum code size byte. */
        int dataStart;
    }

    private byte[] data;
    private int pos;
    private int width;
    private int height;
    private int backgroundColor;
    private final List<Frame> frames = new ArrayList<Frame>();
    private int framePointer = -1;

    /** The logical screen as last drawn, the frame drawn on it, and its state before that frame. */
    private int[] canvas;
    private int[] previousCanvas;
    private int drawnFrame = -1;

    // LZW bit reader state
    private int blockLeft;
    private int bitBuffer;
    private int bitCount;

    //------------------------------------READING-------------------------------------------//

    /** Parses the GIF in data and returns STATUS_OK, or an error status with no frames kept. */
    int read(byte[] data) {
        frames.clear();
        framePointer = -1;
        drawnFrame = -1;
        if (data == null) {
            return STATUS_OPEN_ERROR;
        }
        this.data = data;
        pos = 0;
        try {
            readContents();
        } catch (ArrayIndexOutOfBoundsException e) {
            // Truncated data: the frames read in full are kept.
        }
        if (frames.isEmpty() || width <= 0 || height <= 0) {
            frames.clear();
            return STATUS_FORMAT_ERROR;
        }
        canvas = new int[width * height];
        return STATUS_OK;
    }

    private void readContents() {
        String signature = new String(data, 0, Math.min(6, data.length));
        if (!signature.equals("GIF87a") && !signature.equals("GIF89a")) {
            return;
        }
        pos = 6;
        // Logical screen descriptor
        width = readShort();
        height = readShort();
        int packed = readByte();
        int backgroundIndex = readByte();
        pos++; // pixel aspect ratio
        int[] globalColorTable = null;
        if ((packed & 0x80) != 0) {
            globalColorTable = readColorTable(2 << (packed & 7));
            backgroundColor = backgroundIndex < globalColorTable.length
                    ? globalColorTable[backgroundIndex] : 0;
        }

        Frame control = new Frame();
        while (true) {
            int code = readByte();
            if (code == 0x2C) {
                // Image descriptor, optional local colour table, then the image data
                Frame frame = control;
                control = new Frame();
                frame.x = readShort();
                frame.y = readShort();
                frame.width = readShort();
                frame.height = readShort();
                packed = readByte();
                frame.interlaced = (packed & 0x40) != 0;
                frame.colorTable = (packed & 0x80) != 0
                        ? readColorTable(2 << (packed & 7)) : globalColorTable;
                frame.dataStart = pos;
                pos++;
                skipSubBlocks();
                if (frame.colorTable != null) {
                    frames.add(frame);
                }
            } else if (code == 0x21) {
                int label = readByte();
                if (label == 0xF9) {
                    // Graphic control extension: applies to the next image
                    pos++; // block size, always 4
                    packed = readByte();
                    control.dispose = (packed >> 2) & 7;
                    int delay = readShort() * 10;
                    control.delay = delay < MIN_DELAY_MS ? DEFAULT_DELAY_MS : delay;
                    int transparentIndex = readByte();
                    control.transparentIndex = (packed & 1) != 0 ? transparentIndex : -1;
                }
                // Application, comment and plain text extensions are skipped.
                skipSubBlocks();
            } else {
                // Trailer (0x3B) or anything unknown ends the image.
                return;
            }
        }
    }

    private int readByte() {
        return data[pos++] & 0xFF;
    }

    private int readShort() {
        return readByte() | (readByte() << 8);
    }

    private int[] readColorTable(int size) {
        int[] table = new int[size];
        for (int i = 0; i < size; i++) {
            table[i] = 0xFF000000 | (readByte() << 16) | (readByte() << 8) | readByte();
        }
        return table;
    }

    private void skipSubBlocks() {
        int size;
        while ((size = readByte()) != 0) {
            pos += size;
        }
    }

    //------------------------------------FRAMES--------------------------------------------//

    /** Moves to the next frame, back to the first after the last. */
    void advance() {
        if (!frames.isEmpty()) {
            framePointer = (framePointer + 1) % frames.size();
        }
    }

    /** @return the current frame's delay in ms, 0 before the first advance() */
    int getNextDelay() {
        return framePointer < 0 ? 0 : frames.get(framePointer).delay;
    }

    int getFrameCount() {
        return frames.size();
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    /** @return the logical screen with the current frame drawn, or null before advance() */
    Bitmap getNextFrame() {
        if (framePointer < 0) {
            return null;
        }
        // Frames build on the ones before them, so a jump back starts again from the first.
        if (framePointer <= drawnFrame) {
            drawnFrame = -1;
        }
        while (drawnFrame < framePointer) {
            drawFrame(drawnFrame + 1);
        }
        return Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
    }

    private void drawFrame(int index) {
        Frame frame = frames.get(index);
        if (index == 0) {
            Arrays.fill(canvas, 0);
        } else {
            // Dispose of the frame before, as its graphic control extension asks
            Frame last = frames.get(index - 1);
            if (last.dispose == DISPOSE_BACKGROUND) {
                int color = last.transparentIndex >= 0 ? 0 : backgroundColor;
                int w = Math.min(last.width, width - last.x);
                for (int y = last.y; w > 0 && y < Math.min(last.y + last.height, height); y++) {
                    Arrays.fill(canvas, y * width + last.x, y * width + last.x + w, color);
                }
            } else if (last.dispose == DISPOSE_PREVIOUS && previousCanvas != null) {
                System.arraycopy(previousCanvas, 0, canvas, 0, canvas.length);
            }
        }
        if (frame.dispose == DISPOSE_PREVIOUS) {
            previousCanvas = canvas.clone();
        }

        byte[] pixels = new byte[frame.width * frame.height];
        int count = decodeLzw(frame.dataStart, pixels);
        int pass = 0;
        int line = 0;
        for (int row = 0; row < frame.height; row++) {
            int y = row;
            if (frame.interlaced) {
                // Interlaced rows come as rows 0, 8, 16...; then 4, 12...; then 2, 6...; then 1, 3...
                while (line >= frame.height) {
                    line = INTERLACE_START[++pass];
                }
                y = line;
                line += INTERLACE_STEP[pass];
            }
            y += frame.y;
            if (y >= height) {
                continue;
            }
            for (int col = 0; col < frame.width && frame.x + col < width; col++) {
                int i = row * frame.width + col;
                int colorIndex = pixels[i] & 0xFF;
                if (i < count && colorIndex != frame.transparentIndex
                        && colorIndex < frame.colorTable.length) {
                    canvas[y * width + frame.x + col] = frame.colorTable[colorIndex];
                }
            }
        }
        drawnFrame = index;
    }

    /**
     * Decodes the variable-length-code LZW image data at start into pixels.
     *
     * @return the number of pixels decoded; the rest stay undrawn if the data ends early
     */
    private int decodeLzw(int start, byte[] pixels) {
        pos = start;
        int minCodeSize = readByte();
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        int codeSize = minCodeSize + 1;
        int next = clear + 2;
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        blockLeft = 0;
        bitBuffer = 0;
        bitCount = 0;

        int count = 0;
        int previous = -1;
        int first = 0;
        while (count < pixels.length) {
            int code = readCode(codeSize);
            if (code < 0 || code == end) {
                break;
            }
            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                previous = -1;
                continue;
            }
            if (previous < 0) {
                if (code >= clear) {
                    break;
                }
                pixels[count++] = suffix[code];
                previous = code;
                first = code;
                continue;
            }
            if (code > next) {
                break;
            }
            int top = 0;
            int current = code;
            if (code == next) {
                // The code being defined: the previous string plus its own first byte
                stack[top++] = (byte) first;
                current = previous;
            }
            while (current >= clear) {
                stack[top++] = suffix[current];
                current = prefix[current];
            }
            first = suffix[current] & 0xFF;
            stack[top++] = (byte) first;
            if (next < MAX_CODES) {
                prefix[next] = (short) previous;
                suffix[next] = (byte) first;
                next++;
                if (next == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            previous = code;
            while (top > 0 && count < pixels.length) {
                pixels[count++] = stack[--top];
            }
        }
        return count;
    }

    /** @return the next code of size bits from the data sub-blocks, or -1 at their end */
    private int readCode(int size) {
        while (bitCount < size) {
            if (blockLeft == 0) {
                if (pos >= data.length || (blockLeft = readByte()) == 0) {
                    return -1;
                }
            }
            if (pos >= data.length) {
                return -1;
            }
            bitBuffer |= readByte() << bitCount;
            bitCount += 8;
            blockLeft--;
        }
        int code = bitBuffer & ((1 << size) - 1);
        bitBuffer >>>= size;
        bitCount -= size;
        return code;
    }
}
