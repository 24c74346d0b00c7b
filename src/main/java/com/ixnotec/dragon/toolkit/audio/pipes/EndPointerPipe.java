package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;

import speex.SpeexCodec;

/**
 * Passes audio on unchanged and finds where speech starts and ends in it, by the energy of the audio
 * (Speex audio is decoded to measure it): speech starts after {@link #START_MS} of audio at speech
 * level, and ends after {@link #END_MS} below it. Each is told once per input, on the pipe's queue.
 */
public class EndPointerPipe extends ConverterPipe<AudioChunk, AudioChunk> {

    static final int START_MS = 100;
    static final int END_MS = 1000;

    private final SpeechDetectionListener listener;
    private int speechMs;
    private int silenceMs;
    private boolean inSpeech;
    private boolean done;

    public EndPointerPipe(SpeechDetectionListener listener) {
        super(0);
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        this.listener = listener;
    }

    @Override
    protected void initialize(AudioType inputType) {
        this.speechMs = 0;
        this.silenceMs = 0;
        this.inSpeech = false;
        this.done = false;
    }

    @Override
    protected void cleanup() {
    }

    @Override
    protected AudioChunk[] convert(AudioChunk chunk) {
        short[] samples = chunk.audioShorts;
        if (samples == null && chunk.audioType.encoding == AudioType.Encoding.SPEEX) {
            samples = SpeexCodec.decode(chunk.audioBytes);
        }
        if (!done && samples != null && samples.length > 0) {
            int ms = chunk.audioType.getDuration(samples.length);
            boolean speech = AudioEnergyCalculatorPipe.energyLevel(samples) >= AudioEnergyCalculatorPipe.SPEECH_LEVEL;
            if (!inSpeech) {
                speechMs = speech ? speechMs + ms : 0;
                if (speechMs >= START_MS) {
                    inSpeech = true;
                    silenceMs = 0;
                    tell(true);
                }
            } else {
                silenceMs = speech ? 0 : silenceMs + ms;
                if (silenceMs >= END_MS) {
                    done = true;
                    tell(false);
                }
            }
        }
        return new AudioChunk[] {chunk};
    }

    private void tell(final boolean start) {
        _mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (start) {
                    listener.onStartOfSpeech();
                } else {
                    listener.onEndOfSpeech();
                }
            }
        });
    }
}
