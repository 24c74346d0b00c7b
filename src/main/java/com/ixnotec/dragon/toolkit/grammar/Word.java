/*
 * Holds one vocabulary entry in one of two shapes, never both: a surface form with an optional
 * spoken form, or a custom Dictionary, each tagged with a user id. Text fields pass through
 * trimField, which caps their length. The merging constructor stores the extra dictionary under
 * additional_info only when its JSON text is at most 2000 characters. toJSON and createFromJSON
 * handle the JSON form, while writeFields and the package-private stream constructor handle the
 * binary form, where a leading boolean selects the shape. Each of these pairs must keep its keys
 * or field order in step.
 */
package com.ixnotec.dragon.toolkit.grammar;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.core.data.Data.Dictionary;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Word is a word or phrase with an optional spoken form, or alternatively an application-specific custom form
 * ({@link #getCustomForm()}) given as a Dictionary, together with a user id.
 */
public class Word implements JSONCompliant, Serializable {
    private final String _surfaceForm;  // the word or phrase to add
    private final String _spokenForm;   // how the word gets spoken
    private final Dictionary _customForm; // the custom Dictionary associated with the word
    /**
     * Set to -1 by every constructor that takes no user id.
     */
    private final int _userId;

    public Word(String surfaceForm) {
        this(-1, surfaceForm, null);
    }

    public Word(String surfaceForm, String spokenForm) {
        this(-1, surfaceForm, spokenForm);
    }

    public Word(int userId, String surfaceForm, String spokenForm) {
        Checker.checkArgForNull("surfaceForm", surfaceForm);

        // Trimmed here so that equals, hashCode and both serializations all see the capped text.
        _surfaceForm = trimField(surfaceForm);
        _spokenForm = trimField(spokenForm);
        _customForm = null;
        _userId = userId;
    }

    public Word(Dictionary main, Dictionary additional) {
        Checker.checkArgForNull("main", main);
        _surfaceForm = null;
        _spokenForm = null;
        // main must be non-null but additional may be null, in which case the custom form holds
        // only main's entries.
        _customForm = mergeDictionaries(main, additional);
        _userId = -1;
    }

    public Word(int user_id, Dictionary dct) {
        _surfaceForm = null;
        _spokenForm = null;
        // Stores dct as given, with no null check and no merging; createFromJSON builds custom
        // words through this constructor.
        _customForm = dct;
        _userId = user_id;
    }

    Word(ObjectInputStream in) throws IOException {
        // Reads exactly what writeFields writes, in the same order: the custom-form flag, the user
        // id, then either the dictionary object or the surface text followed by a presence flag
        // and the optional spoken text.
        boolean hasCustomForm = in.readBoolean();
        _userId = in.readInt();
        if (hasCustomForm) {
            _surfaceForm = null;
            _spokenForm = null;
            try {
                _customForm = (Dictionary) in.readObject();
            }
            catch (ClassNotFoundException e) {
                // A missing class for the stored dictionary is reported as IOException, so callers
                // handle one exception type.
                throw new IOException();
            }
        }
        else {
            _surfaceForm = trimField(in.readUTF());
            if (in.readBoolean()) {
                _spokenForm = trimField(in.readUTF());
            }
            else {
                _spokenForm = null;
            }
            _customForm = null;
        }
    }

    public String getSurfaceForm() {
        return _surfaceForm;
    }

    public String getSpokenForm() {
        return _spokenForm;
    }

    public Dictionary getCustomForm() {
        return _customForm;
    }

    public String getCustomFormDigest() {
        // Returns the dictionary's toString text, or an empty string when there is no custom form.
        String strWithoutAdditionalInfo = "";
        if (_customForm != null) {
            strWithoutAdditionalInfo = _customForm.toString();
        }
        return strWithoutAdditionalInfo;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Word other = (Word) obj;
        // Compares all four fields, with null matching only null; the getClass test keeps subclass
        // instances unequal.
        if (_customForm == null) {
            if (other._customForm != null)
                return false;
        }
        else if (!_customForm.equals(other._customForm))
            return false;
        if (_spokenForm == null) {
            if (other._spokenForm != null)
                return false;
        }
        else if (!_spokenForm.equals(other._spokenForm))
            return false;
        if (_surfaceForm == null) {
            if (other._surfaceForm != null)
                return false;
        }
        else if (!_surfaceForm.equals(other._surfaceForm))
            return false;
        if (_userId != other._userId)
            return false;
        return true;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        // Uses the same four fields as equals. For example, surface "a" (hash 97) with user id -1
        // gives 31, then 961, then 29888, and finally 31*29888 - 1 = 926527.
        int result = 31 + (_customForm == null ? 0 : _customForm.hashCode());
        result = prime * result + (_spokenForm == null ? 0 : _spokenForm.hashCode());
        result = prime * result + (_surfaceForm == null ? 0 : _surfaceForm.hashCode());
        return prime * result + _userId;
    }

    @Override
    public final String toString() {
        return new StringBuilder().append("Word [").append("_surfaceForm=").append(_surfaceForm).append(", _spokenForm=")
                .append(_spokenForm).append(", _customForm=").append(_customForm).append(", _userid=").append(_userId)
                .append("]").toString();
    }

    @Override
    public JSONObject toJSON() {
        CompliantJSONObject json = new CompliantJSONObject();
        json.tryPut("customform", Boolean.valueOf(this._customForm != null));
        json.tryPut("userid", Integer.valueOf(this._userId));
        if (this._customForm != null) {
            json.tryPut("customform", this._customForm.toJSON());
        }
        else {
            json.tryPut("surface", this._surfaceForm);
            // The spoken form may be null here; createFromJSON reads spoken with a null default,
            // so an absent key comes back as a null spoken form.
            json.tryPut("spoken", this._spokenForm);
        }
        return json;

    }

    /*
     * Reconstruct a Word object from a JSONObject passed in. It must contain all the required keys.
     *
     * @exception JSONException if any required key cannot be found, or if conversion failed
     */
    public static Word createFromJSON(JSONObject obj) throws JSONException {
        // "customform" holds false, or the dictionary itself when the word has a custom form.
        JSONObject customform = obj.optJSONObject("customform");
        // userid is required, and getInt throws JSONException when it is absent; the text branch
        // likewise requires surface through getString.
        int userid = obj.getInt("userid");
        if (customform != null) {
            return new Word(userid, Dictionary.createFromJSON(customform));
        }
        return new Word(userid, obj.getString("surface"), obj.optString("spoken", null));
    }

    final void writeFields(ObjectOutputStream out) throws IOException {
        // This write order is the binary format that the stream constructor reads back, so any
        // change must be mirrored there.
        out.writeBoolean(_customForm != null);
        out.writeInt(_userId);
        if (_customForm != null) {
            out.writeObject(_customForm);
        }
        else {
            out.writeUTF(_surfaceForm);
            out.writeBoolean(_spokenForm != null);
            if (_spokenForm != null) {
                out.writeUTF(_spokenForm);
            }
        }
    }

    private static String trimField(String field) {
        String result = null;
        if (field != null) {
            // Fields longer than 400 characters are cut, and the full original text is logged as a
            // warning first.
            result = new String(field);
            final int maxFieldLength = 400;
            if (result.length() > maxFieldLength) {
                Logger.warn(Word.class, "Trimming current field because it is too long: " + result);
                result = result.substring(0, maxFieldLength - 1);
            }
        }
        return result;
    }

    private static Dictionary mergeDictionaries(Dictionary main, Dictionary additional) {
        // Builds a fresh dictionary from main's entries, so main itself never receives the
        // additional_info key.
        Dictionary result = new Dictionary();
        if (main != null) {
            for (Map.Entry<String, Data> e : main.getEntries()) {
                result.put(e.getKey(), e.getValue());
            }
        }
        if (additional != null) {
            // The size test uses the additional dictionary's JSON text. Past 2000 characters the
            // whole dictionary is dropped with a warning rather than shortened, so 2001 characters
            // of JSON means no additional_info key at all.
            final int maxAdditionalInfoLength = 2000;
            String str = additional.toJSON().toString();
            boolean isTooLong = str != null && str.length() > maxAdditionalInfoLength;
            if (isTooLong) {
                Logger.warn(Word.class, "Trimming current \"additional_info\" because it is too long.");
            }
            if (!isTooLong) {
                result.put("additional_info", additional);
            }
        }
        return result;
    }

    public int getUserId() {
        return _userId;
    }

}
