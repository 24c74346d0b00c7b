package com.ixnotec.dragon.toolkit.audio;

import com.ixnotec.dragon.toolkit.util.JSONCompliant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The format of a stream of audio: encoding and sample rate, plus an optional configuration blob
 * (sse) that speech signal enhancement hands on to the recognizer. Two types are equal when encoding
 * and frequency are.
 */
public class AudioType implements JSONCompliant {

    public enum Encoding {
        PCM_16, SPEEX, OPUS, ULAW, GSM_FR,
        AMR0, AMR1, AMR2, AMR3, AMR4, AMR5, AMR6, AMR7,
        MP3_8KBPS, MP3_16KBPS, MP3_24KBPS, MP3_32KBPS, MP3_40KBPS, MP3_48KBPS, MP3_56KBPS, MP3_64KBPS,
        MP3_80KBPS, MP3_96KBPS, MP3_112KBPS, MP3_128KBPS, MP3_144KBPS, MP3_160KBPS
    }

    /** 16-bit PCM at 16 kHz. */
    public static final AudioType PCM_16k = new AudioType(Encoding.PCM_16, 16000);

    /** Wide band Speex (16 kHz). */
    public static final AudioType SPEEX_WB = new AudioType(Encoding.SPEEX, 16000);

    /** No type chosen yet. */
    public static final AudioType UNKNOWN = new AudioType(null, 0);

    public final Encoding encoding;
    public final int frequency;
    public final byte[] sse;

    public AudioType(Encoding encoding, int frequency) {
        this(encoding, frequency, null);
    }

    public AudioType(Encoding encoding, int frequency, byte[] sse) {
        this.encoding = encoding;
        this.frequency = frequency;
        this.sse = sse;
    }

    /** @return the length in ms of the given number of samples. */
    public int getDuration(int sampleCount) {
        return frequency == 0 ? 0 : (int) (sampleCount * 1000L / frequency);
    }

    /** @return the number of samples in the given number of ms. */
    public int getSampleCount(int durationMs) {
        return (int) ((long) durationMs * frequency / 1000);
    }

    /** @return bytes per sample of raw encodings (PCM_16: 2, ULAW: 1); 0 for frame-based codecs. */
    public int getBytesPerSample() {
        if (encoding == Encoding.PCM_16) {
            return 2;
        }
        return encoding == Encoding.ULAW ? 1 : 0;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject o = new JSONObject();
        try {
            o.put("encoding", encoding == null ? null : encoding.name());
            o.put("frequency", frequency);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    /**
     * @throws JSONException if the object has no frequency or names no known encoding.
     */
    public static AudioType fromJSON(JSONObject json) throws JSONException {
        int frequency = json.getInt("frequency");
        if (!json.has("encoding")) {
            return frequency == 0 ? UNKNOWN : new AudioType(null, frequency);
        }
        try {
            return new AudioType(Encoding.valueOf(json.getString("encoding")), frequency);
        } catch (IllegalArgumentException e) {
            throw new JSONException("Unknown encoding " + json.getString("encoding"));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioType)) {
            return false;
        }
        AudioType t = (AudioType) o;
        return encoding == t.encoding && frequency == t.frequency;
    }

    @Override
    public int hashCode() {
        return (encoding == null ? 0 : encoding.ordinal() * 31) + frequency;
    }

    @Override
    public String toString() {
        return encoding + "/" + frequency;
    }
}
