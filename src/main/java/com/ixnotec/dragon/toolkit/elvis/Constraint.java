package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * <code>Constraint</code> is a set of {@link Transition}s between word slots.
 * </p>
 * <p> A valid Constraint has at least 2 transitions, at least 1 word slot, at least one transition from Constraint.START and
 * at least one transition to Constraint.END. Problems are reported through Logger.error.</p>
 */

public class Constraint implements JSONCompliant
{
    /** Word slot name marking the start of the Constraint */
    public static final String START = "_CONSTRAINT_CLASS_START";
    /** Word slot name marking the end of the Constraint */
    public static final String END = "_CONSTRAINT_CLASS_END";


    private final String id;

    /**
     * Keyed by "from:to", so adding the same pair again replaces the earlier transition and its
     * penalty. The map iterates in no fixed order.
     */
    private final HashMap<String, Transition> transitions;

    /**
     * The cached stats below are valid only while statsComputed is true. addTransition clears the
     * flag, and each getter reruns validate() when it is clear.
     */
    private boolean statsComputed;
    private int wordSlotCount, transitionCount;
    private boolean hasPenalty;
    private boolean valid;

    /** Default is false. */
    private boolean alwaysRebuild;

    final class Transition
    {
        final String fromWord;
        final String toWord;
        final int penalty;
        private Transition(String fromWord, String toWord, int penalty)
        {
            // An empty slot name is stored as null. toJSON writes null back out as "".
            this.fromWord = (fromWord.length() == 0 ? null : fromWord);
            this.toWord = (toWord.length() == 0 ? null : toWord);
            this.penalty = penalty;
        }

        @Override
        public final int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((fromWord == null) ? 0 : fromWord.hashCode());
            result = prime * result + penalty;
            result = prime * result + ((toWord == null) ? 0 : toWord.hashCode());
            return result;
        }

        @Override
        public final boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof Transition))
                return false;
            Transition other = (Transition) obj;
            if (fromWord == null)
            {
                if (other.fromWord != null)
                    return false;
            }
            else if (!fromWord.equals(other.fromWord))
                return false;
            if (penalty != other.penalty)
                return false;
            if (toWord == null)
            {
                if (other.toWord != null)
                    return false;
            }
            else if (!toWord.equals(other.toWord))
                return false;
            return true;
        }

    }

    /**
     * Create a Constraint with an identifier.
     * 
     * @param id The identifier for this Constraint.
     */
    public Constraint(String id)
    {
        Checker.checkStrings("id", new String[]{id});
        transitions = new HashMap<String, Transition>();

        this.id = id;
        alwaysRebuild = false;
        statsComputed = false;
    }

    /**
     * Create a new Constraint containing all the same transitions and id of this Constraint.
     * 
     * @return The copy Constraint.
     */
    public Constraint copy()
    {
        // Transitions, cached stats and alwaysRebuild are carried over.
        // The Transition objects are shared with this Constraint; they are immutable, so sharing
        // them is harmless.
        Constraint copy = new Constraint(id);
        copy.transitions.putAll(transitions);

        copy.statsComputed = statsComputed;
        copy.valid = valid;
        copy.wordSlotCount = wordSlotCount;
        copy.transitionCount = transitionCount;
        copy.hasPenalty = hasPenalty;
        copy.alwaysRebuild = alwaysRebuild;

        return copy;
    }

    /**
     * Get the identifier for this Constraint.
     * 
     * @return The identifier passed in the Constraint constructor.
     */
    public String getId()
    {
        return id;
    }

    /**
     * Set whether this Constraint should always be rebuilt.
     * 
     * @param b Whether the Constraint should always be rebuilt.
     */
    public void setAlwaysRebuild(boolean b)
    {
        alwaysRebuild = b;
    }

    /**
     * Get whether this Constraint will always be rebuilt.
     * 
     * @return true if this Constraint will always be rebuilt. Default is false.
     */
    public boolean getAlwaysRebuild()
    {
        return alwaysRebuild;
    }

    /**
     * Add a transition.
     *
     * Please note that Constraint.START must appear at least once as the fromWordSlot and Constraint.END must appear at least once as the toWordSlot in the Constraint arcs.
     *
     * @param fromWordSlot The word slot from which the arc starts. Must not be Constraint.END.
     * @param toWordSlot The wordslot at which the arc ends. Must not be Constraint.START.
     * @param penalty The penalty to be added when this arc is taken.
     */
    public void addTransition(String fromWordSlot, String toWordSlot, int penalty)
    {
        Checker.checkString("fromWordSlot", fromWordSlot);
        Checker.checkString("toWordSlot", toWordSlot);
        Checker.checkArg("fromWordSlot", "not equal to Constraint.END", !fromWordSlot.equals(END));
        Checker.checkArg("toWordSlot", "not equal to Constraint.START", !toWordSlot.equals(START));

        // The key joins both slot names, so one pair of slots maps to at most one transition.
        transitions.put(fromWordSlot + ":" + toWordSlot, new Transition(fromWordSlot, toWordSlot, penalty));
        statsComputed = false;
    }

    public JSONObject toJSON()
    {
        JSONObject j = new JSONObject();

        try
        {
            j.put("id", id);

            JSONArray fromWordSlots = new JSONArray();
            JSONArray toWordSlots = new JSONArray();
            JSONArray penalties = new JSONArray();

            // The three arrays are parallel: index i of "from", "to" and "pen" together form one
            // transition. Their order follows HashMap iteration, not insertion order.
            for (Transition t : transitions.values())
            {
                fromWordSlots.put(t.fromWord == null ? "" : t.fromWord);
                toWordSlots.put(t.toWord == null ? "" : t.toWord);
                penalties.put(t.penalty);
            }

            j.put("from", fromWordSlots);
            j.put("to", toWordSlots);
            j.put("pen", penalties);
        }
        catch (JSONException e)
        {
            Logger.error(this, "Exception converting to JSON", e);
        }

        return j;
    }

    public static Constraint createFromJSON(JSONObject j) throws JSONException
    {

        String id = j.getString("id");
        if (id == null || id.equals(""))
            throw new JSONException("id not defined in JSON object.");

        Constraint c = new Constraint(id);

        JSONArray from = j.getJSONArray("from");
        JSONArray to = j.getJSONArray("to");
        JSONArray pen = j.getJSONArray("pen");

        int size = from.length();
        // Each transition needs one entry in every array. Each entry then goes through
        // addTransition's argument checks, which can reject it.
        if (size == to.length() && size == pen.length())
        {
            for (int i = 0; i < size; ++i)
            {
                c.addTransition(from.getString(i), to.getString(i), pen.getInt(i));
            }
        }
        else
            throw new JSONException("The 'from', 'to', and 'penalty' arrays must have the same length.");

        return c;
    }

    /**
     * Returns a new list, so callers can change the list without affecting this Constraint's
     * transitions.
     */
    final List<Transition> getTransitions()
    {
        ArrayList<Transition> ts = new ArrayList<Transition>(transitions.size());
        ts.addAll(transitions.values());
        return ts;
    }

    /**
     * Check whether this Constraint object meets the basic criteria to be accepted by Elvis. See logging errors for reasons why a Constraint is invalid.
     */
    final boolean isValid()
    {
        if (!statsComputed)
            validate();

        return valid;
    }

    final int getTransitionCount()
    {
        if (!statsComputed)
            validate();

        return transitionCount;
    }

    final int getWordSlotCount()
    {
        if (!statsComputed)
            validate();

        return wordSlotCount;
    }

    final boolean hasPenalty()
    {
        if (!statsComputed)
            validate();

        return hasPenalty;
    }

    /**
     * Recomputes all cached stats in one pass and logs every failed rule rather than stopping at
     * the first. For example, START->a, a->b, b->END gives 3 transitions and 2 word slots, and is
     * valid.
     */
    private void validate()
    {
        Transition t;
        int size = transitions.size();
        boolean hasPenalty = false;
        boolean hasConstraintStart=false;
        boolean hasConstraintEnd=false;
        ArrayList<String> wordslots = new ArrayList<String>();

        // collect every word slot that is not Constraint.START or Constraint.END
        for (Iterator<Transition> itr = transitions.values().iterator(); itr.hasNext();)
        {
            t = itr.next();
            if (t.penalty != 0)
                hasPenalty = true;
            // START and END are not counted as word slots. A lone START->END transition sets both
            // flags but adds no word slot.
            if (t.fromWord.equals(Constraint.START))
                hasConstraintStart=true;
            else if (!wordslots.contains(t.fromWord))
                wordslots.add(t.fromWord);
            if (t.toWord.equals(Constraint.END))
                hasConstraintEnd=true;
            else if (!wordslots.contains(t.toWord))
                wordslots.add(t.toWord);
        }

        int wordSlotCount = wordslots.size();
        wordslots.clear();

        boolean status=true;

        if (!hasConstraintStart) {
            Logger.error(this, "Constraint is missing transition from Constraint.START. [" + id + "]");
            status=false;
        }

        if (!hasConstraintEnd) {
            Logger.error(this, "Constraint is missing transition to Constraint.END. [" + id + "]");
            status=false;
        }

        // Counts distinct from:to pairs, because duplicates were already merged by addTransition.
        if (size < 2){
            Logger.error(this, "Constraint must contain at least 2 transitions. [" + id + "]");
            status=false;
        }

        if (wordSlotCount <= 0) {
            Logger.error(this, "Constraint must contain at least 1 word slot. [" + id + "]");
            status=false;
        }

        transitionCount = size;
        this.wordSlotCount = wordSlotCount;
        this.hasPenalty = hasPenalty;

        this.valid = status;
        statsComputed = true;
    }

    /**
     * Hashing and equality also cover the cached stats and statsComputed, so the result depends on
     * whether validate() has run and on alwaysRebuild.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (alwaysRebuild ? 1231 : 1237);
        result = prime * result + wordSlotCount;
        result = prime * result + (hasPenalty ? 1231 : 1237);
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + (valid ? 1231 : 1237);
        result = prime * result + transitionCount;
        result = prime * result + ((transitions == null) ? 0 : transitions.hashCode());
        result = prime * result + (statsComputed ? 1231 : 1237);
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Constraint))
            return false;
        Constraint other = (Constraint) obj;
        if (alwaysRebuild != other.alwaysRebuild)
            return false;
        if (wordSlotCount != other.wordSlotCount)
            return false;
        if (hasPenalty != other.hasPenalty)
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (valid != other.valid)
            return false;
        if (transitionCount != other.transitionCount)
            return false;
        if (transitions == null) {
            if (other.transitions != null)
                return false;
        } else if (!transitions.equals(other.transitions))
            return false;
        if (statsComputed != other.statsComputed)
            return false;
        return true;
    }

}
