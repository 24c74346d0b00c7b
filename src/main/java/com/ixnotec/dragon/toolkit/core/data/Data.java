/*
 * Models a tree of tagged values (booleans, byte arrays, string-keyed dictionaries, doubles, ints,
 * nulls, sequences and strings) that can be printed, compared, hashed and converted to and from
 * JSON. Each nested subclass passes its short tag to the package-private constructor, and that tag
 * drives the typed lookups in Dictionary and Sequence and the dispatch in createFromJSON. toJSON
 * builds a tagged form, an object with "type" plus a "value" written by the subclass's putInJSON,
 * which createFromJSON reads back recursively. Dictionary and Sequence can also emit a plain,
 * untagged JSON form that drops the tags and cannot be read back by createFromJSON.
 */
package com.ixnotec.dragon.toolkit.core.data;

import com.ixnotec.dragon.toolkit.oem.impl.Logger;
import com.ixnotec.dragon.toolkit.oem.platform.JsonSerializable;
import com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Data implements JsonSerializable, Serializable {
    /**
     * No shown constructor uses this tag; it only arrives from JSON, where createFromJSON decodes
     * it into a String tagged 193, so the tag does not survive a round trip.
     */
    public static final short TYPE_ASCII = 22;
    public static final short TYPE_BOOLEAN = 7;
    public static final short TYPE_BYTES = 4;
    public static final short TYPE_DICT = 224;
    public static final short TYPE_DOUBLE = 6;
    public static final short TYPE_INT = 192;
    public static final short TYPE_NULL = 5;
    public static final short TYPE_SEQ = 16;
    public static final short TYPE_STRING = 193;
    /**
     * TYPE_STRING and TYPE_UTF8 share the value 193, so a switch can name only one of them as a
     * case label, and both decode as String.
     */
    public static final short TYPE_UTF8 = 193;
    /**
     * Fixed at construction; the nested classes read it directly in their type-checked getters,
     * and it feeds equals and hashCode.
     */
    private short type;

    public static final class Boolean extends Data {
        public final boolean value;

        public Boolean(boolean value) {
            super(TYPE_BOOLEAN);
            this.value = value;
        }

        public final boolean getValue() {
            return this.value;
        }

        public final java.lang.String toString(java.lang.String indent) {
            return java.lang.String.valueOf(this.value);
        }

        public final int hashCode() {
            // For true this is (7 + 31) * 31 + 1231 = 2409, since the standard Boolean hash of
            // true is 1231.
            return (super.hashCode() * 31) + java.lang.Boolean.valueOf(this.value).hashCode();
        }

        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            // Once super.equals passes, other is non-null and of exactly this class, so the cast
            // below cannot fail.
            if (!super.equals(other) || getClass() != other.getClass()) {
                return false;
            }
            return this.value == ((Boolean) other).value;
        }

        protected final void putInJSON(JSONObject json) throws JSONException {
            json.put("value", this.value);
        }

        /**
         * Reads the shape putInJSON writes; a missing or non-boolean "value" key throws
         * JSONException.
         */
        public static Boolean createFromJSON(JSONObject json) throws JSONException {
            Preconditions.checkNotNull("o", json);
            return new Boolean(json.getBoolean("value"));
        }
    }

    public static final class Bytes extends Data {
        /**
         * Lower-case hex digits, indexed by a nibble from 0 to 15.
         */
        private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
        public byte[] value;

        public Bytes(byte[] bytes) {
            super(TYPE_BYTES);
            Preconditions.checkNotNull("bytes", bytes);
            // Copies the caller's array so later changes to it do not show through; the public
            // value field itself can still be replaced or changed directly.
            this.value = new byte[bytes.length];
            System.arraycopy(bytes, 0, this.value, 0, bytes.length);
        }

        public final java.lang.String toString(java.lang.String indent) {
            StringBuilder sb = new StringBuilder();
            sb.append("0x");
            for (byte b : this.value) {
                // The shift sign-extends negative bytes, so the mask is needed to get the high
                // nibble: for b = -1, -1 >> 4 is -1 and -1 & 15 is 15, giving 'f', and the low
                // nibble also gives 'f', so the output is 0xff.
                sb.append(HEX_DIGITS[(b >> 4) & 15]);
                sb.append(HEX_DIGITS[b & 15]);
            }
            return sb.toString();
        }

        public final int hashCode() {
            // Arrays.hashCode hashes by content, matching the content comparison in equals.
            return (super.hashCode() * 31) + Arrays.hashCode(this.value);
        }

        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!super.equals(other) || getClass() != other.getClass()) {
                return false;
            }
            return Arrays.equals(this.value, ((Bytes) other).value);
        }

        /**
         * Writes the bytes as signed decimals joined by commas, so {1, -1} becomes "1,-1" and an
         * empty array becomes the empty string.
         */
        protected final void putInJSON(JSONObject json) throws JSONException {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (byte i : this.value) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                sb.append(i);
            }
            json.put("value", sb.toString());
        }

        public static Bytes createFromJSON(JSONObject json) throws JSONException {
            Preconditions.checkNotNull("o", json);
            java.lang.String string = json.getString("value");
            // The empty string needs its own branch because "".split(",") yields one empty
            // element, which Byte.parseByte would reject.
            if (string.length() == 0) {
                return new Bytes(new byte[0]);
            }
            java.lang.String[] split = string.split(",");
            byte[] bytes = new byte[split.length];
            for (int i = 0; i < bytes.length; i++) {
                // Each part must be a decimal in -128..127; anything else, including spaces around
                // the commas, throws NumberFormatException, which is not a JSONException.
                bytes[i] = Byte.parseByte(split[i]);
            }
            return new Bytes(bytes);
        }
    }

    public static final class Dictionary extends Data {
        /**
         * LinkedHashMap keeps insertion order, so toString and both JSON forms list entries in the
         * order first put; putting an existing key again keeps its original position.
         */
        private final Map<java.lang.String, Data> entries = new LinkedHashMap();

        public Dictionary() {
            this(null);
        }

        /**
         * Copies the map's entries but not the Data values they refer to; null gives an empty
         * dictionary.
         */
        public Dictionary(Map<java.lang.String, Data> values) {
            super(TYPE_DICT);
            if (values != null) {
                this.entries.putAll(values);
            }
        }

        /**
         * Only the key is checked; putting an existing key replaces its value.
         */
        public final void put(java.lang.String key, Data value) {
            Preconditions.checkNotNull("key", key);
            this.entries.put(key, value);
        }

        public final void put(java.lang.String key, java.lang.String value) {
            Preconditions.checkNotNull("key", key);
            // Wrapping in Data.String means a null value is rejected by that constructor.
            this.entries.put(key, new String(value));
        }

        public final void put(java.lang.String key, int value) {
            Preconditions.checkNotNull("key", key);
            this.entries.put(key, new Integer(value));
        }

        public final void put(java.lang.String key, byte[] value) {
            Preconditions.checkNotNull("key", key);
            // The Bytes constructor copies the array, so later changes to the caller's array leave
            // the stored entry unchanged.
            this.entries.put(key, new Bytes(value));
        }

        public final void putAll(Dictionary dict) {
            // Copies references, so both dictionaries then share the same Data instances; keys
            // already present take the values from dict.
            this.entries.putAll(dict.entries);
        }

        public final Set<Map.Entry<java.lang.String, Data>> getEntries() {
            // Returns the map's live entry view, so removals through it change this dictionary.
            return this.entries.entrySet();
        }

        public final Data get(java.lang.String name) {
            return this.entries.get(name);
        }

        /**
         * Each typed getter returns null both when the name is missing and when the stored tag
         * differs, so the result alone does not tell the two cases apart.
         */
        public final Bytes getBytes(java.lang.String name) {
            Data val = get(name);
            if (val == null || val.type != TYPE_BYTES) {
                return null;
            }
            return (Bytes) val;
        }

        public final Integer getInt(java.lang.String name) {
            Data val = get(name);
            if (val == null || val.type != TYPE_INT) {
                return null;
            }
            return (Integer) val;
        }

        public final Boolean getBoolean(java.lang.String name) {
            Data val = get(name);
            if (val == null || val.type != TYPE_BOOLEAN) {
                return null;
            }
            return (Boolean) val;
        }

        public final Double getDouble(java.lang.String name) {
            Data val = get(name);
            if (val == null || val.type != TYPE_DOUBLE) {
                return null;
            }
            return (Double) val;
        }

        public final String getString(java.lang.String name) {
            Data val = get(name);
            if (val == null || val.type != TYPE_STRING) {
                return null;
            }
            return (String) val;
        }

        public final Sequence getSequence(java.lang.String name) {
            Data val = get(name);
            if (val == null || val.type != TYPE_SEQ) {
                return null;
            }
            return (Sequence) val;
        }

        public final Dictionary getDictionary(java.lang.String name) {
            Data val = get(name);
            if (val == null || val.type != TYPE_DICT) {
                return null;
            }
            return (Dictionary) val;
        }

        protected final java.lang.String toString(java.lang.String indent) {
            StringBuilder sb = new StringBuilder();
            sb.append("{\n");
            // Keys sit two spaces deeper than indent and nested values are printed at four, so for
            // indent "" a nested dictionary's keys start at six spaces and its closing brace at
            // four.
            java.lang.String subIndent = indent + "  ";
            for (Map.Entry<java.lang.String, Data> dataEntry : this.entries.entrySet()) {
                sb.append(subIndent);
                sb.append(dataEntry.getKey());
                sb.append(" : ");
                sb.append(dataEntry.getValue().toString(subIndent + "  "));
                sb.append(",\n");
            }
            sb.append(indent);
            sb.append("}");
            return sb.toString();
        }

        public final int hashCode() {
            // Map hashing sums the entry hashes, so dictionaries with the same entries hash alike
            // whatever their insertion order.
            return (super.hashCode() * 31) + (this.entries == null ? 0 : this.entries.hashCode());
        }

        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!super.equals(other) || getClass() != other.getClass()) {
                return false;
            }
            Dictionary otherDict = (Dictionary) other;
            if (this.entries == null) {
                if (otherDict.entries != null) {
                    return false;
                }
            } else if (!this.entries.equals(otherDict.entries)) {
                return false;
            }
            return true;
        }

        /**
         * putValue picks the form: true writes the tagged form under "value", and false writes
         * each entry straight into json as plain, untagged JSON.
         */
        public final void putInJSON(JSONObject json, boolean putValue) throws JSONException {
            JSONObject dict = new JSONObject();
            if (putValue) {
                try {
                    for (Map.Entry<java.lang.String, Data> entry : this.entries.entrySet()) {
                        // Each value's toJSON adds its own type tag, giving the nested shape that
                        // createFromJSON reads back.
                        dict.put(entry.getKey(), entry.getValue().toJSON());
                    }
                    json.put("value", dict);
                    return;
                } catch (JSONException e) {
                    return;
                }
            }
            try {
                for (Map.Entry<java.lang.String, Data> entry : this.entries.entrySet()) {
                    // The plain form switches on the tag; Bytes entries and unrecognised tags fall
                    // to default and are left out.
                    switch (entry.getValue().getType()) {
                        case TYPE_ASCII /*22*/:
                        case TYPE_STRING /*193*/:
                            // toString() on a String returns its raw text.
                            json.put(entry.getKey(), entry.getValue().toString());
                            break;
                        case TYPE_NULL /*5*/:
                            // With org.json, putting a null value removes the key, so Null entries
                            // are absent from the plain form.
                            json.put(entry.getKey(), null);
                            break;
                        case TYPE_DOUBLE /*6*/:
                            json.put(entry.getKey(), ((Double) entry.getValue()).getValue());
                            break;
                        case TYPE_BOOLEAN /*7*/:
                            json.put(entry.getKey(), ((Boolean) entry.getValue()).getValue());
                            break;
                        case TYPE_SEQ /*16*/:
                            // Sequences and nested dictionaries recurse in the plain form, so the
                            // whole subtree loses its tags.
                            JSONArray seq = new JSONArray();
                            ((Sequence) entry.getValue()).putInJSONArray(seq);
                            json.put(entry.getKey(), seq);
                            break;
                        case TYPE_INT /*192*/:
                            json.put(entry.getKey(), ((Integer) entry.getValue()).getValue());
                            break;
                        case TYPE_DICT /*224*/:
                            JSONObject subDict = new JSONObject();
                            ((Dictionary) entry.getValue()).putInJSON(subDict, false);
                            json.put(entry.getKey(), subDict);
                            break;
                        default:
                            break;
                    }
                }
            } catch (JSONException e) {
                // Unlike the tagged branch, failures here reach the caller.
                throw e;
            }
        }

        protected final void putInJSON(JSONObject json) throws JSONException {
            // toJSON calls this, so a dictionary inside a tagged tree always takes the tagged
            // form.
            putInJSON(json, true);
        }

        public static Dictionary createFromJSON(JSONObject json) throws JSONException {
            Preconditions.checkNotNull("o", json);
            // Expects the tagged shape: "value" must be an object whose members are themselves
            // tagged objects, else JSONException.
            JSONObject o = json.getJSONObject("value");
            // org.json returns null from names() for an empty object, which the check below turns
            // into an empty dictionary.
            JSONArray names = o.names();
            Dictionary dictionary = new Dictionary();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    java.lang.String name = names.getString(i);
                    // Goes through the generic dispatcher, so each member may be of any type,
                    // including nested dictionaries.
                    dictionary.put(name, Data.createFromJSON(o.getJSONObject(name)));
                }
            }
            return dictionary;
        }
    }

    public static final class Double extends Data {
        public final double value;

        public Double(double value) {
            super(TYPE_DOUBLE);
            this.value = value;
        }

        public final double getValue() {
            return this.value;
        }

        public final java.lang.String toString(java.lang.String indent) {
            return java.lang.String.valueOf(this.value);
        }

        public final int hashCode() {
            // -0.0 == 0.0 is true, so equals treats the two as equal, but their Double hashes
            // differ; mapping both to 0.0 keeps equal values hashing alike.
            return (super.hashCode() * 31) + java.lang.Double.valueOf(this.value == 0.0 ? 0.0 : this.value).hashCode();
        }

        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!super.equals(other) || getClass() != other.getClass()) {
                return false;
            }
            // Primitive == makes 0.0 equal -0.0, and a NaN value equals only the same instance.
            return this.value == ((Double) other).value;
        }

        protected final void putInJSON(JSONObject json) throws JSONException {
            // org.json rejects NaN and infinite numbers with JSONException, which toJSON logs.
            json.put("value", this.value);
        }

        public static Double createFromJSON(JSONObject json) throws JSONException {
            Preconditions.checkNotNull("o", json);
            return new Double(json.getDouble("value"));
        }
    }

    public static final class Integer extends Data {
        public final int value;

        public Integer(int value) {
            super(TYPE_INT);
            this.value = value;
        }

        public final int getValue() {
            return this.value;
        }

        public final java.lang.String toString(java.lang.String indent) {
            return java.lang.String.valueOf(this.value);
        }

        public final int hashCode() {
            // For value 5 this gives (192 + 31) * 31 + 5 = 6918.
            return (super.hashCode() * 31) + this.value;
        }

        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!super.equals(other) || getClass() != other.getClass()) {
                return false;
            }
            return this.value == ((Integer) other).value;
        }

        protected final void putInJSON(JSONObject json) throws JSONException {
            json.put("value", this.value);
        }

        public static Integer createFromJSON(JSONObject json) throws JSONException {
            Preconditions.checkNotNull("o", json);
            // A missing or non-numeric "value" key throws JSONException.
            return new Integer(json.getInt("value"));
        }
    }

    /**
     * Uses the base equals and hashCode, so every Null equals every other Null and hashes to 5 +
     * 31 = 36.
     */
    public static final class Null extends Data {
        public Null() {
            super(TYPE_NULL);
        }

        public final java.lang.String toString(java.lang.String indent) {
            return "[null]";
        }

        /**
         * Writes nothing, so its tagged form is just {"type":5}; createFromJSON has no case for 5
         * and builds a Null through its default branch.
         */
        protected final void putInJSON(JSONObject json) throws JSONException {
        }
    }

    public static final class Sequence extends Data {
        /**
         * Keeps insertion order and allows duplicates.
         */
        private final List<Data> values = new ArrayList();

        public Sequence() {
            this(null);
        }

        /**
         * Copies the list's references, not the Data values; null gives an empty sequence.
         */
        public Sequence(List<Data> values) {
            super(TYPE_SEQ);
            if (values != null) {
                this.values.addAll(values);
            }
        }

        public final void add(Data val) {
            this.values.add(val);
        }

        public final void add(java.lang.String val) {
            this.values.add(new String(val));
        }

        public final void add(int val) {
            this.values.add(new Integer(val));
        }

        public final void add(byte[] bytes) {
            this.values.add(new Bytes(bytes));
        }

        public final List<Data> getValues() {
            // Returns the live backing list, so callers can add or remove values without the typed
            // add methods.
            return this.values;
        }

        public final Data get(int index) {
            return this.values.get(index);
        }

        public final Bytes getBytes(int index) {
            // Unlike Dictionary, an out-of-range index throws IndexOutOfBoundsException from the
            // list; only a tag mismatch gives null.
            Data val = this.values.get(index);
            if (val.type == TYPE_BYTES) {
                return (Bytes) val;
            }
            return null;
        }

        public final Integer getInt(int index) {
            Data val = this.values.get(index);
            if (val.type == TYPE_INT) {
                return (Integer) val;
            }
            return null;
        }

        public final Boolean getBoolean(int index) {
            Data val = this.values.get(index);
            if (val.type == TYPE_BOOLEAN) {
                return (Boolean) val;
            }
            return null;
        }

        public final Double getDouble(int index) {
            Data val = this.values.get(index);
            if (val.type == TYPE_DOUBLE) {
                return (Double) val;
            }
            return null;
        }

        public final String getString(int index) {
            Data val = this.values.get(index);
            if (val.type == TYPE_STRING) {
                return (String) val;
            }
            return null;
        }

        public final Sequence getSequence(int index) {
            Data val = this.values.get(index);
            if (val.type == TYPE_SEQ) {
                return (Sequence) val;
            }
            return null;
        }

        public final Dictionary getDictionary(int index) {
            Data val = this.values.get(index);
            if (val.type == TYPE_DICT) {
                return (Dictionary) val;
            }
            return null;
        }

        public final int size() {
            return this.values.size();
        }

        public final java.lang.String toString(java.lang.String indent) {
            StringBuilder sb = new StringBuilder();
            sb.append("[\n");
            java.lang.String subIndent = indent + "  ";
            for (Data dataEntry : this.values) {
                sb.append(subIndent);
                // Nested values go two spaces deeper, unlike Dictionary's four: for indent "" a
                // nested sequence's items start at four spaces and its bracket closes at two.
                sb.append(dataEntry.toString(subIndent));
                sb.append(",\n");
            }
            sb.append(indent);
            sb.append("]");
            return sb.toString();
        }

        public final int hashCode() {
            // List hashing and equality go element by element in order, so the same values in a
            // different order make a different sequence.
            return (super.hashCode() * 31) + (this.values == null ? 0 : this.values.hashCode());
        }

        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!super.equals(other) || getClass() != other.getClass()) {
                return false;
            }
            Sequence otherSeq = (Sequence) other;
            if (this.values == null) {
                if (otherSeq.values != null) {
                    return false;
                }
            } else if (!this.values.equals(otherSeq.values)) {
                return false;
            }
            return true;
        }

        /**
         * Plain, untagged form, as in Dictionary.putInJSON(json, false): Bytes and unrecognised
         * tags are skipped, so the array can be shorter than the sequence and later indexes shift.
         */
        public final void putInJSONArray(JSONArray array) throws JSONException {
            for (Data x : this.values) {
                switch (x.getType()) {
                    case TYPE_ASCII /*22*/:
                    case TYPE_STRING /*193*/:
                        array.put(x.toString());
                        break;
                    case TYPE_NULL /*5*/:
                        array.put(null);
                        break;
                    case TYPE_DOUBLE /*6*/:
                        array.put(((Double) x).getValue());
                        break;
                    case TYPE_BOOLEAN /*7*/:
                        array.put(((Boolean) x).getValue());
                        break;
                    case TYPE_SEQ /*16*/:
                        JSONArray subSeq = new JSONArray();
                        ((Sequence) x).putInJSONArray(subSeq);
                        array.put(subSeq);
                        break;
                    case TYPE_INT /*192*/:
                        array.put(((Integer) x).getValue());
                        break;
                    case TYPE_DICT /*224*/:
                        JSONObject subDict = new JSONObject();
                        ((Dictionary) x).putInJSON(subDict, false);
                        array.put(subDict);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Tagged form: each element carries its own type object, which createFromJSON reads back.
         */
        protected final void putInJSON(JSONObject json) throws JSONException {
            JSONArray array = new JSONArray();
            for (Data val : this.values) {
                array.put(val.toJSON());
            }
            json.put("value", array);
        }

        public static Sequence createFromJSON(JSONObject json) throws JSONException {
            Preconditions.checkNotNull("o", json);
            JSONArray o = json.getJSONArray("value");
            // Each element must be a JSON object, else getJSONObject throws JSONException.
            List<Data> seq = new ArrayList(o.length());
            for (int i = 0; i < o.length(); i++) {
                seq.add(Data.createFromJSON(o.getJSONObject(i)));
            }
            return new Sequence(seq);
        }
    }

    public static final class String extends Data {
        /**
         * Public and non-final, so it can be set to null after construction; equals and hashCode
         * allow for that case.
         */
        public java.lang.String value;

        public String(java.lang.String value) {
            super(TYPE_STRING);
            Preconditions.checkNotNull("value", value);
            this.value = value;
        }

        public final java.lang.String toString(java.lang.String indent) {
            return this.value;
        }

        public final int hashCode() {
            return (super.hashCode() * 31) + (this.value == null ? 0 : this.value.hashCode());
        }

        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!super.equals(other) || getClass() != other.getClass()) {
                return false;
            }
            String otherString = (String) other;
            if (this.value == null) {
                if (otherString.value != null) {
                    return false;
                }
            } else if (!this.value.equals(otherString.value)) {
                return false;
            }
            return true;
        }

        protected final void putInJSON(JSONObject json) throws JSONException {
            json.put("value", this.value);
        }

        public static String createFromJSON(JSONObject json) throws JSONException {
            Preconditions.checkNotNull("o", json);
            // A missing "value" key throws JSONException.
            return new String(json.getString("value"));
        }
    }

    /**
     * Subclasses write their payload under the "value" key; toJSON adds the "type" key afterwards.
     */
    protected abstract void putInJSON(JSONObject json) throws JSONException;

    /**
     * Package-private, so only classes in this package, such as the nested subclasses, can create
     * Data values and choose the tag.
     */
    Data(short type) {
        this.type = type;
    }

    public final short getType() {
        return this.type;
    }

    public final java.lang.String toString() {
        // Final, so every subclass prints through its indent-aware toString, starting from an
        // empty indent.
        return toString("");
    }

    protected abstract java.lang.String toString(java.lang.String indent);

    public int hashCode() {
        // Subclasses multiply this by 31 and add their value's hash.
        return this.type + 31;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Compares exact classes, so an instance of one subclass never equals an instance of
        // another.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        if (this.type != ((Data) other).type) {
            return false;
        }
        return true;
    }

    /**
     * Builds the tagged form: the subclass's payload under "value" plus the tag under "type".
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            putInJSON(json);
            json.put("type", (int) this.type);
        } catch (JSONException e) {
            // Failures are logged, not thrown, so the caller may get an object missing its "value"
            // or "type" key.
            Logger.error(this, "Error adding to JSON", e);
        }
        return json;
    }

    /**
     * Reverses toJSON by dispatching on "type"; a missing "type" key throws JSONException.
     */
    public static Data createFromJSON(JSONObject json) throws JSONException {
        Data data;
        Preconditions.checkNotNull("json", json);
        switch (json.getInt("type")) {
            case TYPE_ASCII /*22*/:
            case TYPE_STRING /*193*/:
                data = String.createFromJSON(json);
                break;
            case TYPE_DICT /*224*/:
                data = Dictionary.createFromJSON(json);
                break;
            case TYPE_INT /*192*/:
                data = Integer.createFromJSON(json);
                break;
            case TYPE_BYTES /*4*/:
                data = Bytes.createFromJSON(json);
                break;
            case TYPE_SEQ /*16*/:
                data = Sequence.createFromJSON(json);
                break;
            case TYPE_DOUBLE /*6*/:
                data = Double.createFromJSON(json);
                break;
            case TYPE_BOOLEAN /*7*/:
                data = Boolean.createFromJSON(json);
                break;
            // Tag 5 and any unrecognised tag land here and become Null, so unknown input is not
            // rejected.
            default:
                data = new Null();
                break;
        }
        return data;
    }
}
