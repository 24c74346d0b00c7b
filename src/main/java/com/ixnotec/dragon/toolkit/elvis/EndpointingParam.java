package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.util.internal.Checker;

/**
 * This class represents arbitrary arguments for dynamically changing endpointing parameters. Optional endpointing
 * arguments can be set using {@link Builder}.  If no values are specified, the default values are used.
 */
public class EndpointingParam {

    /**
     * Defaults used by Builder for any setter that is not called.
     */
    public static final int DEFAULT_SILENCE_DURATION_MS = 900;
    public static final int DEFAULT_IGNORE_DURATION_MS = 0;
    public static final boolean DEFAULT_RESET_CHANNEL = true;

    /**
     * The setters accept any int. Durations are checked to be >= 0 only in build(), and zero
     * passes.
     */
    public static class Builder {
        private int silenceDurationMs = DEFAULT_SILENCE_DURATION_MS;
        private int ignoreDurationMs = DEFAULT_IGNORE_DURATION_MS;
        private boolean resetChannel = DEFAULT_RESET_CHANNEL;


        /**
         * Sets the silence duration to for endpointing. This field is optional.
         * Default to {@link EndpointingParam#DEFAULT_SILENCE_DURATION_MS}
         * @param silenceDurationMs silence duration to set for endpointing
         */
        public Builder setSilenceDuration(int silenceDurationMs) {
            this.silenceDurationMs = silenceDurationMs;
            return this;
        }

        /**
         * Sets the audio duration to ignore for endpointing at the beginning of audio. This field is optional.
         * Default to {@link EndpointingParam#DEFAULT_IGNORE_DURATION_MS}
         * @param ignoreDurationMs duration for endpointer to ignore at the beginning of audio
         */
        public Builder setIgnoreDuration(int ignoreDurationMs) {
            this.ignoreDurationMs = ignoreDurationMs;
            return this;
        }

        /**
         * Sets whether channel is reset at the beginning of sesstion. Reset should be true most of the the time,
         * unless we do not want recognizer to lose context from previous audio. This field is optional.
         * Default to {@link EndpointingParam#DEFAULT_RESET_CHANNEL}
         * @param resetChannel
         */
        public Builder setResetChannel(boolean resetChannel) {
            this.resetChannel = resetChannel;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current values, so one builder can
         * produce several params.
         */
        public EndpointingParam build() {
            Checker.check("silenceDurationMs", ">= 0", this.silenceDurationMs >= 0);
            Checker.check("ignoreDurationMs", ">= 0", this.ignoreDurationMs >= 0);

            return new EndpointingParam(this);
        }
    }

    private final int silenceDurationMs;
    private final int ignoreDurationMs;
    private final boolean resetChannel;

    /**
     * Values are copied, so later builder changes never affect a built instance.
     */
    private EndpointingParam(Builder builder) {
        this.silenceDurationMs = builder.silenceDurationMs;
        this.ignoreDurationMs = builder.ignoreDurationMs;
        this.resetChannel = builder.resetChannel;
    }

    /**
     * Package-private getters, so only this package reads the values.
     */
    final int getSilenceDurationMs() {
        return this.silenceDurationMs;
    }

    final int getIgnoreDurationMs() {
        return this.ignoreDurationMs;
    }

    final boolean getResetChannel() {
        return this.resetChannel;
    }

    @Override
    public final String toString() {
        return "EndpointingParam [_silenceDurationMs=" + this.silenceDurationMs + ", _ignoreDurationMs="
                + this.ignoreDurationMs + ", _resetChannel=" + this.resetChannel + "]";
    }

    /**
     * Uses the same three fields as equals, so params built from the same values are equal and
     * hash alike.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.ignoreDurationMs;
        result = prime * result + (this.resetChannel ? 1231 : 1237);
        result = prime * result + this.silenceDurationMs;
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        EndpointingParam other = (EndpointingParam) obj;
        if (this.ignoreDurationMs != other.ignoreDurationMs) {
            return false;
        }
        if (this.resetChannel != other.resetChannel) {
            return false;
        }
        if (this.silenceDurationMs != other.silenceDurationMs) {
            return false;
        }
        return true;
    }
}
