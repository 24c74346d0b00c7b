package com.ixnotec.dragon.toolkit.audio.pipes;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library dmt_native_utils: a Robolectric shadow of AlignedMergerPipe's one
 * native method, guessAudioAlignment. It finds, in whole ms from minOffsetMs to maxOffsetMs, the lag
 * at which secondary[j] best matches primary[j + lag] (largest mean product of the overlapping
 * samples; the smallest lag wins a tie).
 */
@Implements(AlignedMergerPipe.class)
public class ShadowAlignedMergerPipe {

    @Implementation
    protected static int guessAudioAlignment(short[] primary, short[] secondary, int sampleRate, int minOffsetMs,
            int maxOffsetMs) {
        int best = minOffsetMs;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int ms = minOffsetMs; ms <= maxOffsetMs; ms++) {
            int lag = (int) ((long) ms * sampleRate / 1000);
            int from = Math.max(0, -lag);
            int to = Math.min(secondary.length, primary.length - lag);
            if (to <= from) {
                continue;
            }
            double sum = 0;
            for (int j = from; j < to; j++) {
                sum += (double) primary[j + lag] * secondary[j];
            }
            double score = sum / (to - from);
            if (score > bestScore) {
                bestScore = score;
                best = ms;
            }
        }
        return best;
    }
}
