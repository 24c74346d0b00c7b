package com.ixnotec.dragon.toolkit.audio;

/**
 * A span of the text being spoken (start and length in characters) that a TTS chunk carries.
 */
public class TtsMarker {
    public final String text;
    public final int start;
    public final int len;

    public TtsMarker(String text, int start, int len) {
        this.text = text;
        this.start = start;
        this.len = len;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TtsMarker)) {
            return false;
        }
        TtsMarker m = (TtsMarker) o;
        return start == m.start && len == m.len && (text == null ? m.text == null : text.equals(m.text));
    }

    @Override
    public int hashCode() {
        return 31 * start + len;
    }
}
