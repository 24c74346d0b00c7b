/*
 * Builds a native contact word set from the contacts that a structured contact manager supplies.
 * createNativeWordSet creates a WordSetContact and initializes it with this builder's id and zero
 * options. It then asks the manager for a word list stored under the id plus ".lst", and adds one
 * contact per word, taken from the "fn", "ln" and "mn" fields of the word's custom form.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.edr.internal.jni.WordSet;
import com.ixnotec.dragon.toolkit.edr.internal.jni.WordSetContact;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.WordList;
import com.ixnotec.dragon.toolkit.grammar.content.StructuredContactManager;

public final class ContactWordSetBuilder extends FileBackedWordSet {
    private final StructuredContactManager contactManager;

    public ContactWordSetBuilder(String id, StructuredContactManager contactManager, FileManager fileManager) {
        super(id, fileManager);
        this.contactManager = contactManager;
    }

    @Override
    public final WordSet createNativeWordSet() {
        // Without a manager no native set is created and the caller gets null, whereas a missing
        // word list still yields an initialized, empty set.
        if (this.contactManager == null) {
            return null;
        }
        WordSetContact nativeWordSet = new WordSetContact();
        nativeWordSet.init(getId(), 0L);
        // The list file name is the id with ".lst" appended, so an id "contacts" reads or writes
        // "contacts.lst".
        WordList wordList = this.contactManager.createWordList(getFileManager(), getId() + ".lst", true);
        if (wordList == null) {
            return nativeWordSet;
        }
        WordList.WordIterator iter = wordList.getFullIterator();
        while (iter.hasNext()) {
            Data.Dictionary customForm = iter.next().getWord().getCustomForm();
            // Each name part defaults to an empty string, so an absent field never puts the text
            // "null" into the full name.
            String firstName = "";
            String lastName = "";
            String middleName = "";
            if (customForm.getString("fn") != null) {
                firstName = customForm.getString("fn").toString();
            }
            if (customForm.getString("ln") != null) {
                lastName = customForm.getString("ln").toString();
            }
            if (customForm.getString("mn") != null) {
                middleName = customForm.getString("mn").toString();
            }
            // The full name joins first, last and middle names in that order with single spaces,
            // so fn "X", ln "Y" and no mn give "X Y " with a trailing space.
            nativeWordSet.addContact(firstName + " " + lastName + " " + middleName, firstName, lastName, middleName, "");
        }
        return nativeWordSet;
    }
}
