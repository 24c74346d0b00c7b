/*
 * Worker-thread job that passes one chunk of 16-bit samples to the native recognizer;
 * RecognitionSink posts one per non-empty chunk, in arrival order.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.internal.jni.edr;

final class PushAudioTask
    implements Runnable
{
    final short[] samples;
    final EdrRecognizerImpl owner;

    PushAudioTask(EdrRecognizerImpl outer, short[] samples)
    {
        this.owner = outer;
        this.samples = samples;
    }

    public final void run()
    {
        edr.JNIPushShortAudio(owner.recognizer, samples);
    }
}
