package com.ixnotec.dragon.toolkit.audio.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Splits an MP3 (MPEG 1, 2 or 2.5 Layer III) stream into its frames, each frame's size read from its
 * header. A leading ID3v2 tag and bytes that are no frame header are skipped. Read errors end the
 * stream.
 */
public class Mp3FrameReader {

    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] RATES_V1 = {44100, 48000, 32000};

    private final InputStream in;

    public Mp3FrameReader(InputStream in) {
        this.in = new BufferedInputStream(in);
    }

    /** Skips an ID3v2 tag at the start of the stream, if there is one. */
    public void init() {
        try {
            in.mark(10);
            byte[] h = new byte[10];
            if (readFully(h, 10) == 10 && h[0] == 'I' && h[1] == 'D' && h[2] == '3') {
                // The tag size is 4 bytes of 7 bits each, after the 10-byte header.
                long size = ((h[6] & 0x7f) << 21) | ((h[7] & 0x7f) << 14) | ((h[8] & 0x7f) << 7) | (h[9] & 0x7f);
                while (size > 0) {
                    long skipped = in.skip(size);
                    if (skipped <= 0) {
                        break;
                    }
                    size -= skipped;
                }
            } else {
                in.reset();
            }
        } catch (IOException e) {
            // Leaves the stream as it is; getNextFrameSize then finds no frame.
        }
    }

    /** @return the size in bytes of the next frame, header included; 0 when there is none. */
    public int getNextFrameSize() {
        try {
            while (true) {
                in.mark(4);
                byte[] h = new byte[4];
                if (readFully(h, 4) < 4) {
                    return 0;
                }
                in.reset();
                int size = frameSize(h);
                if (size > 0) {
                    return size;
                }
                // Not a header: step one byte on and look again.
                if (in.read() < 0) {
                    return 0;
                }
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Reads the next frame into buffer, which must hold {@link #getNextFrameSize()} bytes.
     *
     * @return the bytes read, or -1 at the end of the stream
     */
    public int readFrame(byte[] buffer) {
        int size = getNextFrameSize();
        if (size <= 0) {
            return -1;
        }
        try {
            int n = readFully(buffer, Math.min(size, buffer.length));
            return n > 0 ? n : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /** @return the frame size that a 4-byte header gives, or 0 if it is no Layer III header. */
    static int frameSize(byte[] h) {
        int b1 = h[1] & 0xff;
        int b2 = h[2] & 0xff;
        if ((h[0] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0) {
            return 0;
        }
        int version = (b1 >> 3) & 3; // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5, 1: reserved
        int layer = (b1 >> 1) & 3; // 1: Layer III
        int bitrateIndex = b2 >> 4;
        int rateIndex = (b2 >> 2) & 3;
        if (version == 1 || layer != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return 0;
        }
        int padding = (b2 >> 1) & 1;
        if (version == 3) {
            return 144 * BITRATES_V1[bitrateIndex] * 1000 / RATES_V1[rateIndex] + padding;
        }
        int rate = RATES_V1[rateIndex] / (version == 2 ? 2 : 4);
        return 72 * BITRATES_V2[bitrateIndex] * 1000 / rate + padding;
    }

    private int readFully(byte[] buffer, int length) throws IOException {
        int total = 0;
        while (total < length) {
            int n = in.read(buffer, total, length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }
}
