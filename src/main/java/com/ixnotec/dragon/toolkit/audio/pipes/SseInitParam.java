/*
 * Holds an immutable set of speech enhancement engine settings that are filled in a mutable
 * Builder through chained setters and copied field by field when build runs. Getters only read
 * these copies. No value is checked for range or consistency, so a negative microphone count or a
 * frame shift the engine can't use passes through unchanged.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

/**
 * Settings of the speech signal enhancement engine, made with {@link Builder}. Defaults: one
 * microphone and one reference channel, frame shift 0 (the engine's own), echo cancelling and noise
 * reduction on, beam forming, self beam and PIC off, not for VoCon ASR.
 */
public class SseInitParam {

    private final int micNum;
    private final int refNum;
    private final int frameShift;
    private final boolean echoCancelOn;
    private final boolean nrOn;
    private final boolean beamFormingOn;
    private final boolean selfBeamOn;
    private final boolean picOn;
    private final boolean forVoconASR;

    /**
     * All fields are primitives, so setter calls made on the builder after this copy never change
     * an instance already built.
     */
    private SseInitParam(Builder b) {
        this.micNum = b.micNum;
        this.refNum = b.refNum;
        this.frameShift = b.frameShift;
        this.echoCancelOn = b.echoCancelOn;
        this.nrOn = b.nrOn;
        this.beamFormingOn = b.beamFormingOn;
        this.selfBeamOn = b.selfBeamOn;
        this.picOn = b.picOn;
        this.forVoconASR = b.forVoconASR;
    }

    public int getMicNum() {
        return micNum;
    }

    public int getRefNum() {
        return refNum;
    }

    public int getFrameShift() {
        return frameShift;
    }

    public boolean isEchoCancelOn() {
        return echoCancelOn;
    }

    public boolean isNrOn() {
        return nrOn;
    }

    public boolean isBeamFormingOn() {
        return beamFormingOn;
    }

    public boolean isSelfBeamOn() {
        return selfBeamOn;
    }

    public boolean isPicOn() {
        return picOn;
    }

    public boolean isForVoconASR() {
        return forVoconASR;
    }

    /**
     * Each setter stores its value and returns the builder, so calls can be chained and the last
     * call for a setting wins.
     */
    public static class Builder {
        private int micNum = 1;
        private int refNum = 1;
        private int frameShift = 0;
        private boolean echoCancelOn = true;
        private boolean nrOn = true;
        /**
         * These four are left at Java's default of false, so beam forming, self beam, PIC and
         * VoCon output start off.
         */
        private boolean beamFormingOn;
        private boolean selfBeamOn;
        private boolean picOn;
        private boolean forVoconASR;

        public Builder() {
        }

        /**
         * Stored as given; zero or negative counts are not rejected here.
         */
        public Builder setMicrophoneNumber(int micNum) {
            this.micNum = micNum;
            return this;
        }

        /** Samples per engine frame; 0 for the engine's own. */
        public Builder setFrameShift(int frameShift) {
            this.frameShift = frameShift;
            return this;
        }

        public Builder setEchoCancelOnOff(boolean on) {
            this.echoCancelOn = on;
            return this;
        }

        public Builder setNrOnOff(boolean on) {
            this.nrOn = on;
            return this;
        }

        public Builder setBeamFormingOnOff(boolean on) {
            this.beamFormingOn = on;
            return this;
        }

        public Builder setSelfBeamOnOff(boolean on) {
            this.selfBeamOn = on;
            return this;
        }

        public Builder setPicOnOff(boolean on) {
            this.picOn = on;
            return this;
        }

        /** Whether the engine must give a configuration for the VoCon recognizer. */
        public Builder setVoconASR(boolean on) {
            this.forVoconASR = on;
            return this;
        }

        /**
         * Can be called more than once; each call snapshots the builder's values at that moment,
         * so one builder can produce several differing instances.
         */
        public SseInitParam build() {
            return new SseInitParam(this);
        }
    }
}
