package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * A result the server sent for a {@link Transaction}. Only the final one ends the transaction.
 */
public class TransactionResult {
	private final Data.Dictionary contents;
	private final boolean isFinal;

	public TransactionResult(Data.Dictionary contents, boolean isFinal) {
		this.contents = contents;
		this.isFinal = isFinal;
	}

	public Data.Dictionary getContents() {
		return contents;
	}

	public boolean isFinal() {
		return isFinal;
	}
}
