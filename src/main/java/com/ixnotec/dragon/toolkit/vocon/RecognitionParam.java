/*
 * Carries the options for one recognition: a map of FX processing parameters and a flag for
 * blocking result issuing. Callers create an instance through Builder, which starts with the flag
 * at IS_BLOCKING_ISSUE_RESULTS and can only switch it on. build() hands the builder's fields to
 * the private constructor. The getters are package-private, so only code in this package reads the
 * values back.
 */
package com.ixnotec.dragon.toolkit.vocon;

import java.util.Map;

/**
 * Contains extra parameters for Vocon recognitions
 */
public class RecognitionParam {
    /** Default for whether results are issued in blocking mode (false). */
    public static final boolean IS_BLOCKING_ISSUE_RESULTS = false;

    private final Map<VoconParam, Integer> fxParams;
    private final boolean blockingIssueResults;

    private RecognitionParam(final Builder builder) {
        // Stores the builder's map reference itself, not a copy, so later changes to that map show
        // through this object.
        this.fxParams = builder.fxParams;
        this.blockingIssueResults = builder.blockingIssueResults;
    }

    final Map<VoconParam, Integer> getFxParams() {
        return this.fxParams;
    }

    final boolean getBlockingIssueResults() {
        return this.blockingIssueResults;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RecognitionParam [_fxParams=");
        builder.append(this.fxParams.toString());
        builder.append(", _isBlockingIssueResults=");
        builder.append(this.blockingIssueResults);
        builder.append("]");

        return builder.toString();
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        // Seeds the hash with 31 plus the Boolean-style hash (1231 for true, 1237 for false). For
        // example, true gives 31 + 1231 = 1262, and the next line yields 31 * 1262 = 39122 plus
        // the map's hash.
        int result = 31 + (this.blockingIssueResults ? 1231 : 1237);
        result = prime * result + this.fxParams.hashCode();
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
        if (getClass() != obj.getClass()) {
            return false;
        }
        RecognitionParam other = (RecognitionParam) obj;
        if (this.blockingIssueResults != other.blockingIssueResults) {
            return false;
        }
        // A null map equals only another null map; otherwise the two maps must hold the same keys
        // with the same values.
        if (this.fxParams == null) {
            if (other.fxParams != null) {
                return false;
            }
        } else if (!this.fxParams.equals(other.fxParams)) {
            return false;
        }
        return true;
    }

    /**
     * Builds a {@code RecognitionParam}
     */
    public static class Builder {
        private Map<VoconParam, Integer> fxParams;
        private boolean blockingIssueResults;

        /**
         * @param fxParams The map of the parameters for FX processing.
         */
        public Builder(final Map<VoconParam, Integer> fxParams) {
            this.fxParams = fxParams;
            this.blockingIssueResults = RecognitionParam.IS_BLOCKING_ISSUE_RESULTS;
        }

        /** Set blocking issue results to true */
        public Builder setBlockingIssueResults() {
            this.blockingIssueResults = true;
            return this;
        }

        /** Builds a {@code RecognitionParam} */
        public RecognitionParam build() {
            return new RecognitionParam(this);
        }
    }
}
