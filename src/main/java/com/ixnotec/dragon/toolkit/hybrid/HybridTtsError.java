package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;

/**
 * The HybridTtsError class encapsulates information about TTS failures.
 *
 */
public final class HybridTtsError {   
    private final TransactionError transactionError;
	private final boolean canceled;
	
	/**
	 * Package-private, so only this package creates instances. The error may be null, and canceled
	 * is set independently of it.
	 */
	HybridTtsError(final TransactionError transactionError, final boolean canceled) {
		this.transactionError = transactionError;
        this.canceled = canceled;
	}

    /**
     * Returns the underlying (detailed) error, if any, as a TransactionError object.
     */
	public final TransactionError getTransactionError() {
		return this.transactionError;
	}
		
	/**
	 * Determines if an error was caused by cancelation.
	 */
	public final boolean isCanceled() {
	    return this.canceled;
	}
}
