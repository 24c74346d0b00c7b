package com.ixnotec.dragon.toolkit.audio.pipes;

import android.content.Context;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.sse.SseAudioFilter;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

import java.util.Hashtable;

/**
 * A pipe that converts {@link MultiChannelAudioChunk} into {@link AudioChunk} using SSE.
 * <p>
 * The purpose of this pipe is to process a multi-channel AudioChunk using SSE. The output is a single channel AudioChunk.
 */
public class SsePipe extends ConverterPipe<MultiChannelAudioChunk, AudioChunk>{

    /**
     * The configuration data required by voconServer when using audio processed by sse.
     */
    protected byte[] _voconConfiguration;

    /**
     * Whether there is an instance of {@link SseAudioFilter} available.
     */
    protected boolean _initialized;

    /**
     * An SSE object.
     */
    protected final SseAudioFilter _sse;

    /**
     * A file manager used to retrieve config files.
     */
    protected FileManager _configDataFileManager;

    /**
     * A hash table containing one file name per {@link AudioType}.
     */
    protected Hashtable<AudioType, String> _configDataFileNames;

    /**
     * A tuning setting for Speaker separation parameters
     */
    private SseTuningType tuningType;

    /**
     * Whether the SSE instance was created by this pipe
     */
    protected final boolean _internalSse;

    /**
     * An {@link SseProxy} provided by caller
     */
    protected final SseProxy _sseProxy;

    /**
     * An object to hold the Sse initialization parameters
     */
    protected SseInitParam _initParam;

    /**
     * Constructor. The {@link SsePipe} is uninitialized and will internally create an instance of {@link SseAudioFilter} for audio processing.
     * 
     * @param context
     *            The application context.
     */
    public SsePipe(Context context){
        this(context, new SseInitParam.Builder().build(), null, null);
    }

    /**
     * Constructor. The {@link SsePipe} is provided with a context and the files used for initializing SSE engine.
     *
     * @param context
     *            The application context.
     * @param sseConfigFileManager
     *            The {@link FileManager} instance for Sse's internal model files.
     * @param sseConfigFileNames
     *            A hash table containing one file name per {@link AudioType} accepted by SSE.
     * @throws NullPointerException
     *             If context is null.
     */
    public SsePipe(Context context, FileManager sseConfigFileManager, Hashtable<AudioType, String> sseConfigFileNames){
        this(context, new SseInitParam.Builder().build(), sseConfigFileManager, sseConfigFileNames);
    }

    /**
     * Constructor. The {@link SsePipe} is provided with a context and the files used for initializing SSE engine.
     * 
     * @param context
     *            The application context.
     * @param sseInitParam
     *            The engine initialization parameters
     * @param sseConfigFileManager
     *            The {@link FileManager} instance for Sse's internal model files.
     * @param sseConfigFileNames
     *            A hash table containing one file name per {@link AudioType} accepted by SSE.
     * @throws NullPointerException
     *             If context is null.
     */
    public SsePipe(Context context, SseInitParam sseInitParam, FileManager sseConfigFileManager,
                       Hashtable<AudioType, String> sseConfigFileNames){
        super(0);
        // A null context throws on getApplicationContext() before the check runs. The context is
        // not kept.
        Checker.checkParamNotNull("context", context.getApplicationContext());
        _sse = new SseAudioFilter();
        _configDataFileManager = sseConfigFileManager;
        _configDataFileNames = sseConfigFileNames;
        _internalSse = true;
        _sseProxy = null;

        _initParam = sseInitParam;
        _voconConfiguration = null;
    }

    /**
     * Constructor. The {@link SsePipe} is provided with a context and the files used for initializing SSE engine.
     *
     * @param context
     *            The application context.
     * @param sseConfigFileManager
     *            The {@link FileManager} instance for Sse's internal model files.
     * @param sseConfigFileNames
     *            A hash table containing one file name per {@link AudioType} accepted by SSE.
     * @throws NullPointerException
     *             If context is null.
     *
     * @deprecated tuningType is not used
     */
    @Deprecated
    public SsePipe(Context context, FileManager sseConfigFileManager, Hashtable<AudioType, String> sseConfigFileNames, SseTuningType tuningType){
        super(0);
        Checker.checkParamNotNull("context", context.getApplicationContext());
        _sse = new SseAudioFilter();
        _configDataFileManager = sseConfigFileManager;
        _configDataFileNames = sseConfigFileNames;
        this.tuningType = tuningType;
        _internalSse = true;
        _sseProxy = null;

        // Left null so initialize() builds default parameters; the stored tuningType is never
        // passed to the engine.
        _initParam = null;
        _voconConfiguration = null;
    }

    /**
     * Constructor. The {@link SsePipe} use an {@link SseProxy}.
     * 
     * @param sseProxy
     *            An {@link SseProxy}.
     * @throws NullPointerException
     * @throws IllegalArgumentException
     *             If sseProxy is null.
     */
    public SsePipe(SseProxy sseProxy){
        super(0);
        Checker.checkParamNotNull("sseProxy", sseProxy);
        // getSse() rejects a proxy whose initialization has not completed, so build the pipe only
        // after the InitializeListener has fired. The engine reference and its Vocon config are
        // read once, here.
        _sse = sseProxy.getSse();
        // Counted as initialized so initialize() does nothing and cleanup() never releases an
        // engine owned by the proxy.
        _initialized = true;
        _voconConfiguration = _sse.getVoconConfig();
        _configDataFileManager = null;
        _configDataFileNames = null;
        _internalSse = false;
        _sseProxy = sseProxy;
        _initParam = null;
    }

    /**
     * Get the required frame size needed for sse.
     */
    public static int getRequiredFrameSize(){
        return SseAudioFilter.getFrameDurationMs();
    }

    /**
     * Initialize sse.
     */
    @Override
    protected void initialize(AudioType input){
        if(!_initialized){
            if(_internalSse){
                //initialize the internal sse object.

                if (this._initParam == null){
                    this._initParam = new SseInitParam.Builder().build();
                }

                final String fileName;
                if(_configDataFileNames != null){
                    // An input type with no entry gives a null file name, which is passed to the
                    // engine as is.
                    fileName = _configDataFileNames.get(input);
                }
                else{
                    fileName = null;
                }

                final boolean sseLoaded;

                sseLoaded = _sse.initialize(input, _initParam, _configDataFileManager, fileName);
                // A load failure is only logged. The flag below is still set, so convert() keeps
                // calling the engine.
                if(sseLoaded){
                    if(_initParam.isForVoconASR()){
                        // The Vocon configuration is fetched only when the parameters ask for it;
                        // otherwise it stays null and getAudioType() carries null.
                        _voconConfiguration = _sse.getVoconConfig();
                    }
                }
                else{
                    Logger.error(this, "Failure initializing SSE");
                }
            }
            // Set whether or not loading succeeded, so initialization runs once until cleanup()
            // clears the flag.
            _initialized = true;
        }
    }

    /**
     * Shutdown sse.
     */
    @Override
    protected void cleanup(){
        // Only an engine this pipe created is released; a proxy's engine belongs to the proxy.
        if(_initialized && _internalSse){
            _sse.release();
        }
        // Cleared in every case, so the next initialize() loads the internal engine again.
        _initialized = false;
    }

    /**
     * Process input {@link MultiChannelAudioChunk} with SSE.
     *
     * @param in
     *            The AudioChunk input.
     *            <ul>
     *            <li>All samples should use the same encoding.</li>
     *            </ul>
     */
    @Override
    protected AudioChunk[] convert(MultiChannelAudioChunk in){
        AudioChunk output = null;
        if(_internalSse){
            output = _sse.processMultiChannel(in);
        }
        else if(_sseProxy != null){
            // The proxy's engine is fetched again on every chunk under the proxy's lock, because
            // release() may null it between chunks.
            synchronized (_sseProxy){
                SseAudioFilter sse = _sseProxy.getSse();
                if(sse != null){
                    output = sse.processMultiChannel(in);
                }
            }
        }
        if(output != null){
            // An empty chunk means SSE only buffered the samples: nothing goes out for now.
            return output.audioShorts.length > 0 ? new AudioChunk[]{output} : null;
        }
        else{
            // Fallback when there is no output: the first channel passes through unprocessed.
            return new AudioChunk[]{in.getSingleChannelChunk(0)};
        }
    }

    /**
     * Outputs the source encoding and frequency and, optionally, the configuration information for voconServer.
     *
     * @see ConverterPipe#getAudioType()
     */
    @Override
    public AudioType getAudioType(){
        // Builds a new AudioType from the input AudioType and the vocon configuration
        AudioType input = this.getAudioTypeFromSource();
        // A new AudioType is built on every call, combining the source encoding and frequency with
        // the current Vocon configuration.
        return new AudioType(input.encoding, input.frequency, _voconConfiguration);
    }

    /**
     * To get the current sse version
     */
    public String getSseVersion(){
        // For a proxy pipe this is the engine captured at construction.
        return this._sse.getVersion();
    }
}
