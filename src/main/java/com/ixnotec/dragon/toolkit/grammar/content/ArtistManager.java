package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.grammar.WordAction;

/**
 * Download and manages a list of artists that are stored in the Android MediaStore and maintains syncing with the
 * MediaStore when requested.
 */
public class ArtistManager extends UriContentManager {
    
    /** Location of the data in the Android file system. */
    private static final Uri artistUri = Audio.Artists.EXTERNAL_CONTENT_URI;
    
    /** Columns we pull from the Android file manager. */
    private static final String[] artistColumns = { Audio.Artists.ARTIST };
    
    /**
     * Create an instance of this class.
     * 
     * @param fileName
     *            The name to use when saving the word list to the file system. It must be unique to this list.
     * @param fileManager
     *            The file manager to use to save the word list.
     * @param context
     *            A context.
     */
    public ArtistManager(String fileName, FileManager fileManager, Context context) {
        // Defaults to online mode with no automatic update, so the list only changes through
        // forceRefresh().
        this(fileName, fileManager, false, false, context);
    }
    
    /**
     * Create an instance of this class.
     * 
     * @param fileName
     *            The name to use when saving the word list to the file system. It must be unique to this list.
     * @param fileManager
     *            The file manager to use to save the word list.
     * @param autoUpdate
     *            If true, automatically update list when the source changes. If false, call {@link #forceRefresh()}
     *            manually to update the list.
     * @param context
     *            A context.
     */
    public ArtistManager(String fileName, FileManager fileManager, boolean autoUpdate, Context context) {
        // Always online: the offline flag is fixed to false and only autoUpdate is passed through.
        this(fileName, fileManager, false, autoUpdate, context);
    }
    
    /**
     * Create an instance of this class.
     * 
     * @param fileName
     *            The name to use when saving the word list to the file system. It must be unique to this list.
     * @param fileManager
     *            The file manager to use to save the word list.
     * @param offline
     *            If true, operate offline (ignore source changes and always use cached data). If false, watch for
     *            source changes and automatically update the data.
     * @param autoUpdate
     *            If true, automatically update list when the source changes. If false, call {@link #forceRefresh()}
     *            manually to update the list.
     * @param context
     *            A context.
     */
    public ArtistManager(String fileName, FileManager fileManager, boolean offline, boolean autoUpdate, Context context) {
        super(fileName, fileManager, artistUri, offline, autoUpdate, context);
    }

    @Override
    protected PlatformFullIterator getPlatformFullIterator() {
        // Reads only the artist name column of the URI given to the superclass, which is always
        // the external artists table here.
        return new UriPlatformFullIterator(_context, _uri, artistColumns) {
            private int columnIndex;
            
            @Override
            protected final void init(Cursor cursor) {
                // The column index is looked up once per cursor and reused for every row in
                // getNext.
                columnIndex = cursor.getColumnIndex(artistColumns[0]);
            }
            
            @Override
            protected final WordAction getNext(Cursor cursor) {
                // Skips rows until one has a usable name, so a single call may consume several
                // rows. Returning null means the cursor is exhausted.
                while (cursor.moveToNext()) {
                    String word = cursor.getString(columnIndex);
                    // An empty artist name is treated like a missing one, so it never becomes a
                    // word.
                    if ((word != null) && (word.length() == 0)) {
                        word = null;
                    }
                    if (word != null) {
                        // Artist words carry no pronunciation, only the written form.
                        Word w = new Word(word, null);
                        return new WordAction(w, true);
                    }
                }
                return null;
            }
        };
    }
}
