package com.ixnotec.dragon.toolkit.audio.pipes;

/**
 * Labels of the values that can be set in the speech signal enhancement engine (SseAudioFilter.setLabelValue).
 */
public final class SseLabels {

    /** A value's code in the engine and its data type code. */
    public static final class SseLabel {
        private final int label;
        private final int type;

        SseLabel(int label, int type) {
            this.label = label;
            this.type = type;
        }

        public int getLabel() {
            return label;
        }

        public int getType() {
            return type;
        }
    }

    /** Window of the speech level look back: begin (ms, high 16 bits) and end (ms, low 16 bits). */
    public static final SseLabel sse_SplLookBackTimeWindowMs = new SseLabel(31, 1);

    private SseLabels() {
    }
}
