/*
 * Named integer constants for the SSE engine: one reset value and four multi-channel bypass mode
 * numbers.
 */
package com.ixnotec.dragon.toolkit.sse;

public class SseParamSpecs {
    public static final short sseResetSpl = 32;

    public static class MultiChannelBypassMode {
        public static final int sseNoBypass = 1;
        public static final int sseMultiChannelBypass = 2;
        public static final int sseBfDiscard = 3;
        public static final int sseBfSkip = 4;
    }
}
