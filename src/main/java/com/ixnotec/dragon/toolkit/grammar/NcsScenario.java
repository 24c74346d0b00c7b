package com.ixnotec.dragon.toolkit.grammar;

import com.ixnotec.dragon.toolkit.cloudservices.recognizer.NcsAsrSpec;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named server recognition setup of an {@link NcsGrammarDepot}: an NCS ASR spec with the contact and word lists it
 * needs. The same job as {@link Scenario} for NVC, without the local engines' grammars.
 */
public class NcsScenario implements JSONCompliant {

    private final String name;
    private final NcsAsrSpec ncsAsrSpec;

    public NcsScenario(String name, NcsAsrSpec spec) {
        Checker.checkArgForNull("name", name);
        Checker.checkArgForNull("spec", spec);
        this.name = name;
        this.ncsAsrSpec = spec;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns a new RecogSpec from the NCS ASR spec; the required word lists must be attached first.
     */
    public RecogSpec getCloudRecogSpec() {
        return ncsAsrSpec.createRecogSpec();
    }

    public boolean attachWordList(WordList wordList, String id) {
        Checker.checkStringArgForNullOrEmpty("id", id);
        Checker.checkArgForNull("wordList", wordList);
        return ncsAsrSpec.attachWordList(wordList, id);
    }

    public String getRequiredContactListId() {
        return ncsAsrSpec.getContactListId();
    }

    /** The custom word list ids, in a new set (the contact list is not among them). */
    public Set<String> getRequiredWordListIds() {
        return ncsAsrSpec.getRequiredCustomWordListIds();
    }

    public String getWordListType(String id) {
        return ncsAsrSpec.getGrammarType(id);
    }

    @Override
    public final int hashCode() {
        return 31 * name.hashCode() + ncsAsrSpec.hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof NcsScenario)) {
            return false;
        }
        NcsScenario other = (NcsScenario) obj;
        return name.equals(other.name) && ncsAsrSpec.equals(other.ncsAsrSpec);
    }

    @Override
    public JSONObject toJSON() {
        CompliantJSONObject json = new CompliantJSONObject();
        json.tryPut("name", name);
        json.tryPut("cmd", ncsAsrSpec);
        return json;
    }

    /**
     * Reconstructs the scenario from the JSON written by {@link #toJSON()}.
     *
     * @throws JSONException if "name" or "cmd" is missing or malformed
     */
    public static NcsScenario createFromJSON(JSONObject json) throws JSONException {
        return new NcsScenario(json.getString("name"), NcsAsrSpec.createFromJSON(json.getJSONObject("cmd")));
    }
}
