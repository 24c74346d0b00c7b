package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.grammar.WordAction;

/**
 * The PlaylistManager monitors the contents of the playlists on the device.
 * Changes to the playlists will be detected automatically, the content will
 * be rebuilt, and a grammar listener will be notified.
 * 
 * The PlaylistManager SHOULD be owned by a Grammar Listener. A Grammar Listener
 * can be notified anytime the contents of the managed words has changed and can
 * expect the contents to be be partially or entirely loaded. As long as it is
 * known that a Grammar Listener is in place, the tool kit will keep the
 * contents updated and notify via the Grammar Listener. The tool kit will not
 * keep track of changes once they lack a Grammar Listener.
 */
public class PlaylistManager extends UriContentManager {
	/**
	 * Only playlists on external storage are read. The observer set up in UriContentManager
	 * watches this URI and everything under it.
	 */
	private static final Uri playlistUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
	/**
	 * Only the playlist name is queried. getNext reads it through the index that init looks up.
	 */
	private static final String[] columns = { "name" };

	/**
	 * Create a new PlaylistManager.
	 * 
	 * @param id An identifier is required so that the playlist will load
	 *        between application restarts.
	 * @param fileManager A file manager to utilize for saving the word list.
	 * @param context The Android context for the activity or service of this
	 *        playlist and will allow it to register for content updates. This
	 *        MUST be an object that has scope for the full lifetime of this
	 *        object.
	 */
	public PlaylistManager(String id, FileManager fileManager, Context context) {
		// Defaults: the cache is loaded in the background and cached contents are used.
		this(id, fileManager, false, false, context);
	}

	/**
	 * Create a new PlaylistManager.
	 * 
	 * @param id An identifier is required so that the playlist will load
	 *        between application restarts.
	 * @param fileManager A file manager to utilize for saving the word list.
	 * @param ignoreCache Set true to ignore cached Playlist contents.
	 * @param context The Android context for the activity or service of this
	 *        playlist and will allow it to register for content updates. This
	 *        MUST be an object that has scope for the full lifetime of this
	 *        object.
	 */
	public PlaylistManager(String id, FileManager fileManager, boolean ignoreCache, Context context) {
		this(id, fileManager, false, ignoreCache, context);
	}

	/**
	 * Create a new PlaylistManager.
	 * 
	 * @param id An identifier is required so that the playlist will load
	 *        between application restarts.
	 * @param fileManager A file manager to utilize for saving the word list.
	 * @param loadSynchronously If true then the cached playlist will be loaded
	 *        at the time of construction and this may result in impact to the
	 *        ui thread.
	 * @param ignoreCache Set true to ignore cached Playlist contents.
	 * @param context The Android context for the activity or service of this
	 *        playlist and will allow it to register for content updates. This
	 *        MUST be an object that has scope for the full lifetime of this
	 *        object.
	 */
	public PlaylistManager(String id, FileManager fileManager, boolean loadSynchronously, boolean ignoreCache,
	            Context context) {
		// The superclass stores this URI before it calls initialize, so the first read already has
		// it.
		super(id, fileManager, playlistUri, loadSynchronously, ignoreCache, context);
	}

	/* (non-Javadoc)
	 * @see com.ixnotec.dragon.toolkit.grammar.content.ContentManager#getPlatformFullIterator()
	 */
	@Override
	protected PlatformFullIterator getPlatformFullIterator() {
		return new UriPlatformFullIterator(_context, _uri, columns) {
			// This field must stay without an initializer. init assigns it from inside the
			// superclass constructor, and an initializer would run afterwards and overwrite that
			// value.
			private int columnIndex;

			@Override
			protected final void init(Cursor cursor) {
				// Retrieve the indexes for the columns we are fetching
				columnIndex = cursor.getColumnIndex(columns[0]);
			}

			@Override
			protected final WordAction getNext(Cursor cursor) {
				// Rows with a null or empty name are skipped. The iterator can therefore yield
				// fewer words than getSize reports: 5 rows with 2 unnamed give size 5 but 3 words.
				while (cursor.moveToNext()) {
					String content = cursor.getString(columnIndex);

					// Treat empty strings as missing.
					if (content != null && content.length() == 0) content = null;

					// Only yield actions that result in a word to be added.
					if (content != null) { return new WordAction(new Word(content, null), true); }
				}
				// Null means the rows are used up. The base iterator then closes the cursor.
				return null;
			}
		};
	}
}
