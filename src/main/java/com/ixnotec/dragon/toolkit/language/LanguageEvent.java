package com.ixnotec.dragon.toolkit.language;

/**
 * Base of the objects that react when the application's language changes, e.g. by replacing
 * language-specific data kept on a server.
 */
public abstract class LanguageEvent {

    /**
     * Told when the reaction to a language change has finished.
     */
    public interface Listener {
        void onComplete(boolean success);
    }

    /**
     * Reacts to a change of the application's language. This base has nothing that depends on
     * the language and reports success at once.
     *
     * @param arg what the reaction needs, e.g. the CloudServices to reach the server with
     * @param listener told when done; may be null
     */
    public void onApplicationLanguageChange(Object arg, Listener listener) {
        if (listener != null) {
            listener.onComplete(true);
        }
    }
}
