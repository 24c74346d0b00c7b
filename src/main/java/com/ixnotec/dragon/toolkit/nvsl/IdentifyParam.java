package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.util.internal.Checker;

/**
 * <p>
 * The parameters used for identification.
 * </p>
 */
public class IdentifyParam {

	/** Default setting for multi-ident, turned off by default. */
	public static final boolean DEFAULT_MULTIIDENT_OFF = false;
	/** Default setting for max results, or alternate results. */
	public static final int DEFAULT_MAX_RESULTS = 3;
	/** Default setting for requesting partial results, set to 1 second. */
	public static final int DEFAULT_PARTIAL_RESULT_TIMER_MS = 1000;
	
	/**
	 * There are no setters, so the values are fixed once build() has validated them.
	 */
	private boolean multiIdent;
	private int maxResults;
	private int partialResultTimerMs;

	/**
	 * Private, so every instance comes through Builder.build() and passes its range checks.
	 */
	private IdentifyParam(Builder builder) {
		multiIdent = builder.multiIdent;
		maxResults = builder.maxResults;
		partialResultTimerMs = builder.partialResultTimerMs;
	}

	/** Get the status of multi-ident */
	final boolean isMultiIdent() {
		return multiIdent;
	}

	/** Get the number of requested alternate results */
	final int getMaxResults() {
		return maxResults;
	}
	
	/** Get the partial result timer */
	final int getPartialResultTimerMs() {
		return partialResultTimerMs;
	}

	@Override
	public final String toString() {
		return "IdentifyParam [_isMultiIdent=" + multiIdent
				+ ", _maxResults=" + maxResults + ", _partialResultTimerMs="
				+ partialResultTimerMs + "]";
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (multiIdent ? 1231 : 1237);
		result = prime * result + maxResults;
		result = prime * result + partialResultTimerMs;
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (obj == null) {
			return false;
		}
		
		// Compares exact classes, so an instance of a subclass never equals an IdentifyParam.
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		IdentifyParam other = (IdentifyParam) obj;
		if (multiIdent != other.multiIdent) {
			return false;
		}
		
		if (maxResults != other.maxResults) {
			return false;
		}
		
		if (partialResultTimerMs != other.partialResultTimerMs) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Builder for creating an {@link IdentifyParam}.
	 */
	public static class Builder {
		/**
		 * The defaults satisfy the checks in build(), so a Builder with no setters called builds
		 * successfully.
		 */
		private boolean multiIdent = DEFAULT_MULTIIDENT_OFF;
		private int maxResults = DEFAULT_MAX_RESULTS;
		private int partialResultTimerMs = DEFAULT_PARTIAL_RESULT_TIMER_MS;
		
		/**
		 * Create a Builder.
		 */
		public Builder() {
		}
		
		/**
		 * Set whether to use multiident.
		 * @param multiIdent	whether to use multiident.
		 * @return this builder.
		 */
		public Builder setMultiIdent(boolean multiIdent) {
			this.multiIdent = multiIdent;
			return this;
		}
	    
		/**
		 * Set the max number of results to return.
		 * @param maxResults	the max number of results to return.
		 * @return this builder.
		 */
		public Builder setMaxResults(int maxResults) {
			// Not validated here. An out-of-range value fails only when build() is called.
			this.maxResults = maxResults;
			return this;
		}
	    
		/**
		 * Set the timer to request a partial result in milliseconds. 
		 * Must be at least 1000.
		 * @param partialResultTimerMs	the partial result timer in milliseconds.
		 * @return this builder.
		 */
		public Builder setPartialResultTimer(int partialResultTimerMs) {
			this.partialResultTimerMs = partialResultTimerMs;
			return this;
		}

		/**
		 * Build an {@link IdentifyParam}.
		 * @return an IdentifyParam.
		 */
		public IdentifyParam build() {
			// Requires maxResults >= 1 and a timer >= 1000 ms. The Builder can be reused, and each
			// build copies its current values.
			Checker.checkArg("maxResults", ">= 1", maxResults > 0);
			Checker.checkArg("_partialResultTimerMs", ">= 1000", partialResultTimerMs >= 1000);
			return new IdentifyParam(this);
		}
	}
}
