/*
 * Queries the contacts data URI for structured-name rows and turns each visible row that has a
 * lookup key into up to three words: the display name, the given name and the family name. Each
 * row's candidates go into a small buffer and are handed out one per call, so one cursor row can
 * yield several WordActions. Word ids pack a 16-bit text hash into the low bits and the name
 * variant into the top two bits. The cursor and the pending action are fields of the manager
 * shared with the iterator, so each call to getPlatformFullIterator replaces the cursor an earlier
 * iterator was reading. While updates are watched, a content observer on the URI calls
 * onContentUpdate.
 */
package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.grammar.WordAction;
import com.ixnotec.dragon.toolkit.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A manager that returns separate words ("name variants") for a contact's display name, given name and family name,
 * each with an optional phonetic form.
 */
public class VariantContactManager extends ContentManager {

    /**
     * Name variant types used in word IDs
     */
    public static final class NameVariants {

        /**
         * Word ID which specifies that the word entry corresponds to the display name
         */
        public static final int DISPLAY_NAME = 1 << 30;

        /**
         * Word ID which specifies that the word entry corresponds to the given name
         */
        public static final int GIVEN_NAME = 1 << 31;

        /**
         * Word ID which specifies that the word entry corresponds to the family name
         */
        public static final int FAMILY_NAME = 3 << 30;
    }

    /**
     * Non-null only between watchForContentUpdates and stopWatchingForContentUpdates.
     */
    private ContentObserver observer;
    private final Context appContext; // used in getPlatformFullIterator()
    protected final Uri _uri;
    /**
     * Owned by the current iterator: reset by getPlatformFullIterator, then closed and set to null
     * by next or hasNext once fetchNext runs out of entries.
     */
    Cursor cursor;
    /**
     * Holds the action that hasNext read ahead, until next hands it out.
     */
    WordAction pendingAction;
        
    /**
     * Same as the full constructor with preload and priority both false.
     */
    public VariantContactManager(String cacheDir, FileManager fileManager, Context context) {
        this(cacheDir, fileManager, false, false, context);
    }

    /**
     * Same as the full constructor with preload false.
     */
    public VariantContactManager(String cacheDir, FileManager fileManager, boolean priority, Context context) {
        this(cacheDir, fileManager, false, priority, context);
    }

    /**
     * appContext and _uri are assigned before initialize(preload), so both are already set while
     * that call runs.
     */
    public VariantContactManager(String cacheDir, FileManager fileManager, boolean preload, boolean proprity, Context context) {
        super(cacheDir, fileManager, proprity, context);
        appContext = context.getApplicationContext();
        _uri = ContactsContract.Data.CONTENT_URI;
        initialize(preload);
    }

    /**
     * The mask 3 << 30 keeps only the top two bits, where computeHash places the variant. For
     * example, 0x80000105 & 0xC0000000 gives 0x80000000, which is GIVEN_NAME.
     */
    public static int getNameVariantFromId(int wordId) {
        return wordId & (NameVariants.FAMILY_NAME); // Keep only the name variant bits
    }
    
    @Override
    protected void watchForContentUpdates(Context context) {
        // new Handler() binds to the looper of the thread that starts watching, so onChange runs
        // on that thread.
        observer = new ContentObserver(new Handler()) {

            @Override
            public boolean deliverSelfNotifications() {
                return false;
            }

            @Override
            public void onChange(boolean selfChange) {
                if (!selfChange) {
                    onContentUpdate();
                }
            }
        };
        // Passing true also reports changes to URIs below _uri, not just to _uri itself.
        context.getContentResolver().registerContentObserver(_uri, true, observer);
    }

    @Override
    protected void stopWatchingForContentUpdates(Context context) {
        // The null check makes stopping a second time, or stopping without having started, do
        // nothing.
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }
    
    /**
     * One name variant taken from a contact row, waiting to be turned into a word.
     */
    final class NameEntry
    {
        final String text;
        final String alternate;
        final int variant;
        
        NameEntry(String text, String alternate, int variant) {
            this.text = text;
            this.alternate = alternate;
            this.variant = variant;
        }
        
        /**
         * Adds each character times its 1-based position, first over alternate and then over text,
         * in a short, so the sum wraps at 16 bits. For example, text "Ab" with no alternate gives
         * 1*65 + 2*98 = 261, which is 0x0105. With GIVEN_NAME the id is 0x80000105. Different
         * names can end up with the same id.
         */
        final int computeHash() {            
            short hash = 0;
            if (alternate != null) {
                for (int i = 0; i < alternate.length(); i++) {
                    hash += (i+1)*alternate.charAt(i);
                }
            }
            if (text != null) {
                for (int i = 0; i < text.length(); i++) {
                    hash += (i+1)*text.charAt(i);
                }
            }
            // The short is sign-extended when it becomes an int, so a negative sum such as -1
            // would become 0xFFFFFFFF and overwrite the variant bits. The mask keeps only the low
            // 16 bits before the variant is ORed in.
            return (hash & 0xFFFF) | variant;
        }
    }
        
    @Override
    protected PlatformFullIterator getPlatformFullIterator() {
        // entries buffers the current row's variants. seen keeps the String.hashCode of every name
        // already queued in this iteration, so a name repeated across contacts, or one whose hash
        // collides with an earlier name, is queued only once.
        final ArrayList<NameEntry> entries = new ArrayList<NameEntry>(3);
        final HashSet<Integer> seen = new HashSet<Integer>();
        
        // Issue the query
        cursor = null;
        pendingAction = null;
        try {
            // The selection keeps only structured-name rows. If the query throws, cursor stays
            // null, hasNext returns false and next returns null.
            cursor = appContext.getContentResolver().query(_uri, 
                    new String[] {
                    ContactsContract.Contacts.IN_VISIBLE_GROUP, // 0
                    ContactsContract.Contacts.LOOKUP_KEY,       // 1
                    ContactsContract.Contacts.DISPLAY_NAME,     // 2
                    CommonDataKinds.StructuredName.GIVEN_NAME,
                    CommonDataKinds.StructuredName.FAMILY_NAME,
                    CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
                    CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
                    CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
            }, CommonDataKinds.StructuredName.MIMETYPE + "='" + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'", null, null);
        } catch (Exception e) {
            Logger.error(this, "Error getting cursor for URI " + _uri.toString());
        }
        
        return new PlatformFullIterator() {

            @Override
            public WordAction next() {
                WordAction action;
                // When hasNext has already read ahead, that action is returned and the cursor is
                // not moved again.
                if (pendingAction != null) {
                    // Return the entry already pulled by hasNext()
                    action = pendingAction;
                    pendingAction = null;
                } else {
                    // Read and return the next entry
                    action = (cursor == null) ? null : fetchNext(cursor);

                    // Close the cursor when we reach the end
                    if ((action == null) && (cursor != null)) {
                        cursor.close();
                        cursor = null;
                    }
                }
                return action;
            }

            @Override
            public boolean hasNext() {
                // Reads ahead through fetchNext and keeps the result, so calling hasNext several
                // times in a row does not skip entries.
                if (pendingAction != null) {
                    return true;
                } else {
                    // Pull next entry
                    pendingAction = (cursor == null) ? null : fetchNext(cursor);

                    // If we've reached the end, clean up the cursor
                    if ((pendingAction == null) && (cursor != null)) {
                        cursor.close();
                        cursor = null;
                    }
                }
                return (pendingAction != null);
            }

            // Entries still buffered from the last row are handed out before the cursor moves.
            // After that, rows are read until one produces at least one new entry. Rows that are
            // not visible, have no lookup key, or whose names are all empty or already seen
            // produce nothing. A RuntimeException returns null, which the caller treats as the end
            // and closes the cursor.
            private WordAction fetchNext(Cursor c) {
                WordAction ret = null;   
                NameEntry ne = pollEntry();
                if (ne != null) {
                    ret = new WordAction(new Word(ne.computeHash(), ne.text, ne.alternate), true);
                } else {
                    try {
                        while (c.moveToNext()) {
                            // Column indexes are looked up by name again on every row.
                            if (c.getInt(c.getColumnIndex(ContactsContract.Contacts.IN_VISIBLE_GROUP)) != 0) {
                                String lookupKey = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                                if (lookupKey != null) {
                                    
                                    // Parse the name metadata
                                    final String displayName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                                    final String givenName = c.getString(c.getColumnIndex(CommonDataKinds.StructuredName.GIVEN_NAME));
                                    String familyName = c.getString(c.getColumnIndex(CommonDataKinds.StructuredName.FAMILY_NAME));
                                    
                                    // Build phonetic
                                    String givenPhonetic = c.getString(c.getColumnIndex(CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME));
                                    String middlePhonetic = c.getString(c.getColumnIndex(CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME));
                                    String familyPhonetic = c.getString(c.getColumnIndex(CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME));
                                    // The phonetic parts are joined in the order family, middle,
                                    // given, with no separator. For example, family "ka" and given
                                    // "ta" give "kata". The combined form is used only for the
                                    // display name entry.
                                    String phonetic = "";
                                    if (familyPhonetic != null && familyPhonetic.length() != 0) {
                                        phonetic += familyPhonetic;
                                    }
                                    if (middlePhonetic != null && middlePhonetic.length() != 0) {
                                        phonetic += middlePhonetic;
                                    }
                                    if (givenPhonetic != null && givenPhonetic.length() != 0) {
                                        phonetic += givenPhonetic;
                                    }
                                    // An empty combined string becomes null, so the display name
                                    // word then has no alternate.
                                    final String phoneticName = (phonetic.length() == 0) ? null : phonetic;
                                    
                                    // Add the entries
                                    entries.clear();
                                    // Names are queued in the order display, given, family, and
                                    // pollEntry hands them out in that same order.
                                    if (displayName != null && displayName.length() > 0) {
                                        // Add a name entry for the display name
                                        if (!seen.contains(displayName.hashCode())) {
                                            seen.add(displayName.hashCode());
                                            if (phoneticName == null || phoneticName.length() <= 0) {
                                                entries.add(new NameEntry(displayName, null, NameVariants.DISPLAY_NAME));
                                            } else {
                                                entries.add(new NameEntry(displayName, phoneticName, NameVariants.DISPLAY_NAME));
                                            }
                                        }
                                    }
                                    
                                    // Add a name entry for the given name
                                    if (givenName != null && givenName.length() > 0) {
                                        if (!seen.contains(givenName.hashCode())) {
                                            seen.add(givenName.hashCode());
                                            // The given name uses only its own phonetic form as
                                            // the alternate, not the combined one.
                                            entries.add(new NameEntry(givenName, (givenPhonetic != null && givenPhonetic.length() > 0)? givenPhonetic : null, NameVariants.GIVEN_NAME));
                                        }
                                    }
                                    
                                    // Add a name entry for the family name
                                    if (familyName != null && familyName.length() > 0) {
                                        if (!seen.contains(familyName.hashCode())) {
                                            seen.add(familyName.hashCode());
                                            // The family name likewise uses only the family
                                            // phonetic form.
                                            entries.add(new NameEntry(familyName, (familyPhonetic != null && familyPhonetic.length() > 0)? familyPhonetic : null, NameVariants.FAMILY_NAME));
                                        }
                                    }
                                    
                                    // Poll entries
                                    ne = pollEntry();
                                    // If every name on this row was already seen, the loop moves
                                    // on to the next row instead of returning.
                                    if (ne != null) {
                                        ret = new WordAction(new Word(ne.computeHash(), ne.text, ne.alternate), true);
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (RuntimeException e) {
                        ret = null;
                    }
                }
                return ret;
            }
            
            // Removes from the front, so the buffer's order is kept. The buffer holds at most
            // three entries, so shifting the list costs little.
            private NameEntry pollEntry() {
                if (entries.isEmpty()) {
                    return null;
                } else {
                    return entries.remove(0);
                }
            }

            @Override
            public void remove() {
            }

            // The cursor row count would not match the number of words, because one row can yield
            // up to three words or none.
            @Override
            public int getSize() {
                // Not really supported as a contact can be split into multiple
                // "words" so just return -1 to indicate invalid size
                return -1;
            }
        };
    }
}
