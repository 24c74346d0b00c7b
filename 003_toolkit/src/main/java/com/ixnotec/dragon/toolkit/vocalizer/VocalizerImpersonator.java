package com.ixnotec.dragon.toolkit.vocalizer;

import android.os.Handler;

public class VocalizerImpersonator extends BaseVocalizer {
    @Override
    protected Handler getWorkerThreadHandler() {
        // A new Handler on each call, bound to the calling thread's looper, so work runs on that
        // thread.
        return new Handler();
    }
}
