package com.ixnotec.dragon.toolkit.cloudservices;

/**
 * Why a {@link Transaction} ended without a final result. Connection and timeout errors are soft:
 * the same request may succeed when sent again.
 */
public class TransactionError {
	public static final int CANCELED = 0;
	/** The connection could not be opened or was dropped. */
	public static final int CONNECTION_ERROR = 1;
	/** No final result came within the transaction's timeout. */
	public static final int TIMEOUT = 2;
	/** The server answered the request with an error. */
	public static final int SERVER_ERROR = 3;
	/** The request could not be built. */
	public static final int REQUEST_ERROR = 4;
	/** The server refused the sign-in: {@link #getCloudError()} says why. */
	public static final int SIGN_IN_ERROR = 5;

	private final Transaction transaction;
	private final int type;
	private final int errorCode;
	private final String errorText;
	private final String prompt;
	private final CloudError cloudError;

	public TransactionError(Transaction transaction, int type) {
		this(transaction, type, type, null, null);
	}

	public TransactionError(Transaction transaction, int type, int errorCode, String errorText, String prompt) {
		this(transaction, type, errorCode, errorText, prompt, null);
	}

	TransactionError(Transaction transaction, CloudError cloudError) {
		this(transaction, SIGN_IN_ERROR, SIGN_IN_ERROR, cloudError.toString(), null, cloudError);
	}

	private TransactionError(Transaction transaction, int type, int errorCode, String errorText, String prompt,
			CloudError cloudError) {
		this.cloudError = cloudError;
		this.transaction = transaction;
		this.type = type;
		this.errorCode = errorCode;
		this.errorText = errorText;
		this.prompt = prompt;
	}

	public Transaction getTransaction() {
		return transaction;
	}

	public int getType() {
		return type;
	}

	/** The server's own code for a server error, otherwise the type. */
	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorText() {
		return errorText;
	}

	/** A text the server suggests showing or saying to the user, or null. */
	public String getPrompt() {
		return prompt;
	}

	/** Why the sign-in failed, for a {@link #SIGN_IN_ERROR}; otherwise null. */
	public CloudError getCloudError() {
		return cloudError;
	}

	@Override
	public String toString() {
		return "TransactionError(type " + type + ", code " + errorCode + ", " + errorText + ")";
	}
}
