package com.ixnotec.dragon.toolkit.grammar;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.cloudservices.datauploader.CloudDataUploader;
import com.ixnotec.dragon.toolkit.cloudservices.datauploader.CloudDataUploaderConfig;
import com.ixnotec.dragon.toolkit.elvis.Grammar;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.content.ContentManager;
import com.ixnotec.dragon.toolkit.language.Language;
import com.ixnotec.dragon.toolkit.language.LanguageEvent;
import com.ixnotec.dragon.toolkit.language.Languages;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONArray;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrammarDepot extends LanguageEvent implements JSONCompliant
{
    /**
     * Status codes passed to GrammarUploadListener.onComplete.
     */
    public static final class GrammarUploadStatus
    {
        public static final int SUCCESS = 0;
        public static final int NOTHING_TO_UPLOAD = 1;
        public static final int INVALID_WORD_LIST_ID = 2;

        public static final int UPLOAD_ERROR = 3;
        public static final int UPLOAD_IN_PROGRESS = 4;
        public static final int UNKNOWN_ERROR = 5;
    }

    /**
     * Interface for objects implementing grammar content upload logic.
     */
    public static interface GrammarUploadListener
    {
        /**
         * Called when upload complete.
         *
         * @param wordlistId ID of the word list that completed uploading.  If an ID cannot be determined, the value is
         *            'unknown'.
         * @param status Upload completion status, @{link GrammarUploadStatus}
         */
        public void onComplete(String wordlistId, int status);
    }

    /**
     * One language's scenarios and engine grammars. Scenarios are keyed by name, so a later
     * scenario with the same name replaces an earlier one.
     */
    public static class GrammarEntry
    {
        private final Language language;
        private final Map<String, Scenario> scenarios;
        private final Grammar elvisGrammar;
        private final com.ixnotec.dragon.toolkit.vocon.Grammar voconGrammar;

        /**
         * Creates a grammar entry for one language. The scenarios are indexed by their names.
         *
         * @param language language of the grammars
         * @param scenarios list of scenarios
         * @param elvisGrammar Elvis grammar
         * @param voconGrammar Vocon grammar
         */
        public GrammarEntry(Language language,
                            List<Scenario> scenarios,
                            Grammar elvisGrammar,
                            com.ixnotec.dragon.toolkit.vocon.Grammar voconGrammar)
        {
            this.language = language;

            this.scenarios = new HashMap<String, Scenario>();

            this.elvisGrammar = elvisGrammar;
            this.voconGrammar = voconGrammar;

            for (Scenario scenario : scenarios) {
                this.scenarios.put(scenario.getName(), scenario);
            }
        }

        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public final int hashCode()
        {
            // Uses the same four fields as equals, so equal entries hash alike.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.elvisGrammar == null) ? 0 : this.elvisGrammar.hashCode());
            result = prime * result + ((this.language == null) ? 0 : this.language.hashCode());
            result = prime * result + ((this.scenarios == null) ? 0 : this.scenarios.hashCode());
            result = prime * result + ((this.voconGrammar == null) ? 0 : this.voconGrammar.hashCode());
            return result;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public final boolean equals(Object obj)
        {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            GrammarEntry other = (GrammarEntry)obj;
            if (this.elvisGrammar == null) {
                if (other.elvisGrammar != null) {
                    return false;
                }
            } else if (!this.elvisGrammar.equals(other.elvisGrammar)) {
                return false;
            }
            if (this.language == null) {
                if (other.language != null) {
                    return false;
                }
            } else if (!this.language.equals(other.language)) {
                return false;
            }
            if (this.scenarios == null) {
                if (other.scenarios != null) {
                    return false;
                }
            } else if (!this.scenarios.equals(other.scenarios)) {
                return false;
            }
            if (this.voconGrammar == null) {
                if (other.voconGrammar != null) {
                    return false;
                }
            } else if (!this.voconGrammar.equals(other.voconGrammar)) {
                return false;
            }
            return true;
        }

    }

    public static class ContentManagerEntry
    {
        private String name;
        private ContentManager contentManager;

        /**
         * @prereq The following prerequisites are checked:
         *         <ul>
         *         <li>The name is not <code>null</code>.
         *         <li>The ContentManager is not <code>null</code>.
         *         </ul>
         */
        public ContentManagerEntry(String name, ContentManager contentManager)
        {
            Checker.checkArgForNull("name", name);
            Checker.checkArgForNull("contentManager", contentManager);
            this.name = name;
            this.contentManager = contentManager;
        }
    }
    
    // Upload request queued until all content managers have finished syncing.
    private static final class PendingUpload {
        private String name;
        private CloudServices services;
        private boolean replace;
        private GrammarUploadListener listener;
        
        public PendingUpload(String name, CloudServices services, boolean replace, GrammarUploadListener listener) {
            this.name = name;
            this.services = services;
            this.replace = replace;
            this.listener = listener;
        }
    }

    private final Map<String, GrammarEntry> entriesByLanguage;
    private final List<GrammarEntry> entries;
    private GrammarEntry currentEntry;

    private final Map<String, ContentManager> contentManagers;
    private final FileManager fileManager;

    private final HashMap<String, WordList> elvisWordLists;
    private final HashMap<String, WordList> voconWordLists;
    private final HashMap<String, WordList> serverWordLists;
    /**
     * Non-null means an upload or clear is in progress. The batch upload and clear assign their
     * own map and compare it by identity in callbacks.
     */
    private HashMap<String, CloudDataUploader> uploaders;
    /**
     * The map created by single word list uploads. Only single uploads may share it.
     */
    private HashMap<String, CloudDataUploader> singleUploaders;
    private final ArrayList<PendingUpload> pendingUploads;
    private int syncCount;
    private boolean contentReady;

    private CloudDataUploaderConfig uploaderConfig;

    /**
     * Configures this {@link GrammarDepot} to use the specified grammar(s).
     * </p>
     *
     * The following prerequisites are checked:
     * <ul>
     * <li>The list of grammar entries is not <code>null</code>.
     * <li>The list of grammar entries is not empty.
     * </ul>
     *
     * @param grammars list of {@link GrammarEntry}
     * @prereq The following prerequisites are checked:
     *         <ul>
     *         <li>The list of grammar entries is not <code>null</code>.
     *         <li>The list of grammar entries is not empty.
     *         </ul>
     */
    public GrammarDepot(List<GrammarEntry> grammars)
    {
        Checker.checkArgForNull("grammars", grammars);
        Checker.checkArgForCondition("grammars", "non-empty", !grammars.isEmpty());

        entries = new ArrayList<GrammarEntry>(grammars.size());
        entries.addAll(grammars);

        entriesByLanguage = new HashMap<String, GrammarEntry>();

        for (GrammarEntry entry : grammars) {
            // Keyed by grammar language string. A second entry for the same language replaces the
            // first here but stays in entries.
            entriesByLanguage.put(entry.language.getGrammarLanguage(), entry);
        }

        // The first entry is the initial current language.
        currentEntry = grammars.get(0);

        // No content managers or file manager are kept, so no sync listener is registered and
        // content counts as ready at once.
        this.contentManagers = null;
        this.fileManager = null;

        this.elvisWordLists = null;
        this.voconWordLists = null;
        this.serverWordLists = null;
        this.pendingUploads = new ArrayList<PendingUpload>();
        this.syncCount = 0;
        this.contentReady = true;

        this.uploaderConfig = new CloudDataUploaderConfig();
    }


    /**
     * Configures this {@link GrammarDepot} to use the specified grammar(s).
     * </p>
     *
     * The following prerequisites are checked:
     * <ul>
     * <li>The list of grammar entries is not <code>null</code>.
     * <li>The list of grammar entries is not empty.
     * <li>The content list is not <code>null</code>.
     * <li>The content list is not empty.
     * <li>The {@link FileManager} is not <code>null</code>.
     * </ul>
     *
     * @param grammars list of {@link GrammarEntry}
     * @param contentManagers list of {@link ContentManagerEntry}
     * @param fileManager object that provide services for file data access to a {@link ContentManager}
     * @prereq The following prerequisites are checked:
     *         <ul>
     *         <li>The list of grammar entries is not <code>null</code>.
     *         <li>The list of grammar entries is not empty.
     *         <li>The content list is not <code>null</code>.
     *         <li>The content list is not empty.
     *         <li>The {@link FileManager} is not <code>null</code>.
     *         </ul>
     */
    public GrammarDepot(List<GrammarEntry> grammars,
                        List<ContentManagerEntry> contentManagers,
                        FileManager fileManager)
    {
        Checker.checkArgForNull("grammars", grammars);
        Checker.checkArgForCondition("grammars", "non-empty", !grammars.isEmpty());
        Checker.checkArgForNull("contentManagers", contentManagers);
        Checker.checkArgForCondition("contentManagers", "non-empty", !contentManagers.isEmpty());
        Checker.checkArgForNull("fileManager", fileManager);

        Logger.info(this, "NMT version: 1.6.5.3-B007 REL");

        entries = new ArrayList<GrammarEntry>(grammars.size());
        entries.addAll(grammars);

        entriesByLanguage = new HashMap<String, GrammarEntry>();

        for (GrammarEntry entry : grammars) {
            entriesByLanguage.put(entry.language.getGrammarLanguage(), entry);
        }

        currentEntry = grammars.get(0);

        this.contentManagers = new HashMap<String, ContentManager>();

        for (final ContentManagerEntry mapping : contentManagers) {
            // Rejects empty names as well, so every manager has a usable lookup key.
            if (mapping.name == null || mapping.name.length() == 0 || mapping.contentManager == null) {
                throw new IllegalArgumentException(
                        "ContentManagerEntry cannot have an empty or null name or ContentManager.");
            }

            // Names must be unique because they are the keys word lists are loaded by.
            if (this.contentManagers.containsKey(mapping.name)) {
                throw new IllegalArgumentException(
                        "contentManagers must not contain 2 ContentManagerEntry with the same name.");
            }

            // Every manager's listener compares the shared syncCount with the number of entries,
            // so readiness is reached only on the last onDone. With three managers, the first two
            // calls return early and the third flushes the queue.
            final int size = contentManagers.size();
            // Once every content manager has synced, run the uploads that were requested in the meantime.
            ContentManager.SyncListener listener = new ContentManager.SyncListener() {
                public final void onDone(ContentManager cm)
                {
                    GrammarDepot.this.syncCount++;
                    
                    if (GrammarDepot.this.syncCount < size) {
                        return;
                    }
                    
                    // Set before replaying so the replayed upload calls see content as ready and
                    // start at once instead of appending to pendingUploads while this loop is
                    // still iterating over it.
                    GrammarDepot.this.contentReady = true;
                    
                    for (PendingUpload pending: GrammarDepot.this.pendingUploads) {
                        if (pending.name != null) {
                            uploadServerWordList(pending.name, pending.services, pending.replace, pending.listener);
                        } else {
                            uploadServerWordLists(pending.services, pending.replace, pending.listener);
                        }
                    }
                    
                    // Cleared after the replay so each queued request runs exactly once.
                    GrammarDepot.this.pendingUploads.clear();
                }
            };
            // Each manager gets its own listener under the key "GrammarDepot", but all of them
            // increment the same counter.
            mapping.contentManager.setInitListener("GrammarDepot", listener);

            this.contentManagers.put(mapping.name, mapping.contentManager);
        }

        this.fileManager = fileManager;

        this.elvisWordLists = new HashMap<String, WordList>();
        this.voconWordLists = new HashMap<String, WordList>();
        this.serverWordLists = new HashMap<String, WordList>();
        this.pendingUploads = new ArrayList<PendingUpload>();
        this.syncCount = 0;
        this.contentReady = false;
        
        this.uploaderConfig = new CloudDataUploaderConfig();
    }
    

    /**
     * Returns the list of languages that we have grammars for.
     *
     * @return list of languages that we have grammars for
     */
    public List<Language> getAvailableLanguages()
    {
        List<Language> languages = new ArrayList<Language>(entries.size());
        for (GrammarEntry entry : entries) {
            languages.add(entry.language);
        }

        return languages;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public final int hashCode()
    {
        // Covers the current entry, caches and uploaders, which change with setLanguage, uploads
        // and loads. The value therefore changes over the depot's life, and content managers and
        // pending uploads are not included.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.currentEntry == null) ? 0 : this.currentEntry.hashCode());
        result = prime * result + ((this.fileManager == null) ? 0 : this.fileManager.hashCode());
        result = prime * result + ((this.entriesByLanguage == null) ? 0 : this.entriesByLanguage.hashCode());
        result = prime * result + ((this.entries == null) ? 0 : this.entries.hashCode());
        result = prime * result + ((this.elvisWordLists == null) ? 0 : this.elvisWordLists.hashCode());
        result = prime * result + ((this.voconWordLists == null) ? 0 : this.voconWordLists.hashCode());
        result = prime * result + ((this.serverWordLists == null) ? 0 : this.serverWordLists.hashCode());
        result = prime * result + ((this.uploaders == null) ? 0 : this.uploaders.hashCode());
        return result;
    }


    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public final boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof GrammarDepot)) {
            return false;
        }
        GrammarDepot other = (GrammarDepot)obj;
        if (this.currentEntry == null) {
            if (other.currentEntry != null) {
                return false;
            }
        } else if (!this.currentEntry.equals(other.currentEntry)) {
            return false;
        }
        if (this.fileManager == null) {
            if (other.fileManager != null) {
                return false;
            }
        } else if (!this.fileManager.equals(other.fileManager)) {
            return false;
        }
        if (this.entriesByLanguage == null) {
            if (other.entriesByLanguage != null) {
                return false;
            }
        } else if (!this.entriesByLanguage.equals(other.entriesByLanguage)) {
            return false;
        }
        if (this.entries == null) {
            if (other.entries != null) {
                return false;
            }
        } else if (!this.entries.equals(other.entries)) {
            return false;
        }
        if (this.elvisWordLists == null) {
            if (other.elvisWordLists != null) {
                return false;
            }
        } else if (!this.elvisWordLists.equals(other.elvisWordLists)) {
            return false;
        }
        if (this.voconWordLists == null) {
            if (other.voconWordLists != null) {
                return false;
            }
        } else if (!this.voconWordLists.equals(other.voconWordLists)) {
            return false;
        }
        if (this.serverWordLists == null) {
            if (other.serverWordLists != null) {
                return false;
            }
        } else if (!this.serverWordLists.equals(other.serverWordLists)) {
            return false;
        }
        if (this.uploaders == null) {
            if (other.uploaders != null) {
                return false;
            }
        } else if (!this.uploaders.equals(other.uploaders)) {
            return false;
        }
        return true;
    }
    
    

    /**
     * Sets the config used for cloud data uploads.
     * @param config config object 
     * @prereq The config object is not <code>null</code>.
     */
    public void setCloudDataUploaderConfig(CloudDataUploaderConfig config) {
        Checker.checkArgForNull("config", config);
        uploaderConfig = config;
    }
    
       
    public void setLanguage(Language language)
    {
        // Matched by grammar language string, not by Language equality. An unconfigured language
        // is rejected and the current entry is left unchanged.
        GrammarEntry entry = entriesByLanguage.get(language.getGrammarLanguage());
        Checker.checkArgForCondition("language", "a configured language", entry != null);
        currentEntry = entry;
    }


    public Language getLanguage()
    {
        return currentEntry.language;
    }


    /**
     * Reset the server wordlist content based on the given word list IDs.
     *
     * <pre>
     * wordListIds:
     * 1. Get the required wordListIds from the {@link Scenario}.
     * 2. Reload each referenced word list from its content manager.
     *
     * Note: Invalid IDs are logged and returned.
     *
     * contactListIds:
     * 1. Get the required contact list id from the {@link Scenario}.
     * 2. If the given id is "contacts", reset that contact list.
     *
     * Note: If multiple scenarios have a required contact list id, only the first one found is reset.
     *
     * </pre>
     *
     * @param wordListIds List of word list IDs to reset
     * @return List of invalid word list IDs (if any).
     */
    public List<String> resetServerWordLists(List<String> wordListIds)
    {
        ArrayList<String> invalidIds = new ArrayList<String>();

        // Keep track of word lists we need to reset.
        if (wordListIds != null && !wordListIds.isEmpty()) {
            // The set collapses duplicate ids, so each id is reset and reported at most once.
            HashSet<String> idsToReset = new HashSet<String>(wordListIds.size());
            idsToReset.addAll(wordListIds);

            // Build set of all word lists we could reset.
            HashSet<String> idsWeCanReset = new HashSet<String>();

            // Populate set of word lists and a possible contact list id.
            String possibleContactListId = null;
            // The contact list id comes from the first scenario in map iteration order that has
            // one.
            for (Entry<String, Scenario> entry : currentEntry.scenarios.entrySet()) {
                Scenario scenario = entry.getValue();

                // Get possible contact list id.
                if (possibleContactListId == null) {
                    possibleContactListId = scenario.getRequiredContactListId();
                }

                idsWeCanReset.addAll(scenario.getRequiredWordListIds());
            }

            // Match each given wordlist id with a possible wordlist to reset
            for (String id : idsToReset) {

                // Reset custom wordlist
                if (idsWeCanReset.contains(id)) {
                    if (loadWordList(id, true) == null) {
                        Logger.error(this, "Unable to reset custom word list: " + id);
                        invalidIds.add(id);
                    }

                    // Reset contact list
                } else if (id.equals("contacts") && possibleContactListId != null) {
                    if (loadWordList(possibleContactListId, true) == null) {
                        Logger.error(this, "Unable to reset contact list: " + possibleContactListId);
                        invalidIds.add(id);
                    }
                    // Invalid wordlist id
                } else {
                    Logger.error(this, "Word list not found in grammar depot: " + id);
                    invalidIds.add(id);
                }
            }
        }

        return invalidIds;
    }


    /**
     * Upload server word list.
     * </p>
     * The specified listener is notified when the upload completes, one way or another. If the content managers
     * have not finished syncing yet, the upload is queued and started once they have.
     */
    public void uploadServerWordList(final String wordListId,
                                     CloudServices cloudServices,
                                     final boolean overwrite,
                                     final GrammarUploadListener listener)
    {
        // prevent multiple concurrent uploads.
        if (uploaders != null && (uploaders != singleUploaders || uploaders.containsKey(wordListId))) {
            Logger.warn(this, "Upload (\"" + wordListId + "\") is already in progress. Not starting new upload.");
            if (listener != null) {
                listener.onComplete(wordListId, GrammarUploadStatus.UPLOAD_IN_PROGRESS);
            }
            return;
        }

        // Requests made before all content managers have synced are stored with their arguments
        // and replayed by the sync listener.
        if(!contentReady) {
            this.pendingUploads.add(new PendingUpload(wordListId, cloudServices, overwrite, listener));
            return;
        }

        final CloudDataUploader.UploadListener uploadListener = new CloudDataUploader.UploadListener() {
            public void onError(CloudDataUploader uploader, TransactionError error, String id)
            {
                // A null map means the uploads were cancelled, so the callback is ignored.
                if (uploaders == null) {
                    return;
                }

                Logger.error(this, "Failed to upload word list.");
                uploaders.remove(id);
                // Dropping the empty map keeps the rule that a null uploaders means no upload is
                // running, which the batch upload and clear checks rely on.
                if (uploaders.isEmpty()) {
                    uploaders = null;
                }

                if (listener != null) {
                    listener.onComplete(id, GrammarUploadStatus.UPLOAD_ERROR);
                }
            }

            public void onSuccess(CloudDataUploader loader, TransactionResult result, String id, boolean nothingToUpload)
            {
                if (uploaders == null) {
                    return;
                }

                uploaders.remove(id);
                if (uploaders.isEmpty()) {
                    uploaders = null;
                }

                if (nothingToUpload) {
                    if (listener != null) {
                        listener.onComplete(id, GrammarUploadStatus.NOTHING_TO_UPLOAD);
                    }
                } else if (result != null) {
                    if (listener != null) {
                        listener.onComplete(id, GrammarUploadStatus.SUCCESS);
                    }
                } else {
                    if (listener != null) {
                        listener.onComplete(id, GrammarUploadStatus.UNKNOWN_ERROR);
                    }
                }
            }
        };

        if (uploaders == null) {
            uploaders = singleUploaders = new HashMap<String, CloudDataUploader>();
        }

        WordList wordList = null;

        String type = null, category = null;
        // A contact-list match ends the search with type "contacts". A word-list match ends only
        // the inner loop, so a later scenario listing the same id supplies the type and category.
        for (Entry<String, Scenario> entry : currentEntry.scenarios.entrySet()) {
            Scenario scenario = entry.getValue();

            // The wordlist references the scenario's contact list and should be set as the contactList type on the server.
            String requiredContactId = scenario.getRequiredContactListId();
            if (requiredContactId != null && requiredContactId.equals(wordListId)) {
                type = "contacts";
                break;
            }

            for (String requiredWordListId : scenario.getRequiredWordListIds()) {
                if (requiredWordListId.equals(wordListId)) {
                    type = scenario.getWordListType(requiredWordListId);
                    category = scenario.getWordListCategory(requiredWordListId);
                    break;
                }
            }
        }

        boolean uploadingData = false;

        if (wordListId != null) {
            wordList = loadWordList(wordListId, false);
            if (wordList == null) {
                Logger.error(this, "Upload failed. Cannot load word list");
                // Cancels every tracked upload, including those started by other single-list
                // calls.
                cancelServerWordListsUpload();

                if (listener != null) {
                    listener.onComplete(wordListId, GrammarUploadStatus.INVALID_WORD_LIST_ID);
                }
                return;
            }

            CloudDataUploader uploader = new CloudDataUploader(cloudServices, uploaderConfig);
            uploaders.put(wordListId, uploader);
            uploader.uploadData(wordListId, type, category, wordList, overwrite, uploadListener);
            uploadingData = true;
        }

        // No upload was started.
        if (!uploadingData && uploaders.isEmpty()) {
            uploaders = null;
        }
        if (!uploadingData && listener != null) {
            // Reached only when wordListId is null; the listener then receives the id "unknown".
            listener.onComplete("unknown", GrammarUploadStatus.NOTHING_TO_UPLOAD);
        }

    }


    /**
     * Upload all server word lists referenced by the current grammar, if any.
     * </p>
     * The specified listener is notified when the upload completes, one way or another. If there is nothing to
     * upload, the listener is notified <b>before</b> this function returns.
     *
     */
    public void uploadServerWordLists(CloudServices cloudServices,
                                      final GrammarUploadListener listener)
    {
        uploadServerWordLists(cloudServices, false, listener);
    }


    /**
     * Upload all server word lists referenced by the current grammar, if any.
     * </p>
     * The specified listener is notified when the upload completes, one way or another. If there is nothing to
     * upload, the listener is notified <b>before</b> this function returns. If the content managers have not
     * finished syncing yet, the upload is queued and started once they have.
     */
    public void uploadServerWordLists(CloudServices cloudServices,
                                      boolean overwrite,
                                      final GrammarUploadListener listener)
    {
        // prevent multiple concurrent uploads.
        if (uploaders != null) {
            Logger.warn(this, "Upload is already in progress. Not starting new upload.");
            if (listener != null) {
                listener.onComplete("unknown", GrammarUploadStatus.UPLOAD_IN_PROGRESS);
            }
            return;
        }

        // Queued with a null name, which the sync listener uses to replay this call rather than
        // the single-list one.
        if(!contentReady) {
            this.pendingUploads.add(new PendingUpload(null, cloudServices, overwrite, listener));
            return;
        }

        final HashMap<String, CloudDataUploader> inProgress = new HashMap<String, CloudDataUploader>();
        final CloudDataUploader.UploadListener uploadListener = new CloudDataUploader.UploadListener() {
            public void onError(CloudDataUploader uploader, TransactionError error, String id)
            {
                // The identity check drops callbacks from a batch that was cancelled or replaced.
                // The listener only hears about the batch that currently owns uploaders.
                if (uploaders != inProgress) {
                    return;
                }

                Logger.error(this, "Failed to upload word list.");
                // Cleared before the remaining uploads are cancelled, so any callbacks those
                // cancellations trigger fail the identity check. The listener receives a single
                // UPLOAD_ERROR.
                uploaders = null;

                inProgress.remove(id);

                // clean up remaining word lists
                for (Entry<String, CloudDataUploader> entry : inProgress.entrySet()) {
                    CloudDataUploader remaining = entry.getValue();
                    remaining.cancel();
                }

                if (listener != null) {
                    listener.onComplete("unknown", GrammarUploadStatus.UPLOAD_ERROR);
                }
            }


            public void onSuccess(CloudDataUploader loader, TransactionResult result, String id, boolean nothingToUpload)
            {
                if (uploaders != inProgress) {
                    return;
                }

                // A missing result without the nothing-to-upload flag is routed through onError,
                // which cancels the rest of the batch.
                if (result != null || nothingToUpload) {
                    
                    inProgress.remove(id);
                    
                    // Success is reported only when the last upload has finished. With a contact
                    // list and two word lists, three entries are tracked and the listener fires
                    // after the third completes.
                    if (inProgress.isEmpty()) {
                        uploaders = null;
                        if (listener != null) {
                            listener.onComplete("unknown", GrammarUploadStatus.SUCCESS);
                        }
                    }
                } else {
                    Logger.error(this, "Upload command has not been constructed properly");
                    onError(loader, null, id);
                }
            }
        };

        WordList wordList = null;
        String contactListId = null;
        
        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<String> types = new ArrayList<String>();
        ArrayList<String> categories = new ArrayList<String>();

        // populate a set of all word lists to upload.
        for (Entry<String, Scenario> entry : currentEntry.scenarios.entrySet()) {
            Scenario scenario = entry.getValue();

            if (contactListId == null) {
                contactListId = scenario.getRequiredContactListId();
            } else {
                scenario.getRequiredContactListId();
            }

            for (String wordListId : scenario.getRequiredWordListIds()) {
                if (ids.contains(wordListId)) {
                    continue;
                }
                ids.add(wordListId);
                types.add(scenario.getWordListType(wordListId));
                categories.add(scenario.getWordListCategory(wordListId));
            }
        }
        
        // Published before any uploadData call so callbacks that arrive during these calls already
        // pass the identity check against inProgress. If a load fails below,
        // cancelServerWordListsUpload can then cancel the uploads already started.
        uploaders = inProgress;

        boolean uploadingData = false;
        if (contactListId != null) {
            wordList = loadWordList(contactListId, false);
            if (wordList == null) {
                Logger.error(this, "Upload failed.  Cannot load contact list");
                cancelServerWordListsUpload();

                if (listener != null) {
                    listener.onComplete(contactListId, GrammarUploadStatus.INVALID_WORD_LIST_ID);
                }
                return;
            }

            // The contact list goes first, with type "contacts" and no category.
            CloudDataUploader uploader = new CloudDataUploader(cloudServices, uploaderConfig);
            inProgress.put(contactListId, uploader);
            uploader.uploadData(contactListId, "contacts", null, wordList, overwrite, uploadListener);
            uploadingData = true;
        }
        
        // ids, types and categories were filled together, so the same index describes one word
        // list.
        for (int i = 0 ; i < ids.size() ; i++) {
            String id = ids.get(i);
            String type = types.get(i);
            String category = categories.get(i);
            
            wordList = loadWordList(id, false);
            if (wordList == null) {
                Logger.error(this, "Upload failed.  Cannot load word list:" + id);
                cancelServerWordListsUpload();

                if (listener != null) {
                    listener.onComplete(id, GrammarUploadStatus.INVALID_WORD_LIST_ID);
                }
                return;
            }

            CloudDataUploader uploader = new CloudDataUploader(cloudServices, uploaderConfig);
            inProgress.put(id, uploader);
            uploader.uploadData(id, type, category, wordList, overwrite, uploadListener);
            uploadingData = true;
        }

        // Nothing was started, so the busy marker is dropped; otherwise every later upload or
        // clear would be refused.
        if (!uploadingData) {
            uploaders = null;
            if (listener != null) {
                listener.onComplete("unknown", GrammarUploadStatus.NOTHING_TO_UPLOAD);
            }
        }
    }


    public void clearServerWordLists(CloudServices cloudServices,
                                     final GrammarUploadListener listener)
    {
        // The listener is not notified when a clear is refused.
        if (uploaders != null) {
            Logger.warn(this, "Upload is already in progress.  Cannot clear Word List.");
            return;
        }

        // The map stays empty and only marks the depot as busy. The deleting uploader is never put
        // in it, so cancelServerWordListsUpload cannot cancel the deletion, only make its
        // callbacks be ignored.
        final HashMap<String, CloudDataUploader> inProgress = new HashMap<String, CloudDataUploader>(1);
        uploaders = inProgress;

        CloudDataUploader uploader = new CloudDataUploader(cloudServices, uploaderConfig);
        uploader.deleteAll(new CloudDataUploader.DeleteListener() {
            public void onError(CloudDataUploader uploader, TransactionError error)
            {
                if (uploaders != inProgress) {
                    return;
                }

                uploaders = null;

                if (listener != null) {
                    listener.onComplete("unknown", GrammarUploadStatus.UPLOAD_ERROR);
                }
            }


            public void onSuccess(CloudDataUploader loader, TransactionResult result)
            {
                if (uploaders != inProgress) {
                    return;
                }

                String contactListId = null;
                HashSet<String> ids = new HashSet<String>();

                for (Entry<String, Scenario> entry : currentEntry.scenarios.entrySet()) {
                    Scenario scenario = entry.getValue();

                    if (contactListId == null) {
                        contactListId = scenario.getRequiredContactListId();
                    } else {
                        scenario.getRequiredContactListId();
                    }

                    ids.addAll(scenario.getRequiredWordListIds());
                }

                // After the server content is deleted, every word list of the current language is
                // force-reloaded, replacing its cached copy before the next upload.
                if (contactListId != null) {
                    loadWordList(contactListId, true);
                }

                for (String id : ids) {
                    loadWordList(id, true);
                }

                uploaders = null;

                if (listener != null) {
                    listener.onComplete("unknown", GrammarUploadStatus.SUCCESS);
                }
            }
        });
    }


    /**
     * Cancel the uploading process for all server word lists. This will abort any server word list upload.
     */
    public void cancelServerWordListsUpload()
    {
        if (uploaders != null) {
            Map<String, CloudDataUploader> toCancel = uploaders;
            uploaders = null;

            for (Entry<String, CloudDataUploader> entry : toCancel.entrySet()) {
                CloudDataUploader uploader = entry.getValue();
                uploader.cancel();
            }
        }
    }


    /**
     * Get one of the properly constructed {@link Scenario}.
     *
     * @param name name of the scenario to retrieve
     * @return the scenario with its required word lists attached, or <code>null</code> if one of them cannot be
     *         loaded or attached
     */
    public Scenario getScenario(String name)
    {
        Scenario scenario = currentEntry.scenarios.get(name);
        if (scenario == null) {
            Logger.error(this, "Scenario not found in grammar depot: " + name);
            return null;
        }

        // The contact list is attached before the word lists. On the first failure null is
        // returned, and lists already attached are not detached.
        String possibleContactListId = scenario.getRequiredContactListId();
        if (possibleContactListId != null) {
            WordList requiredContactList = loadWordList(possibleContactListId, false);
            if (requiredContactList == null) {
                Logger.error(this, "Missing required Server contact list: " + possibleContactListId);
                return null;
            } else if (!scenario.attachWordList(requiredContactList, possibleContactListId)) {
                Logger.error(this,
                             "Failed to attach required Server contact list: " + possibleContactListId);
                return null;
            }
        }

        for (String scenarioWordListId : scenario.getRequiredWordListIds()) {

            // Load each required word list.
            WordList scenarioWordList = loadWordList(scenarioWordListId, false);

            if (scenarioWordList == null) {
                Logger.error(this, "Missing required Server wordlist: " + scenarioWordListId);
                return null;
            } else if (!scenario.attachWordList(scenarioWordList, scenarioWordListId)) {
                Logger.error(this, "Failed to attach required Server wordlist: " + scenarioWordListId);
                return null;
            }
        }

        return scenario;
    }


    /**
     * @return Elvis grammar with its required word lists attached, or <code>null</code> if one of them cannot be
     *         loaded or attached.
     */
    public Grammar getElvisGrammar()
    {
        Grammar grammar = currentEntry.elvisGrammar;

        for (String contentId : grammar.getRequiredWordListIds()) {
            WordList word = null;
            // Separate caches per engine and language. For content id "names", the key is "elvis",
            // then the language's string form, then "names", and the file is the key plus ".lst".
            String cacheId = "elvis" + currentEntry.language + contentId;
            if (elvisWordLists != null && elvisWordLists.containsKey(cacheId)) {
                word = elvisWordLists.get(cacheId);
            } else if ( contentManagers == null || fileManager == null ) {
                word = null;
            } else {
                ContentManager cm = contentManagers.get(contentId);
                if (cm == null) {
                    word = null;
                } else {
                    word = cm.createWordList(fileManager, cacheId + ".lst", false);
                    elvisWordLists.put(cacheId, word);
                }
            }
                      
            // The first missing or unattachable list ends the loop. Lists attached before it stay
            // attached to the grammar.
            if (word == null) {
                Logger.error(this, "Missing required Elvis wordlist: " + contentId);
                return null;
            } else if (!grammar.attachWordList(word, contentId)) {
                Logger.error(this, "Failed to attach required Elvis wordlist: " + contentId);
                return null;
            }
        }

        return grammar;
    }


    /**
     * @return Vocon grammar with its required word lists attached, or <code>null</code> if one of them cannot be
     *         loaded or attached.
     */
    public com.ixnotec.dragon.toolkit.vocon.Grammar getVoconGrammar()
    {
        com.ixnotec.dragon.toolkit.vocon.Grammar grammar = currentEntry.voconGrammar;

        for (String contentId : grammar.getRequiredWordListIds()) {
            WordList word = null;
            // Same keying as the Elvis cache but with the "vocon" prefix, so both engines never
            // share a word list file.
            String cacheId = "vocon" + currentEntry.language + contentId;
            if (voconWordLists != null && voconWordLists.containsKey(cacheId)) {
                word = voconWordLists.get(cacheId);
            } else if ( contentManagers == null || fileManager == null ) {
                word = null;
            } else {
                ContentManager cm = contentManagers.get(contentId);
                if (cm == null) {
                    word = null;
                } else {
                    word = cm.createWordList(fileManager, cacheId + ".lst", false);
                    voconWordLists.put(cacheId, word);
                }
            }
            
            if (word == null) {
                Logger.error(this, "Missing required Vocon wordlist: " + contentId);
                return null;
            } else if (!grammar.attachWordList(word, contentId)) {
                Logger.error(this, "Failed to attach required Vocon wordlist: " + contentId);
                return null;
            }
        }

        return grammar;
    }


    /**
     * Get the word list's last server accepted checksum.
     * 
     * @param wordListId ID of the word list
     * @return accepted checksum of the word list
     */
    public int getAcceptedWordListChecksum(String wordListId)
    {
        return loadWordList(wordListId, false).getAcceptedChecksum();
    }


    @Override
    public void onApplicationLanguageChange(Object arg, final Listener listener)
    {
        Checker.checkArgForNull("cloudServices", arg);
        Checker.checkArgForCondition("cloudServices", "instance of CloudServices", arg instanceof CloudServices);

        CloudServices cloudServices = (CloudServices)arg;

        // In case there's an ongoing upload.
        cancelServerWordListsUpload();
        clearServerWordLists(cloudServices, new GrammarUploadListener() {
            public void onComplete(String wordlistId, int status)
            {
                if (listener != null) {
                    // The status is reduced to a boolean: only SUCCESS counts as done.
                    listener.onComplete(status == GrammarUploadStatus.SUCCESS);
                }
            }
        });
    }


    /* (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.util.JSONCompliant#toJSON()
     */
    public JSONObject toJSON()
    {
        CompliantJSONObject root = new CompliantJSONObject();

        CompliantJSONArray grammarDefs = new CompliantJSONArray();

        // grammar defintions
        for (GrammarEntry entry : entries) {
            CompliantJSONObject grammarDefLevel = new CompliantJSONObject();

            // scenario definitions
            CompliantJSONObject scenarioDefs = new CompliantJSONObject();
            for (Scenario scen : entry.scenarios.values()) {
                scenarioDefs.add(scen.getName(), scen);
            }

            // These keys are the ones createFromJSON reads back: "grammars", "language",
            // "scenarios", "elvis_grammar" and "vocon_grammar".
            grammarDefLevel.add("language", entry.language.getGrammarLanguage());
            grammarDefLevel.add("scenarios", scenarioDefs);
            grammarDefLevel.add("elvis_grammar", entry.elvisGrammar);
            grammarDefLevel.add("vocon_grammar", entry.voconGrammar);

            grammarDefs.add(grammarDefLevel);
        }

        root.add("grammars", grammarDefs);

        return root;
    }


    /**
     * Creates a GrammarDepot from a JSONObject.
     *
     * This version of createFromJSON() is used to specify that there are no WordLists referenced by this grammarDepot.
     *
     * @param json JSONObject that the GrammarDepot is being deserialized from.
     * @return GrammarDepot that was constructed from JSON
     * @throws JSONException Thrown for JSON exceptions.
     */
    public static GrammarDepot createFromJSON(JSONObject json) throws JSONException
    {
        // The cast selects the List overload. With a bare null the call would match both this and
        // the varargs overload and would not compile.
        return createFromJSON(json, null, (List<ContentManagerEntry>)null);
    }


    /**
     * Creates a GrammarDepot from a JSONObject.
     *
     * This version of createFromJSON() is used to specify WordList ContentManagers using an array. The order of the
     * ContentManagerEntries in the array does not matter
     *
     * @param json JSONObject that the GrammarDepot is being deserialized from.
     * @param fileManager ContentManagers interact with the file manager when creating WordLists.
     * @param contentManagers array of ContentManagerEntries that this GrammarDepot will reference.
     * @return GrammarDepot that was constructed from JSON.
     * @throws JSONException Thrown for JSON exceptions.
     */
    public static GrammarDepot createFromJSON(JSONObject json,
                                              FileManager fileManager,
                                              ContentManagerEntry... contentManagers) throws JSONException
    {
        // Copies the varargs into a list so both overloads share one implementation.
        ArrayList<ContentManagerEntry> cmList = new ArrayList<ContentManagerEntry>(contentManagers.length);
        ContentManagerEntry[] entryArray = contentManagers;
        int count = entryArray.length;
        for (int index = 0; index < count; ++index) {
            ContentManagerEntry cme = entryArray[index];
            cmList.add(cme);
        }

        return createFromJSON(json, fileManager, cmList);
    }


    public static GrammarDepot createFromJSON(JSONObject json,
                                              FileManager fileManager,
                                              List<ContentManagerEntry> contentManagerEntries) throws JSONException
    {
        List<GrammarDepot.GrammarEntry> grammarEntries = new ArrayList<GrammarDepot.GrammarEntry>();

        // Build a map from the name value to ContentManager
        HashMap<String, ContentManager> contentManagers;
        // With no entries given, an empty map is used, so any grammar that requires a word list
        // fails the check below.
        if (contentManagerEntries != null) {
            contentManagers = new HashMap<String, ContentManager>(contentManagerEntries.size());

            for (final ContentManagerEntry cme : contentManagerEntries) {
                if (cme.name == null || cme.name.length() == 0 || cme.contentManager == null) {
                    throw new IllegalArgumentException(
                            "ContentManagerEntry cannot have an empty or null name or ContentManager.");
                }

                if (contentManagers.containsKey(cme.name)) {
                    throw new IllegalArgumentException(
                            "contentManagers must not contain 2 ContentManagerEntry with the same name.");
                }

                contentManagers.put(cme.name, cme.contentManager);
            }
        } else {
            contentManagers = new HashMap<String, ContentManager>();
        }

        JSONArray grammarsJson = json.getJSONArray("grammars");

        // grammars
        for (int i = 0; i < grammarsJson.length(); i++) {
            JSONObject grammarJ = grammarsJson.getJSONObject(i);

            String languageCode = grammarJ.getString("language");
            // An unknown grammar language code fails the whole parse with a JSONException.
            Language language = Languages.lookupFromGrammarLanguage(languageCode);
            if (language == null) {
                throw new JSONException("Undefined grammar language: " + languageCode);
            }

            // scenarios
            JSONObject scenariosJson = grammarJ.getJSONObject("scenarios");

            // Elvis grammar
            JSONObject elvisJson = grammarJ.getJSONObject("elvis_grammar");
            Grammar elvisGrammar = Grammar.createFromJSON(elvisJson);
            Set<String> elvisRequired = elvisGrammar.getRequiredWordListIds();

            Set<String> required = new HashSet<String>();

            // Check that all the required Elvis word list ids are in the contentManagers metadata
            if (elvisRequired != null && !elvisRequired.isEmpty()) {
                for (String requiredId : elvisRequired) {
                    if (!contentManagers.containsKey(requiredId)) {
                        throw new IllegalArgumentException(
                                "contentManagers must contain a ContentManagerEntry named: " + requiredId);
                    }
                }

                required.addAll(elvisRequired);
            }

            // Vocon grammar
            JSONObject voconJson = grammarJ.getJSONObject("vocon_grammar");
            com.ixnotec.dragon.toolkit.vocon.Grammar voconGrammar =
                    com.ixnotec.dragon.toolkit.vocon.Grammar.createFromJSON(voconJson);
            Set<String> voconRequired = voconGrammar.getRequiredWordListIds();

            // Check that all the required Vocon word list ids are in the contentManagers metadata
            if (voconRequired != null && !voconRequired.isEmpty()) {
                for (String requiredId : voconRequired) {
                    if (!contentManagers.containsKey(requiredId)) {
                        throw new IllegalArgumentException(
                                "contentManagers must contain a ContentManagerEntry named: " + requiredId);
                    }

                }

                required.addAll(voconRequired);
            }

            List<Scenario> scenarios = new ArrayList<Scenario>();
            Iterator<?> scenarioNameIterator = scenariosJson.keys();

            while (scenarioNameIterator.hasNext()) {
                Object scenarioNameKey = scenarioNameIterator.next();

                // The JSON key only locates the scenario; its name comes from the scenario JSON.
                JSONObject scenarioJson = scenariosJson.getJSONObject(scenarioNameKey.toString());

                Scenario s = Scenario.createFromJSON(scenarioJson);
                scenarios.add(s);

                Set<String> scenarioRequired = s.getRequiredWordListIds();
                // Check that all the required Scenario word list ids are in the contentManagers metadata
                if (scenarioRequired != null && !scenarioRequired.isEmpty()) {
                    for (String requiredId : scenarioRequired) {
                        if (!contentManagers.containsKey(requiredId)) {
                            throw new IllegalArgumentException(
                                    "contentManagers must contain a ContentManagerEntry named: " + requiredId);
                        }
                    }

                    required.addAll(scenarioRequired);
                }
            }

            // Check that there are no errors in the contentManagers metadata
            String leftOverContentManagers = "";

            // Each grammar entry must reference every content manager, because required is rebuilt
            // per grammar. With unreferenced managers a and b, the message ends with "a, b".
            for (Entry<String, ContentManager> entry : contentManagers.entrySet()) {
                String name = entry.getKey();
                if (!required.contains(name)) {
                    if (leftOverContentManagers.length() > 0) {
                        leftOverContentManagers += ", ";
                    }

                    leftOverContentManagers += name;
                }
            }

            if (leftOverContentManagers.length() > 0) {
                throw new IllegalArgumentException(
                        "The following entries in contentManagers are not referenced by this GrammarDepot: " +
                                leftOverContentManagers);
            }

            grammarEntries
                    .add(new GrammarDepot.GrammarEntry(language, scenarios, elvisGrammar, voconGrammar));
        }

        GrammarDepot depot;

        // Only when both the file manager and the entries are null is the no-content constructor
        // used. Otherwise the three-argument constructor applies its own null and non-empty
        // checks.
        if (fileManager == null && contentManagerEntries == null) {
            depot = new GrammarDepot(grammarEntries);
        } else {
            depot = new GrammarDepot(grammarEntries, contentManagerEntries, fileManager);
        }

        return depot;

    }

    private WordList loadWordList(String id, boolean forceReload) {
        WordList word = null;
        // The key combines the "server" prefix, the language's string form and the id, so each
        // language keeps its own copy. The file name is the key plus ".lst".
        String cacheId = "server" + currentEntry.language + id;

        // A forced reload skips the cache and passes the flag on to createWordList, and the new
        // list replaces the cached one.
        if (serverWordLists != null && serverWordLists.containsKey(cacheId) && !forceReload) {
            word = serverWordLists.get(cacheId);
        } else {

            if (contentManagers == null || fileManager == null) {
                Logger.error(this, "Missing content manager or file manager.");
                return null;
            }
            
            // Content managers are looked up by the word list id, so word list ids and content
            // manager names must match. createFromJSON enforces this.
            ContentManager cm = contentManagers.get(id);
            if (cm == null) {
                Logger.error(this, "Cannot find content manager for word list: " + id);
                return null;
            }

            word = cm.createWordList(fileManager, cacheId + ".lst", forceReload);
            serverWordLists.put(cacheId, word);
        }
        
        return word;
    }

}
