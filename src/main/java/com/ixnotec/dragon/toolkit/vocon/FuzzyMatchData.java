/*
 * Collects keyed values of three kinds (integer, plain string and speakable string), each tagged
 * with a flag bit mask, into one map that other classes in the package read directly. Adding under
 * a key that is already present replaces the earlier entry, whatever its type.
 */
package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.util.internal.Checker;

import java.util.HashMap;

public class FuzzyMatchData {
    final HashMap<String, MatchValue> entries = new HashMap();

    /**
     * Default mask 6 is ACTIVATABLE (2) plus INTEGER (4).
     */
    public void addInteger(String key, int value) {
        Checker.checkString("key", key);
        this.entries.put(key, new MatchValue(ValueType.INTEGER, value, 6));
    }

    /**
     * The mask is stored as given, with no check against Flags.
     */
    public void addInteger(String key, int value, int flagBitMask) {
        Checker.checkString("key", key);
        this.entries.put(key, new MatchValue(ValueType.INTEGER, value, flagBitMask));
    }

    /**
     * Default mask 10 is ACTIVATABLE (2) plus ARRAY (8).
     */
    public void addString(String key, String value) {
        Checker.checkString("key", key);
        Checker.checkString("value", value);
        this.entries.put(key, new MatchValue(ValueType.STRING, value, 10));
    }

    public void addString(String key, String value, int flagBitMask) {
        Checker.checkString("key", key);
        Checker.checkString("value", value);
        this.entries.put(key, new MatchValue(ValueType.STRING, value, flagBitMask));
    }

    /**
     * Default mask 11 is SPEAKABLE (1) plus ACTIVATABLE (2) plus ARRAY (8).
     */
    public void addSpeakableString(String key, String value) {
        Checker.checkString("key", key);
        Checker.checkString("value", value);
        this.entries.put(key, new MatchValue(ValueType.SPEAKABLE, value, 11));
    }

    public void addSpeakableString(String key, String value, int flagBitMask) {
        Checker.checkString("key", key);
        Checker.checkString("value", value);
        this.entries.put(key, new MatchValue(ValueType.SPEAKABLE, value, flagBitMask));
    }

    /**
     * Single-bit values, so any of them can be ORed together into one mask.
     */
    public class Flags {
        public static final int SPEAKABLE = 1;
        public static final int ACTIVATABLE = 2;
        public static final int INTEGER = 4;
        public static final int ARRAY = 8;
        public static final int RESULTACCUMULATE = 16;
    }

    static enum ValueType {
        INTEGER,
        STRING,
        SPEAKABLE;

    }

    final class MatchValue {
        final ValueType type;
        final Object value;
        final int flags;

        MatchValue(ValueType type, Object value, int flags) {
            this.type = type;
            this.value = value;
            this.flags = flags;
        }
    }
}
