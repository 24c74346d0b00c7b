package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.grammar.WordAction;

/**
 * A {@link UriContentManager} which reads song information from the Android MediaStore music database
 */
public class SongManager extends UriContentManager {

    private static final Uri mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    /**
     * Order matters: init reads the title index from columns[0] and the music flag from
     * columns[1].
     */
    private static final String[] columns = {
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.IS_MUSIC };

    /**
     * Creates a song content manager
     * 
     * @param cacheDir
     *            The path to the cache directory to use
     * @param fileManager
     *            The file manager used by this content manager
     * @param context
     *            An Android context for accessing Android system services
     */
    public SongManager(String cacheDir, FileManager fileManager, Context context) {
        this(cacheDir, fileManager, false, false, context);
    }

    /**
     * Creates a song content manager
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
    public SongManager(String cacheDir, FileManager fileManager, boolean priority, Context context) {
        this(cacheDir, fileManager, false, priority, context);
    }

    /**
     * Creates a song content manager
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
    public SongManager(String cacheDir, FileManager fileManager, boolean preload, boolean priority, Context context) {
        super(cacheDir, fileManager, mediaUri, preload, priority, context);
    }

    @Override
    protected PlatformFullIterator getPlatformFullIterator() {
        // Yields one word per MediaStore row that has a non-empty title and a non-zero IS_MUSIC
        // flag; other rows are skipped.
        return new UriPlatformFullIterator(_context, _uri, columns) {

            private int titleIndex;
            private int musicIndex;

            @Override
            protected void init(Cursor c) {
                titleIndex = c.getColumnIndex(columns[0]);
                musicIndex = c.getColumnIndex(columns[1]);
            }

            @Override
            protected WordAction getNext(Cursor cursor) {
                // Keeps moving until a usable row is found; null means the cursor is used up,
                // which ends the iteration.
                while (cursor.moveToNext()) {
                    String title = cursor.getString(titleIndex);
                    int isMusic = cursor.getInt(musicIndex);
                    // An empty title counts as missing, so such rows are skipped just like null
                    // ones.
                    if (title != null && title.length() == 0) {
                        title = null;
                    }
                    if (title != null && isMusic != 0) {
                        // The word carries only the title; the same title on different rows gives
                        // duplicate words.
                        return new WordAction(new Word(title, null), true);
                    }
                }
                return null;
            }
        };
    }
}
