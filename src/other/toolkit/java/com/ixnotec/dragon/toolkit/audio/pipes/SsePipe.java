/*
 * Turns multichannel audio chunks into one processed chunk through an SseProcessor that the pipe
 * either owns or borrows from an SseProxy. An owned processor is created at construction, set up
 * on the first initialize call for the source audio type, and released in cleanup. A borrowed one
 * is never set up or released here. _initialized guards that cycle. _voconConfiguration is
 * captured from the proxy or after a Vocon-mode setup, and it is attached to the audio type
 * reported downstream.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

import android.content.Context;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.sse.SseProcessor;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

import java.util.Hashtable;

public class SsePipe extends ConverterPipe<MultiChannelAudioChunk, AudioChunk> {
    /**
     * Owned by this pipe when _internalSse is true, otherwise the proxy's instance.
     */
    protected final SseProcessor _sse;
    /**
     * True only for constructor-built processors; it decides whether initialize and cleanup touch
     * _sse.
     */
    protected final boolean _internalSse;
    protected SseInitParam _initParam;
    protected FileManager _configDataFileManager;
    protected Hashtable<AudioType, String> _configDataFileNames;
    private SseTuningType tuningType;
    /**
     * Handed to getAudioType; stays null unless a Vocon setup succeeded or the proxy's processor
     * supplied one.
     */
    protected byte[] _voconConfiguration;
    protected boolean _initialized;

    public SsePipe(Context context) {
        this(context, new SseInitParam.Builder().build(), null, null);
    }

    public SsePipe(Context context, FileManager configDataFileManager,
            Hashtable<AudioType, String> configDataFileNames) {
        this(context, new SseInitParam.Builder().build(), configDataFileManager, configDataFileNames);
    }

    /**
     * @deprecated This constructor is deprecated.
     */
    @Deprecated
    public SsePipe(Context context, FileManager configDataFileManager,
            Hashtable<AudioType, String> configDataFileNames, SseTuningType tuningType) {
        super(0);
        Checker.checkArgForNull("context", context.getApplicationContext());
        this._sse = new SseProcessor();
        this._configDataFileManager = configDataFileManager;
        this._configDataFileNames = configDataFileNames;
        this.tuningType = tuningType;
        this._internalSse = true;
        // A null here makes initialize fall back to a default-built parameter set.
        this._initParam = null;
        this._voconConfiguration = null;
    }

    public SsePipe(Context context, SseInitParam initParam, FileManager configDataFileManager,
            Hashtable<AudioType, String> configDataFileNames) {
        super(0);
        Checker.checkArgForNull("context", context.getApplicationContext());
        this._sse = new SseProcessor();
        this._configDataFileManager = configDataFileManager;
        this._configDataFileNames = configDataFileNames;
        this._internalSse = true;
        this._initParam = initParam;
        this._voconConfiguration = null;
    }

    public SsePipe(SseProxy sseProxy) {
        super(0);
        Checker.checkArgForNull("sseProxy", sseProxy);
        // getSse fails its state check until the proxy's initialize has completed, so the proxy
        // must be loaded before this constructor runs.
        this._sse = sseProxy.getSse();
        // Read once here; a later re-initialization of the proxy does not update this pipe.
        this._voconConfiguration = this._sse.getVoconConfig();
        this._configDataFileManager = null;
        this._configDataFileNames = null;
        this._internalSse = false;
        this._initParam = null;
    }

    public static int getRequiredFrameSize() {
        return SseProcessor.getFrameSize();
    }

    @Override
    protected void initialize(AudioType audioType) {
        if (!_initialized) {
            if (_internalSse) {
                // The default is stored, so later cycles reuse the same parameters.
                if (_initParam == null) {
                    _initParam = new SseInitParam.Builder().build();
                }
                String configDataName = _configDataFileNames != null ? _configDataFileNames.get(audioType) : null;
                boolean hasInitialized = false;
                if (_sse.initialize(audioType, _initParam, _configDataFileManager,
                        configDataName))
                {
                    hasInitialized = true;
                }

                // The configuration is fetched only when setup succeeded and the parameters ask
                // for Vocon mode; otherwise the earlier value, null for a fresh pipe, is kept.
                if (hasInitialized && _initParam.isForVoconASR()) {
                    _voconConfiguration = _sse.getVoconConfig();
                } else if (!hasInitialized) {
                    Logger.error(this, "Failure initializing SSE");
                }
            }
            // Set even on failure, so convert still uses the processor and no retry happens until
            // cleanup.
            _initialized = true;
        }
    }

    @Override
    protected void cleanup() {
        // Only a processor this pipe set up is released; a proxy's processor is released through
        // the proxy.
        if (_initialized && _internalSse) {
            _sse.release();
        }
        // Cleared in every case, so the next initialize runs setup again.
        _initialized = false;
    }

    @Override
    protected AudioChunk[] convert(MultiChannelAudioChunk audio) {
        AudioChunk newAudio = _sse.processMultiChannel(audio);
        if (newAudio != null) {
            // Each input chunk yields exactly one output chunk, whether processed or passed
            // through.
            return new AudioChunk[] { newAudio };
        } else {
            // No processed output, pass through the first channel
            return new AudioChunk[] { audio.getSingleChannelChunk(0) };
        }
    }

    @Override
    public AudioType getAudioType() {
        AudioType sourceAudioType = getAudioTypeFromSource();
        // Keeps the source encoding and frequency but replaces any other data with the Vocon
        // configuration, which may be null.
        return new AudioType(sourceAudioType.encoding, sourceAudioType.frequency, _voconConfiguration);
    }

    public String getSseVersion() {
        return _sse.getVersion();
    }
}
