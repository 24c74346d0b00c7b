/*
 * Bundles one named set of grammars for recognition: a list of Elvis constraint names, a list of
 * Vocon contexts and an optional NvcAsrSpec, at least one of which the constructor requires to be
 * non-null. A null list becomes an empty read-only list, so the list getters never return null.
 * The spec may stay null, and each spec-backed method then returns a fixed default (null, false,
 * an empty set or a placeholder string) or does nothing. toJSON writes the keys name, cmd,
 * contexts and constraints, and createFromJSON reads the same keys back.
 */
package com.ixnotec.dragon.toolkit.grammar;

import com.ixnotec.dragon.toolkit.cloudservices.recognizer.NvcAsrSpec;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.ReadOnlyList;
import com.ixnotec.dragon.toolkit.vocon.VoconContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Scenario combines the grammars to be active together: Elvis constraints, Vocon contexts and an NVC ASR spec.
 */
public class Scenario implements JSONCompliant {

    private final String name;
    private final ReadOnlyList<String> elvisConstraints;
    private final ReadOnlyList<VoconContext> voconContexts;
    private final NvcAsrSpec nvcAsrSpec;

    public Scenario(String name, List<String> elvisConstraintNames, List<VoconContext> voconContexts,
            NvcAsrSpec spec) {
        Checker.checkArgForNull("name", name);
        Checker.checkArgsNotAllNull("elvisConstraints, voconContext and nvcAsrSpec", elvisConstraintNames, voconContexts, spec);

        this.name = name;
        // A null list is replaced by an empty ReadOnlyList, so after construction neither list
        // field is ever null and equals, hashCode and the getters need no null handling for them.
        if (elvisConstraintNames == null) {
            this.elvisConstraints = new ReadOnlyList<String>();
        }
        else {
            this.elvisConstraints = new ReadOnlyList<String>(elvisConstraintNames);
        }
        if (voconContexts == null) {
            this.voconContexts = new ReadOnlyList<VoconContext>();
        }
        else {
            this.voconContexts = new ReadOnlyList<VoconContext>(voconContexts);
        }
        this.nvcAsrSpec = spec;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        // Combines the same four fields that equals compares, so equal Scenarios hash alike; the
        // null branches for the two lists never fire because the constructor always sets them.
        int result = 31 + (this.elvisConstraints == null ? 0 : this.elvisConstraints.hashCode());
        result = prime * result + (this.name == null ? 0 : this.name.hashCode());
        result = prime * result + (this.nvcAsrSpec == null ? 0 : this.nvcAsrSpec.hashCode());
        result = prime * result + (this.voconContexts == null ? 0 : this.voconContexts.hashCode());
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
        // Requires an exact class match rather than instanceof, so a subclass instance never
        // equals a plain Scenario; equals and hashCode are final, so subclasses cannot change
        // this.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Scenario other = (Scenario) obj;
        if (this.elvisConstraints == null) {
            if (other.elvisConstraints != null)
                return false;
        }
        else if (!this.elvisConstraints.equals(other.elvisConstraints)) {
            return false;
        }
        if (this.name == null) {
            if (other.name != null)
                return false;
        }
        else if (!this.name.equals(other.name)) {
            return false;
        }
        if (this.nvcAsrSpec == null) {
            if (other.nvcAsrSpec != null)
                return false;
        }
        else if (!this.nvcAsrSpec.equals(other.nvcAsrSpec)) {
            return false;
        }
        if (this.voconContexts == null) {
            if (other.voconContexts != null)
                return false;
        }
        else if (!this.voconContexts.equals(other.voconContexts)) {
            return false;
        }
        return true;
    }

    public String getName() {
        return this.name;
    }

    public List<String> getElvisConstraints() {
        return this.elvisConstraints;
    }

    /**
     * Gives only the first context, or null when the list is empty; callers that need every
     * context use getVoconContexts instead.
     */
    public VoconContext getVoconContext() {
        VoconContext context = null;
        if (this.voconContexts != null && !this.voconContexts.isEmpty()) {
            context = this.voconContexts.get(0);
        }
        return context;
    }

    public List<VoconContext> getVoconContexts() {
        return this.voconContexts;
    }

    /**
     * Returns a new RecogSpec from the NVC ASR Spec, or Null if there isn't one.
     */
    public RecogSpec getCloudRecogSpec() {
        RecogSpec rcspec = null;
        if (this.nvcAsrSpec != null) {
            rcspec = this.nvcAsrSpec.createRecogSpec();
        }
        return rcspec;
    }

    /**
     * Attaches a word list to an NVC ASR Spec parameter.
     */
    public boolean attachWordList(WordList wordList, String parameterName) {
        // Both arguments are validated before the spec is consulted, so bad arguments fail even
        // when there is no spec; without a spec the result is false.
        Checker.checkStringArgForNullOrEmpty("id", parameterName);
        Checker.checkArgForNull("wordList", wordList);
        boolean insertOk = false;

        if (this.nvcAsrSpec != null) {
            insertOk = this.nvcAsrSpec.attachWordList(wordList, parameterName);
        }
        return insertOk;
    }

    public String getRequiredContactListId() {
        String requirement = null;
        if (this.nvcAsrSpec != null) {
            requirement = this.nvcAsrSpec.getContactListId();
        }
        return requirement;
    }

    public Set<String> getRequiredWordListIds() {
        Set<String> requirement = null;
        if (this.nvcAsrSpec != null) {
            // Merges custom word-list ids and structured content ids into the one set the spec
            // returned, and duplicates collapse because it is a Set. Without a spec a fresh empty
            // set is returned, never null.
            requirement = this.nvcAsrSpec.getRequiredCustomWordListIds();
            requirement.addAll(this.nvcAsrSpec.getStructuredContentIds());
        }
        else {
            requirement = new HashSet<String>();
        }
        return requirement;
    }

    public String getWordListType(String parameterName) {
        // Without a spec, callers get this fixed text instead of null, so a null check will not
        // detect the missing spec.
        String gramType = "Invalid NVC ASR Spec";
        if (this.nvcAsrSpec != null) {
            gramType = this.nvcAsrSpec.getGrammarType(parameterName);
        }
        return gramType;
    }

    public String getWordListCategory(String parameterName) {
        // Same fallback text as getWordListType when there is no spec.
        String gramType = "Invalid NVC ASR Spec";
        if (this.nvcAsrSpec != null) {
            gramType = this.nvcAsrSpec.getGrammarCategory(parameterName);
        }
        return gramType;
    }

    public void attachSettings(Data.Dictionary settings) {
        // Does nothing when there is no spec.
        if (this.nvcAsrSpec != null) {
            this.nvcAsrSpec.attachSettings(settings);
        }
    }

    @Override
    public JSONObject toJSON() {
        // The keys here must match those read by createFromJSON: the spec goes under cmd, the
        // contexts under contexts and the constraint names under constraints.
        CompliantJSONObject json = new CompliantJSONObject();
        json.tryPut("name", this.name);
        json.tryPut("cmd", this.nvcAsrSpec);
        json.tryPut("contexts", this.voconContexts);
        json.tryPutStrings("constraints", this.elvisConstraints);
        return json;
    }

    /**
     * Reconstructs the Scenario from a JSONObject created from toJSON()
     * 
     * @throws JSONException
     *             if the structure of the JSONObject passed in is wrong.
     * @see #toJSON()
     */
    public static Scenario createFromJSON(JSONObject json) throws JSONException {
        String name = json.getString("name");
        NvcAsrSpec nvcAsrSpec = null;
        // The opt getters return null for an absent key, so cmd, contexts and constraints are each
        // optional on their own, while a missing name makes getString throw.
        JSONObject cmdObj = json.optJSONObject("cmd");
        if (cmdObj != null) {
            nvcAsrSpec = NvcAsrSpec.createFromJSON(cmdObj);
        }
        List<VoconContext> contexts = null;
        JSONArray contextsArray = json.optJSONArray("contexts");
        if (contextsArray != null) {
            // Every element must be a JSON object; getJSONObject throws JSONException otherwise,
            // which fails the whole parse.
            contexts = new ArrayList<VoconContext>(contextsArray.length());
            for (int i = 0; i < contextsArray.length(); i++) {
                JSONObject contextObj = contextsArray.getJSONObject(i);
                contexts.add(VoconContext.createFromJSON(contextObj));
            }
        }
        List<String> constraints = null;
        JSONArray constraintsArray = json.optJSONArray("constraints");
        if (constraintsArray != null) {
            constraints = new ArrayList<String>(constraintsArray.length());
            for (int i = 0; i < constraintsArray.length(); i++) {
                constraints.add(constraintsArray.getString(i));
            }
        }
        // Mirrors the constructor's rule so that malformed input is reported as a JSONException.
        // For example, {"name":"a","constraints":[]} passes, because an empty array still yields a
        // non-null list.
        if ((nvcAsrSpec == null) && (contexts == null) && (constraints == null)) {
            throw new JSONException("Must have a cmd or contexts or constraints key");
        }
        return new Scenario(name, constraints, contexts, nvcAsrSpec);
    }

}
