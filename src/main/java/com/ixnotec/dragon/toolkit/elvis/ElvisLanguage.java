/*
 * Represents an Elvis language by a name, used for equality and JSON, plus a description used as
 * its string form. createFromJSON resolves a name to the matching entry of
 * ElvisLanguages.ALL_LANGUAGES instead of building a new object, so deserialized languages are
 * those listed instances.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A language for Elvis, identified by its name. The known languages are listed in {@link ElvisLanguages}.
 */
public class ElvisLanguage implements JSONCompliant
{

    public final String name;
    public final String description;

    ElvisLanguage(String name, String description)
    {
        this.name = name;
        this.description = description;
    }
    
    @Override
    public final String toString()
    {
        return description;
    }
    
    @Override
    public final boolean equals(Object obj)
    {
        if(obj == null) return false;
        if(!(obj instanceof ElvisLanguage)) return false;
        // The description is ignored, so two instances with the same name are equal.
        if(!((ElvisLanguage)obj).name.equals(name)) return false;
        return true;
    }
    
    @Override
    public final int hashCode()
    {
        // With assertions enabled this throws AssertionError; otherwise every instance hashes to
        // -1.
        assert false: "hashCode not designed";
        return -1;
    }
    
    public JSONObject toJSON()
    {
        CompliantJSONObject json = new CompliantJSONObject();
        json.tryPut("name", name);
        return json;
    }
    
    public static ElvisLanguage createFromJSON(JSONObject json) throws JSONException
    {
        String language = json.getString("name");
        
        // Returns the first exact, case-sensitive name match.
        for(ElvisLanguage lang : ElvisLanguages.ALL_LANGUAGES)
        {
            if(lang.name.equals(language))
                return lang;
        }

        throw new JSONException("Invalid language name: " + language);
    }

}
