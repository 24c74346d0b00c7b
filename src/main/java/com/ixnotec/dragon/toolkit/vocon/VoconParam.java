package com.ixnotec.dragon.toolkit.vocon;

/**
 * A VoCon engine parameter: its native id, its scope (0 = FX/engine, set when a recognition
 * starts; 1 = CTX, set when a context is activated) and its native name. Used as a map key, so
 * two parameters with the same id and scope are equal.
 */
public final class VoconParam {
    final int id;
    final int scope;
    final String value;

    VoconParam(int id, int scope, String value) {
        this.id = id;
        this.scope = scope;
        this.value = value;
    }

    @Override
    public final int hashCode() {
        return 31 * id + scope;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof VoconParam)) {
            return false;
        }
        final VoconParam other = (VoconParam) obj;
        return id == other.id && scope == other.scope;
    }

    @Override
    public final String toString() {
        return value;
    }
}
