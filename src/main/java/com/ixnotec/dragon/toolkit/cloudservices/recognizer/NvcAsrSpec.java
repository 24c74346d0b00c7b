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
 * ASR configuration that can be used for performing grammar recognitions with a grammar
 * that consists of entries from these sources:
 * <ul>
 * <li>a predefined static grammar;</li>
 * <li>a list of contacts;</li>
 * <li>lists of custom words;</li>
 * <li>lists of structured content.</li>
 * </ul>
 * 
 * <strong>IMPORTANT:</strong> a {@link WordList} must be attached to every list ID
 * <strong>before</strong> the recognition is started.
 * <br>
 * Otherwise no request parameters are created and the recognition fails.
 */
public class NvcAsrSpec extends AsrSpec {
    public static final String GRAMMAR_CONTACTS = "contacts";
    public static final String GRAMMAR_CUSTOM_WORDS = "custom_words";
    public static final String GRAMMAR_STRUCTURED = "structured_content";

    // FINAL STATE
    private final String grammarId;
    private final String language;

    // NON-FINAL STATE
    private String contactListId;
    /**
     * Keyed by list ID and shared by contact, custom word and structured content entries, so an ID
     * has at most one type. HashMap iteration order carries into grammar_list, checksum_list and
     * the JSON grammarList.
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
    public NvcAsrSpec(String grammarId, String language) {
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

        NvcAsrSpec other = (NvcAsrSpec) obj;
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
     * An unknown ID gives the text "Invalid grammar ID" rather than null.
     */
    @Override
    public String getGrammarType(String id) {
        String ret = "";
        GrammarEntry ge = grammars.get(id);
        if (ge != null) {
            ret = ge.type;
        }
        else {
            ret = "Invalid grammar ID";
        }
        return ret;
    }

    /**
     * Only structured content entries have a category. Contact and custom word entries give null,
     * and an unknown ID gives the text "Invalid grammar ID".
     */
    @Override
    public String getGrammarCategory(String id) {
        String ret = "";
        GrammarEntry ge = grammars.get(id);
        if (ge != null) {
            ret = ge.category;
        }
        else {
            ret = "Invalid grammar ID";
        }
        return ret;
    }

    /**
     * Sets the ID of the word list that contains the contacts to be used for matching ASR results.
     * <br>
     * By default, no list is assumed to be used. Only the first ID that is set is kept.
     * 
     * @param contactListId
     *            ID of the word list containing the contact data.
     */
    @Override
    public void setContactListId(String contactListId) {
        Preconditions.checkString("contactListId", contactListId);

        // Later calls are ignored without an error, but the argument is still checked first.
        if (this.contactListId == null) {
            this.contactListId = contactListId;
            grammars.put(this.contactListId, new GrammarEntry(GRAMMAR_CONTACTS, null));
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
     * @param wordListIds
     *            The IDs of the word lists to add; must not be <code>null</code> or empty.
     */
    @Override
    public void addRequiredCustomWordListIds(Set<String> wordListIds) {
        Preconditions.checkNotNull("wordListIds", wordListIds);
        Preconditions.checkArgument("wordListIds", "not empty", !wordListIds.isEmpty());

        for (String id : wordListIds) {
            // put replaces any entry already under this ID, including the contact entry or one
            // with a word list attached. Attach word lists only after all IDs have been added.
            grammars.put(id, new GrammarEntry(GRAMMAR_CUSTOM_WORDS, null));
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
        Set<String> result = new HashSet<String>();
        String type;
        String categoryId;
        Map.Entry<String, GrammarEntry> e;

        for (Map.Entry<String, GrammarEntry> tmp : grammars.entrySet()) {
            e = tmp;
            type = e.getValue().type;
            if (type.equals(GRAMMAR_CUSTOM_WORDS)) {
                categoryId = e.getKey();
                result.add(categoryId);
            }
        }
        return result;
    }

    /**
     * Adds a word list of entries that belong to a structured content category
     * that should be used for recognition.
     * 
     * @param id
     *            The ID of the word list.
     * @param structuredContentCategory
     *            The structured content category of the entries.
     */
    @Override
    public void addStructuredContent(String id, String structuredContentCategory) {
        Preconditions.checkNotNull("id", id);
        Preconditions.checkNotNull("category", structuredContentCategory);

        // put replaces any entry already under this ID, together with its attached word list. Only
        // null checks run here; the ID is checked again when the request is built.
        grammars.put(id, new GrammarEntry(GRAMMAR_STRUCTURED, structuredContentCategory));
    }

    /**
     * Returns the IDs of all the word lists that are associated with structured
     * content so that they can be used for recognition.
     * 
     * @return A set containing the IDs of all the lists that were previously added with
     *         {@link #addStructuredContent(String, String)}. If this method is called before any list has been added, an
     *         empty set is returned.
     */
    @Override
    public Set<String> getStructuredContentIds() {
        // A new set on each call, so changing it does not change the spec.
        Set<String> result = new HashSet<String>();
        String type;
        String categoryId;
        Map.Entry<String, GrammarEntry> e;

        for (Map.Entry<String, GrammarEntry> tmp : grammars.entrySet()) {
            e = tmp;
            type = e.getValue().type;
            if (type.equals(GRAMMAR_STRUCTURED)) {
                categoryId = e.getKey();
                result.add(categoryId);
            }
        }
        return result;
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

    /**
     * The dictionary is kept by reference, and createRecogSpec writes into it, so the caller's
     * object gains those keys. A null here makes createRecogSpec start from a new dictionary.
     */
    @Override
    public void attachSettings(Data.Dictionary structuredSettings) {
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
     * Writes only the language and dictation type into settings, replacing caller values under
     * those keys. Because settings takes part in equals and hashCode, this call changes both.
     */
    @Override
    public RecogSpec createRecogSpec() {
        if (settings == null) {
            settings = new Data.Dictionary();
        }
        settings.put("dictation_language", language);
        settings.put("dictation_type", dictationType);

        // The anonymous subclass reads contactListId, grammars and dictationType when
        // getDelayedParams runs, not now. Word lists attached after this call but before that one
        // are still used.
        return new RecogSpec("NVC_ASR_CMD", settings, "AUDIO_INFO") {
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
                // checksumList becomes checksum_list. Unlike grammar_list, it is filled whether or not
                // the mode is oneshot, with one entry per list carrying the checksum its WordList
                // reports as accepted.
                Data.Sequence checksumList = new Data.Sequence();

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
                        datum.put("type", NvcAsrSpec.GRAMMAR_CONTACTS);

                        list.add(datum);
                    }

                    Data.Dictionary datum = new Data.Dictionary();
                    datum.put("id", contactListId);
                    datum.put("type", NvcAsrSpec.GRAMMAR_CONTACTS);
                    // Concatenating with "" stores the checksum as a string.
                    datum.put("checksum", "" + wordList.getAcceptedChecksum());

                    checksumList.add(datum);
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
                    String category = en.category;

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
                        // Only structured content entries have a category, so other entries carry
                        // no such key.
                        if (category != null) {
                            datum.put("structured_content_category", category);
                        }
                        list.add(datum);
                    }
                    Data.Dictionary datum = new Data.Dictionary();
                    datum.put("id", id);
                    datum.put("type", en.type);
                    if (category != null) {
                        datum.put("structured_content_category", category);
                    }
                    datum.put("checksum", "" + wordList.getAcceptedChecksum());

                    checksumList.add(datum);
                }

                // Example: oneshot with grammarId "g" and one structured list "s" in category "k"
                // gives grammar_list [{id: "g", type: "predefined_static_grammars"}].
                // checksum_list still holds {id: "s", type: "structured_content",
                // structured_content_category: "k", checksum: ...}.
                if (offline) {
                    Data.Dictionary datum = new Data.Dictionary();
                    datum.put("id", grammarId);
                    datum.put("type", "predefined_static_grammars");
                    list.add(datum);
                }

                if (list.size() > 0) {
                    requestInfo.put("grammar_list", list);
                }
                // checksum_list is left out when there are no lists at all.
                if (checksumList.size() > 0) {
                    requestInfo.put("checksum_list", checksumList);
                }

                DictionaryParam reqInfoParam = new DictionaryParam("REQUEST_INFO", requestInfo);
                return new SingletonList<DataParam>(reqInfoParam);
            }
        };
    }

    /**
     * Attached word lists and settings are not written. Each ID keeps only its type and category,
     * so a spec rebuilt by createFromJSON needs its word lists attached again.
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
    public static NvcAsrSpec createFromJSON(JSONObject data) throws JSONException {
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
                final String category;
                // isNull covers both a missing key and a JSON null, so contact and custom word
                // entries come back with a null category.
                if (info.isNull("category")) {
                    category = null;
                }
                else {
                    category = info.getString("category");
                }
                GrammarEntry e = new GrammarEntry(type, category);
                customTypes.put(id, e);
            }
        }

        NvcAsrSpec result = new NvcAsrSpec(grammarId, language);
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
     * Per-ID record. The type and category are fixed at creation, while the word list is attached
     * later and kept out of toJSON, equals and hashCode.
     */
    private static final class GrammarEntry implements JsonSerializable {
        public final String type;
        public final String category;
        public WordList wordList;

        public GrammarEntry(String _type, String _category) {
            type = _type;
            category = _category;
        }

        @Override
        public final JSONObject toJSON() {
            JsonMap data = new JsonMap();
            data.tryPut("type", type);
            data.tryPut("category", category);
            return data;
        }

        @Override
        public final int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((category == null) ? 0 : category.hashCode());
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
            if (category == null) {
                if (other.category != null) {
                    return false;
                }
            }
            else if (!category.equals(other.category)) {
                return false;
            }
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
