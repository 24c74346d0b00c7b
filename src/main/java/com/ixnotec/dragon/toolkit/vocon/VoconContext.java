package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Define Context object, a list of expected slots during recognition
 */
public class VoconContext implements JSONCompliant {
    private final String id;
    private final int wakeupMode;
    private final List<String> slotIds;
    private final String wakeupPhrase;

    /**
     * Not part of equals, hashCode, copy or the JSON output.
     */
    private String name;
    private List<String> rules;
    private List<VoconTableQuery> tableQueries; // used in the fuzzy match recognition
    private Map<String, VoconContext> subContexts;
    private Map<VoconParam, Integer> params; // used to modify parameter before this context usage
    private boolean ready; // means it is ready to be used by a startRecognition
    private long lastUsed; //When was the context issued to recognizer last time.

    /**
     * Creates a context using the file with the given name.
     *
     * @param id The name of the context file to load by resource management.
     */
    public VoconContext(final String id) {
        // Defaults to no wakeup phrase and wakeupMode -1.
        this(id, null, -1);
    }

    /**
     * Creates a context using the file with the given name.
     *
     * @param id The name of the context file to load by resource management.
     * @param wakeupPhrase The wakeup phrase linked to that context.
     * @param wakeupMode The way the wakeup phrase can be used.
     *
     */
    public VoconContext(final String id, final String wakeupPhrase, final int wakeupMode) {
        // Only id is checked; wakeupPhrase may be null and wakeupMode is stored as given.
        Checker.checkArg("id", id);

        this.id = id;

        this.wakeupPhrase = wakeupPhrase;
        this.wakeupMode = wakeupMode;
        this.slotIds = new ArrayList<String>();
        this.rules = new ArrayList<String>();
        this.tableQueries = new ArrayList<VoconTableQuery>();
        this.params = new HashMap<VoconParam, Integer>();
        this.subContexts = new HashMap<String, VoconContext>();
    }

    @Override
    public final int hashCode() {
        final int prime = 31;

        int result = 1;
        result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
        // Folds the 64-bit lastUsed into 32 bits, as Long.hashCode does. Because lastUsed and the
        // lists are mutable, the hash changes when a context is used or edited, so a context must
        // not change while it is a key in a hashed collection.
        result = prime * result + (int) (this.lastUsed ^ (this.lastUsed >>> 32));
        result = prime * result + ((this.params == null) ? 0 : this.params.hashCode());
        result = prime * result + ((this.rules == null) ? 0 : this.rules.hashCode());
        result = prime * result + ((this.slotIds == null) ? 0 : this.slotIds.hashCode());
        result = prime * result + ((this.tableQueries == null) ? 0 : this.tableQueries.hashCode());
        result = prime * result + this.wakeupMode;
        result = prime * result + ((this.wakeupPhrase == null) ? 0 : this.wakeupPhrase.hashCode());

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

        // name, ready and subContexts are not compared, but lastUsed is, so two contexts that
        // differ only in when they were last used are unequal.
        VoconContext other = (VoconContext) obj;

        if (this.id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!this.id.equals(other.id)) {
            return false;
        }

        if (this.lastUsed != other.lastUsed) {
            return false;
        }

        if (this.params == null) {
            if (other.params != null) {
                return false;
            }
        } else if (!this.params.equals(other.params)) {
            return false;
        }

        if (this.rules == null) {
            if (other.rules != null) {
                return false;
            }
        } else if (!this.rules.equals(other.rules)) {
            return false;
        }

        if (this.slotIds == null) {
            if (other.slotIds != null) {
                return false;
            }
        } else if (!this.slotIds.equals(other.slotIds)) {
            return false;
        }

        if (this.tableQueries == null) {
            if (other.tableQueries != null) {
                return false;
            }
        } else if (!this.tableQueries.equals(other.tableQueries)) {
            return false;
        }

        if (this.wakeupMode != other.wakeupMode) {
            return false;
        }

        if (this.wakeupPhrase == null) {
            if (other.wakeupPhrase != null) {
                return false;
            }
        } else if (!this.wakeupPhrase.equals(other.wakeupPhrase)) {
            return false;
        }

        return true;
    }

    /**
     * Defines a context for recognition.
     *
     * @param id The name of the context file to load by resource management.
     * @param slotIds A list of word slots to recognize
     *
     * @return Context object defined by arguments
     */
    public static VoconContext createVoconContext(final String id, final List<String> slotIds) {
        Checker.checkStringArg("fileName", id);
        Checker.checkArrayArg("slotIds", new Object[]{slotIds});

        final VoconContext context = new VoconContext(id);
        // The elements are copied into the context's own list, so later changes to the caller's
        // list do not affect it; duplicates are kept here, unlike with addSlotId.
        context.slotIds.addAll(slotIds);

        return context;
    }

    /** Returns a copy of this context with the same id and slot ids */
    public VoconContext copy() {
        // Only id and slot ids carry over; wakeup phrase and mode, rules, params, table queries,
        // sub contexts, name, ready and lastUsed start at their defaults.
        final VoconContext context = new VoconContext(this.id);
        context.slotIds.addAll(this.slotIds);

        return context;
    }

    /**
     * Returns the sub contexts contained in the context.
     * To set the sub contexts, use {@link #addSubContext(VoconContext, String)} instead.
     */
    public Map<String, VoconContext> getSubContexts() {
        // Returns the live map, so changes made through it skip the checks in addSubContext.
        return subContexts;
    }

    /** Returns true if the context is added to the subContexts map, false otherwise. */
    public boolean addSubContext(final VoconContext context, final String out) {
        // Rejects null, the context itself and an out key already present, so an existing entry is
        // never replaced. Only the direct self-reference is rejected. A null out key is accepted
        // once, since HashMap allows it.
        if (context == null || (context == this) || subContexts.containsKey(out)) {
            return false;
        }
        subContexts.put(out, context);
        return true;
    }

    /** Returns true if all the sub contexts have been removed successfully. */
    public boolean clearSubContexts() {
        if (subContexts != null) {
            subContexts.clear();
            return true;
        }
        return false;
    }

    /** Returns word slots list visible on a given Context */
    public List<String> getSlotIds() {
        // Live list; edits made through it change this context and its equality.
        return slotIds;
    }

    /**
     * Add a slotId to this context, if the slotId isn't already in the list.
     *
     * @return true if added successfully, false otherwise.
     */
    public boolean addSlotId(final String slotId) {
        // Linear scan; a null slot id is accepted like any other value.
        if (!this.slotIds.contains(slotId)) {
            this.slotIds.add(slotId);
            return true;
        }
        return false;
    }

    /** Returns the id of that context */
    public String getId() {
        return id;
    }

    /** Returns the wakeup phrase linked to this context */
    public String getWakeupPhrase() {
        return wakeupPhrase;
    }

    /** Returns the wakeup mode */
    public int getWakeupMode() {
        return wakeupMode;
    }

    /**
     * Sets the rules of the context.
     *
     * @param rules a list of rules
     */
    public void setRules(final List<String> rules) {
        Checker.checkArg("rules", rules);

        // Keeps the caller's list itself rather than a copy, unlike setParams.
        this.rules = rules;
    }

    /**
     * Return the rules defined for the context.
     * <p/>
     * Default is empty list.
     */
    public List<String> getRules() {
        return rules;
    }

    /** @return Returns the name used by the VoconRecognizer to associate the context. */
    final String getName() {
        return name;
    }

    /** The name is used by the VoconRecognizer to associate the context. */
    final void setName(final String name) {
        this.name = name;
    }

    /**
     * This is an alternative to using a .zcf file.
     *
     * @param queries a list of table entries for on-the-fly fuzzy recognition
     */
    public void setTableQueries(final List<VoconTableQuery> queries) {
        Checker.checkArg("queries", queries);
        // Only contexts whose id ends in ".zcf" accept table queries.
        Checker.checkCondition("VoconContext", "fuzzy-match (.zcf) context", this.id.endsWith(".zcf"));

        // Keeps the caller's list itself rather than a copy.
        this.tableQueries = queries;
    }

    /**
     * Return the table queries defined for the context.
     * <p/>
     * Default is empty list.
     */
    public List<VoconTableQuery> getTableQueries() {
        return tableQueries;
    }

    /**
     * Set context-specific params.
     *
     * @param params The parameters to use for this context
     */
    public void setParams(final Map<VoconParam, Integer> params) {
        Checker.checkArg("params", params);

        // Entries are copied into the existing map, so a map obtained earlier from getParams stays
        // current. Passing getParams() itself clears it before the copy and leaves it empty.
        this.params.clear();
        this.params.putAll(params);
    }

    /** Return the params associated with the context. */
    public Map<VoconParam, Integer> getParams() {
        return params;
    }

    /**
     * Defines if the context is ready to be used by a startRecognition.
     *
     * @param ready true if the context is loaded and ready to be used
     */
    final void setReady(final boolean ready) {
        this.ready = ready;
    }

    /** Return true if the context should be ready to be used by a new recognition. */
    final boolean isReady() {
        return ready;
    }

    /** Defines when the context was last used. */
    final void setLastUsed(final long lastUsed) {
        this.lastUsed = lastUsed;
    }

    /** Return a long defining when it was used last. */
    final long getLastUsed() {
        return lastUsed;
    }

    @Override
    public JSONObject toJSON() {
        CompliantJSONObject json = new CompliantJSONObject();
        // Only id and slot ids are written, so createFromJSON yields a context with default wakeup
        // settings, rules, params and queries.
        json.putValue("id", this.id);
        json.putList("slotids", getSlotIds());
        return json;
    }

    public static VoconContext createFromJSON(JSONObject encodedContext) throws JSONException {
        String id = encodedContext.getString("id");
        JSONArray encodedSlotIds = encodedContext.getJSONArray("slotids");
        List<String> slotIds = new ArrayList<String>(encodedSlotIds.length());
        for (int i = 0; i < encodedSlotIds.length(); i++) {
            slotIds.add(encodedSlotIds.getString(i));
        }

        VoconContext context = VoconContext.createVoconContext(id, slotIds);

        if (context == null) {
            throw new JSONException("Unable to create VoconContext.");
        }

        return context;
    }
}
