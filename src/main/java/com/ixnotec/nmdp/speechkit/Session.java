/*
 * Declares the session contract for starting recognition, speech and service transactions and for
 * releasing the session. Its Factory builds each session as a CloudSession from a context, app id,
 * app key and transaction options, with an optional language folded into those options before
 * construction.
 */
package com.ixnotec.nmdp.speechkit;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Entry point for transactions; a session also owns the audio player used for received audio.
 */
public interface Session {

    /**
     * Every overload funnels into the seven-argument one: missing options become a new empty
     * Options, missing userId and serverUrl become null.
     */
    public static class Factory {
        public static Session session(Context context, Uri appId, byte[] appKey) {
            return session(context, appId, appKey, null, new Transaction.Options());
        }

        public static Session session(Context context, Uri appId, byte[] appKey, Transaction.Options options) {
            return session(context, appId, appKey, null, options);
        }

        public static Session session(Context context, Uri appId, byte[] appKey, String language) {
            return session(context, appId, appKey, language, new Transaction.Options());
        }

        /**
         * Without userId and serverUrl, both go on as null.
         */
        public static Session session(Context context, Uri appId, byte[] appKey, String language, Transaction.Options options) {
            return session(context, appId, appKey, language, options, null, null);
        }

        public static Session session(Context context, Uri appId, byte[] appKey, String language, Transaction.Options options, String userId, String serverUrl) {
            // The language is set on the caller's own Options object, so that object keeps the
            // language after the call; with a null language, whatever language the options already
            // hold stays. A non-null language with null options throws NullPointerException here.
            if (language != null) {
                options.setLanguage(new Language(language));
            }
            // The session receives the options after any language change, so it sees the language
            // chosen here.
            return new CloudSession(context, appId, appKey, options, null, null);
        }
    }

    /**
     * The default Transaction.Listener.onAudio enqueues received audio on this player.
     */
    AudioPlayer getAudioPlayer();

    void setDefaultOptions(Transaction.Options options);

    Transaction recognize(Transaction.Options options, Transaction.Listener listener);

    Transaction recognize(Uri audioUri, Transaction.Options options, Transaction.Listener listener);

    Transaction recognizeWithService(String service, JSONObject params, Transaction.Options options, Transaction.Listener listener);

    Transaction recognizeWithService(String service, JSONObject params, Uri audioUri, Transaction.Options options, Transaction.Listener listener);

    void release();

    Transaction speakMarkup(String markup, Transaction.Options options, Transaction.Listener listener);

    Transaction speakString(String text, Transaction.Options options, Transaction.Listener listener);

    Transaction transactionWithService(String service, JSONObject params, Transaction.Options options, Transaction.Listener listener);
}
