package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.WordAction;
import com.ixnotec.dragon.toolkit.util.Logger;

/**
 * <p>
 * A base class which can be used to build a {@link ContentManager} backed by an Android DB.
 * </p>
 * <p>
 * Changes to the data behind the URI are picked up through a content observer while content updates are watched.
 * </p>
 */
public abstract class UriContentManager extends ContentManager {

    /**
     * Reads words from a cursor, with one entry of lookahead so hasNext and next can be mixed in
     * any order.
     */
    protected abstract static class UriPlatformFullIterator implements PlatformFullIterator {

        /**
         * A method which is called with the {@link Cursor} which will be parsed to load words, before it is read.
         */
        protected abstract void init(Cursor c);

        /**
         * A method which will return the "next" entry in the Cursor
         */
        protected abstract WordAction getNext(Cursor c);

        private Cursor cursor;
        private WordAction pending = null;
        private final int size;

        protected UriPlatformFullIterator(Context c, Uri uri, String[] projection) {
            try {
                // On failure the cursor stays null, which gives an empty iteration with size 0; a
                // null result from query has the same effect.
                cursor = c.getContentResolver().query(uri, projection, null, null, null);
            } catch (Exception e) {
                Logger.error(this, "Error getting cursor for URI " + uri.toString());
            }
            // initAndCount runs inside this constructor, before a subclass's field initializers;
            // fields set in init must have no initializer, or it would overwrite them.
            size = initAndCount();
        }

        protected UriPlatformFullIterator(Context c, Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            try {
                cursor = c.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
            } catch (Exception e) {
                Logger.error(this, "Error getting cursor for URI " + uri.toString());
            }
            size = initAndCount();
        }
        
        protected UriPlatformFullIterator(Cursor c) {
            cursor = c;
            size = initAndCount();
        }

        /**
         * Leaves the cursor before its first row, since every getNext begins with moveToNext; an
         * empty result is closed here at once.
         */
        private int initAndCount() {
            int size = 0;
            if (cursor != null) {
                // Call user init hook
                init(cursor);
                
                // Row count, not word count: getNext may skip rows, so fewer words can come out.
                size = cursor.getCount();
                
                // Move to first element
                if (cursor.moveToFirst()) {
                    // Backup once so hasNext works properly
                    cursor.moveToPrevious();
                } else {
                    // No elements
                    cursor.close();
                    cursor = null;
                }
            }
            return size;
        }

        public boolean hasNext() {
            // A pending entry pulled by an earlier hasNext is kept, so repeated calls don't skip
            // rows.
            if (pending != null) {
                return true;
            } else {
                // Pull next entry
                pending = (cursor == null) ? null : getNext(cursor);

                // If we've reached the end, clean up the cursor
                if ((pending == null) && (cursor != null)) {
                    cursor.close();
                    cursor = null;
                }
            }
            return pending != null;
        }

        public WordAction next() {
            // Works without a preceding hasNext; at the end it returns null instead of throwing.
            WordAction returnVal;
            if (pending != null) {
                returnVal = pending;
                pending = null;
            } else {
                // Read and return the next record
                returnVal = (cursor == null) ? null : getNext(cursor);

                // Close the cursor when we reach the end
                if ((returnVal == null) && (cursor != null)) {
                    cursor.close();
                    cursor = null;
                }
            }
            return returnVal;
        }

        /**
         * Removal is not supported; this does nothing.
         */
        public void remove() {
        }

        public int getSize() {
            return size;
        }
    }

    private ContentObserver observer;
    protected final Uri _uri;

    protected UriContentManager(String cacheDir, FileManager fileManager, Uri uri, boolean preload, boolean priority, Context context) {
        super(cacheDir, fileManager, priority, context);

        _uri = uri;
        initialize(preload);
    }

    @Override
    protected void watchForContentUpdates(Context context) {
        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one; onContentUpdate is then called on that thread.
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
        // true also reports changes under descendant URIs of _uri.
        context.getContentResolver().registerContentObserver(_uri, true, observer);
    }

    @Override
    protected void stopWatchingForContentUpdates(Context context) {
        // Guarded so stopping without a prior start, or stopping twice, does nothing.
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }
}
