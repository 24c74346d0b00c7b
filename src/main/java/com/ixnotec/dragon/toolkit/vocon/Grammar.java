/*
 * Bundles recognition contexts and dynamic slots, each keyed by its id, so a whole grammar can be
 * built, queried, extended within the package and round-tripped through JSON. createGrammar and
 * the add methods store copies of the supplied objects, so later changes to the caller's objects
 * do not reach the grammar, while the getters hand out the stored objects themselves.
 * attachWordList is the one path that creates slots on demand and links lists into them by
 * reference. JSON uses the keys "contexts" and "dynmslot" in both directions.
 */
package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.grammar.WordList;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Grammar
implements JSONCompliant {
    /**
     * Both maps are HashMaps, so every list built from them, and hence every JSON array, comes out
     * in no defined order.
     */
    private final HashMap<String, VoconContext> contexts = new HashMap();
    private final HashMap<String, DynamicSlot> slots = new HashMap();

    public final int hashCode() {
        int result = 1;
        result = 31 * result + (this.contexts == null ? 0 : this.contexts.hashCode());
        result = 31 * result + (this.slots == null ? 0 : this.slots.hashCode());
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
        Grammar other = (Grammar)obj;
        if (this.contexts == null ? other.contexts != null : !this.contexts.equals(other.contexts)) {
            return false;
        }
        return !(this.slots == null ? other.slots != null : !this.slots.equals(other.slots));
    }

    /**
     * contexts must be non-null and non-empty, while dslots may be null. Any repeated id aborts
     * the build: the error is logged and null is returned, discarding what was added so far.
     * Example: two contexts that both have id "a" give null after the second put.
     */
    public static Grammar createGrammar(List<VoconContext> contexts, List<DynamicSlot> dslots) {
        Checker.checkArg("contexts", "not null or empty", contexts != null && !contexts.isEmpty());
        Grammar list = new Grammar();
        for (VoconContext context : contexts) {
            if (list.contexts.put(context.getId(), context.copy()) == null) continue;
            Logger.error(list, "Duplicate VoconContext ID in slots: " + context.getId());
            return null;
        }
        if (dslots != null) {
            for (DynamicSlot slot : dslots) {
                if (list.slots.put(slot.getId(), slot.copy()) == null) continue;
                Logger.error(list, "Duplicate DynamicSlot ID in slots: " + slot.getId());
                return null;
            }
        }
        return list;
    }

    /**
     * A fresh list on each call, but its elements are the stored contexts, so changing one changes
     * the grammar.
     */
    public List<VoconContext> getContexts() {
        ArrayList<VoconContext> returnList = new ArrayList<VoconContext>();
        for (VoconContext context : this.contexts.values()) {
            returnList.add(context);
        }
        return returnList;
    }

    public VoconContext getContextByName(String id) {
        return this.contexts.get(id);
    }

    /**
     * Unlike createGrammar, a context whose id already exists silently replaces the old one; null
     * is ignored.
     */
    final void addContext(VoconContext context) {
        if (context == null) {
            return;
        }
        this.contexts.put(context.getId(), context.copy());
    }

    final void addContexts(List<VoconContext> newcontexts) {
        if (newcontexts == null) {
            return;
        }
        for (VoconContext context : newcontexts) {
            this.contexts.put(context.getId(), context.copy());
        }
    }

    final void clearContexts() {
        this.contexts.clear();
    }

    /**
     * The returned set is the slot ids, as a fresh copy; it is empty when no slots exist.
     */
    public Set<String> getRequiredWordListIds() {
        HashSet<String> ids = new HashSet<String>();
        for (String id : this.slots.keySet()) {
            ids.add(id);
        }
        return ids;
    }

    public boolean attachWordList(WordList list, String slotName) {
        return this.attachWordList(list, slotName, "normal");
    }

    /**
     * If a slot with this name already exists, slotDomain is ignored and the existing domain is
     * kept. The list is attached by reference, not copied. Returns true whenever the argument
     * checks pass.
     */
    public boolean attachWordList(WordList list, String slotName, String slotDomain) {
        Checker.checkNotNull("wordList", list);
        Checker.checkString("id", slotName);
        Checker.checkString("domain", slotDomain);
        DynamicSlot slot = this.slots.get(slotName);
        if (slot == null) {
            slot = new DynamicSlot(slotName, slotDomain);
            this.slots.put(slotName, slot);
        }
        slot.attachWordList(list);
        return true;
    }

    final void addSlot(DynamicSlot slot) {
        if (slot == null) {
            return;
        }
        this.slots.put(slot.getId(), slot.copy());
    }

    final void addSlots(List<DynamicSlot> newslots) {
        if (newslots == null) {
            return;
        }
        for (DynamicSlot slot : newslots) {
            this.slots.put(slot.getId(), slot.copy());
        }
    }

    public List<DynamicSlot> getDynamicSlots() {
        ArrayList<DynamicSlot> returnList = new ArrayList<DynamicSlot>();
        for (DynamicSlot slot : this.slots.values()) {
            returnList.add(slot);
        }
        return returnList;
    }

    public DynamicSlot getDynamicSlotByName(String id) {
        return this.slots.get(id);
    }

    final void clearSlots() {
        this.slots.clear();
    }

    /**
     * Slots carry only their direct words into JSON, so lists attached through attachWordList are
     * lost on a round trip.
     */
    public JSONObject toJSON() {
        CompliantJSONObject obj = new CompliantJSONObject();
        obj.putValue("contexts", this.getContexts());
        obj.putValue("dynmslot", this.getDynamicSlots());
        return obj;
    }

    /**
     * A null from createGrammar, caused by duplicate ids, becomes a JSONException; a missing key
     * already throws one from org.json.
     */
    public static Grammar createFromJSON(JSONObject data) throws JSONException {
        int i = 0;
        JSONArray contextsarray = data.getJSONArray("contexts");
        ArrayList<VoconContext> contexts = new ArrayList<VoconContext>(contextsarray.length());
        for (i = 0; i < contextsarray.length(); ++i) {
            contexts.add(VoconContext.createFromJSON(contextsarray.getJSONObject(i)));
        }
        JSONArray slotarray = data.getJSONArray("dynmslot");
        ArrayList<DynamicSlot> dslots = new ArrayList<DynamicSlot>(slotarray.length());
        for (i = 0; i < slotarray.length(); ++i) {
            dslots.add(DynamicSlot.createFromJSON(slotarray.getJSONObject(i)));
        }
        Grammar grammar = Grammar.createGrammar(contexts, dslots);
        if (grammar == null) {
            throw new JSONException("Error is DynamicSlot or VoconContext list.  Unable to create grammar.");
        }
        return grammar;
    }
}
