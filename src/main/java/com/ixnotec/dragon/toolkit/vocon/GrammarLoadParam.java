/*
 * Immutable pair of load options, an online-compile flag and a delimiter string, created only
 * through Builder. The getters are package-private, so only code in this package reads the values
 * back.
 */
package com.ixnotec.dragon.toolkit.vocon;

public class GrammarLoadParam {
    private final boolean onlineCompile;
    private final String delimiters;

    private GrammarLoadParam(Builder builder) {
        this.onlineCompile = builder.onlineCompile;
        this.delimiters = builder.delimiters;
    }

    final boolean isOnlineCompile() {
        return this.onlineCompile;
    }

    final String getDelimiters() {
        return this.delimiters;
    }

    public final String toString() {
        return "RecognitionParam [_delimiters=" + this.delimiters + ", _isOnlineCompile=" + this.onlineCompile + "]";
    }

    /**
     * 1231 and 1237 are the values Boolean.hashCode uses for true and false. Null delimiters add
     * no term: with false and null the result is 31 + 1237 = 1268.
     */
    public final int hashCode() {
        int result = 1;
        result = 31 * result + (this.onlineCompile ? 1231 : 1237);
        if (this.delimiters != null) {
            result = 31 * result + this.delimiters.hashCode();
        }
        return result;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        GrammarLoadParam other = (GrammarLoadParam)obj;
        if (this.onlineCompile != other.onlineCompile) {
            return false;
        }
        return !(this.delimiters == null ? other.delimiters != null : !this.delimiters.equals(other.delimiters));
    }

    /**
     * Defaults are false and null. Each setter returns the builder for chaining, and build can be
     * called repeatedly to get independent instances.
     */
    public static class Builder {
        private boolean onlineCompile = false;
        private String delimiters = null;

        public Builder setOnlineCompile(boolean onlineCompile) {
            this.onlineCompile = onlineCompile;
            return this;
        }

        public Builder setDelimiters(String delimiters) {
            this.delimiters = delimiters;
            return this;
        }

        public GrammarLoadParam build() {
            return new GrammarLoadParam(this);
        }
    }
}
