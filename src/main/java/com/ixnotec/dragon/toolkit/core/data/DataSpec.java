package com.ixnotec.dragon.toolkit.core.data;

import com.ixnotec.dragon.toolkit.oem.platform.json.JsonMap;
import com.ixnotec.dragon.toolkit.oem.platform.JsonSerializable;
import com.ixnotec.dragon.toolkit.oem.impl.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines a filter for {@link Data} instances.
 */
public class DataSpec implements JsonSerializable {

    /**
     * Type code this spec matches. TYPE_DICT and TYPE_SEQ get their own handling below. Every
     * other code is treated as a leaf value.
     */
    private final short type;
    /**
     * Only created for TYPE_DICT. addDictContent on any other type throws NullPointerException.
     */
    private Map<String, DataSpec> dictContent;
    private DataSpec sequenceContent;
    private final boolean retainValue;
    private final String alias;

    public DataSpec(short type, String alias, boolean retainValue) {
        this.type = type;
        this.alias = alias;
        this.retainValue = retainValue;
        if (type == Data.TYPE_DICT) {
            this.dictContent = new HashMap<String, DataSpec>();
        } else if (type == Data.TYPE_SEQ) {
            // Default element spec never retains a value, so a retained sequence comes back empty
            // until setSequenceContent is called.
            this.sequenceContent = new DataSpec(Data.TYPE_NULL, null, false);
        }
    }

    public short getType() {
        return this.type;
    }

    /**
     * Specifies that sequence values should be retained, and that values within
     * the sequence should take on the structure specified by the returned data
     * spec.  Meant for DataSpec instances of the sequence type.
     *
     * @return The data spec to be used to govern values within the sequence.
     */
    public DataSpec setSequenceContent(short type, String alias) {
        // Child specs made here always retain their value. Use addDictContentToDiscard or pass a
        // custom spec to drop values.
        DataSpec spec = new DataSpec(type, alias, true);
        setSequenceContent(spec);
        return spec;
    }

    /**
     * Allows the setting of a customized DataSpec object to specifies that sequence 
     * values should be retained, and that values within the sequence should take 
     * on the structure specified by the returned data spec.  
     * Meant for DataSpec instances of the sequence type.
     */
   public void setSequenceContent(DataSpec dataSpec) {
        this.sequenceContent = dataSpec;
    }
 
    /**
     * Specifies that a value with the given key should be retained, and that
     * values within the sequence should take on the structure specified by the
     * returned data spec.  Only valid for DataSpec instances of the dictionary type.
     *
     * @param key
     * @param alias
     * @return the data spec to be used to govern content for the value
     *         corresponding to the given key.
     */
    public DataSpec addDictContent(String key, short type, String alias) {
        DataSpec spec = new DataSpec(type, alias, true);
        addDictContent(key, spec);
        return spec;
    }

    /**
     * Specifies that a value with the given key should be discarded.  Only
     * valid for DataSpec instances of the dictionary type.
     *
     * @param key
     * @return the data spec to be used to govern content for the value
     *         corresponding to the given key (used to discard the object).
     */
    public DataSpec addDictContentToDiscard(String key, short type) {
        DataSpec spec = new DataSpec(type, null, false);
        addDictContent(key, spec);
        return spec;
    }

    /**
     * Allows a customized DataSpec object to be specified that includes
     * or excludes content from a dictionary type
     *
     * @param key
     * @param dataSpec
     */
    public void addDictContent(String key, DataSpec dataSpec) {
        // A second spec for the same key replaces the first.
        dictContent.put(key, dataSpec);
    }

    /**
     * Filters the given data with this object, and embeds the result in a
     * {@link Data.Dictionary} instance, using the alias of this DataSpec object
     * as the key, if an alias is set.  This allows results to contain
     * more context, which can be very important in applications that need to
     * disambiguate values of the same type, or in applications that need to
     * know where something came from and where it can go -- e.g., verbs and
     * command-line applications.
     *
     * @param data
     * @return a dictionary accodring to the DataSpec, a primitive data type, or <code>null</code>
     *         if the Data cannot be matched or if the match is empty.
     */
    public Data process(Data data) {
        // A null result stays null; no empty alias wrapper is produced.
        Data extracted = extract(data);
        if (extracted != null && this.alias != null) {
            Data.Dictionary d = new Data.Dictionary();
            d.put(alias, extracted);
            extracted = d;
        }
        return extracted;
    }

    /**
     * Filters the given Data according to the type and constraints stored in
     * this DataSpec object.  The return value will not be included in a
     * dictionary even if an alias is provided for this DataSpec instance.  To
     * produce dictionary output, use {@link #process} instead.
     *
     * @param data
     * @return a filtered version of the input data, or <code>null</code> if the
     *         Data cannot be matched by this DataSpec or if the match is
     *         empty.
     */
    private Data extract(Data data) {
        // Check if there is no data or type does not match
        if (data == null || data.getType() != this.type) {
            // A type mismatch drops the whole value, including all nested content.
            return null;
        }
        // If the type is dictionary type look at its content
        else if (this.type == Data.TYPE_DICT) {
            Data.Dictionary ret = null;
            // Without retainValue there is no result dictionary. The first matching child value is
            // returned on its own and the other keys are ignored.
            if (this.retainValue) {
                ret = new Data.Dictionary();
            }

            Data.Dictionary dData = (Data.Dictionary)data;
            // HashMap order is unspecified. Which child wins when not retaining, and the order of
            // merges, are not fixed.
            for (Map.Entry<String, DataSpec> entry : this.dictContent.entrySet())
            {
                String key = entry.getKey();
                DataSpec spec = entry.getValue();

                Data matchValue = dData.get(key);
                if(matchValue != null)
                {
                	matchValue = spec.extract(matchValue);
                	if(matchValue != null)
                	{
                		if (ret != null)
                		{
                			// Output key is the child's alias if set, else the input key. Several
                			// keys sharing one alias land on the same entry and are merged below.
                			final String merge = spec.alias == null ? key : spec.alias;

                			// See if we've already seen this same key
                			Data existing = ret.get(merge);
                			if (existing == null)
                			{
                				ret.put(merge, matchValue);
                			}
                			else
                			{
                				// Merge the new data into the data object we've already filled in at this key
                                Logger.debug(this, "Attempting to merge into '" + merge + "'");
                                // Sequences merge element by element only when their lengths are
                                // equal. Otherwise the newer sequence is discarded and only the
                                // existing one is kept.
                                if (matchValue.getType() == Data.TYPE_SEQ && existing.getType() == Data.TYPE_SEQ)
                                {
                                	Data.Sequence existingSequence = (Data.Sequence)existing;
                                    Data.Sequence matchValueSequence = (Data.Sequence)matchValue;
                                	if (existingSequence.size() != matchValueSequence.size())
                                	{
                                		// We really can't do anything with this, as we won't know which sequence elements to merge together
                                	}
                                	else
                                	{
                                		// Handle merge of Data Sequences
                                		for (int i = 0, s = existingSequence.size(); i < s; i++)
                                		{
                                			Data val1 = matchValueSequence.get(i), val2 = existingSequence.get(i);
                                            if (val1.getType() == Data.TYPE_DICT && val2.getType() == Data.TYPE_DICT)
                                            {
                                            	// Merge the two dictionaries at val2
                                            	Data.Dictionary d1 = (Data.Dictionary)val1, d2 = (Data.Dictionary)val2;
                                            	// putAll changes the dictionary already in the
                                            	// result, and keys from the newer value overwrite
                                            	// equal keys.
                                            	d2.putAll(d1);
                                            }
                                            else
                                            {
                                            	Logger.error(this, "Unable to merge sequence elements of '" + merge + "' due to non-dictionary types");
                                            }
                                		}
                                	}
                                }
                                else if (matchValue.getType() == Data.TYPE_DICT && existing.getType() == Data.TYPE_DICT)
                                {
                                	Data.Dictionary d1 = (Data.Dictionary)matchValue, d2 = (Data.Dictionary)existing;
                                	// Same overwrite rule: on duplicate keys the later dictionary
                                	// entry wins.
                                	d2.putAll(d1);
                                }
                                else
                                {
                                	Logger.error(this, "Unable to merge multiple data with key '" + merge + "' due to different types");
                                }
                			}
                		}
                		else
                		{
                			// There's no better data object to store the Data we have, so return it directly
                			return matchValue;
                		}
                	}
                }
            }

            // Null when not retaining and no child matched. When retaining, an empty dictionary if
            // nothing matched.
            return ret;

        }
        // if the type is sequence
        else if (this.type == Data.TYPE_SEQ) {
            DataSpec content = this.sequenceContent;
            Data.Sequence ret = null;
            // A non-retaining sequence spec yields null whatever its element spec is.
            if (this.retainValue) {
                ret = new Data.Sequence();
                Data.Sequence seq = (Data.Sequence)data;
                Data filtered = null;
                for (Data o : seq.getValues()) {
                    // Elements the content spec rejects are skipped. Kept elements stay in input
                    // order, so indices may shift.
                    filtered = content.extract(o);

                    if (filtered != null) {
                        if (content.alias == null) {
                            ret.add(filtered);
                        } else {
                            // With an alias, each element is wrapped in its own one-entry
                            // dictionary.
                            Data.Dictionary nested = new Data.Dictionary();
                            nested.put(content.alias, filtered);
                            ret.add(nested);
                        }
                    }
                }
            }
            return ret;
        }

        // Leaf values are returned as the same instance, not filtered.
        return this.retainValue ? data : null;
    }

    @Override
    public JSONObject toJSON() {
        final JsonMap jsonMap = new JsonMap();
        // retainValue is only written when false. createFromJSON restores a spec without it as
        // retaining.
        jsonMap.putValue("type", Integer.valueOf(this.type));
        if (!this.retainValue) {
            jsonMap.putValue("retainValue", Boolean.FALSE);
        }

        if (this.alias != null) {
            jsonMap.putValue("alias", this.alias);
        }

        if (this.type == Data.TYPE_SEQ) {
            // For TYPE_SEQ this relies on sequenceContent being non-null.
            jsonMap.putValue("content", this.sequenceContent.toJSON());
        } else if (this.type == Data.TYPE_DICT) {
            final JsonMap content = new JsonMap();
            for (Map.Entry<String, DataSpec> entry : this.dictContent.entrySet()) {
                final JsonMap d = new JsonMap();
                // Each entry is nested under "data". createFromJSON reads that key back.
                d.putValue("data", entry.getValue().toJSON());
                content.putValue(entry.getKey(), d);
            }
            jsonMap.putValue("content", content);
        }

        return jsonMap;
    }

    public static DataSpec createFromJSON(JSONObject data) throws JSONException {
        // getInt throws JSONException when "type" is missing. The short cast keeps only the low 16
        // bits.
        final short type = (short)data.getInt("type");
        // A missing alias stays null, so process does not wrap the result.
        final String alias = data.optString("alias", null);
        final DataSpec dataSpec = new DataSpec(type, alias, data.optBoolean("retainValue", true));

        if (type == Data.TYPE_SEQ) {
            final JSONObject content = data.getJSONObject("content");
            // Recurses to whatever depth the JSON nests.
            final DataSpec sequenceContent = createFromJSON(content);
            dataSpec.setSequenceContent(sequenceContent);
        } else if (type == Data.TYPE_DICT) {
            final JSONObject content = data.getJSONObject("content");
            final Iterator<?> keys = content.keys();
            while (keys.hasNext()) {
                final String key = keys.next().toString();
                final JSONObject dict = content.getJSONObject(key);
                final DataSpec dictContent = createFromJSON(dict.getJSONObject("data"));
                dataSpec.addDictContent(key, dictContent);
            }
        }
        return dataSpec;
    }
}
