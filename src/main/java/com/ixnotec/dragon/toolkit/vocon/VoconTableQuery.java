package com.ixnotec.dragon.toolkit.vocon;

/**
 * <p>
 * This object represents a query to be matched in a table configured on Vocon Sound.
 * </p>
 */
public class VoconTableQuery {
    final String query;
    final int activationValue;

    /**
     * <p>
     * Sets the query to be matched in the table and its activation value.
     * </p>
     * @param query The table query to be matched
     * @param activationValue The query's activation value. Valid values range in [0, 10000]. 
     *                        Values outside this interval are clamped to the lowest/highest value. 
     */
    public VoconTableQuery(String query, int activationValue) {
        // Out-of-range values are clamped. For example, -5 becomes 0 and 12000 becomes 10000.
        if (activationValue < 0) {
            activationValue = 0;
        }
        else if (activationValue > 10000) {
            activationValue = 10000;
        }
        this.query = query;
        this.activationValue = activationValue;
    }

    /**
     * Uses the clamped value, so queries built with 12000 and 20000 are equal.
     */
    @Override
      public final int hashCode() {
          final int prime = 31;
          int result = 1;
          result = prime * result + activationValue;
          result = prime * result + ((query == null) ? 0 : query.hashCode());
          return result;
      }

      @Override
      public final boolean equals(Object obj) {
          if (this == obj)
              return true;
          if (obj == null)
              return false;
          if (getClass() != obj.getClass())
              return false;
          VoconTableQuery other = (VoconTableQuery) obj;
          if (activationValue != other.activationValue)
              return false;
          if (query == null) {
              if (other.query != null)
                  return false;
          }
          else if (!query.equals(other.query))
              return false;
          return true;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public final String toString() {
          return "VoconTableQuery [query=" + query + ", activationValue=" + activationValue + "]";
      }
}
