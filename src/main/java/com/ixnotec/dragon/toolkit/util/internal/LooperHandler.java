package com.ixnotec.dragon.toolkit.util.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A Handler for a thread whose Looper does not exist yet. It can be built on any thread; messages
 * sent before the owning thread calls {@link #onLooperPrepared()} are held and handed on, in
 * order, to that thread's Looper once it is prepared. Sending (post, postDelayed, sendMessage...)
 * works before and after; the removal and query methods of Handler only see the queue of the
 * Looper it was built with, so they do not reach these messages.
 */
public class LooperHandler extends Handler {

    private final List<Message> pending = new ArrayList<Message>();
    private final List<Long> pendingTimes = new ArrayList<Long>();
    private Handler target;

    public LooperHandler() {
        super(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    /**
     * Called on the owning thread after Looper.prepare(); from then on messages go to its Looper.
     */
    public void onLooperPrepared() {
        synchronized (pending) {
            target = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    LooperHandler.this.handleMessage(msg);
                }
            };
            for (int i = 0; i < pending.size(); i++) {
                target.sendMessageAtTime(pending.get(i), pendingTimes.get(i));
            }
            pending.clear();
            pendingTimes.clear();
        }
    }

    @Override
    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        synchronized (pending) {
            if (target == null) {
                pending.add(msg);
                pendingTimes.add(uptimeMillis);
                return true;
            }
            return target.sendMessageAtTime(msg, uptimeMillis);
        }
    }
}
