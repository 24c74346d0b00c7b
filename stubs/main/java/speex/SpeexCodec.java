package speex;

/**
 * Stand-in for a Java Speex codec: Maven Central serves none. It keeps Speex's framing (one frame
 * per 20 ms of 16-bit PCM, frequency / 50 samples) but codes each sample as one G.711 mu-law byte
 * instead of Speex's CELP bit stream, so what it encodes decodes back to nearly the same samples.
 * Used by the toolkit's SpeexEncoderPipe/SpeexDecoderPipe and by the cloud server stand-in.
 */
public final class SpeexCodec {

    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    private SpeexCodec() {
    }

    /** @return samples in one 20 ms frame at the given rate. */
    public static int getFrameSize(int frequency) {
        return frequency / 50;
    }

    /** Encodes samples (normally one frame) to one byte each. */
    public static byte[] encode(short[] samples) {
        byte[] out = new byte[samples.length];
        for (int i = 0; i < samples.length; i++) {
            int s = samples[i];
            int sign = (s >> 8) & 0x80;
            if (sign != 0) {
                s = -s;
            }
            if (s > CLIP) {
                s = CLIP;
            }
            s += BIAS;
            int exponent = 7;
            for (int mask = 0x4000; (s & mask) == 0 && exponent > 0; mask >>= 1) {
                exponent--;
            }
            int mantissa = (s >> (exponent + 3)) & 0x0F;
            out[i] = (byte) ~(sign | (exponent << 4) | mantissa);
        }
        return out;
    }

    /** Decodes what {@link #encode} produced. */
    public static short[] decode(byte[] data) {
        short[] out = new short[data.length];
        for (int i = 0; i < data.length; i++) {
            int u = ~data[i] & 0xFF;
            int sign = u & 0x80;
            int exponent = (u >> 4) & 0x07;
            int mantissa = u & 0x0F;
            int s = (((mantissa << 3) + BIAS) << exponent) - BIAS;
            out[i] = (short) (sign != 0 ? -s : s);
        }
        return out;
    }
}
