package com.ixnotec.dragon.toolkit.audio.pipes;

import android.content.Context;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.sse.SseAudioFilter;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

import java.util.Hashtable;

/**
 * A pipe that converts {@link MultiChannelAudioChunk} into {@link AudioChunk} using SSE.
 * <p>
 * The purpose of this pipe is to process a multi-channel AudioChunk using SSE. The output is a single channel AudioChunk. This pipe also tracks the duration of audio processed by SSE.
 */
public class SseMultiChannelPipe extends SsePipe{

    /**
     * The current processed audio duration (in Milliseconds) since the start time of Sse.
     */
    protected int _sseProcessedAudioInMs = 0;

    /**
     * Constructor. The {@link SseMultiChannelPipe} is uninitialized and will internally create an instance of {@link SseAudioFilter} for audio processing.
     * 
     * @param context
     *            The application context.
     */
    public SseMultiChannelPipe(Context context){
        super(context);
    }

    /**
     * Constructor. The {@link SseMultiChannelPipe} is provided with a context and the files used for initializing SSE engine.
     * 
     * @param context
     *            The application context.
     * @param sseConfigParam
     *            The sse config param.
     * @param sseConfigFileManager
     *            The {@link FileManager} instance for Sse's internal model files.
     * @param sseConfigFileNames
     *            A hash table containing one file name per {@link AudioType} accepted by SSE.
     * @throws NullPointerException
     *             If context is null.
     */
    public SseMultiChannelPipe(Context context, SseInitParam sseConfigParam, FileManager sseConfigFileManager, Hashtable<AudioType, String> sseConfigFileNames){
        super(context, sseConfigParam, sseConfigFileManager, sseConfigFileNames);
    }

    /**
     * Constructor. The {@link SseMultiChannelPipe} use an {@link SseProxy}.
     *
     * @param sseProxy
     *            An {@link SseProxy}.
     * @throws NullPointerException
     * @throws IllegalArgumentException
     *             If sseProxy is null.
     */
    public SseMultiChannelPipe(SseProxy sseProxy){
        super(sseProxy);
    }

    // PUBLIC METHODS

    /**
     * To set sse config parameters.
     * 
     * @param label
     *            Sse labels defined in SseLabels.java. Eg: SseLabels.sse_SplLookBackTimeWindowMs
     * @param value
     *            Parameter value of the label
     * @throws IllegalStateException
     *             If initialize() has not yet been called
     */
    public synchronized int setSseParam(SseLabels.SseLabel label, int value){
        Checker.checkState(this, _initialized, "Sse is not initialized yet.");
        // Call method in SSE to change parameter values.
        return _sse.setLabelValue(label, value);
    }

    /**
     * To get a value buffer from SSE.
     *
     * @param index
     *            Index of the requested value.
     * @throws IllegalStateException
     *             If initialize() has not yet been called
     */
    public synchronized short[] getSseValue(Integer index){
        Checker.checkState(this, _initialized, "Sse is not initialized yet.");
        return _sse.getData(index);
    }

    /**
     * To set the SPL look-back time window.
     *
     * @param beginMs
     *            start time, must be less than the processed audio duration and less than endMs
     * @param endMs
     *            end time, must be less than or equal to the processed audio duration
     */
    public synchronized void setSseSplTimeWindow(int beginMs, int endMs){
        // These checks compare against audio counted in convert(), so a window can only cover time
        // that SSE actually produced.
        Checker.checkParam("beginMs = " + beginMs, "must be less than sse total processed audio duration " + _sseProcessedAudioInMs, beginMs < _sseProcessedAudioInMs);
        Checker.checkParam("endMs = " + endMs, "must be less than or equal to sse total processed audio duration " + _sseProcessedAudioInMs, endMs <= _sseProcessedAudioInMs);
        Checker.checkParam("beginMs = " + beginMs, "must be less than endMs " + endMs, beginMs < endMs);
        Checker.checkParam("beginMs = " + beginMs, "must be no more than " + (-Short.MIN_VALUE) + " ms before sse total processed audio duration " + _sseProcessedAudioInMs, beginMs - _sseProcessedAudioInMs >= Short.MIN_VALUE);

        // Both offsets are relative to the audio processed so far. The checks above make the begin
        // offset always negative and the end offset zero or negative. Example: with 10000 ms
        // processed, begin 4000 and end 9000 give -6000 and -1000.
        short beginTimeHighPart = (short) (beginMs - _sseProcessedAudioInMs);
        short endTimeLowPart = (short) (endMs - _sseProcessedAudioInMs);
        // The begin offset is shifted into the upper 16 bits and the end offset fills the low 16
        // bits, so both travel in one int parameter.
        setSseParam(SseLabels.sse_SplLookBackTimeWindowMs, (beginTimeHighPart << 16) | (endTimeLowPart & 0xFFFF));
    }

    /**
     * Synchronized because convert() updates the counter under the same lock.
     */
    public synchronized int getSseProcessedAudioDuration(){
        return _sseProcessedAudioInMs;
    }

    @Override
    protected synchronized AudioChunk[] convert(MultiChannelAudioChunk in){
        AudioChunk output = null;
        if(_internalSse){
            output = _sse.processMultiChannel(in);
        }
        else if(_sseProxy != null){
            // The lock matches SseProxy.release(), which nulls the engine under the same monitor,
            // so the null check must stay inside it.
            synchronized (_sseProxy){
                SseAudioFilter sse = _sseProxy.getSse();
                if(sse != null){
                    output = sse.processMultiChannel(in);
                }
            }
        }
        if(output != null){
            // Only SSE output adds to the duration; channel-0 passthrough chunks below are never
            // counted.
            _sseProcessedAudioInMs += output.audioDuration;
            // An empty chunk means SSE only buffered the samples: nothing goes out for now.
            return output.audioShorts.length > 0 ? new AudioChunk[]{output} : null;
        }
        else{
            // With no SSE output, the first channel passes through unprocessed, so downstream
            // still receives single-channel audio.
            return new AudioChunk[]{in.getSingleChannelChunk(0)};
        }
    }
}
