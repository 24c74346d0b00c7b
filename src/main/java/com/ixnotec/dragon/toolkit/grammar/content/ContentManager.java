package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.WordAction;
import com.ixnotec.dragon.toolkit.grammar.WordList;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.GrowingList;
import com.ixnotec.dragon.toolkit.util.internal.SerialExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * ContentManager handles synchronization between a WordList in the grammar and
 * an external content data source.
 * 
 * The synchronization of the ContentManager starts with the call of
 * {@link #initialize(boolean)} and can be stopped with {@link #release()}.
 * Listeners are notified on the thread that created the ContentManager.
 * 
 * @see ContactManager
 */
public abstract class ContentManager {

    /**
     * Guards words, contentVersion, wordLists and the file. The same object is handed to every
     * ContentWordList, so they lock together with the manager.
     */
    final Object lock = new Object();

    /**
     * Created on the constructing thread, which must have a Looper. All listener callbacks and
     * debouncer timeouts run on that thread.
     */
    private final Handler handler;
    private final SerialExecutor rebuildQueue;
    /**
     * Loading, registration, saving and release are all posted here. The long source iteration
     * runs on rebuildQueue instead.
     */
    final SerialExecutor serialQueue;

    final String fileName;
    final FileManager fileManager;
    private boolean persistent;
    private boolean initialized;
    private boolean contentLoaded;
    boolean initComplete;

    /**
     * Weak references keep the manager from holding discarded word lists alive. Cleared entries
     * are pruned in finishLoad and updateWordLists.
     */
    final List<WeakReference<ContentWordList>> wordLists;

    List<WordAction> words;
    String contentVersion;

    private SyncListener updateListener;
    SyncListener initListener;

    protected final Context _context;

    UpdateDebouncer pendingUpdate;

    int limit;

    /**
     * Constructs a ContentManager given the provided parameters.
     * 
     * @param fileName
     *            The name of the file used in the {@link FileManager}.
     * @param fileManager
     *            The FileManager which stores the data.
     * @param persistent
     *            Set to <code>true</code> if the content should not be
     *            rebuilt from the content source.
     * @param context
     *            The application context.
     */
    public ContentManager(String fileName, FileManager fileManager, boolean persistent, Context context) {
        Checker.checkArgForNull("fileName", fileName);
        Checker.checkArgForNull("fileManager", fileManager);
        Checker.checkArgForNull("context", context);
        this.fileName = fileName;
        this.fileManager = fileManager;
        this.persistent = persistent;
        // Only the application context is kept, so a shorter-lived context such as an Activity is
        // not held by the manager.
        this._context = context.getApplicationContext();
        this.wordLists = new ArrayList<WeakReference<ContentWordList>>();
        this.handler = new Handler();
        this.rebuildQueue = new SerialExecutor();
        this.serialQueue = new SerialExecutor();
        this.words = new ArrayList<WordAction>(0);
        this.limit = 10000;
    }

    /**
     * Requests the ContentManager to start keeping track of updates related to
     * its {@link WordList}.
     * 
     * @param resetFile
     *            <code>true</code> if the file should be deleted prior to the
     *            execution of {@link #initialize(boolean)}.
     */
    protected void initialize(final boolean resetFile) {
        // initialize may run only once until release() is called. A second call fails this check.
        Checker.checkState(this, !this.initialized, "Already initialized");
        this.initialized = true;

        // Watching starts before the content is loaded, so changes made during the load still
        // reach onContentUpdate.
        this.watchForContentUpdates(_context);

        this.serialQueue.execute(new Runnable() {
            @Override
            public final void run() {
                List<WordAction> oldContent = null;
                String oldVersion = null;

                // Load content from file (or delete the file)
                if (resetFile) {
                    // With resetFile nothing is read, so the content is rebuilt from scratch under
                    // a new random version.
                    fileManager.delete(fileName);
                } else {
                    Pair<List<WordAction>, String> fromFile = readFromFile();
                    if (fromFile != null) {
                        oldContent = fromFile.first;
                        oldVersion = fromFile.second;
                    }
                }

                if (oldContent != null) {
                    // Update old content right away (so the wordlist is not
                    // empty)
                    synchronized (lock) {
                        words = oldContent;
                        contentVersion = oldVersion;
                    }
                }

                // If there was no content version...
                if (oldVersion == null) {
                    // Every load ends up with a non-null version, which writeToFile needs because
                    // writeUTF rejects null.
                    oldVersion = UUID.randomUUID().toString();
                }

                // Persistent managers never read the content source. wasReset is true only when no
                // stored content existed.
                if (persistent) {
                    if (oldContent == null) { // ---> Persistent with no old
                                              // content
                        synchronized (lock) {
                            words = new ArrayList<WordAction>(0);
                            contentVersion = oldVersion;
                        }
                        finishLoad(words, oldVersion, true);

                    } else { // ---> Persistence and old content
                        finishLoad(words, oldVersion, false);
                    }

                } else {
                    // Not persistent - rebuild from the content source
                    final PlatformFullIterator platformFullIterator = getPlatformFullIterator();
                    // With no iterator or an empty source, the word lists get an empty list and
                    // the file is left unchanged.
                    if (platformFullIterator == null || !platformFullIterator.hasNext()) {
                        synchronized (lock) {
                            contentVersion = oldVersion;
                            words = new ArrayList<WordAction>(0);
                        }

                        finishLoad(words, oldVersion, false);
                        return;
                    } else {
                        // The list is sized from getSize(). Without old content it becomes words
                        // right away, so the word lists see items as they are appended. With old
                        // content, the loaded list stays in place until the rebuild finishes.
                        final GrowingList<WordAction> collection = new GrowingList<WordAction>(platformFullIterator.getSize());
                        if (oldContent == null) {
                            synchronized (lock) {
                                words = collection;
                                contentVersion = oldVersion;
                            }
                        }

                        // The identity of this list is compared when the rebuild result comes
                        // back. If words was replaced by another rebuild, or set to null by
                        // release(), in the meantime, the result is dropped without saving or
                        // notifying.
                        final Object snapshot = words;

                        // The source is iterated on rebuildQueue so serialQueue stays free. The
                        // result is posted back to serialQueue so that words, the file and the
                        // callbacks keep their order with other queued work.
                        rebuildQueue.execute(new Runnable() {
                            @Override
                            public void run() {
                                final List<WordAction> results = new ArrayList<WordAction>();
                                int numConsumed = 0;

                                boolean hasNext;
                                do {
                                    WordAction next = platformFullIterator.next();
                                    // hasNext is computed before the append, so the second
                                    // argument of append is true only for the last item of this
                                    // pass.
                                    hasNext = platformFullIterator.hasNext() && numConsumed < limit;
                                    collection.append(next, !hasNext);
                                    results.add(next);
                                    numConsumed++;
                                } while (hasNext);

                                // Send back to serial queue for save and
                                // callback
                                serialQueue.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // This happens if the update list was
                                        // modified/deleted while the iterator
                                        // was consumed.
                                        if (words != snapshot) {
                                            Logger.warn(ContentManager.this,
                                                    "Rebuild finished, but appears to have been aborted");
                                            return;
                                        }

                                        String version;
                                        synchronized (lock) {
                                            version = contentVersion;
                                            words = results;
                                        }

                                        writeToFile(results, version);
                                        finishLoad(words, version, false);
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Set the listener to be notified when the initialization of the
     * {@link ContentManager} is complete.
     * 
     * @param dataSourseID
     *            The listener is only used if this is "GrammarDepot".
     * @param listener
     *            The listener to be set.
     */
    public void setInitListener(String dataSourseID, SyncListener listener) {
        // The listener is kept only for the id "GrammarDepot"; any other id is ignored. After
        // initialization it is called at once on the caller's thread; before that it replaces any
        // listener already set.
        if (dataSourseID != null && dataSourseID.equals("GrammarDepot")) {
            if (this.initComplete) {
                if (listener != null) {
                    listener.onDone(this);
                }
            } else {
                this.initListener = listener;
            }
        }
    }

    /**
     * Set the optional limit on the number of items to be imported from the
     * {@link ContentManager}'s source.
     * 
     * @param limit
     *            The limit (default is 10000 items).
     */
    public final void setLimit(int limit) {
        // Takes effect on the next rebuild; the current content is not trimmed.
        this.limit = limit;
    }

    /**
     * Sets a listener to be notified when the content manager changes.
     * 
     * @param listener
     *            The listener to be set.
     */
    public void setUpdateListener(SyncListener listener) {
        this.updateListener = listener;
    }

    /**
     * Releases the resources allocated to the
     * {@link ContentManager#initialize(boolean)} method and stops tracking the
     * content updates.
     */
    public void release() {

        Checker.checkState(this, this.initialized, "Not initialized");
        this.initialized = false;

        // The pending update is cancelled on the calling thread. The remaining cleanup is queued
        // behind any serial work already posted.
        this.stopWatchingForContentUpdates(_context);

        if (this.pendingUpdate != null) {
            this.pendingUpdate.cancel();
            this.pendingUpdate = null;
        }

        this.serialQueue.execute(new Runnable() {
            public final void run() {
                wordLists.clear();

                // The current content is saved before words is set to null. A rebuild result
                // arriving later sees null and is discarded.
                writeToFile(words, contentVersion);

                words = null;
                rebuildQueue.stop();
                serialQueue.stop();
            }
        });
    }

    /**
     * Creates a specific {@link WordList} that will be synchronized with the
     * device's external content.
     * 
     * @param fileManager
     *            The {@link FileManager} which is handling the {@link WordList}
     *            related files.
     * @param fileName
     *            The name of the file used in the file manager.
     * @param replaceCache
     *            Set to <code>true</code> if the {@link WordList} should start
     *            without its cached accepted state (checksum 0, full update).
     * @return The created {@link WordList}.
     */
    public WordList createWordList(FileManager fileManager, String fileName, boolean replaceCache) {

        Checker.checkState(this, this.initialized, "Not initialized");
        Checker.checkArgForNull("fileManager", fileManager);
        Checker.checkArgForNull("fileName", fileName);
        // The list's file must differ from the manager's own file, or the two would overwrite each
        // other.
        Checker.checkArg(fileName, "different from the ContentManager's file name", !fileName.equals(this.fileName));

        final ContentWordList wordList = new ContentWordList(fileManager, fileName, replaceCache, this.lock);

        // Registering on serialQueue orders it with finishLoad. A list added after loading is
        // initialized here; one added before is initialized by finishLoad.
        this.serialQueue.execute(new Runnable() {
            public void run() {
                wordLists.add(new WeakReference<ContentWordList>(wordList));
                if (contentLoaded) {
                    wordList.initialize(words, contentVersion, false);
                }
            }
        });

        return wordList;
    }

    /**
     * Rebuilds the content from the content source and updates the word lists.
     */
    public void forceRefresh() {
        Checker.checkState(this, this.initialized, "Not initialized");
        rebuild();
    }

    /**
     * Hands the loaded content to every live word list and marks the load as done. wasReset is
     * passed through unchanged.
     */
    final void finishLoad(List<WordAction> words, String version, boolean wasReset) {
        synchronized (this.lock) {
            this.contentLoaded = true;
            new StringBuilder("Content manager (").append(this.fileName).append(") complete initialization");
            for (int i = 0; i < this.wordLists.size(); i++) {
                ContentWordList list = this.wordLists.get(i).get();
                if (list != null) {
                    list.initialize(words, version, wasReset);
                } else {
                    this.wordLists.remove(i);
                    // Steps back after the removal so the entry that moved into slot i is not
                    // skipped.
                    i--;
                }
            }
        }

        this.handler.post(new Runnable() {
            public void run() {
                // initComplete and initListener are only changed on the handler thread. The
                // listener fires once and is then cleared.
                ContentManager.this.initComplete = true;
                if (initListener != null) {
                    initListener.onDone(ContentManager.this);
                    initListener = null;
                }
            }
        });
    }

    private void rebuild() {
        this.serialQueue.execute(new Runnable() {
            public void run() {
                final PlatformFullIterator platformFullIterator = getPlatformFullIterator();
                // With no iterator the source can't be read, so the current content and file stay.
                if (platformFullIterator == null) {
                    return;
                }
                rebuildQueue.execute(new Runnable() {
                    public void run() {
                        // getSize() may be negative; it is clamped because a negative ArrayList
                        // capacity throws.
                        int size = platformFullIterator.getSize();
                        if (size < 0) {
                            size = 0;
                        }

                        final List<WordAction> list = new ArrayList<WordAction>(
                                size);

                        // At most limit items are taken; the rest of the source is not read.
                        for (int i = 0; platformFullIterator.hasNext()
                                && i < limit; i++) {
                            list.add(platformFullIterator.next());
                        }

                        serialQueue.execute(new Runnable() {
                            @Override
                            public void run() {
                                String version;
                                synchronized (lock) {
                                    // words is null only after release(), so the result is neither
                                    // applied nor saved.
                                    if (words == null) {
                                        return;
                                    }
                                    words = list;
                                    version = contentVersion;
                                    // Called inside the lock because it also prunes wordLists.
                                    updateWordLists(list);
                                }

                                writeToFile(list, version);
                                notifyUpdateListener();
                            }
                        });
                    }
                });
            }
        });
    }

    final void notifyUpdateListener() {
        this.handler.post(new Runnable() {
            public void run() {
                if (updateListener != null) {
                    updateListener.onDone(ContentManager.this);
                }
            }
        });
    }

    /**
     * Reads the wordList contents from this ContentManager's file.
     * 
     * @return A Pair consisting of the content and the content version, or
     *         <code>null</code> if nothing could be read.
     */
    private Pair<List<WordAction>, String> readFromFile() {
        synchronized (this.lock) {
            new StringBuilder("Reading from file ").append(this.fileName);

            List<WordAction> list = null;
            String version = null;

            ObjectInputStream objectInputStream = openReadStream(this.fileManager, this.fileName);
            if (objectInputStream != null) {
                try {
                    int magic = objectInputStream.readInt();
                    // The header must match the value written in writeToFile. With any other value
                    // the file is ignored and null is returned.
                    if (magic == 12346) {
                        version = objectInputStream.readUTF();
                        list = WordAction.readListFrom(objectInputStream);
                        new StringBuilder("Loaded ").append(list.size()).append(" items");
                    }
                } catch (IOException error) {
                    Logger.error(this, "Error reading from file " + this.fileName, error);
                }
                try {
                    objectInputStream.close();
                } catch (IOException error) {
                    Logger.error(this, "Error closing file " + this.fileName, error);
                }
            }
            // Returns null when the file is missing, cannot be opened, has a different header or
            // fails while reading.
            return list == null ? null : new Pair<List<WordAction>, String>(list, version);
        }
    }

    /**
     * Returns null on any failure, after closing whatever it opened. The GZIP and object stream
     * constructors both read headers, so an empty or corrupt file fails here.
     */
    static ObjectInputStream openReadStream(FileManager fileManager, String fileName) {
        InputStream inputStream;
        GZIPInputStream gzipStream;

        if ((inputStream = fileManager.openFileForReading(fileName)) == null) {
            Logger.warn(ContentManager.class,
                    new StringBuilder("Fail to open read-stream for file ").append(fileName).toString());
            return null;
        }

        gzipStream = null;
        try {
            gzipStream = new GZIPInputStream(inputStream);
            return new ObjectInputStream(gzipStream);
        } catch (Exception error) {
            Logger.error(ContentManager.class, new StringBuilder("Error creating read-stream for file ").append(
                    fileName).toString(), error);
            if (gzipStream != null) {
                try {
                    gzipStream.close();
                } catch (IOException closeError) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException closeError) {
                }
            }
        }

        return null;
    }

    /**
     * Returns null on any failure, after closing whatever it opened. The object stream constructor
     * already writes its header into the gzip stream.
     */
    static ObjectOutputStream openWriteStream(FileManager fileManager, String fileName) {
        OutputStream outputStream;
        GZIPOutputStream gzipStream;

        if ((outputStream = fileManager.openFileForWriting(fileName)) == null) {
            Logger.warn(ContentManager.class,
                    new StringBuilder("Fail to open write-stream for file ").append(fileName).toString());
            return null;
        }

        gzipStream = null;
        try {
            gzipStream = new GZIPOutputStream(outputStream);
            return new ObjectOutputStream(gzipStream);
        } catch (Exception error) {
            Logger.error(ContentManager.class, new StringBuilder("Error creating write-stream for file ").append(
                    fileName).toString(), error);
            if (gzipStream != null) {
                try {
                    gzipStream.close();
                } catch (IOException closeError) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException closeError) {
                }
            }
        }

        return null;
    }

    /*
     * Iterates over all items of the content source.
     */
    protected interface PlatformFullIterator extends Iterator<WordAction> {

        int getSize();
    }

    /*
     * This class is used to postpone the rebuild of the wordLists by 10
     * seconds after a content update.
     */
    static private final class UpdateDebouncer {

        final Handler handler = new Handler();
        final Runnable timeoutTask;
        boolean restartRequested;
        boolean cancelled;

        interface Callback {
            public void onTimeout();
        }

        final void requestRun() {
            this.restartRequested = true;
        }

        /**
         * Sets cancelled and removes the scheduled timeout, if it has not run yet.
         */
        final void cancel() {
            this.cancelled = true;
            this.handler.removeCallbacks(this.timeoutTask);
        }

        UpdateDebouncer(final Callback callback) {

            this.timeoutTask = new Runnable() {
                public final void run() {
                    restartRequested = false;
                    cancelled = true;
                    callback.onTimeout();
                }
            };

            // The callback fires 10000 ms (10 s) after construction, on the constructing thread.
            this.handler.postDelayed(this.timeoutTask, 10000L);
        }
    }

    /*
     * This is a synchronization listener interface for a wordList. This is used
     * in the listener provided by the user to know when the synchronization is
     * complete.
     */
    public static interface SyncListener {

        public void onDone(ContentManager manager);
    }

    protected abstract void watchForContentUpdates(Context context);

    protected abstract void stopWatchingForContentUpdates(Context context);

    protected void onContentUpdate() {
        // Persistent managers ignore source changes. While a debouncer is pending, further changes
        // do not schedule another one; once it fires, pendingUpdate is reset so the next change
        // starts a new 10 s wait.
        if (this.persistent) { return; }
        if (this.pendingUpdate != null) {
            this.pendingUpdate.requestRun();
        } else {
            this.pendingUpdate = new UpdateDebouncer(new UpdateDebouncer.Callback() {
                public void onTimeout() {
                    rebuild();
                    pendingUpdate = null;
                }
            });
        }
    }

    protected abstract PlatformFullIterator getPlatformFullIterator();

    /**
     * File layout: int header 12346, the version as UTF, then the word list, all gzip-compressed.
     * Errors are logged and not thrown.
     */
    private void writeToFile(List<WordAction> words, String version) {
        synchronized (this.lock) {
            new StringBuilder("Writing to file ").append(this.fileName);

            ObjectOutputStream objectOutputStream = openWriteStream(this.fileManager, this.fileName);
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.writeInt(12346);
                    objectOutputStream.writeUTF(version);

                    WordAction.writeListTo(words, objectOutputStream);

                    new StringBuilder("Saved ").append(words.size()).append(" items");
                } catch (IOException error) {
                    Logger.error(this, "Error writing to file " + this.fileName, error);
                }
                try {
                    objectOutputStream.close();
                } catch (IOException error) {
                    Logger.error(this, "Error saving file " + this.fileName, error);
                }
            }
        }
    }

    /**
     * The caller must hold lock. Cleared references are removed, with i stepped back so no entry
     * is skipped.
     */
    private void updateWordLists(List<WordAction> list) {
        for (int i = 0; i < wordLists.size(); i++) {
            ContentWordList wordList;
            if ((wordList = wordLists.get(i).get()) != null) {
            	wordList.updateFullList(list);
            } else {
                wordLists.remove(i);
                i--;
            }
        }
    }
}
