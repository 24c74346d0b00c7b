package com.ixnotec.dragon.toolkit.audio.sinks;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.impl.Logger;
import com.ixnotec.dragon.toolkit.oem.impl.StringWrapper;
import com.ixnotec.dragon.toolkit.oem.platform.WorkerThread;

import java.util.List;

/**
 * Plays 16-bit PCM through the device speaker with an AudioTrack. The writes block while the track's
 * buffer is full, so they run on a thread of the sink's own, which runs from the start of the playing to
 * its end: a sink plays once.
 */
public class SpeakerPlayerSink extends PlayerSink {

    private final WorkerThread writer;
    private AudioTrack track;
    private long framesWritten;

    public SpeakerPlayerSink(AudioType audioType) {
        this(audioType, new StringWrapper("SpeakerPlayerSink"));
    }

    private SpeakerPlayerSink(AudioType audioType, WorkerThread writer) {
        super(audioType, null, writer.getQueue());
        this.writer = writer;
    }

    /** The writing thread starts with the playing. */
    @Override
    public void startPlaying(Listener listener) {
        super.startPlaying(listener);
        this.writer.start();
    }

    @Override
    protected boolean isCodecSupported(AudioType audioType) {
        return audioType.encoding == AudioType.Encoding.PCM_16 && audioType.frequency > 0;
    }

    @Override
    protected boolean startPlayingInternal(AudioType audioType) {
        int minBuffer = AudioTrack.getMinBufferSize(audioType.frequency, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // At least 400 ms of audio, so that short gaps between chunks don't underrun.
        int bufferSize = Math.max(minBuffer, audioType.frequency * 2 * 400 / 1000);
        AudioTrack t = new AudioTrack(AudioManager.STREAM_MUSIC, audioType.frequency, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        if (t.getState() != AudioTrack.STATE_INITIALIZED) {
            Logger.error(this, "AudioTrack could not be initialized");
            t.release();
            this.writer.stop();
            return false;
        }
        this.track = t;
        this.framesWritten = 0;
        t.play();
        handleStarted();
        return true;
    }

    @Override
    protected void newChunksInternal(List<AudioChunk> chunks) {
        for (AudioChunk chunk : chunks) {
            if (this.track == null) {
                return;
            }
            short[] samples = chunk.audioShorts;
            byte[] bytes = new byte[samples.length * 2];
            for (int i = 0; i < samples.length; i++) {
                bytes[2 * i] = (byte) samples[i];
                bytes[2 * i + 1] = (byte) (samples[i] >> 8);
            }
            int written = this.track.write(bytes, 0, bytes.length);
            if (written < 0) {
                Logger.error(this, "AudioTrack write failed: " + written);
                stopPlayingInternal();
                return;
            }
            this.framesWritten += written / 2;
        }
        handleChunksPlayed(chunks);
    }

    @Override
    protected void noNewChunksInternal() {
        // In stream mode stop() lets the written audio play out; the track is released once the
        // frames still queued have had the time to play.
        if (this.track != null) {
            this.track.stop();
            long queued = this.framesWritten - (this.track.getPlaybackHeadPosition() & 0xFFFFFFFFL);
            if (queued > 0) {
                try {
                    Thread.sleep(queued * 1000 / this.track.getSampleRate());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        release();
    }

    @Override
    protected void stopPlayingInternal() {
        if (this.track != null) {
            this.track.pause();
            this.track.flush();
            this.track.stop();
        }
        release();
    }

    private void release() {
        if (this.track != null) {
            this.track.release();
            this.track = null;
            handleStopped();
        }
        this.writer.stop();
    }
}
