package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.grammar.WordAction;

/**
 * The ContactManager handles synchronization between a
 * word list in a grammar and the contacts stored on the device.
 */
public class ContactManager extends UriContentManager {

    private final static Uri dataUri = ContactsContract.Data.CONTENT_URI;

    private final static String[] projection = {
            "lookup",
            "display_name",
            "in_visible_group",
            "data7",
            "data8",
            "data9"
    };

    /**
     * @see {@link #ContactManager(String, FileManager, boolean, boolean, Context)} with
     *        the persistent and watching options set to false.
     */
    public ContactManager(String fileName, FileManager fileManager, Context context) {
        this(fileName, fileManager, false, false, context);
    }

    /**
     * @see {@link #ContactManager(String, FileManager, boolean, boolean, Context)} with
     *        the watching option set to false.
     *
     * @param persistent if <code>true</code> the ContactManager does not
     *        rebuild its WordList when the content changes
     */
    public ContactManager(String fileName, FileManager fileManager, boolean persistent, Context context) {
        this(fileName, fileManager, false, persistent, context);
    }

    /**
     * Instantiates a new ContactManager.
     * 
     * @param fileName
     *            the file name that will be use to store a copy of the
     *            ContactManager's WordList
     * @param fileManager
     *            the FileManager that handles the WordList stored on the device
     * @param watchForContentUpdates
     *            passed on to the UriContentManager
     * @param persistent
     *            if <code>true</code> the ContactManager does not rebuild
     *            its WordList when the content changes
     * @param context
     *            the context is an Android object used by the ContactManager
     *            to interact with the device
     */
    public ContactManager(String fileName, FileManager fileManager,
            boolean watchForContentUpdates, boolean persistent, Context context) {
        super(fileName, fileManager, dataUri, watchForContentUpdates, persistent, context);
    }

    @Override
    protected PlatformFullIterator getPlatformFullIterator() {
        return new UriPlatformFullIterator(this._context, this._uri, projection,
                "mimetype='vnd.android.cursor.item/name'", null, null) {

            private int lookupColumn;
            private int displayNameColumn;
            private int inVisibleGroupColumn;
            private int phoneticGivenNameColumn;
            private int phoneticMiddleNameColumn;
            private int phoneticFamilyNameColumn;

            @Override
            protected final void init(Cursor cursor) {
                lookupColumn = cursor.getColumnIndex(ContactManager.projection[0]);
                displayNameColumn = cursor.getColumnIndex(ContactManager.projection[1]);
                inVisibleGroupColumn = cursor.getColumnIndex(ContactManager.projection[2]);
                phoneticGivenNameColumn = cursor.getColumnIndex(ContactManager.projection[3]);
                phoneticMiddleNameColumn = cursor.getColumnIndex(ContactManager.projection[4]);
                phoneticFamilyNameColumn = cursor.getColumnIndex(ContactManager.projection[5]);
            }

            @Override
            protected final WordAction getNext(Cursor cursor) {

                try {
                    while (cursor.moveToNext()) {

                        boolean inVisibleGroup = cursor.getInt(inVisibleGroupColumn) != 0;

                        if (inVisibleGroup) {

                            String id = cursor.getString(lookupColumn);

                            String displayName = cursor.getString(displayNameColumn);

                            if (displayName == null || displayName.length() == 0
                                    || id == null
                                    || displayName.equals("\u0000")) {
                                continue;
                            }

                            String joinedParts = joinNameParts(cursor);

                            return new WordAction(new Word(displayName,
                                    joinedParts.length() == 0 ? null : joinedParts), true);
                        }
                    }
                } catch (RuntimeException e) {
                    // Cursor errors end the iteration
                }
                return null;
            }

            // Concatenates the phonetic family, middle and given names, skipping empty ones
            private String joinNameParts(Cursor cursor) {

                String phoneticGivenName = cursor.getString(phoneticGivenNameColumn);
                String phoneticMiddleName = cursor.getString(phoneticMiddleNameColumn);
                String phoneticFamilyName = cursor.getString(phoneticFamilyNameColumn);

                String processed = "";

                if (phoneticFamilyName != null && !phoneticFamilyName.equals("")) {
                    processed = phoneticFamilyName;
                }

                if (phoneticMiddleName != null && !phoneticMiddleName.equals("")) {
                    processed += phoneticMiddleName;
                }

                if (phoneticGivenName != null && !phoneticGivenName.equals("")) {
                    processed += phoneticGivenName;
                }

                return processed;
            }
        };
    }
}
