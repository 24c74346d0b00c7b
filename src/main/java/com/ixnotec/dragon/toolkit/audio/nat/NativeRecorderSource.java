/*
 * Records 16 kHz PCM from a native recorder and delivers it as AudioChunks through handleNewAudio.
 * Starting creates the recorder and a Handler loop on the calling thread; every half buffer
 * duration, the loop reads until the recorder has nothing more. Stopping drains the recorder one
 * last time, releases it and closes the source. The recorder field also acts as the loop's stop
 * signal: once it no longer refers to the recorder a loop was started with, that loop ends.
 */
package com.ixnotec.dragon.toolkit.audio.nat;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.oem.impl.Logger;
import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;

final class NativeRecorderSource extends RecorderSource<AudioChunk> {
    private final NativeAudio nativeAudio;
    private boolean recording;
    private NativeAudio.Recorder recorder;
    private boolean started;

    NativeRecorderSource(AudioType sourceType, NativeAudio nativeAudio, TaskQueue taskQueue) {
        super(sourceType, taskQueue);
        this.nativeAudio = nativeAudio;
    }

    protected final boolean isCodecSupported(AudioType codec) {
        return codec.encoding == AudioType.Encoding.PCM_16 && codec.frequency == 16000;
    }

    protected final boolean startRecordingInternal(AudioType codec) {
        // Only one recorder may be active per source; a second start is refused and logged.
        if (this.recorder != null) {
            Logger.e(this, "Recorder already active");
            return false;
        }
        final NativeAudio.Recorder newRecorder = this.nativeAudio.createRecorder(codec.frequency);
        if (newRecorder == null) {
            return false;
        }
        this.recorder = newRecorder;
        // The poll interval is half of this value; for example, a 400 ms buffer duration is read
        // every 200 ms.
        final int periodMs = this.recorder.getBufferSizeMs();
        final Handler handler = new Handler();
        newRecorder.start();
        handler.postDelayed(new Runnable() {
            public final void run() {
                AudioChunk chunk;
                do {
                    // Stop polling once this recorder has been stopped or replaced
                    if (newRecorder != NativeRecorderSource.this.recorder) {
                        return;
                    }
                    chunk = NativeRecorderSource.this.recorder.read();
                    if (chunk != null) {
                        // handleStarted is reported with the first chunk of audio, not when the
                        // recorder is started.
                        if (!NativeRecorderSource.this.started) {
                            NativeRecorderSource.this.started = true;
                            NativeRecorderSource.this.handleStarted();
                        }
                        NativeRecorderSource.this.handleNewAudio(chunk);
                    }
                } while (chunk != null);
                // The loop reschedules only while recording. The flag is set below before the
                // first delayed run, because both happen on the handler's thread.
                if (NativeRecorderSource.this.recording) {
                    handler.postDelayed(this, (long) (periodMs / 2));
                }
            }
        }, (long) (periodMs / 2));
        this.recording = true;
        return true;
    }

    protected final void stopRecordingInternal() {
        if (this.recording) {
            // Reads whatever is still buffered before stopping, so the last audio is delivered
            // ahead of handleSourceClosed.
            while (true) {
                AudioChunk chunk = this.recorder.read();
                if (chunk != null) {
                    handleNewAudio(chunk);
                }
                if (chunk == null) {
                    break;
                }
            }
            this.recorder.stop();
            this.recorder.release();
            // Clearing the field makes any pending poll exit at its identity check.
            this.recorder = null;
            this.recording = false;
            handleSourceClosed();
        }
    }
}
