/*
 * Sends one data-only request to the cloud server and relays its replies to a
 * Transaction.Listener. The constructor builds the request info through
 * RecognitionTransaction.requestInfo and wraps it in an NMDP_APP_CMD cloud transaction with the
 * dictation language. It then finishes that transaction and queues it on the session's cloud
 * services. Results and errors come back through the cloud Transaction.Listener callbacks, and the
 * canceled flag set by cancel stops both from reaching the listener.
 */
package com.ixnotec.nmdp.speechkit;

import com.ixnotec.dragon.toolkit.cloudservices.DictionaryParam;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.core.data.Data;

import org.json.JSONObject;

/**
 * Asks a service of the cloud server, with data and no audio; its response reaches the listener
 * as RecognitionTransaction reads results. The request is sent from the constructor.
 */
final class ServiceTransaction implements Transaction, com.ixnotec.dragon.toolkit.cloudservices.Transaction.Listener {
    static final String COMMAND = "NMDP_APP_CMD";
    private static final int TIMEOUT_MS = 30000;

    private final CloudSession session;
    private final Listener listener;
    private com.ixnotec.dragon.toolkit.cloudservices.Transaction transaction;
    private boolean canceled;

    ServiceTransaction(CloudSession session, Options options, Listener listener, String service, JSONObject params) {
        this.session = session;
        this.listener = listener;
        Data.Dictionary requestInfo;
        try {
            requestInfo = RecognitionTransaction.requestInfo(options, service, params);
        } catch (RecognitionException e) {
            // A request that cannot be built is reported at once with no suggestion. Returning
            // here leaves transaction null, so nothing is queued.
            listener.onError(this, null, e);
            return;
        }
        Data.Dictionary settings = new Data.Dictionary();
        settings.put("dictation_language", options.getLanguage().toString());
        transaction = new com.ixnotec.dragon.toolkit.cloudservices.Transaction(COMMAND, settings, this, TIMEOUT_MS);
        transaction.addParam(new DictionaryParam("REQUEST_INFO", requestInfo));
        transaction.finish();
        session.getCloudServices().addTransaction(transaction, 0);
    }

    @Override
    public final void onTransactionStarted(com.ixnotec.dragon.toolkit.cloudservices.Transaction t) {
    }

    @Override
    public final void onTransactionResult(com.ixnotec.dragon.toolkit.cloudservices.Transaction t, TransactionResult result, boolean initializeOnly) {
        if (canceled) {
            return;
        }
        RecognitionTransaction.deliver(this, listener, result.getContents());
        // deliver hands the contents to the listener, which may call cancel from inside it.
        // Checking again keeps onSuccess from following such a cancel.
        if (canceled) {
            return;
        }
        // Only a final result reports success, passing the text that RecognitionTransaction.text
        // reads from the contents under the key "prompt".
        if (result.isFinal()) {
            listener.onSuccess(this, RecognitionTransaction.text(result.getContents(), "prompt"));
        }
    }

    @Override
    public final void onTransactionError(com.ixnotec.dragon.toolkit.cloudservices.Transaction t, TransactionError error) {
        if (!canceled) {
            listener.onError(this, error.getPrompt(),
                    RecognitionTransaction.toException(error.getErrorText(), "Error occured during the Service Transaction."));
        }
    }

    /** The listener hears nothing more. */
    @Override
    public final void cancel() {
        canceled = true;
        // transaction is null when request building failed in the constructor.
        if (transaction != null) {
            transaction.cancel();
        }
    }

    @Override
    public final float getAudioLevel() {
        // No audio is captured, so the level is always zero.
        return 0;
    }

    @Override
    public final Session getSession() {
        return session;
    }

    /** Nothing is recorded. */
    @Override
    public final void stopRecording() {
    }
}
