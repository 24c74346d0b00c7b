/*
 * Holds one connection to the cloud service, built from a URI and an app key, and creates
 * recognition, service and TTS transactions on it. Each transaction factory first merges the
 * session's default options into the caller's options, with the caller's values winning. It then
 * checks the required fields before building the transaction. The session owns the CloudServices
 * instance that its transactions use, and release frees it once.
 */
package com.ixnotec.nmdp.speechkit;

import android.content.Context;
import android.net.Uri;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.cloudservices.CloudConfig;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.oem.impl.Logger;
import com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions;
import com.ixnotec.dragon.toolkit.oem.platform.OemFactory;
import com.ixnotec.nmdp.speechkit.Transaction.Listener;
import com.ixnotec.nmdp.speechkit.Transaction.Options;

import java.util.Map;

import org.json.JSONObject;

final class CloudSession implements Session {

    private CloudServices cloudServices;
    private boolean released;
    private AudioPlayerImpl audioPlayer;
    private Options defaultOptions;
    private Context context;
    private String userInfo;

    /**
     * The uri supplies the host, port, user info and scheme. The scheme must be present because it
     * is compared with equals below, and options must not be null because its language is read at
     * the end.
     */
    public CloudSession(Context context, Uri uri, byte appKey[], Options options, String sslCert, String sslKey) {
        Preconditions.checkNotNull("context", context);
        Preconditions.checkNotNull("uri", uri);
        Preconditions.checkNotNull("appKey", appKey);

        this.context = context;
        this.defaultOptions = options;
        this.audioPlayer = new AudioPlayerImpl();
        this.released = false;

        String scheme = uri.getScheme();
        String hostName = uri.getHost();
        userInfo = uri.getUserInfo();
        int port = uri.getPort();

        // Only the scheme nmsps turns on TLS; any other scheme connects without it.
        boolean useTls = scheme.equals("nmsps");

        CloudConfig cloudConfig;

        CloudConfig.Builder builder = new CloudConfig.Builder(hostName, port, userInfo, appKey, AudioType.SPEEX_WB, AudioType.PCM_16k, useTls);
        builder.setSslSettings(false, sslCert, sslKey);
        cloudConfig = builder.build();

        cloudServices = CloudServices.createCloudServices(OemFactory.wrapObject(context), cloudConfig);

        // The same object was stored as defaultOptions above, so this language becomes the session
        // default for transactions that set none, unless the caller gave one.
        if (options.getLanguage() == null) {
            options.setLanguage(Language.ENG_USA);
        }
    }

    @Override
    public final void setDefaultOptions(Options options) {
        // Replaces the whole default object, so the English fallback that the constructor filled
        // in is lost unless the new options carry a language. If callers then give no language,
        // recognize fails its language check.
        this.defaultOptions = options;
    }

    @Override
    public final Transaction recognize(Options options, Listener listener) {
        return recognize(null, options, listener);
    }

    @Override
    public final Transaction recognize(Uri audio, Options options, Listener listener) {
        Options realOptions = mergeDefaultOptions(options);

        // Check the parameters
        Preconditions.checkNotNull("RecognitionType", realOptions.getRecognitionType());
        Preconditions.checkNotNull("Language", realOptions.getLanguage());
        Preconditions.checkNotNull("DetectionType", realOptions.getDetection());
        Preconditions.checkNotNull("listener", listener);

        // Create the recognition transaction
        Transaction transaction = null;
        // A RecognitionException is reported to the listener with a null transaction, and this
        // method then returns null, so callers must handle a null result.
        try {
            transaction = new RecognitionTransaction(this, realOptions, listener, audio);
        } catch (RecognitionException e) {
            Logger.e(this, e.getMessage());
            if (listener != null) {
                listener.onError(null, "Verify that the Recognition options are properly set", e);
            }
        }
        return transaction;
    }

    @Override
    public final Transaction recognizeWithService(String service, JSONObject params, Options options, Listener listener) {
        return recognizeWithService(service, params, null, options, listener);
    }

    @Override
    public final Transaction recognizeWithService(String service, JSONObject params, Uri audio, Options options, Listener listener) {
        // Unlike recognize, no recognition type is required here; the service name takes its
        // place.
        Options realOptions = mergeDefaultOptions(options);

        // Check the parameters
        Preconditions.checkNotNull("Service", service);
        Preconditions.checkNotNull("Language", realOptions.getLanguage());
        Preconditions.checkNotNull("DetectionType", realOptions.getDetection());
        Preconditions.checkNotNull("listener", listener);

        // Create the recognition transaction
        Transaction transaction = null;
        try {
            transaction = new RecognitionTransaction(this, realOptions, listener, service, params, audio);
        } catch (RecognitionException e) {
            Logger.e(this, e.getMessage());
            if (listener != null) {
                listener.onError(null, "Verify that the Recognition options are properly set", e);
            }
        }
        return transaction;
    }

    @Override
    public final Transaction transactionWithService(String service, JSONObject params, Options options, Listener listener) {
        Options realOptions = mergeDefaultOptions(options);

        // Check the parameters
        Preconditions.checkNotNull("Service", service);
        // This is the only factory that requires params to be non-null, and it checks no detection
        // type.
        Preconditions.checkNotNull("Data", params);
        Preconditions.checkNotNull("Language", realOptions.getLanguage());
        Preconditions.checkNotNull("listener", listener);

        return new ServiceTransaction(this, realOptions, listener, service, params);
    }

    @Override
    public final Transaction speakString(String text, Options options, Listener listener) {
        return speak(text, false, options, listener);
    }

    @Override
    public final Transaction speakMarkup(String markup, Options options, Listener listener) {
        return speak(markup, true, options, listener);
    }

    private Transaction speak(String text, boolean isMarkup, Options options, Listener activityListener) {
        Preconditions.checkNotNull("listener", activityListener);
        Options realOptions = mergeDefaultOptions(options);

        // Text and markup share this path; isMarkup alone tells the transaction how to label the
        // input.
        return new TtsTransaction(this, text, isMarkup, realOptions, activityListener);
    }

    @Override
    public final AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    @Override
    public final void release() {
        // The flag makes every call after the first one do nothing, so the cloud services are
        // released once.
        if(!released) {
            cloudServices.release();
            released = true;
        }
    }

    /**
     * @param options The options object given to a Transaction creation.  This
     *                object may be modified by this function.
     * @return The passed options argument, possibly modified to contain default
     *         options from the session.  It will never be null.
     */
    private Options mergeDefaultOptions(Options options) {
        // The caller's own object is filled in and returned, so the merged defaults become visible
        // in it; a null argument gets a fresh Options instead.
        if(options == null)
            options = new Options();
        if(this.defaultOptions != null) {
            for(Map.Entry<String, Object> o : this.defaultOptions.entrySet()) {
                // Caller keys win: with defaults {language: A, voice: V} and caller options
                // {language: B}, the result is {language: B, voice: V}.
                if(!options.containsKey(o.getKey())) {
                    options.put(o.getKey(), o.getValue());
                }
            }
        }

        return options;
    }

    final Context getContext() {
        return context;
    }

    /**
     * Public so that transactions such as TtsTransaction can hand the services to the cloud
     * vocalizer.
     */
    public final CloudServices getCloudServices() {
        return cloudServices;
    }
}
