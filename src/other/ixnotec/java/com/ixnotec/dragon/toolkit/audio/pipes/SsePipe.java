package com.ixnotec.dragon.toolkit.audio.pipes;

import android.content.Context;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;
import com.ixnotec.dragon.toolkit.oem.impl.Logger;
import com.ixnotec.dragon.toolkit.oem.platform.FileManager;
import com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions;
import com.ixnotec.dragon.toolkit.sse.SseProcessor;

import java.util.Hashtable;

/**
 * A pipe that maps instances of {@link MultiChannelAudioChunk} to {@link AudioChunk}.
 * <p>
 * This pipe returns a single channel with high-quality audio.
 * 
 */
public class SsePipe extends ConverterPipe<MultiChannelAudioChunk, AudioChunk>
{
    /**
     * @return The audio duration of each chunk that this pipe will accept to
     *         process.
     */
    public static int getRequiredFrameSize()
    {
        // Chunks of any other duration are not rejected here; the value is only reported to
        // callers.
        return 20;
    }

    protected final boolean _internalSse;
    protected final SseProcessor _sse;

    protected SseInitParam _initParam;
    protected boolean _initialized;
    protected byte[] _voconConfiguration;
    @SuppressWarnings("unused")
    private SseTuningType tuningType;
    protected FileManager _configDataFileManager;
    protected Hashtable<AudioType, String> _configDataFileNames;

    /**
     * Creates a new instance of an SsePipe that uses default filenames for
     * loading the SSE config files.
     * 
     * @param appContext
     *            The application context.
     */
    public SsePipe(Context appContext)
    {
        // A null file manager and a null name table mean initialize() passes a null config file
        // name for every audio type.
        this(appContext, new SseInitParam.Builder().build(), null, null);
    }

    /**
     * Creates a new instance of an SsePipe with default SSE initialization
     * parameters.
     * 
     * @param appContext
     *            The application context.
     * @param configDataFileManager
     *            The file manager object to use for opening files where Sse
     *            stores its config data.
     * @param configFileNames
     *            Pairs of audio types and config file names.
     */
    public SsePipe(Context appContext, FileManager configDataFileManager, Hashtable<AudioType, String> configFileNames)
    {
        this(appContext, new SseInitParam.Builder().build(), configDataFileManager, configFileNames);
    }

    /**
     * Creates a new instance of an SsePipe with a tuning option.
     * 
     * @param appContext
     *            The application context.
     * @param configDataFileManager
     *            The file manager object to use for opening config files.
     * @param configFileNames
     *            Pairs of audio types and config file names.
     * @param tuningOption
     *            The tuning option.
     * 
     * @deprecated use another constructor.
     */
    @Deprecated
    public SsePipe(Context appContext, FileManager configDataFileManager, Hashtable<AudioType, String> configFileNames,
            SseTuningType tuningOption)
    {
        super(0);
        Preconditions.checkNotNull("context", appContext.getApplicationContext()); // force a NPE if needed
        _sse = new SseProcessor();
        _configDataFileManager = configDataFileManager;
        _configDataFileNames = configFileNames;
        this.tuningType = tuningOption;

        _internalSse = true;
        _initParam = null;
        _voconConfiguration = null;
    }

    /**
     * Creates a new instance of an SsePipe, that uses the parameters provided.
     * 
     * @param appContext
     *            The application context.
     * @param sseInitParams
     *            The SSE initialization parameters.
     * @param configDataFileManager
     *            The file manager object to use for opening files where Sse
     *            stores its config data.
     * @param configDataFileNames
     *            The data file names to use.
     */
    public SsePipe(Context appContext, SseInitParam sseInitParams, FileManager configDataFileManager,
            Hashtable<AudioType, String> configDataFileNames)
    {
        super(0);
        // getApplicationContext() dereferences appContext, so a null context throws here. The
        // context itself is not stored.
        Preconditions.checkNotNull("context", appContext.getApplicationContext());
        _sse = new SseProcessor();
        _configDataFileManager = configDataFileManager;
        _configDataFileNames = configDataFileNames;

        _internalSse = true;
        _initParam = sseInitParams;
        _voconConfiguration = null;
    }

    /**
     * @param sseProxy
     *            The {@link SseProxy} for whatever SSE the pipe will use to
     *            process the audio.
     */
    public SsePipe(SseProxy sseProxy)
    {
        super(0);
        Preconditions.checkNotNull("sseProxy", sseProxy);
        // getSse() throws unless the proxy has finished initializing, so the proxy must be loaded
        // before this pipe is built.
        _sse = sseProxy.getSse();
        // The configuration is read once, here. Changes to the proxy's SSE after this point are
        // not seen by getAudioType().
        _voconConfiguration = _sse.getConfiguration();
        _configDataFileManager = null;
        _configDataFileNames = null;

        // With an external SSE this pipe never initializes or releases the processor; the proxy
        // owns its lifetime.
        _internalSse = false;
        _initParam = null;
    }

    @Override
    protected void initialize(AudioType type)
    {
        // _initialized is set even when initialization fails, so a failed SSE is not retried until
        // cleanup() clears the flag.
        if (!_initialized)
        {
            if(_internalSse)
            {
                if(_initParam == null)
                {
                    _initParam = new SseInitParam.Builder().build();
                }
                // The config file name is looked up per audio type. A missing entry or a null
                // table passes null.
                boolean success = _sse.initWithParams(type, _initParam,
                    _configDataFileManager, _configDataFileNames != null ? _configDataFileNames.get(type) : null);
                // Only a Vocon-enabled SSE supplies a configuration. Otherwise _voconConfiguration
                // stays null and getAudioType() carries null.
                if (success && _initParam.isForVoconASR())
                {
                    _voconConfiguration = _sse.getConfiguration();
                }
                else if (!success)
                {
                    Logger.e(this, "Failure initializing SSE");
                }
            }
            _initialized = true;
        }
    }

    @Override
    protected void cleanup()
    {
        if (_initialized && _internalSse)
        {
            _sse.release();
        }
        // Cleared for external SSEs too, so the next initialize() runs the same path again.
        _initialized = false;
    }

    @Override
    protected AudioChunk[] convert(MultiChannelAudioChunk chunksIn)
    {
        AudioChunk processedChunk;
        // When the processor returns null, channel 0 of the input is passed through unprocessed,
        // so output never stops.
        if((processedChunk = _sse.processChunk(chunksIn)) != null)
        {
            return new AudioChunk[]
                {
                    processedChunk
                };
        }
        else
        {
            return new AudioChunk[]
                {
                    chunksIn.getSingleChannelChunk(0)
                };
        }
    }

    @Override
    public AudioType getAudioType()
    {
        AudioType sourceAudioType = this.getAudioTypeFromSource();
        // Keeps the source's encoding and frequency and attaches the SSE configuration, which may
        // be null.
        return new AudioType(sourceAudioType.encoding, sourceAudioType.frequency, _voconConfiguration);
    }

    /**
     * @return The version of the SSE being used.
     */
    public String getSseVersion()
    {
        return _sse.getVersion();
    }
}
