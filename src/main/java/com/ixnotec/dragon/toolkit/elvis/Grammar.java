package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.grammar.WordList;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds word slots and constraints keyed by ID. Each entry stored is the copy() of the object
 * passed in, not the object itself.
 */
public class Grammar implements JSONCompliant
{
    private final HashMap<String, Constraint> constraints;
    private final HashMap<String, WordSlot> wordSlots = new HashMap<String, WordSlot>();
    
    Grammar()
    {
        constraints = new HashMap<String, Constraint>();
    }
    
    @Override
    public final int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + (constraints == null ? 0 : constraints.hashCode());
        result = prime * result + (this.wordSlots == null ? 0 : this.wordSlots.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Grammar))
            return false;
        Grammar other = (Grammar) obj;
        if (constraints == null)
        {
            if (other.constraints != null)
                return false;
        }
        else if (!constraints.equals(other.constraints))
            return false;
        if (this.wordSlots == null)
        {
            if (other.wordSlots != null)
                return false;
        }
        else if (!this.wordSlots.equals(other.wordSlots))
            return false;
        return true;
    }

    /**
     * Both lists must be non-null and non-empty. A repeated slot ID or constraint ID makes this
     * return null rather than throw, so callers must check the result.
     */
    static public Grammar createGrammar(List<WordSlot> slots, List<Constraint> allConstraints)
    {
        Checker.checkArgument("constraints", "not null or empty", (allConstraints != null && !allConstraints.isEmpty()));
        Checker.checkArgument("slots", "not null or empty", (slots != null && !slots.isEmpty()));           
        
        Grammar grammar = new Grammar();
        
        for(WordSlot wordslot : slots)
        {
            
            // put returns the previous value for the key, so a non-null result means this ID was
            // already present.
            if(grammar.wordSlots.put(wordslot.getId(), wordslot.copy()) !=  null)
            {
                Logger.error(grammar, "Duplicate WordSlot ID in slots: " + wordslot.getId());
                return null;
            }
        }
        for(Constraint constraint : allConstraints)
        {
            if(grammar.constraints.put(constraint.getId(),  constraint.copy()) != null)
            {
                Logger.error(grammar, "Duplicate Constraint ID in slots: " + constraint.getId());
                return null;
            }
        }
        return grammar;
    }
    
    /**
     * This method returns the set of WordList IDs required by the Grammar.
     */
    public Set<String> getRequiredWordListIds()
    {
        // Only slots flagged as requiring a word list are reported. The result is a new set, keyed
        // by slot ID.
        HashSet<String> result = new HashSet<String>();
        for (Map.Entry<String, WordSlot> entry : this.wordSlots.entrySet())
        {
            String id = entry.getKey();
            WordSlot wordSlot = entry.getValue();
            if (wordSlot.getWordListRequired())
                result.add(id);
        }
        return result;
    }
    
    /**
     * Attaches a {@link WordList} to a particular {@link WordSlot} in the {@link Grammar}; if the {@link WordSlot} does not exist in the {@link Grammar}, returns false; if the {@link WordSlot} exists, add the {@link WordList} and returns true;
     */
    public boolean attachWordList(WordList wordList, String id)
    {
        Checker.checkNotEmpty("id", id);
        Checker.checkNotNull("wordList", wordList);
   
        WordSlot slot = this.wordSlots.get(id);
        if (slot == null)
        {
            // no such WordSlot in the Grammar
            return false;
        }
        else
        {
            // The list is attached to the grammar's own copy of the slot, not to the WordSlot the
            // caller originally supplied.
            slot.attachWordList(wordList);
            return true;
        }
    }
    
    /**
     * Internal API to add a {@link WordSlot} into {@link Grammar}
     */
    final void addWordSlot(WordSlot slot)
    {
        if (slot == null)
            return;
        // Unlike createGrammar, a repeated ID here replaces the existing slot without error.
        wordSlots.put(slot.getId(), slot.copy());
    }
    
    /**
     * Internal API to add {@link WordSlot}s into {@link Grammar}
     */
    final void addWordSlots(List<WordSlot> slots)
    {
        if (slots == null)
            return;
        
        for (WordSlot slot : slots)
        {
            // A null element in the list throws on getId.
            wordSlots.put(slot.getId(), slot.copy());
        }
    }
    
    /**
     * Returns all {@link WordSlot}s registered to the {@link Grammar}
     */
    public List<WordSlot> getSlots()
    {
        // A new list is built on each call, but it holds the stored slots themselves, so changes
        // to them change the grammar. The order follows HashMap iteration, not insertion.
        List<WordSlot> slots = new ArrayList<WordSlot>();
        for (WordSlot slot : wordSlots.values())
        {
            slots.add(slot);
        }
        return slots;
    }
    
    /**
     * Returns the {@link WordSlot} of given name
     */
    public WordSlot getWordSlotByName(String name)
    {
        return wordSlots.get(name);
    }
    
    /**
     * Internal API to clear all {@link WordSlot}s in the {@link Grammar}
     */
    final void clearWordSlots()
    {
        wordSlots.clear();
    }
    
    /**
     * Adds a {@link Constraint} into {@link Grammar}
     */
    final void addConstraint(Constraint constraint)
    {
        if (constraint == null)
            return;
        constraints.put(constraint.getId(), constraint.copy());
    }
    
    /**
     * Adds {@link Constraint}s into {@link Grammar}
     */
    final void addConstraints(List<Constraint> cons)
    {
        if (cons == null)
            return;
        
        for (Constraint constraint : cons)
        {
            // A repeated ID replaces the earlier constraint without error.
            constraints.put(constraint.getId(), constraint.copy());
        }
    }
    
    /**
     * Returns all {@link Constraint}s registered to the {@link Grammar}
     */
    public List<Constraint> getConstraints()
    {
        // A new list of the stored constraints, in HashMap iteration order.
        List<Constraint> cons = new ArrayList<Constraint>();
        for (Constraint constraint : constraints.values())
        {
            cons.add(constraint);
        }
        return cons;
    }
    
    /**
     *  Returns the {@link Constraint} of given name
     */
    public Constraint getConstraintByName(String name)
    {
        return constraints.get(name);
    }
    
    /**
     * Clear all {@link Constraint}s in the {@link Grammar}
     */
    final void clearConstraints()
    {
        constraints.clear();
    }
    
    @Override
    public JSONObject toJSON()
    {
        CompliantJSONObject jsonObject = new CompliantJSONObject();
        jsonObject.putValue("slots", getSlots());
        jsonObject.putValue("constraints", getConstraints());
        return jsonObject;
    }
    
    /**
     * Initializes a Grammar object from a JSONObject
     *
     * @param jsonObject
     *        JSONObject representation of a Grammar
     * @return a {@link Grammar} object
     */
    public static Grammar createFromJSON(JSONObject jsonObject) throws JSONException
    {
        List<WordSlot> slots = new ArrayList<WordSlot>();
        List<Constraint> constraints = new ArrayList<Constraint>();
        
        // getJSONArray throws JSONException if either key is missing. Empty arrays are rejected by
        // the non-empty checks in createGrammar.
        JSONArray slotsList = jsonObject.getJSONArray("slots");
        for (int i=0; i<slotsList.length(); i++)
        {
            slots.add(WordSlot.createFromJSON(slotsList.getJSONObject(i)));
        }
        
        
        JSONArray constraintsList = jsonObject.getJSONArray("constraints");
        for (int i=0; i<constraintsList.length(); i++)
        {
            constraints.add(Constraint.createFromJSON(constraintsList.getJSONObject(i)));
        }
        
        Grammar grammar = createGrammar(slots, constraints);
        // The null from createGrammar, caused by a repeated ID, is turned into a JSONException so
        // JSON callers see a single failure type.
        if (grammar == null)
            throw new JSONException("Error is WordSlot or Constraint list.  Unable to create grammar.");

        return grammar;
    }
}
