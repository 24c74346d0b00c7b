package com.ixnotec.dragon.toolkit.cloudservices.datauploader;

import android.util.Pair;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.DictionaryParam;
import com.ixnotec.dragon.toolkit.cloudservices.SeqChunkParam;
import com.ixnotec.dragon.toolkit.cloudservices.SeqEndParam;
import com.ixnotec.dragon.toolkit.cloudservices.SeqStartParam;
import com.ixnotec.dragon.toolkit.cloudservices.Transaction;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.core.data.Data.Dictionary;
import com.ixnotec.dragon.toolkit.core.data.Data.Sequence;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.grammar.WordAction;
import com.ixnotec.dragon.toolkit.grammar.WordList;
import com.ixnotec.dragon.toolkit.grammar.WordList.WordIterator;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.TaskRunner;

/**
 * Class that helps do some common cloud data upload transaction patterns, such as uploading
 * the device's personalization data to the cloud server.
 * This may use multiple phases to handle large list sizes, so a listener object is passed to all the methods
 * that allows receiving a call when a given upload is complete. 
 */
public class CloudDataUploader {

    /**
     * One state exists per call. Callbacks and queued tasks compare it by identity with
     * currentUpload, so work from a cancelled or replaced upload is ignored.
     */
    static final class UploadState {
        boolean noChanges;
        /** null until transaction is initialized **/
        Transaction transaction;
        WordList.WordIterator iterator;
        boolean fullUpdate;
        boolean chunked;
        int itemsSent;
    }

    private final CloudServices cloudServices;
    private final String commandId;
    private CloudDataUploaderConfig config = new CloudDataUploaderConfig();
    final TaskRunner taskQueue;
    UploadState currentUpload;

    /**
     * @param cloudServices CloudServices that runs the transactions.
     * @param commandId Command ID to use for the transaction
     */
    public CloudDataUploader(CloudServices cloudServices, String commandId) {
        Checker.checkNotNull("cloudServices", cloudServices);
        this.cloudServices = cloudServices;
        this.taskQueue = new TaskRunner();
        this.commandId = commandId;
    }

    /**
     * @param cloudServices CloudServices that runs the transactions.
     */
    public CloudDataUploader(CloudServices cloudServices) {
        this(cloudServices, "NVC_DATA_UPLOAD_CMD");
    }

    /**
     * @param cloudServices CloudServices that runs the transactions.
     * @param config Command, block size and priority of the uploads.
     */
    public CloudDataUploader(CloudServices cloudServices, CloudDataUploaderConfig config) {
        this(cloudServices, config.commandId);
        this.config = config;
    }

    /**
     * Cancels the current upload, whether from {@link #uploadData} or from 
     * {@link #deleteAll(DeleteListener)}.
     */
    public void cancel() {
        if (currentUpload != null) {
            if (currentUpload.transaction != null) {
                currentUpload.transaction.cancel();
            }
            // Clearing currentUpload turns every pending callback and task of the old state into a
            // no-op.
            currentUpload = null;
        }
    }

    /**
     * Requests that all of the personalization data stored server-side be removed.
     * 
     * Note that the device's personalization data is not affected.
     * 
     * This cancels any existing transaction that's being done by this class.
     * 
     * @param deleteListener Listener that's notified of the result of the delete.
     */
    public void deleteAll(DeleteListener deleteListener) {
        cancel();
        final UploadState state = new UploadState();
        this.currentUpload = state;
        Transaction t = new Transaction(commandId, null, new Transaction.Listener() {

            public void onTransactionStarted(Transaction transaction) {
                // Nothing to do.
            }

            public void onTransactionResult(Transaction transaction, TransactionResult transactionResult, boolean initializeOnly) {
                // This ignores results that arrive after a cancel or after a newer upload or
                // delete started.
                if (state != currentUpload) {
                    return;
                }
                currentUpload = null;
                deleteListener.onSuccess(CloudDataUploader.this, transactionResult);
            }

            public void onTransactionError(Transaction transaction, TransactionError transactionError) {
                if (state != currentUpload) {
                    return;
                }
                currentUpload = null;
                deleteListener.onError(CloudDataUploader.this, transactionError);
            }
        }, 40000);
        state.transaction = t;
        {
            // Deletion is a single fixed block: the delete_all flag with an empty data list,
            // followed by UPLOAD_DONE counting that one block.
            Dictionary dataBlockDictionary = new Dictionary();
            dataBlockDictionary.put("delete_all", 1);
            dataBlockDictionary.put("data_list", new Sequence());

            t.addParam(new DictionaryParam("DATA_BLOCK", dataBlockDictionary));
        }
        {
            Dictionary uploadDone = new Dictionary();
            uploadDone.put("num_data_blocks", 1);
            uploadDone.put("checksums", new Sequence());
            t.addParam(new DictionaryParam("UPLOAD_DONE", uploadDone));
        }
        // The transaction is finished before it is queued, so all of its params are already
        // present.
        t.finish();
        cloudServices.addTransaction(t, 0);
    }

    /**
     * This uploads the items in the given word list.
     * 
     * @param id ID of the word list
     * @param type Type of the word list
     * @param wordList Word list that has the accepted values.
     * @param maxItems Maximum number of items per data block or 0 for no limit.
     * @param forceFullUpdate True to force a full update, false to send only what's changed since the last accepted update unless the list requires a full update.
     * @param priority Priority of the transaction
     * @param uploadListener Upload listener that's notified when an upload or transaction succeeds or fails.
     */
    public void uploadData(String id, String type, final WordList wordList, int maxItems, final boolean forceFullUpdate, int priority, final UploadListener uploadListener) {
        upload(id, type, null, wordList, maxItems, forceFullUpdate, priority, uploadListener);
    }

    /**
     * Uploads the items in the given word list with the block size and priority of the config.
     *
     * @param category Structured content category of the list, or null
     */
    public void uploadData(String id, String type, String category, WordList wordList, boolean forceFullUpdate, UploadListener uploadListener) {
        Dictionary attributes = new Dictionary();
        if (category != null) {
            attributes.put("structured_content_category", category);
        }
        upload(id, type, attributes, wordList, config.maxItemsPerBlock, forceFullUpdate, config.priority, uploadListener);
    }

    /**
     * @param attributes Entries added to the list's description in each data block, or null
     */
    void upload(String id, String type, final Dictionary attributes, final WordList wordList, int maxItems, final boolean forceFullUpdate, int priority, final UploadListener uploadListener) {
        Checker.checkNotNull("grammarId", id);
        Checker.checkNotNull("type", type);
        Checker.checkNotNull("list", wordList);
        Checker.checkNotNull("listener", uploadListener);

        // A maxItems of 0 means each data block is unlimited.
        Checker.checkArg("maxItemsToUpload", "greater than or equal to 0", maxItems >= 0);

        // This cancels and removes any current uploads and invalidates their
        // tasks.
        cancel();

        final UploadState state = new UploadState();
        currentUpload = state;
        final String grammarId = id;
        final String slotType = type;

        Transaction t = new Transaction(commandId, null, new Transaction.Listener() {

            public void onTransactionError(Transaction transaction, TransactionError transactionError) {
                // This upload was cancelled on purpose because nothing had changed, so the
                // resulting error is reported as a success with noChanges set to true.
                if (state.noChanges) {
                    if (state == currentUpload) {
                        currentUpload = null;
                    }
                    uploadListener.onSuccess(CloudDataUploader.this, null, grammarId, true);
                    return;
                }

                // Changes are discarded, not accepted, on failure, so the accepted state of the
                // word list does not move forward.
                if (state.iterator != null) {
                    state.iterator.discardChanges();
                }

                // The error may belong to an upload that was already replaced; in that case
                // currentUpload is left alone, but the listener is still told.
                if (state == currentUpload) {
                    currentUpload = null;
                }
                uploadListener.onError(CloudDataUploader.this, transactionError, grammarId);
            }

            public void onTransactionResult(Transaction transaction, TransactionResult transactionResult, boolean initializeOnly) {
                if (state != currentUpload) {
                    return;
                }

                if (state.iterator != null) {
                    // Changes are accepted only after the server returns a result, so that the
                    // list's accepted checksum matches what the server holds.
                    state.iterator.acceptChanges();
                }

                currentUpload = null;
                uploadListener.onSuccess(CloudDataUploader.this, transactionResult, grammarId, false);
            }

            // This runs only after the queued setup task below has set state.iterator and
            // state.fullUpdate and enabled the transaction.
            public void onTransactionStarted(final Transaction transaction) {
                if (state != currentUpload) {
                    return;
                }
                final WordIterator iterator = state.iterator;
                final boolean fullUpdate = state.fullUpdate;
                final TaskRunner.Task uploadDoneProducer = new TaskRunner.Task() {

                    @Override
                    public void onComputed(Object item) {
                        final DictionaryParam param = (DictionaryParam) item;
                        // If the upload was cancelled while UPLOAD_DONE was being built, the
                        // transaction is not finished.
                        if (currentUpload == state) {
                            transaction.addParam(param);
                            transaction.finish();
                        }
                    }

                    @Override
                    public Object compute() {
                        Dictionary uploadDone = buildChecksumsBlock(iterator, grammarId, slotType, wordList, state.itemsSent);
                        return new DictionaryParam("UPLOAD_DONE", uploadDone);
                    }
                };

                CloudDataUploader.this.taskQueue.addTask(new TaskRunner.Task() {
                    @Override
                    public void onComputed(Object item) {
                        DictionaryParam param = (DictionaryParam) item;
                        if (currentUpload != state) {
                            return;
                        }
                        // This counts the DATA_BLOCK params added so far. It becomes
                        // num_data_blocks in UPLOAD_DONE.
                        state.itemsSent++;
                        transaction.addParam(param);
                        // Keep sending data blocks while chunked, then send the upload done block
                        if (state.chunked) {
                            // The same task is queued again to build the next chunk. This repeats
                            // until a SeqEndParam clears chunked.
                            CloudDataUploader.this.taskQueue.addTask(this);
                        } else {
                            CloudDataUploader.this.taskQueue.addTask(uploadDoneProducer);
                        }
                    }

                    @Override
                    public Object compute() {
                        // If the upload was superseded, null is returned. onComputed then drops it
                        // through its own currentUpload check.
                        if (currentUpload != state) {
                            return null;
                        }

                        // clear_all goes only into the first block. chunked is still false for
                        // that block and becomes true for every later one.
                        Sequence actions = buildActions(iterator, fullUpdate && !state.chunked, slotType, maxItems);
                        Dictionary dataList = buildDataList(grammarId, slotType, actions);
                        if (attributes != null) {
                            dataList.getSequence("data_list").getDictionary(0).putAll(attributes);
                        }

                        // This is checked after building the block, since buildActions has already
                        // used up to maxItems entries. For example, with maxItems 100 and 250
                        // items, the params are SeqStart(100), SeqChunk(100), SeqEnd(50) and then
                        // UPLOAD_DONE, with num_data_blocks 3. With 200 items, there is only Start
                        // and End.
                        boolean hasMoreData = (state.iterator != null && state.iterator.hasNext());

                        if (state.chunked) {
                            if (hasMoreData) {
                                return new SeqChunkParam("DATA_BLOCK", dataList);
                            } else {
                                state.chunked = false;
                                // this is the end
                                return new SeqEndParam("DATA_BLOCK", dataList);

                            }
                        } else {
                            if (hasMoreData) {
                                state.chunked = true;
                                return new SeqStartParam("DATA_BLOCK", dataList);
                            } else {
                                return new DictionaryParam("DATA_BLOCK", dataList);
                            }
                        }
                    }
                });
            }
        }, 40000, false);
        state.transaction = t;
        cloudServices.addTransaction(t, priority);

        this.taskQueue.addTask(new TaskRunner.Task() {
            @Override
            public Object compute() {
                // The iterator is chosen inside a queued task, and the transaction is enabled only
                // after this task completes.
                boolean fullUpdate = forceFullUpdate || wordList.fullUpdateRequired();
                WordIterator iterator = fullUpdate ? wordList.getFullIterator() : wordList.getModifiedIterator();

                // A full update is sent even when the list is empty, so the server still receives
                // clear_all. An incremental update with no changes sends nothing.
                if (fullUpdate || iterator.hasNext()) {
                    return new Pair<WordIterator, Boolean>(iterator, fullUpdate);
                } else {
                    iterator.discardChanges();
                }
                return null;
            }

            @Override
            public void onComputed(Object item) {
                @SuppressWarnings("rawtypes")
                Pair pair = (Pair) item;
                if (state != currentUpload) {
                    if (pair != null) {
                        ((WordIterator) pair.first).discardChanges();
                    }
                    return;
                }

                if (pair == null) {
                    state.noChanges = true;
                    // This cancel leads to onTransactionError, which sees noChanges and reports
                    // success.
                    t.cancel();
                } else {
                    state.iterator = (WordIterator) pair.first;
                    state.fullUpdate = (Boolean) pair.second;
                    state.transaction.enable();
                }
            }
        });
    }

    static Dictionary buildActionBlock(Sequence items, String action) {
        Dictionary dictionary = new Dictionary();
        dictionary.put("list", items);
        Dictionary actionBlock = new Dictionary();
        actionBlock.put("content", dictionary);
        actionBlock.put("action", action);
        return actionBlock;
    }

    static Dictionary buildChecksumsBlock(WordIterator iterator, String grammarId, String type, WordList list, int totalItems) {
        Dictionary uploadDoneDict = new Dictionary();
        uploadDoneDict.put("num_data_blocks", totalItems);
        Sequence checksumsSeq = new Sequence();
        Dictionary checksumsDict = new Dictionary();
        checksumsDict.put("id", grammarId);
        checksumsDict.put("type", type);
        // Both checksums are sent as strings. current is the last accepted checksum of the list,
        // and new is the checksum of what this iterator sends.
        checksumsDict.put("current_checksum", "" + list.getAcceptedChecksum());
        checksumsDict.put("new_checksum", "" + iterator.getChecksum());
        checksumsDict.put("algorithm_id", "MD5");

        checksumsSeq.add(checksumsDict);
        uploadDoneDict.put("checksums", checksumsSeq);
        return uploadDoneDict;
    }

    /**
     * Consecutive actions of the same kind are grouped into one block, and order is kept. For
     * example, add a, add b, remove c, add d becomes add[a,b], remove[c], add[d]. A maxNum of 0
     * means no limit.
     */
    static Sequence buildActions(WordIterator iterator, boolean fullUpdate, String type, int maxNum) {
        // 0 means no limit
        if (maxNum == 0)
            maxNum = Integer.MAX_VALUE;
        Sequence actionsList = new Sequence();

        if (fullUpdate) {
            Dictionary clearAllBlock = new Dictionary();
            clearAllBlock.put("action", "clear_all");
            actionsList.add(clearAllBlock);
        }

        // The start value does not matter, because the first item cannot close a block while
        // actionList is empty.
        boolean lastAdded = true;
        Sequence actionList = new Sequence();
        // hasNext is tested before the count, so once the limit is reached no further item is
        // taken from the iterator.
        while (iterator.hasNext() && maxNum-- > 0) {
            WordAction action = iterator.next();
            if (lastAdded != action.isAdded() && actionList.size() > 0) {
                actionsList.add(buildActionBlock(actionList, lastAdded ? "add" : "remove"));
                actionList = new Sequence();
            }
            Word word = action.getWord();
            lastAdded = action.isAdded();
            // Contacts are sent as dictionaries. A word without a custom form falls back to its
            // surface form under full_name.
            if (type.equals("contacts")) {
                Dictionary contactDict = word.getCustomForm();
                if (contactDict == null) {
                    contactDict = new Dictionary();
                    contactDict.put("full_name", word.getSurfaceForm());
                }

                actionList.add(contactDict);
            } else {
                actionList.add(word.getSurfaceForm());
            }
        }

        if (actionList.size() > 0) {
            actionsList.add(buildActionBlock(actionList, lastAdded ? "add" : "remove"));
        }
        return actionsList;
    }

    static Dictionary buildDataList(String id, String name, Sequence actions) {
        Dictionary dataBlockDict = new Dictionary();
        Sequence dataList = new Sequence();
        Dictionary dataDict = new Dictionary();
        dataDict.put("id", id);
        dataDict.put("type", name);
        dataDict.put("actions", actions);
        dataList.add(dataDict);
        dataBlockDict.put("data_list", dataList);

        return dataBlockDict;
    }

    /**
     * Listener to be notified when either the delete is done or an error occurs during the delete.
     */
    public interface DeleteListener {
        void onSuccess(CloudDataUploader cloudDataUploader, TransactionResult result);

        void onError(CloudDataUploader cloudDataUploader, TransactionError error);
    }

    /**
     * Listener to be notified when either the upload is done or an error occurs during the upload
     */
    public interface UploadListener {
        void onSuccess(CloudDataUploader cloudDataUploader, TransactionResult result, String id, boolean noChanges);

        void onError(CloudDataUploader cloudDataUploader, TransactionError error, String id);
    }

}
