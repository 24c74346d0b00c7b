package com.ixnotec.dragon.toolkit.recognition.dictation.editbuffer;

import com.ixnotec.dragon.toolkit.util.Logger;

import java.io.UnsupportedEncodingException;

public final class ByteUtil {
    static final String MODULE = "dictation.Util";

    /**
     * Creates a unicode string from an array of bytes, falling back to UTF-8
     * if the given character set is not available.
     */
    public static String decodeString(byte[] buffer, int start, int length, String charSet) {
        String s = null;
        try {
            s = new String(buffer, start, length, charSet);
        } catch (UnsupportedEncodingException e) {
            Logger.warn(MODULE, charSet + " character encoding is not available in your VM. Using UTF-8.");
            try {
                s = new String(buffer, start, length, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                Logger.error(MODULE, " FATAL - using UTF-8.");
            }
        }
        return s;
    }

    /**
     * Reads a little-endian unsigned 16-bit value and returns it as an int.
     */
    public static int readUnsignedShort(byte[] buffer, int startOffset) {
        int val = 0;
        // The low byte comes first, so bytes 0x34 0x12 give 0x1234. Masking keeps each byte
        // unsigned.
        val = val | (buffer[startOffset] & 0xFF);
        val = val | ((buffer[startOffset + 1] & 0xFF) << 8);
        return val;
    }

    /**
     * Collect a little-endian integer value from 4 bytes.
     */
    public static int readInt(byte[] buffer, int startOffset) {
        int val = 0;
        val = val | (readUnsignedShort(buffer, startOffset) & 0xFFFF);
        // If the top bit is set the int is negative, so bytes FF FF FF FF give -1.
        val = val | ((readUnsignedShort(buffer, startOffset + 2) & 0xFFFF) << 16);
        return val;
    }

    /**
     * Collect a little-endian unsigned integer value from 4 bytes. As a result we return a long.
     */
    public static long readUnsignedInt(byte[] buffer, int startOffset) {
        // the masking with 0xFFFFFFFFL drops the sign extension of the int result
        return ((0xFF & buffer[startOffset + 3]) << 24 | (0xFF & buffer[startOffset + 2]) << 16
                | (0xFF & buffer[startOffset + 1]) << 8 | 0xFF & buffer[startOffset]) & 0xFFFFFFFFL;
    }

    /**
     * Get the length of a null terminated string.
     */
    public static int stringLength(byte[] buf, int start) {
        int i = start;
        // Stops at the first zero byte or at the end of the buffer. The count excludes the
        // terminator.
        while ((i < buf.length) && (buf[i] != 0)) {
            ++i;
        }
        int r = i - start;

        new StringBuilder().append("String length: [").append(r).append("]");
        return r;
    }
}
