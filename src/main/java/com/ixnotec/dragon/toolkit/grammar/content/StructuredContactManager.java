package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.grammar.WordAction;

/**
 * A {@link ContactManager} whose words carry the contact's structured name (given, middle and family name
 * and their phonetic forms) in a dictionary keyed by the contact's data row id.
 */
public class StructuredContactManager extends ContactManager {

    /**
     * Order matters: init looks each column up by its position here, 0 through 9.
     */
    private static final String[] columns = {
            ContactsContract.Contacts.LOOKUP_KEY, 
            ContactsContract.Contacts.DISPLAY_NAME,             // 1
            ContactsContract.Contacts.IN_VISIBLE_GROUP,          // 2
            ContactsContract.Data._ID,                           // 3
            StructuredName.GIVEN_NAME,
            StructuredName.MIDDLE_NAME,
            StructuredName.FAMILY_NAME,
            StructuredName.PHONETIC_GIVEN_NAME,
            StructuredName.PHONETIC_MIDDLE_NAME,
            StructuredName.PHONETIC_FAMILY_NAME
    };
    
    /**
     * Creates a contact content manager
     * 
     * @param cacheDir
     *            The path to the cache directory to use
     * @param fileManager
     *            The file manager used by this content manager
     * @param context
     *            An Android context for accessing Android system services
     */
    public StructuredContactManager(String cacheDir, FileManager fileManager, Context context) {
        this(cacheDir, fileManager, false, false, context);
    }

    /**
     * Creates a contact content manager
     * 
     * @param cacheDir
     *            The path to the cache directory to use
     * @param fileManager
     *            The file manager used by this content manager
     * @param priority
     *            Whether this content manager should be considered for loading before others
     * @param context
     *            An Android context for accessing Android system services
     */
    public StructuredContactManager(String cacheDir, FileManager fileManager, boolean priority, Context context) {
        this(cacheDir, fileManager, false, priority, context);
    }

    /**
     * Creates a contact content manager
     * 
     * @param cacheDir
     *            The path to the cache directory to use
     * @param fileManager
     *            The file manager used by this content manager
     * @param preload
     *            Whether this class should try to preload the word lists associated with it
     * @param priority
     *            Whether this content manager should be considered for loading before others
     * @param context
     *            An Android context for accessing Android system services
     */
    public StructuredContactManager(String cacheDir, FileManager fileManager, boolean preload, boolean priority, Context context) {
        super(cacheDir, fileManager, preload, priority, context);
    }

    @Override
    protected PlatformFullIterator getPlatformFullIterator() {
            // Only data rows of the structured-name MIME type are read, so each row carries one
            // contact's name fields.
            return new UriContentManager.UriPlatformFullIterator(_context, _uri, columns, StructuredName.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "'", null, null) {

                private int lookupIndex;
                private int displayNameIndex;
                private int inVisibleGroupIndex;
                private int idIndex;
                private int givenNameIndex;
                private int middleNameIndex;
                private int familyNameIndex;
                
                private int givenPhoneticIndex;
                private int middlePhoneticIndex;
                private int familyPhoneticIndex;

                @Override
                protected void init(Cursor c) {
                    lookupIndex = c.getColumnIndex(columns[0]);
                    displayNameIndex = c.getColumnIndex(columns[1]);
                    inVisibleGroupIndex = c.getColumnIndex(columns[2]);
                    idIndex = c.getColumnIndex(columns[3]);
                    
                    givenNameIndex = c.getColumnIndex(columns[4]);
                    middleNameIndex = c.getColumnIndex(columns[5]);
                    familyNameIndex = c.getColumnIndex(columns[6]);
                    
                    givenPhoneticIndex = c.getColumnIndex(columns[7]);
                    middlePhoneticIndex = c.getColumnIndex(columns[8]);
                    familyPhoneticIndex = c.getColumnIndex(columns[9]);
                }

                @Override
                protected WordAction getNext(Cursor cursor) {
                    try {
                        while (cursor.moveToNext()) {
                            // Contacts outside any visible group are skipped.
                            if (cursor.getInt(inVisibleGroupIndex) != 0) {
                                String lookupKey = cursor.getString(lookupIndex);
                                String displayName = cursor.getString(displayNameIndex);
                                // Rows lacking a display name or lookup key are skipped, though
                                // neither value goes into the word.
                                if (displayName != null && displayName.length() != 0) {
                                    if ((lookupKey != null)) {
                                        Data.Dictionary dict = new Data.Dictionary();
                                        // The word id is the data row _ID, not the contact id.
                                        int id = cursor.getInt(idIndex);

                                        String givenName = cursor.getString(givenNameIndex);
                                        String familyName = cursor.getString(familyNameIndex);
                                        String middleName = cursor.getString(middleNameIndex);
                                        
                                        String givenPhonetic = cursor.getString(givenPhoneticIndex);
                                        String familyPhonetic = cursor.getString(familyPhoneticIndex);
                                        String middlePhonetic = cursor.getString(middlePhoneticIndex);
                                        
                                        // Fall back to the written name where no phonetic form is given
                                        if (givenPhonetic == null || givenPhonetic.length() == 0) {
                                            givenPhonetic = givenName;
                                        }
                                        if (middlePhonetic == null || middlePhonetic.length() == 0) {
                                            middlePhonetic = middleName;
                                        }
                                        if (familyPhonetic == null || familyPhonetic.length() == 0) {
                                            familyPhonetic = familyName;
                                        }
                                        
                                        // Each key is written only when its value is non-empty, so
                                        // readers must treat a missing key as absent. Example:
                                        // given name "Ann" with no phonetic form and no family or
                                        // middle name gives fn=Ann and fnp=Ann only.
                                        if (givenName != null && givenName.length() > 0) {
                                            dict.put("fn", givenName);
                                        }
                                        if (givenPhonetic != null && givenPhonetic.length() > 0) {
                                            dict.put("fnp", givenPhonetic);
                                        }
                                        
                                        if (familyName != null && familyName.length() > 0) {
                                            dict.put("ln", familyName);
                                        }
                                        if (familyPhonetic != null && familyPhonetic.length() > 0) {
                                            dict.put("lnp", familyPhonetic);
                                        }
                                        
                                        if (middleName != null && middleName.length() > 0) {
                                            dict.put("mn", middleName);
                                        }
                                        if (middlePhonetic != null && middlePhonetic.length() > 0) {
                                            dict.put("mnp", middlePhonetic);
                                        }
                                        return new WordAction(new Word(id, dict), (byte) 1);
                                    }
                                }
                            }
                        }
                    } catch (RuntimeException e) {
                        return null;
                    }
                    return null;
                }
            };
    }
}
