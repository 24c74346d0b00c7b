package com.ixnotec.dragon.toolkit.cloudservices.recognizer;

import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.cloudservices.DictionaryParam;
import com.ixnotec.dragon.toolkit.grammar.WordList;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.platform.JsonSerializable;
import com.ixnotec.dragon.toolkit.oem.platform.json.JsonMap;
import com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions;
import com.ixnotec.dragon.toolkit.oem.impl.Logger;
import com.ixnotec.dragon.toolkit.util.internal.SingletonList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ASR configuration that can be used for performing grammar recognitions with a grammar coming from one or more of the
 * following sources:
 * <ul>
 * <li>a predefined static grammar;</li>
 * <li>a list of contacts;</li>
 * <li>a list of custom words.</li>
 * </ul>
 * 
 * <strong>IMPORTANT:</strong> a {@link WordList} must be attached to every contact or custom word list ID
 * <strong>before</strong> the recognition is started.
 * <br>
 * Otherwise no request parameters are created and the recognition fails.
 */
public class NcsAsrSpec extends AsrSpec {
    public static final String GRAMMAR_CONTACTS = "contacts";
    public static final String GRAMMAR_CUSTOM_WORDS = "custom_words";
    public static final String GRAMMAR_STRUCTURED = "structured_content";

    // FINAL STATE
    private final String grammarId;
    private final String language;

    // NON-FINAL STATE
    private String contactListId;
    /**
     * Keyed by list ID and shared by the contact entry and the custom word entries, so an ID has
     * at most one type. HashMap iteration order carries into grammar_list and into the JSON
     * grammarList.
     */
    private HashMap<String, GrammarEntry> grammars;
    private String dictationType;
    private Data.Dictionary settings;

    /**
     * Creates a new instance of this class.
     * 
     * @param grammarId
     *            ID of the static grammar to be used.
     * @param language
     *            ID of the language to be used for recognition.
     */
    public NcsAsrSpec(String grammarId, String language) {
        this.grammarId = grammarId;
        this.language = language;

        grammars = new HashMap<String, GrammarEntry>();
        contactListId = null;
    }

    /**
     * Attached word lists do not count, since GrammarEntry leaves them out of its own hashCode.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((contactListId == null) ? 0 : contactListId.hashCode());
        result = prime * result + ((dictationType == null) ? 0 : dictationType.hashCode());
        result = prime * result + ((grammarId == null) ? 0 : grammarId.hashCode());
        result = prime * result + ((grammars == null) ? 0 : grammars.hashCode());
        result = prime * result + ((language == null) ? 0 : language.hashCode());
        result = prime * result + ((settings == null) ? 0 : settings.hashCode());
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

        NcsAsrSpec other = (NcsAsrSpec) obj;
        if (contactListId == null) {
            if (other.contactListId != null) {
                return false;
            }
        }
        else if (!contactListId.equals(other.contactListId)) {
            return false;
        }

        if (dictationType == null) {
            if (other.dictationType != null) {
                return false;
            }
        }
        else if (!dictationType.equals(other.dictationType)) {
            return false;
        }

        if (grammarId == null) {
            if (other.grammarId != null) {
                return false;
            }
        }
        else if (!grammarId.equals(other.grammarId)) {
            return false;
        }

        if (grammars == null) {
            if (other.grammars != null) {
                return false;
            }
        }
        else if (!grammars.equals(other.grammars)) {
            return false;
        }

        if (language == null) {
            if (other.language != null) {
                return false;
            }
        }
        else if (!language.equals(other.language)) {
            return false;
        }

        if (settings == null) {
            if (other.settings != null) {
                return false;
            }
        }
        else if (!settings.equals(other.settings)) {
            return false;
        }

        return true;
    }

    /**
     * Takes a list ID. An unknown ID gives the text "Invalid grammar ID" rather than null.
     */
    @Override
    public String getGrammarType(String category) {
        String ret = "";
        GrammarEntry e = grammars.get(category);
        if (e != null) {
            ret = e.type;
        }
        else {
            ret = "Invalid grammar ID";
        }
        return ret;
    }

    @Override
    public String getGrammarCategory(String id) {
        return null;
    }

    /**
     * Sets the ID of the word list that contains the contacts to be used for matching ASR results.
     * <br>
     * By default, no list is assumed to be used. Only the first ID that is set is kept.
     * 
     * @param id
     *            ID of the word list containing the contact data.
     */
    @Override
    public void setContactListId(String id) {
        Preconditions.checkString("contactListId", id);

        // Later calls are ignored without an error, but the argument is still checked first.
        if (contactListId == null) {
            contactListId = id;
            // Because the contact list also lives in grammars, the list loop in getDelayedParams
            // visits it and requires its word list.
            grammars.put(contactListId, new GrammarEntry(GRAMMAR_CONTACTS));
        }
    }

    /**
     * Returns the ID of the word list to be used for contact matching.
     * 
     * @return The list ID if the remote word list is to be used, or <code>null</code> otherwise.
     */
    @Override
    public String getContactListId() {
        return contactListId;
    }

    /**
     * Adds one or more word lists to use for recognition.
     * 
     * @param ids
     *            The IDs of the word lists to add; must not be <code>null</code> or empty.
     */
    @Override
    public void addRequiredCustomWordListIds(Set<String> ids) {
        Preconditions.checkNotNull("wordListIds", ids);
        Preconditions.checkArgument("wordListIds", "not empty", !ids.isEmpty());

        for (String id : ids) {
            // put replaces any entry already under this ID, including the contact entry or one
            // with a word list attached. Attach word lists only after all IDs have been added.
            grammars.put(id, new GrammarEntry(GRAMMAR_CUSTOM_WORDS));
        }
    }

    /**
     * Returns the IDs of all the word lists to be used for recognition.
     * 
     * @return A set containing the IDs of all the lists that were previously added with
     *         {@link #addRequiredCustomWordListIds(Set)}. If this method is called before any list has been added, an empty
     *         set is returned.
     */
    @Override
    public Set<String> getRequiredCustomWordListIds() {
        // A new set on each call, so changing it does not change the spec.
        Set<String> result = new HashSet<String>();
        String type;
        String categoryId;
        Map.Entry<String, GrammarEntry> e;

        for (Map.Entry<String, GrammarEntry> tmp : grammars.entrySet()) {
            e = tmp;
            type = e.getValue().type;
            // The contact entry has type contacts and so is not included.
            if (type.equals(GRAMMAR_CUSTOM_WORDS)) {
                categoryId = e.getKey();
                result.add(categoryId);
            }
        }
        return result;
    }

    /**
     * Not supported; does nothing.
     */
    @Override
    public void addStructuredContent(String id, String structuredContentCategory) {}

    /**
     * Not supported; always returns <code>null</code>.
     */
    @Override
    public Set<String> getStructuredContentIds() {
        return null;
    }

    /**
     * Attaches a {@link WordList} to the list with the given ID.
     * <br>
     * The ID needs to already have been added, e.g. with {@link #addRequiredCustomWordListIds(Set)}.
     * 
     * @param wordList
     *            The content of the list.
     * @param id
     *            The ID of the list.
     * @return <code>true</code> if the ID is known and the word list was attached, <code>false</code> otherwise.
     */
    @Override
    public boolean attachWordList(WordList wordList, String id) {
        Preconditions.checkNotNull("wordList", wordList);
        Preconditions.checkString("id", id);

        boolean ret = false;
        GrammarEntry e = grammars.get(id);
        if (e != null) {
            // Replaces any word list attached earlier. An unknown ID is not added; the call only
            // returns false.
            e.wordList = wordList;
            ret = true;
        }
        return ret;
    }

    @Override
    public void attachSettings(Data.Dictionary structuredSettings) {
        // The dictionary is kept by reference, and createRecogSpec writes its own keys into it, so
        // the caller's object gains those keys. A null here makes createRecogSpec start from a new
        // dictionary.
        settings = structuredSettings;
    }

    /**
     * Sets the type of dictation that should be performed.
     * <p>
     * With <code>oneshot</code>, the predefined static grammar is requested instead of the contact and word lists.
     * 
     * @param type
     *            The dictation type to be used.
     */
    @Override
    public void setDictationType(String type) {
        dictationType = type;
    }

    /**
     * Writes four fixed keys into settings on every call, replacing any values the caller stored
     * under them. Because settings takes part in equals and hashCode, this call changes both.
     */
    @Override
    public RecogSpec createRecogSpec() {
        if (settings == null) {
            settings = new Data.Dictionary();
        }
        settings.put("dictation_language", language);
        settings.put("dictation_type", dictationType);
        settings.put("audio_source", "SpeakerAndMicrophone");
        settings.put("organization_id", "Nuance");

        // The anonymous subclass reads contactListId, grammars and dictationType when
        // getDelayedParams runs, not now. Word lists attached after this call but before that one
        // are still used.
        return new RecogSpec("NCS_ASR_CMD", settings, "AUDIO_INFO") {
            @Override
            public final List<DataParam> getDelayedParams() {
                // dictationType must be non-null by the time this runs. The match ignores case, so
                // "OneShot" also counts.
                final boolean offline = dictationType.equalsIgnoreCase("oneshot");

                // Now create the request_info part with the list of associated structured types
                Data.Dictionary requestInfo = new Data.Dictionary();
                requestInfo.put("start", 0);
                requestInfo.put("end", 0);
                requestInfo.put("text", "");
                Data.Sequence list = new Data.Sequence();

                // Add contact list, if one is set.
                if (contactListId != null) {
                    Preconditions.checkString("id", contactListId);
                    GrammarEntry ge = grammars.get(contactListId);
                    WordList wordList = ge == null ? null : ge.wordList;
                    // Returning null instead of a parameter list means no request info is built.
                    // This check comes before the offline test, so a word list is required even
                    // for oneshot.
                    if (wordList == null) {
                        Logger.e(this, "Missing required contact list: " + contactListId);
                        return null;
                    }

                    if (!offline) {
                        Data.Dictionary datum = new Data.Dictionary();
                        datum.put("id", contactListId);
                        datum.put("type", NcsAsrSpec.GRAMMAR_CONTACTS);
                        list.add(datum);
                    }
                }

                // Add the custom word lists, if there are some.
                Map.Entry<String, GrammarEntry> e;
                // Visits every entry in grammars but the contact entry, listed above, in HashMap
                // order. It stops at the first entry with no word list attached.
                for (Iterator<Map.Entry<String, GrammarEntry>> it = grammars.entrySet().iterator(); it.hasNext();) {
                    e = it.next();
                    String id = e.getKey();
                    if (id.equals(contactListId)) {
                        continue;
                    }
                    GrammarEntry en = e.getValue();

                    Preconditions.checkString("id", id);
                    GrammarEntry ge = grammars.get(id);
                    WordList wordList = ge == null ? null : ge.wordList;
                    if (wordList == null) {
                        Logger.e(this, "Missing required custom word list: " + id);
                        return null;
                    }
                    if (!offline) {
                        Data.Dictionary datum = new Data.Dictionary();
                        datum.put("id", id);
                        datum.put("type", en.type);
                        list.add(datum);
                    }
                }

                // Example: oneshot with grammarId "g" gives grammar_list [{id: "g", type:
                // "predefined_static_grammars"}]. The lists were checked above but are not listed.
                if (offline) {
                    Data.Dictionary datum = new Data.Dictionary();
                    datum.put("id", grammarId);
                    datum.put("type", "predefined_static_grammars");
                    list.add(datum);
                }

                // With no entries, for example when not oneshot and no lists were added,
                // grammar_list is left out.
                if (list.size() > 0) {
                    requestInfo.put("grammar_list", list);
                }

                DictionaryParam reqInfoParam = new DictionaryParam("REQUEST_INFO", requestInfo);
                return new SingletonList<DataParam>(reqInfoParam);
            }
        };
    }

    /**
     * Attached word lists and settings are not written. Only each ID's type is stored, so a spec
     * rebuilt by createFromJSON needs its word lists attached again.
     */
    @Override
    public JSONObject toJSON() {
        JsonMap data = new JsonMap();

        // Store all the required stuff
        data.tryPut("grammarid", grammarId);
        data.tryPut("language", language);
        data.tryPut("dictationtype", dictationType);

        // Create the grammar list and add it
        if (!grammars.isEmpty()) {
            try {
                JSONArray arr = new JSONArray();
                for (Map.Entry<String, GrammarEntry> e : grammars.entrySet()) {
                    JSONObject tmp = new JsonMap();
                    tmp.put("id", e.getKey());
                    tmp.put("info", e.getValue().toJSON());
                    arr.put(tmp);
                }
                data.put("grammarList", arr);
            } catch (JSONException e) {
                // The grammar list is left out.
            }
        }

        if (contactListId != null) {
            data.tryPut("contactlistid", contactListId);
        }

        return data;
    }

    /**
     * grammarid, language and dictationtype are required, because getString throws JSONException
     * when one is missing.
     */
    public static NcsAsrSpec createFromJSON(JSONObject data) throws JSONException {
        String grammarId = data.getString("grammarid");
        String language = data.getString("language");
        String dictationType = data.getString("dictationtype");
        HashMap<String, GrammarEntry> customTypes = new HashMap<String, GrammarEntry>();

        // Grammar list recovery, if we have anything to recover
        if (!data.isNull("grammarList")) {
            String id;
            JSONArray grammarArray = data.getJSONArray("grammarList");
            for (int i = 0; i < grammarArray.length(); ++i) {
                JSONObject grammarData = grammarArray.getJSONObject(i);
                id = grammarData.getString("id");
                JSONObject info = grammarData.getJSONObject("info");
                String type = info.getString("type");
                GrammarEntry e = new GrammarEntry(type);
                customTypes.put(id, e);
            }
        }

        NcsAsrSpec result = new NcsAsrSpec(grammarId, language);
        result.setDictationType(dictationType);
        if (!customTypes.isEmpty()) {
            // The restored map replaces the empty one before setContactListId runs, so the contact
            // entry that call adds lands in the map that is kept.
            result.grammars = customTypes;
        }

        String id = "";
        // isNull is true for a missing key or a JSON null. An empty ID is skipped as well, which
        // leaves contactListId null.
        if (!data.isNull("contactlistid") && (id = data.getString("contactlistid")) != null && !id.equals("")) {
            result.setContactListId(id);
        }

        return result;
    }

    /**
     * Per-ID record. The type is fixed at creation, while the word list is attached later and kept
     * out of toJSON, equals and hashCode.
     */
    private static final class GrammarEntry implements JsonSerializable {
        public final String type;
        public WordList wordList;

        public GrammarEntry(String etype) {
            type = etype;
        }

        @Override
        public final JSONObject toJSON() {
            JsonMap data = new JsonMap();
            data.tryPut("type", type);
            return data;
        }

        @Override
        public final int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((type == null) ? 0 : type.hashCode());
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
            GrammarEntry other = (GrammarEntry) obj;
            if (type == null) {
                if (other.type != null) {
                    return false;
                }
            }
            else if (!type.equals(other.type)) {
                return false;
            }
            return true;
        }
    }

}
