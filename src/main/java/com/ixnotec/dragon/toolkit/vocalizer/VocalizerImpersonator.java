package com.ixnotec.dragon.toolkit.vocalizer;

import android.os.Handler;

public class VocalizerImpersonator extends BaseVocalizer {
    // Runs the given engine on the constructing thread instead of a worker thread.
    VocalizerImpersonator(NativeVocalizer nativeVocalizer) {
        super(nativeVocalizer, null);
    }

    @Override
    protected Handler getWorkerThreadHandler() {
        // A new Handler on each call, bound to the calling thread's looper, so work runs on that
        // thread.
        return new Handler();
    }
}
