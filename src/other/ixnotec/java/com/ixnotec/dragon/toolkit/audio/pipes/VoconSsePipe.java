package com.ixnotec.dragon.toolkit.audio.pipes;

import android.content.Context;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.impl.Logger;
import com.ixnotec.dragon.toolkit.oem.platform.FileManager;

import java.util.Hashtable;

/**
 * Methods and class constructors are the same as {@link SsePipe}, except that the SSE
 * is always initialized for Vocon ASR.
 * 
 */
public class VoconSsePipe extends SsePipe
{

    /**
     * Creates a new instance of an VoconSsePipe, that uses the parameters provided.
     * 
     * @param appContext
     *            The application context.
     * @param configDataFileManager
     *            The file manager object to use for opening files where Sse stores its config data.
     * @param configFileNames
     *            audio encodings and clients should specify a hashtable mapping the supported
     *            encodings to their corresponding config file names
     * 
     */
    public VoconSsePipe(Context appContext, FileManager configDataFileManager, Hashtable<AudioType, String> configFileNames)
    {
        super(appContext, configDataFileManager, configFileNames);
    }

    /**
     * Creates a new instance of an VoconSsePipe with a tuning option.
     * 
     * @param appContext
     *            The application context.
     * @param configDataFileManager
     *            The file manager object to use for opening config files.
     * @param configFileNames 
     *            a hashtable mapping the supported encodings to their
     *            corresponding config file names
     * @param tuningOption 
     *            The tuning option.
     *                         
     * @deprecated use {@link #VoconSsePipe(Context, SseInitParam, FileManager, Hashtable)} instead.
     */
    @Deprecated
    public VoconSsePipe(Context appContext, FileManager configDataFileManager, Hashtable<AudioType, String> configFileNames,
            SseTuningType tuningOption)
    {
        super(appContext, configDataFileManager, configFileNames, tuningOption);
    }

    public VoconSsePipe(Context appContext, SseInitParam sseInitParams, FileManager configDataFileManager,
            Hashtable<AudioType, String> configDataFileNames)
    {
        super(appContext, sseInitParams, configDataFileManager, configDataFileNames);
    }

    /**
     * @param sseProxy The {@link SseProxy} for whatever SSE the pipe will use to process the audio.
     */
    public VoconSsePipe(SseProxy sseProxy)
    {
        super(sseProxy);
    }

    /**
     * Creates a new instance of an VoconSsePipe, that uses default filenames for loading the SSE config files.
     * 
     * @param appContext
     *            The application context.
     * 
     */
    public VoconSsePipe(Context appContext)
    {
        super(appContext);
    }

    @Override
    protected void initialize(AudioType type)
    {
        if (!_initialized)
        {
            if(_internalSse)
            {
                //We need to set the Vocon flag, and do nothing more, to make another _initParam
                SseInitParam vocon_initParam = null;
                // Every setting that has a getter here is copied from the caller's parameters,
                // with the Vocon flag forced on. _initParam itself is left unchanged.
                if(_initParam != null)
                {
                    vocon_initParam = new SseInitParam.Builder().setMicrophoneNumber(_initParam.getMicNum()).setEchoCancelOnOff(_initParam.isEchoCancelOn())
                            .setNrOnOff(_initParam.isNrOn()).setBeamFormingOnOff(_initParam.isBeamFormingOn()).setPicOnOff(_initParam.isPicOn()).setVoconASR(true)
                            .build();
                }
                else
                {
                    // Unlike SsePipe, the default parameters are not stored in _initParam, which
                    // stays null.
                    vocon_initParam = new SseInitParam.Builder().setVoconASR(true).build();
                }
                
                
                // Uses the same per-type config file lookup as SsePipe; a missing entry passes
                // null.
                boolean success = _sse.initWithParams(type, vocon_initParam,
                    _configDataFileManager, _configDataFileNames !=null ? _configDataFileNames.get(type) : null);
                // The configuration is captured on every successful load, because the Vocon flag
                // is always set here.
                if (success)
                {
                    _voconConfiguration = _sse.getConfiguration();
                }
                else
                {
                    Logger.e(this, "Failure initializing SSE");
                }
            }
            // Set even on failure, so the SSE is not reloaded until cleanup() clears the flag.
            _initialized = true;
        }
    }
}
