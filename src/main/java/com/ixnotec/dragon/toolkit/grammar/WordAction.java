package com.ixnotec.dragon.toolkit.grammar;

import org.pcollections.TreePVector;

import com.ixnotec.dragon.toolkit.util.internal.Checker;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * WordAction holds an action to be performed on a Word (add, update, or delete)
 * <p>
 * Controller can use this object to keep a list of actions (add, delete, or update) to be performed on a Word object
 * across updates.
 * </p>
 */
public class WordAction implements Serializable {
    /** Word addition. */
    public static final byte ADD = 1;
    /** Word removal. */
    public static final byte REMOVE = 2;
    /** Word update. */
    public static final byte UPDATE = 3;

    private final Word word;
    private final byte action;

    /**
     * Creates a WordAction from the supplied Word and an indicator of whether the Word is added or removed.
     * 
     * @param w
     *            Word to be added or removed
     * @param added
     *            flag indicating if the word is added or removed.
     */
    public WordAction(Word w, boolean added) {
        word = w;
        if (added) {
            action = ADD;
        }
        else {
            action = REMOVE;
        }
    }

    /**
     * Creates a WordAction from the supplied Word and an action type.
     *
     * @param w
     *            Word to be added, removed, or updated
     * @param action
     *            WordAction.ADD, WordAction.REMOVE, or WordAction.UPDATE
     */
    public WordAction(Word w, byte action) {
        // Only ADD (1), REMOVE (2) and UPDATE (3) pass this check.
        Checker.checkAssert(this, action == ADD || action == REMOVE || action == UPDATE, "Invalid action");
        word = w;
        this.action = action;
    }

    /**
     * The action byte comes before the Word fields, matching writeListTo. The byte is not checked
     * against ADD, REMOVE or UPDATE here.
     */
    private WordAction(ObjectInputStream in) throws IOException {
        action = in.readByte();
        word = new Word(in);
    }

    /** Returns the associated Word object */
    public Word getWord() {
        return word;
    }

    /** Returns whether the add action is performed. */
    public boolean isAdded() {
        return action == ADD;
    }

    /** Returns the action */
    public int getAction() {
        return action;
    }

    public String getActionString() {
        if (action == ADD) {
            return "add";
        }
        else if (action == REMOVE) {
            return "remove";
        }
        else if (action == UPDATE) {
            return "update";
        }
        // An action outside the three constants reaches here; after the assert, null is returned.
        Checker.checkAssert(this, false, "invalid action");
        return null;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof WordAction)) {
            return false;
        }
        WordAction other = (WordAction) obj;
        return action == other.action && word.equals(other.word);
    }

    @Override
    public final String toString() {
        return new StringBuilder().append("[Word:").append(word).append(", Action:").append(action).append("]")
                .toString();
    }

    @Override
    final public int hashCode() {
        final int prime = 31;
        int result = word.hashCode();
        // Hashes the same two fields that equals compares.
        return prime * result + action;
    }

    /**
     * Helper to write a WordAction list to an object output stream
     * 
     * @param wordActions
     *            a list of WordAction objects
     * @param out
     *            the output stream to which contents of wordActions are written.
     */
    static public void writeListTo(List<WordAction> wordActions, ObjectOutputStream out) throws IOException {
        // Stream layout: an int count, then for each entry one action byte followed by the Word's
        // fields. readListFrom and readPersistentListFrom read this same layout.
        out.writeInt(wordActions.size());
        for (WordAction wa : wordActions) {
            out.writeByte(wa.action);
            wa.word.writeFields(out);
        }
    }

    /**
     * Create a list of WordAction objects from an ObjectInputStream
     * 
     * @param in
     *            the input stream to be read
     * @return a list of WordAction objects
     */
    @SuppressWarnings("boxing")
    static public List<WordAction> readListFrom(ObjectInputStream in) throws IOException {
        // The count read from the stream sizes the list. A negative count makes the ArrayList
        // constructor throw IllegalArgumentException, and zero yields an empty list.
        int actionListSize = in.readInt();
        List<WordAction> wordActions = new ArrayList<WordAction>(actionListSize);
        for ( ; actionListSize-- > 0; ) {
            wordActions.add(new WordAction(in));
        }
        return wordActions;
    }

    /**
     * Create a persistent list of WordAction objects from an ObjectInputStream
     * 
     * @param in
     *            the input stream to be read
     * @return a list of WordAction objects
     */
    @SuppressWarnings("boxing")
    static public TreePVector<WordAction> readPersistentListFrom(ObjectInputStream in) throws IOException {
        int actionListSize = in.readInt();
        TreePVector<WordAction> wordActions = TreePVector.empty();
        for ( ; actionListSize-- > 0; ) {
            wordActions = wordActions.plus(new WordAction(in));
        }
        return wordActions;
    }
}
