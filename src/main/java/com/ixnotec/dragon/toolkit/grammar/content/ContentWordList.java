package com.ixnotec.dragon.toolkit.grammar.content;

import org.pcollections.TreePVector;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.WordAction;
import com.ixnotec.dragon.toolkit.grammar.WordList;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.SerialExecutor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Word list whose accepted state is cached in a file and changed through change iterators. The
 * list fields are read and written under lock, and the initialization flags under initLock.
 */
final class ContentWordList extends WordList {
   
	// The list that's built-in to the grammar.
    TreePVector<WordAction> acceptedItems;
    //The accepted items plus any pending changes - if any.
    TreePVector<WordAction> pendingItems;
	//The complete list we got from the app, before any changes.
	List<WordAction> fullList;
	//The full list with changes applied.
	List<WordAction> modifiedList;
	//The full list with pending changes applied, or null if there aren't any.
	List<WordAction> pendingList;
	
    String key;
	int acceptedChecksum;
	boolean changesPending;
	
	final Object lock;
	
	private ChangeIterator currentIterator;

	private final boolean persistent;
	private final FileManager fileManager;
	private final SerialExecutor executor;
	/**
	 * Changing this value makes existing cache files read as missing, which forces a full update
	 * on the next initialize.
	 */
	private static int formatVersion = 1;
	private final String fileName;
	private final Object initLock = new Object();
	private boolean initializing;
	private boolean initialized;
	
	ContentWordList(FileManager fileManager, String fileName, boolean isPersistent, Object lock_) {
		this.fileManager = fileManager;
		this.fileName = fileName;
		this.persistent = isPersistent;
		this.executor = new SerialExecutor();
		this.lock = lock_;
		// Marks the list as initializing, so readers in waitForInitialization block until
		// initialize finishes instead of logging an error and going on.
		synchronized (initLock) {
		    initializing = true;
		}
	}
	
	/**
	 * Sets the key and builds the lists from the app's full list. Replacing the cache, a
	 * persistent list, a missing or unreadable file, and a key mismatch all lead to a full update
	 * with checksum 0.
	 */
	final void initialize(List<WordAction> initialList, String key_, boolean replaceCache) {
		int initialChecksum;
		TreePVector<WordAction> loadedItems;

		this.key = key_;

		// Load the cached accepted items, unless the cache is to be replaced or the list is persistent.
		if (replaceCache || persistent) {
			loadedItems = null;
			initialChecksum = 0;
		} else {
			CacheSnapshot snapshot = readFromFile();

			// A cache stored under a different key is ignored, the same as a missing file.
			if (snapshot == null || !key_.equals(snapshot.key)) {
				loadedItems = null;
				initialChecksum = 0;
			} else {
				loadedItems = snapshot.items;
				initialChecksum = snapshot.checksum;
			}
		}

		final List<WordAction> newModifiedList;
		// With a fresh empty base, the modified list is the whole initial list. With a loaded
		// cache, it holds only the differences from the cached items.
		if (loadedItems == null) {
			// If we couldn't load from the file, we need to perform a full update.
			loadedItems = TreePVector.empty();
			newModifiedList = initialList;
			// The old cache file is removed so the next initialize does not read it back.
			fileManager.delete(fileName);
		} else {
			//We need to perform a diff update, and only build the modified list.
			newModifiedList = mergeLists(initialList, loadedItems);
		}
		
        synchronized (lock) {
            this.acceptedChecksum = initialChecksum;
            this.acceptedItems = loadedItems;
			this.fullList = initialList;
			this.modifiedList = newModifiedList;
        }
        
        // Only the first call sets the flags and wakes waiters. Later calls still replace the
        // lists above.
        synchronized (initLock) {
            if (!initialized) {
                initializing = false;
                initialized = true;
                initLock.notifyAll();
            }
        }
	}
	
	/**
	 * Replaces the full list and recomputes the changes against what is already accepted.
	 */
	final void updateFullList(List<WordAction> full) {
		synchronized (lock) {
			fullList = full;
			modifiedList = mergeLists(full, acceptedItems);
		}
	}

	@Override
    public final boolean fullUpdateRequired() {
	    return needsFullUpdate(false);
	}
	
	@Override
    public final boolean fullUpdateRequired(boolean force) {
	    return needsFullUpdate(force);
	}
	
	/**
	 * No full update is requested while changes are pending. Otherwise one is needed when nothing
	 * is accepted but the full list has words. Unless force is set, one is also needed when the
	 * change list is longer than the full list itself.
	 */
	private boolean needsFullUpdate(boolean force) {
        waitForInitialization();
        synchronized(lock) {
            boolean required = false;
            
    		// Full update should have been done by now.
    		if (!changesPending) {
    			if (acceptedItems.isEmpty() && !fullList.isEmpty()) {
    				// Definitely needs full update if there is nothing in grammar
    				// but something in full list.
    				required = true;
    			} else if (modifiedList.size() > fullList.size() && !force) {
    				// Try to avoid full updates which involve replacing content words.
    				required = true;
    			}
    		}
    		
    		return required;
        }
	}
	
	@Override
    public final int getAcceptedChecksum() {
	    waitForInitialization();
	    synchronized (lock) {
	        return acceptedChecksum;
	    }
	}

	@Override
    public final WordIterator getFullIterator() {
        return createIterator(true);
	}

	@Override
    public final WordIterator getModifiedIterator() {
	    return createIterator(false);
	}

    /**
     * Each call replaces currentIterator, so an older iterator can no longer commit. A full
     * iterator starts from an empty base. An empty full list falls through to the pending changes,
     * if any, and otherwise to the accepted changes.
     */
    private WordList.WordIterator createIterator(boolean full) {
        waitForInitialization();
        synchronized (lock) {
            if (full && !fullList.isEmpty()) {
                currentIterator = new ChangeIterator(TreePVector.<WordAction>empty(), fullList);
            } else if (changesPending) {
                currentIterator = new ChangeIterator(pendingItems, pendingList);
            } else {
                currentIterator = new ChangeIterator(acceptedItems, modifiedList);
            }
            
            return currentIterator;
        }
    }
    
    /**
     * Returns once initialize has run. If the list was never marked initializing, it logs and
     * returns without waiting. An interrupt is swallowed and the wait resumes.
     */
    private void waitForInitialization() {
        synchronized (initLock) {
            while (!initialized) {
                if (initializing) {
                    try {
                        initLock.wait();
                    } catch (InterruptedException e) {
                        // Re-check initialization status.
                        continue;
                    }
                } else {
                    Logger.error(this, "Not initialized or initializing!");
                    break;
                }
            }
        }
    }

	/**
	 * Returns the changes from items to modified. First come the entries of modified that have no
	 * match left in items, then a WordAction(word, false) for each unmatched item. Matching
	 * removes one copy per hit, so duplicates count. Example: modified [a, b, c] and items [b, d]
	 * give [a, c, WordAction(d, false)]. When items is empty, modified itself is returned.
	 */
	static List<WordAction> mergeLists(List<WordAction> modified, List<WordAction> items) {
	    if (items.isEmpty()) {
	        // Nothing to compare against, so the list stays as it is.
	        return modified;
	    } else {
    	    List<WordAction> merged = new ArrayList<WordAction>();
    	
    	    // Create a copy of 'items' so it can be modified while iterating through 'modified'.
            List<WordAction> itemsCopy = new ArrayList<WordAction>(items);

            // Copy over the items in the target list that are NOT in the itemsCopy list.
    	    for (WordAction original : modified) {
    	        if (itemsCopy.contains(original)) {
    	            itemsCopy.remove(original);
    	        } else {
    	            merged.add(original);
    	        }
    	    }
    	    
    	    // Add back as 'del' any items from the items list that aren't in the original list.
    	    for (WordAction deleted : itemsCopy) {
    	        merged.add(new WordAction(deleted.getWord(), false));
    	    }
    	    
    	    return merged;
	    }
	}
	
	/**
	 * Steps through a change list while tracking the resulting item set and a checksum built from
	 * word hashes. acceptChanges commits what has been consumed so far.
	 */
	private final class ChangeIterator implements WordList.WordIterator {
		private final List<WordAction> items;
		private final TreePVector<WordAction> baseItems;
		
		private final Iterator<WordAction> iterator;
		
		private int position;
		private int checksum;
		private final int size;
		
		private TreePVector<WordAction> currentItems;
		
		private boolean finished;
		
		ChangeIterator(TreePVector<WordAction> oldItems, List<WordAction> items_) {
			this.items = items_;
			this.baseItems = oldItems;

			currentItems = oldItems;
			position = 0;
			// The checksum covers the resulting item set, so it starts from the base items' words.
			for (WordAction item : oldItems) {
				checksum += item.getWord().hashCode();
			}
			iterator = this.items.iterator();
			size = this.items.size();
		}
		
		/**
		 * Finishing twice fails the state check. An iterator that is no longer current is refused
		 * with a log. On accept, the result is published as pending at once. The serial executor
		 * later promotes it to accepted and writes the cache; saveToFile takes the lock again on
		 * its own.
		 */
		private void finish(boolean accepted) {
			Checker.checkState(this, !finished);
			finished = true;

			final ContentWordList outer = ContentWordList.this;
			final TreePVector<WordAction> accepted_items = accepted ? this.currentItems : null;
			final int accepted_checksum = getChecksum();
			
			synchronized (lock) {
    			if (this != currentIterator) {
    			    Logger.error(ContentWordList.this, "Can't accept changes on old iterator");
    			    return;
    			}
    			
    			currentIterator = null;
    			
    			if(accepted_items != null) {
    				// Pending state lets needsFullUpdate and the next iterator see these changes
    				// before the executor task runs.
    				changesPending = true;
    				pendingItems = accepted_items;
    	            pendingList = mergeLists(fullList, accepted_items);
    	            acceptedChecksum = accepted_checksum;
    	            
    				executor.execute(new Runnable() { 
    					@Override
    					public final void run() {
    		                synchronized(lock) {
    		                    // Only this task clears changesPending. If it is already clear,
    		                    // the task leaves the state alone.
    		                    if (!changesPending) {
        							Logger.error(outer, "Accepting unexpectedly interrupted");
        							return;
        				        }
        				        
        				        // A later accept is queued and will promote its own items.
        				        if (pendingItems != accepted_items) {
        				            return;
        				        }
        				        
        				        acceptedChecksum = accepted_checksum;
        				        acceptedItems = accepted_items;
        						modifiedList = mergeLists(fullList, accepted_items);
        						
        						pendingItems = null;
        						pendingList = null;
							
        						changesPending = false;
    		                }
					        // Attempt to write accepted items to cache.  
    						saveToFile(new CacheSnapshot(accepted_items, accepted_checksum, key));
    					}
    				});
    			}
			}
		}
		
		@Override
        public final void acceptChanges() {
			// Accepting before any action was consumed is treated as a discard.
			finish(this.position > 0);
		}

		@Override
        public final void discardChanges() {
			finish(false);
		}

		@Override
        public final boolean hasNext() {
			return iterator.hasNext();
		}

		@Override
        public final WordAction next() {
			// An add puts the word's hash into the checksum. A removal subtracts it only when the
			// word is present, so removing an absent word changes nothing. Example: add "a" then
			// remove "a" returns the checksum to its starting value; int overflow wraps, so the
			// two still cancel exactly.
			WordAction action = iterator.next();
			++position;

			if (action.isAdded()) {
				checksum += action.getWord().hashCode();				
				currentItems = currentItems.plus(action);
			} else {
				// Make an action object with a del weight in order to remove
				// the right item.
				final WordAction delWeightAction = new WordAction(action.getWord(), true);
				
				if (currentItems.contains(delWeightAction)) {
					currentItems = currentItems.minus(delWeightAction);
					checksum -= action.getWord().hashCode();
				}
			}
			
			return action;
		}

		@Override
        public final void remove() {
		}

		@Override
        public final int getCount() {
			// This is the list size when the iterator was created, not the number consumed.
			return size;
		}
		
		@Override
        public final int getChecksum() {
			return checksum;
		}	
	}
	
	static final class CacheSnapshot {
		final TreePVector<WordAction> items;
		final int checksum;
		final String key;
		
		CacheSnapshot(TreePVector<WordAction> items, int checksum, String key) {
			this.items = items;
			this.checksum = checksum;
			this.key = key;
		}
	}
	
	/**
	 * Writes the format version, key, checksum and items in this order, which readFromFile must
	 * match. Returns false if the stream can't be opened or a write fails. The stream is closed
	 * either way.
	 */
	private boolean saveToFile(CacheSnapshot snapshot) {
		synchronized (lock) {
    		boolean success = false;
    		final ObjectOutputStream stream;
    		
    		if ((stream = ContentManager.openWriteStream(this.fileManager, this.fileName)) != null) {
    			try {
    				stream.writeInt(formatVersion);
    				stream.writeUTF(snapshot.key);
    				stream.writeInt(snapshot.checksum);
    				WordAction.writeListTo(snapshot.items, stream);
    				success = true;
    			} catch (IOException e) {
    				Logger.error(this, "Error reading to file " + fileName, e);
    			}
    			
    			try {
    				stream.close();
    			} catch (IOException e) {
    			}
    		}
    		
    		return success;
		}
	}
	
	/**
	 * Returns null when there is no file, the format version differs, or reading fails. The stored
	 * key is returned as it is, for the caller to compare.
	 */
	private CacheSnapshot readFromFile() {
		synchronized (lock) {
    		TreePVector<WordAction> items = null;
			int checksum = 0;
			String initialCacheKey = null;
    		
			final ObjectInputStream stream;
    		
			if ((stream = ContentManager.openReadStream(this.fileManager, this.fileName)) != null) {
    			try {
    				final int format = stream.readInt();
    				
    				if (format == formatVersion) {
    					initialCacheKey = stream.readUTF();
    					checksum = stream.readInt();
    					items = WordAction.readPersistentListFrom(stream);
    				}
    			} catch (IOException e) {
    				Logger.error(this, "Error reading from file " + fileName, e);
    			}
    			
    			try {
    				stream.close();
    			} catch (IOException e) {
    			}
    		}
			
			return (items == null ? null : new CacheSnapshot(items, checksum, initialCacheKey));
		}
	}
}
