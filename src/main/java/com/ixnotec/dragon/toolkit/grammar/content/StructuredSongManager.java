package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.grammar.WordAction;

/**
 * A {@link SongManager} that adds parsing of the song artist and album.
 */
public class StructuredSongManager extends SongManager {

    /**
     * Own projection with _ID first, so its positions differ from SongManager's; init reads them
     * by the positions noted here.
     */
    private static final String[] columns = new String[] {
            BaseColumns._ID, // 0
            MediaStore.Audio.Media.TITLE, // 1
            MediaStore.Audio.Media.IS_MUSIC, // 2
            MediaStore.Audio.Media.ARTIST, // 3
            MediaStore.Audio.Media.ALBUM // 4
    };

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
    public StructuredSongManager(final String cacheDir, final FileManager fileManager, Context context) {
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
    public StructuredSongManager(final String cacheDir, final FileManager fileManager, boolean priority, Context context) {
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
    public StructuredSongManager(final String cacheDir, final FileManager fileManager, final boolean preload, final boolean priority,
            Context context) {
        super(cacheDir, fileManager, preload, priority, context);
    }

    @Override
    protected PlatformFullIterator getPlatformFullIterator() {
            // _uri is the MediaStore URI passed up by SongManager's constructor.
            return new UriContentManager.UriPlatformFullIterator(_context, _uri, columns) {

            private int idIndex;
            private int titleIndex;
            private int musicIndex;
            private int artistIndex;
            private int albumIndex;
            
            @Override
            protected void init(Cursor c) {
                idIndex = c.getColumnIndex(columns[0]);
                titleIndex = c.getColumnIndex(columns[1]);
                musicIndex = c.getColumnIndex(columns[2]);
                artistIndex = c.getColumnIndex(columns[3]);
                albumIndex = c.getColumnIndex(columns[4]);
            }
            
            @Override
            protected WordAction getNext(Cursor cursor) {
                while (cursor.moveToNext()) {
                    // The row's _ID becomes the word id.
                    int id = cursor.getInt(idIndex);
                    String title = cursor.getString(titleIndex);
                    int isMusic = cursor.getInt(musicIndex);
                    String artist = cursor.getString(artistIndex);
                    String album = cursor.getString(albumIndex);
                    // An empty title counts as missing, so the row is skipped.
                    if (title != null && title.length() == 0) {
                        title = null;
                    }
                    // Only music rows with a title become words; album and artist are optional.
                    if (title != null && isMusic != 0) {
                        Data.Dictionary dict = new Data.Dictionary();
                        // "s" is always present; "al" and "ar" only when non-empty. Example: title
                        // "Intro", no album, artist "X" gives s=Intro and ar=X.
                        dict.put("s", title);
                        if (album != null && album.length() > 0) {
                            dict.put("al", album);
                        }
                        if (artist != null && artist.length() > 0) {
                            dict.put("ar", artist);
                        }
                        return new WordAction(new Word(id, dict), (byte) 1);
                    }
                }
                // Null marks the end of the cursor; the base iterator then closes it.
                return null;
            }
        };
    }
}
