/*
 * Holds per-language grammar entries (scenarios plus one Elvis and one Vocon grammar each), tracks
 * which language is current, and supplies word lists from named content managers, cached per
 * engine and language and stored through a file manager. Server word lists are pushed to the cloud
 * by NcsCloudDataUploader instances. The _uploads map is the one busy marker shared by single
 * uploads, batch uploads and clears, and its object identity tells each callback whether its
 * operation is still current. When built with content managers, upload requests are queued until
 * the managers report initialization done, then replayed in order. toJSON and createFromJSON
 * convert the grammar entries to and from JSON, and createFromJSON checks that content manager
 * names match the word list ids the grammars require.
 */
package com.ixnotec.dragon.toolkit.grammar;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.cloudservices.datauploader.NcsCloudDataUploader;
import com.ixnotec.dragon.toolkit.cloudservices.datauploader.NcsCloudDataUploaderConfig;
import com.ixnotec.dragon.toolkit.grammar.WordList;
import com.ixnotec.dragon.toolkit.elvis.Grammar;
import com.ixnotec.dragon.toolkit.grammar.content.ContentManager;
import com.ixnotec.dragon.toolkit.language.Language;
import com.ixnotec.dragon.toolkit.language.LanguageEvent;
import com.ixnotec.dragon.toolkit.language.Languages;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grammar Depot for server based projects.
 */

public class NcsGrammarDepot extends LanguageEvent implements JSONCompliant {

    /**
     * Logged at info level by the content-manager constructor only; the plain constructor does not
     * log it.
     */
    private static final String VERSION = "NMT version: 1.8.0-B018 REL";

    /**
     * Grammar id passed to GrammarUploadListener when a result concerns a whole batch or clear, or
     * when no single list was chosen for upload.
     */
    private static final String UNKNOWN = "unknown";

    /**
     * JSON keys shared by toJSON and createFromJSON; renaming one stops createFromJSON from
     * reading JSON written with the old key.
     */
    private static final String KEY_SCENARIOS = "scenarios";
    private static final String KEY_ELVIS_GRAMMARS = "elvis_grammar";
    private static final String KEY_VOCON_GRAMMARS = "vocon_grammar";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_GRAMMARS = "grammars";

    /**
     * One language's grammar data: scenarios keyed by name plus one Elvis and one Vocon grammar.
     * The depot keys these entries by the language's grammar-language string and treats one of
     * them as current.
     */
    public static class GrammarEntry {
        private final Language _language;
        private final Map<String, NcsScenario> _scenarios;
        private final Grammar _elvisGrammar;
        private final com.ixnotec.dragon.toolkit.vocon.Grammar _voconGrammar;

        public GrammarEntry(Language language, List<NcsScenario> scenarios,
                Grammar elvisGrammar, com.ixnotec.dragon.toolkit.vocon.Grammar voconGrammar) {
            _language = language;
            // Scenarios are keyed by getName(), so two scenarios with the same name leave only the
            // later one in the map.
            _scenarios = new HashMap<String, NcsScenario>();
            _elvisGrammar = elvisGrammar;
            _voconGrammar = voconGrammar;
            for (NcsScenario s : scenarios) {
                _scenarios.put(s.getName(), s);
            }
        }

        /**
         * Combines the same four fields that equals compares, with the usual multiplier of 31, so
         * equal entries hash alike; the depot's own hashCode and equals rely on this.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((_elvisGrammar == null) ? 0 : _elvisGrammar.hashCode());
            result = prime * result
                    + ((_language == null) ? 0 : _language.hashCode());
            result = prime * result
                    + ((_scenarios == null) ? 0 : _scenarios.hashCode());
            result = prime * result
                    + ((_voconGrammar == null) ? 0 : _voconGrammar.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Exact class match, so an instance of a subclass never equals a plain GrammarEntry.
            if (getClass() != obj.getClass())
                return false;
            GrammarEntry other = (GrammarEntry) obj;
            if (_elvisGrammar == null) {
                if (other._elvisGrammar != null)
                    return false;
            } else if (!_elvisGrammar.equals(other._elvisGrammar))
                return false;
            if (_language == null) {
                if (other._language != null)
                    return false;
            } else if (!_language.equals(other._language))
                return false;
            if (_scenarios == null) {
                if (other._scenarios != null)
                    return false;
            } else if (!_scenarios.equals(other._scenarios))
                return false;
            if (_voconGrammar == null) {
                if (other._voconGrammar != null)
                    return false;
            } else if (!_voconGrammar.equals(other._voconGrammar))
                return false;
            return true;
        }
    };

    /**
     * Pairs a content manager with the name the depot looks it up by. That name must equal a word
     * list id the grammars require, because the createOrGet word list helpers look managers up by
     * word list id.
     */
    public static class ContentManagerEntry {
        private String _name;
        private ContentManager _contentManager;

        public ContentManagerEntry(String name, ContentManager contentManager) {
            // The depot constructor and createFromJSON repeat these checks and throw their own
            // IllegalArgumentException for a bad or duplicate entry.
            Checker.checkStringArgForNullOrEmpty("name", name);
            Checker.checkArgForNull("contentManager", contentManager);
            _name = name;
            _contentManager = contentManager;
        }
    }

    /**
     * An upload call deferred until the content managers finish initializing. A null _wordListId
     * marks a request for the whole set of lists (uploadServerWordLists) rather than for one list.
     */
    private static class UploadWordListRequest {

        private String _wordListId;
        private CloudServices _cloudServices;
        private boolean _clearLists;
        private GrammarUploadListener _grammarUploadListener;

        public UploadWordListRequest(String wordListId,
                                     CloudServices cloudServices,
                                     boolean clearLists,
                                     GrammarUploadListener grammarUploadListener) {
            this._wordListId = wordListId;
            this._cloudServices = cloudServices;
            this._clearLists = clearLists;
            this._grammarUploadListener = grammarUploadListener;
        }
    }

    /**
     * Int codes passed to GrammarUploadListener.onComplete. Single uploads map uploader statuses
     * onto SUCCESS, NOTHING_TO_UPLOAD or UPLOAD_ERROR. INVALID_WORD_LIST_ID is reported when a
     * word list cannot be loaded, and UPLOAD_IN_PROGRESS when a call is refused because _uploads
     * is busy.
     */
    public static final class GrammarUploadStatus {
        public static final int SUCCESS = 0;
        public static final int NOTHING_TO_UPLOAD = 1;
        public static final int INVALID_WORD_LIST_ID = 2;
        public static final int UPLOAD_ERROR = 3;
        public static final int UPLOAD_IN_PROGRESS = 4;
        public static final int UNKNOWN_ERROR = 5;
    }

    /**
     * _grammars serves lookups by grammar-language in setLanguage, while _grammarsInOrder keeps
     * the caller's order for getAvailableLanguages and toJSON. With two entries for the same
     * grammar language, both stay in the list but only the later one is in the map.
     */
    private final Map<String, GrammarEntry> _grammars;
    private final List<GrammarEntry> _grammarsInOrder;
    /**
     * Every scenario, grammar and word list lookup reads this entry. It starts as the first list
     * entry, and only setLanguage changes it.
     */
    private GrammarEntry _currentGrammar;

    /**
     * Keyed by ContentManagerEntry name. It is null in a depot built without content managers,
     * which makes every word list lookup return null.
     */
    private final Map<String, ContentManager> _contentManagers;

    private final FileManager _fileManager;
    /**
     * One cache per engine, keyed by engine prefix, the language's string form and word list id,
     * so one id gives separate lists and files per engine and per language.
     */
    private final HashMap<String, WordList> _loadedElvisWordLists;
    private final HashMap<String, WordList> _loadedVoconWordLists;
    private final HashMap<String, WordList> _loadedServerWordLists;

    /**
     * Non-null while any upload or clear runs, and holds the uploaders per word list id so they
     * can be cancelled. Each operation's callbacks compare it by identity with the map they
     * created, which tells them whether they were cancelled or replaced.
     */
    private HashMap<String, NcsCloudDataUploader> _uploads;
    // The map created by single word list uploads. Only single uploads may share it.
    private HashMap<String, NcsCloudDataUploader> _singleUploads;
    /**
     * Filled only while _canUploadWordLists is false, and emptied once all init listeners have
     * fired.
     */
    private final ArrayList<UploadWordListRequest> _uploadWordListRequests;
    /**
     * Shared by every init listener, whichever content manager calls it.
     */
    private int _contentManagerInitCount;
    /**
     * Gates uploads: false queues requests, true runs them at once. Only the content-manager
     * constructor starts it as false.
     */
    private boolean _canUploadWordLists;
    /**
     * Read each time a new uploader is built, so a replacement set by setCloudDataUploaderConfig
     * applies only to later uploaders.
     */
    private NcsCloudDataUploaderConfig _uploadConfig;

    /**
     * Create a grammar depot with all the required grammar data.
     *
     * @param grammars A list of all the grammars to be included.  Grammars are sorted in the
     * specified order.  The first grammar is selected by default.
     */
    public NcsGrammarDepot(List<GrammarEntry> grammars) {
        Checker.checkArgForNull("grammars", grammars);
        Checker.checkArgForCondition("grammars", "non-empty", !grammars.isEmpty());

        this._grammarsInOrder = new ArrayList<GrammarEntry>(grammars.size());
        this._grammarsInOrder.addAll(grammars);

        this._grammars = new HashMap<String, GrammarEntry>();
        for (GrammarEntry e : grammars) {
            // Keyed by grammar-language string, the same key setLanguage uses; a later entry with
            // the same language replaces the earlier one here.
            this._grammars.put(e._language.getGrammarLanguage(), e);
        }
        // The first entry becomes the default current grammar; the emptiness check above
        // guarantees that it exists.
        this._currentGrammar = grammars.get(0);

        // We set the variable to null since it can't be used
        this._contentManagers = null;
        // With these fields null, createOrGetServerWordList logs and returns null and the Elvis
        // and Vocon variants return null. Only scenarios and grammars that need no word lists can
        // then be used.
        this._fileManager = null;
        this._loadedElvisWordLists = null;
        this._loadedVoconWordLists = null;
        this._loadedServerWordLists = null;

        this._uploadWordListRequests = new ArrayList<UploadWordListRequest>();
        this._contentManagerInitCount = 0;
        // No content manager has to finish initializing, so requests are not queued.
        this._canUploadWordLists = true;
        this._uploadConfig = new NcsCloudDataUploaderConfig();
    }

    /**
     * Create a grammar depot with all the required grammar data and the word lists defined of the
     * specified grammars defined by the set of content managers.
     *
     * @param grammars A list of all the grammars to be included.  Grammars are sorted in the
     * specified order.  The first grammar is selected by default.
     *
     * @param contentManagers The set of ContentManager entries that hold the lists needed by the
     * grammars.
     *
     * @param fileManager File manager used to store the word lists.
     */
    public NcsGrammarDepot(List<GrammarEntry> grammars,
            List<ContentManagerEntry> contentManagers, FileManager fileManager) {
        Checker.checkArgForNull("grammars", grammars);
        Checker.checkArgForCondition("grammars", "non-empty", !grammars.isEmpty());
        Checker.checkArgForNull("contentManagers", contentManagers);
        Checker.checkArgForCondition("contentManagers", "non-empty", !contentManagers.isEmpty());
        Checker.checkArgForNull("fileManager", fileManager);

        Logger.info(this, VERSION);
        this._grammarsInOrder = new ArrayList<GrammarEntry>(grammars.size());
        this._grammarsInOrder.addAll(grammars);

        this._grammars = new HashMap<String, GrammarEntry>();
        for (GrammarEntry e : grammars) {
            this._grammars.put(e._language.getGrammarLanguage(), e);
        }
        this._currentGrammar = grammars.get(0);

        this._contentManagers = new HashMap<String, ContentManager>();
        for (ContentManagerEntry cme : contentManagers) {
            // Entries with a missing name or manager, or a name already seen, are rejected before
            // a listener is registered for that entry.
            if (cme._name == null || cme._name.length() == 0 || cme._contentManager == null) {
                throw new IllegalArgumentException(
                        "ContentManagerEntry cannot have an empty or null name or ContentManager.");
            }
            if (this._contentManagers.containsKey(cme._name)) {
                throw new IllegalArgumentException(
                        "contentManagers must not contain 2 ContentManagerEntry with the same name.");
            }

            // All listeners share one counter, so the gate opens after contentManagers.size()
            // onDone calls in total, whichever managers make them.
            final int contentManagerInitTotal = contentManagers.size();
            // Example with two managers and an upload requested early: the request is queued; the
            // first onDone brings the count to 1, below 2, and nothing happens; the second brings
            // it to 2, which opens the gate and replays the queued request.
            ContentManager.SyncListener initListener = new ContentManager.SyncListener(){
                @Override
                public void onDone(ContentManager contentManager) {
                    _contentManagerInitCount++;
                    if (_contentManagerInitCount >= contentManagerInitTotal) {
                        // Set before replaying, so replayed calls take the upload branch instead
                        // of queueing again, which also keeps the list from changing while it is
                        // iterated.
                        _canUploadWordLists = true;
                        // Requests are replayed in arrival order. A batch request replayed while
                        // an earlier replayed upload is still running gets UPLOAD_IN_PROGRESS.
                        for (UploadWordListRequest request : _uploadWordListRequests) {
                            if (request._wordListId != null) {
                                uploadServerWordList(request._wordListId, request._cloudServices,
                                        request._clearLists, request._grammarUploadListener);
                            } else {
                                uploadServerWordLists(request._cloudServices, request._clearLists,
                                        request._grammarUploadListener);
                            }
                        }
                        // Cleared after the replay, so later onDone calls, which still pass the >=
                        // test, find nothing to replay.
                        _uploadWordListRequests.clear();
                    }
                }

            };
            // Each manager gets its own listener instance, but all instances update the depot's
            // shared counter and queue.
            cme._contentManager.setInitListener("GrammarDepot", initListener);

            this._contentManagers.put(cme._name, cme._contentManager);
        }

        this._fileManager = fileManager;
        this._loadedElvisWordLists = new HashMap<String, WordList>();
        this._loadedVoconWordLists = new HashMap<String, WordList>();
        this._loadedServerWordLists = new HashMap<String, WordList>();

        this._uploadWordListRequests = new ArrayList<UploadWordListRequest>();
        this._contentManagerInitCount = 0;
        // Uploads stay queued until the init listeners have been called as many times as there are
        // content managers.
        this._canUploadWordLists = false;
        this._uploadConfig = new NcsCloudDataUploaderConfig();
    }

    /**
     * Get the list of available languages by order of preference.
     *
     * @return The list of configured languages.
     */
    public List<Language> getAvailableLanguages() {

        // Builds a new list in preference order, so the caller can change it without affecting the
        // depot; a language configured twice appears twice.
        ArrayList<Language> languages = new ArrayList<Language>(this._grammarsInOrder.size());
        for (GrammarEntry ge : this._grammarsInOrder) {
            languages.add(ge._language);
        }
        return languages;
    }

    /**
     * Includes the word list caches and the current _uploads map, so the hash changes as lists
     * load and as uploads start and end. This matters if a depot is kept in a hashed collection.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((_currentGrammar == null) ? 0 : _currentGrammar.hashCode());
        result = prime * result
                + ((_fileManager == null) ? 0 : _fileManager.hashCode());
        result = prime * result
                + ((_grammars == null) ? 0 : _grammars.hashCode());
        result = prime * result
                + ((_grammarsInOrder == null) ? 0 : _grammarsInOrder.hashCode());
        result = prime
                * result
                + ((_loadedElvisWordLists == null) ? 0 : _loadedElvisWordLists
                        .hashCode());
        result = prime
                * result
                + ((_loadedVoconWordLists == null) ? 0 : _loadedVoconWordLists
                        .hashCode());
        result = prime
                * result
                + ((_loadedServerWordLists == null) ? 0 : _loadedServerWordLists
                        .hashCode());
        result = prime * result + ((_uploads == null) ? 0 : _uploads.hashCode());
        return result;
    }

    /**
     * Compares the same fields hashCode uses. Content managers, the request queue and the upload
     * config are not compared, and instanceof lets subclass instances compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof NcsGrammarDepot))
            return false;
        NcsGrammarDepot other = (NcsGrammarDepot) obj;
        if (_currentGrammar == null) {
            if (other._currentGrammar != null)
                return false;
        } else if (!_currentGrammar.equals(other._currentGrammar))
            return false;
        if (_fileManager == null) {
            if (other._fileManager != null)
                return false;
        } else if (!_fileManager.equals(other._fileManager))
            return false;
        if (_grammars == null) {
            if (other._grammars != null)
                return false;
        } else if (!_grammars.equals(other._grammars))
            return false;
        if (_grammarsInOrder == null) {
            if (other._grammarsInOrder != null)
                return false;
        } else if (!_grammarsInOrder.equals(other._grammarsInOrder))
            return false;
        if (_loadedElvisWordLists == null) {
            if (other._loadedElvisWordLists != null)
                return false;
        } else if (!_loadedElvisWordLists.equals(other._loadedElvisWordLists))
            return false;
        if (_loadedVoconWordLists == null) {
            if (other._loadedVoconWordLists != null)
                return false;
        } else if (!_loadedVoconWordLists.equals(other._loadedVoconWordLists))
            return false;
        if (_loadedServerWordLists == null) {
            if (other._loadedServerWordLists != null)
                return false;
        } else if (!_loadedServerWordLists.equals(other._loadedServerWordLists))
            return false;
        if (_uploads == null) {
            if (other._uploads != null)
                return false;
        } else if (!_uploads.equals(other._uploads))
            return false;
        return true;
    }

    /**
     * Set the uploader config to be used when uploading word lists.
     */
    public void setCloudDataUploaderConfig(NcsCloudDataUploaderConfig config) {
        // Uploaders already running keep the config they were built with; only uploaders created
        // after this call use the new one.
        Checker.checkArgForNull("config", config);
        this._uploadConfig = config;
    }

    /**
     * Set the language of the current grammar to use. This affects all scenarios and grammars
     * found in this depot.
     *
     * @param language The language to use.
     */
    public void setLanguage(Language language) {
        // Looked up by grammar-language string, so any Language with the same grammar language
        // selects this entry. An unconfigured language yields null here and is rejected by the
        // Checker condition.
        GrammarEntry grammar = this._grammars.get(language.getGrammarLanguage());
        Checker.checkArgForCondition("language", "a configured language", grammar != null);
        this._currentGrammar = grammar;
    }

    /**
     * Return currently selected grammar language
     *
     * @return Currently selected grammar language
     */
    public Language getLanguage() {
        // Returns the Language object stored in the current entry, not necessarily the instance
        // passed to setLanguage.
        return this._currentGrammar._language;
    }


    /**
     * Reset the specified server word lists for the current language.  This call is synchronous and may lock the calling thread.
     * @param wordLists A string list of word list names to reset.  They may be different than the server word list name.  Custom names must match the names defined in the XML configs.
     *                  Contacts are specified with the "contacts" name.
     * @return Returns a list of the word lists that could not be reset.
     */
    public List<String> resetServerWordLists(List<String> wordLists) {
        ArrayList<String> failedWordListIds = new ArrayList<String>();
        if (wordLists != null && !wordLists.isEmpty()) {
            // Duplicates in the input collapse here, so each list is reset at most once. Set
            // iteration order is unspecified, so failures do not come back in input order.
            HashSet<String> filteredWordList = new HashSet<String>(wordLists.size());
            filteredWordList.addAll(wordLists);

            // Union of the word list ids of all scenarios in the current grammar. Only the first
            // non-null contact list id met in HashMap order is kept.
            HashSet<String> allWordListIds = new HashSet<String>();
            String contactListId = null;
            for (Map.Entry<String, NcsScenario> entry : this._currentGrammar._scenarios.entrySet()) {
                NcsScenario scenario = entry.getValue();

                if (contactListId == null) {
                    contactListId = scenario.getRequiredContactListId();
                }

                allWordListIds.addAll(scenario.getRequiredWordListIds());
            }

            // Example: input ["a", "a", "contacts", "x"], scenario word lists {a} and contact list
            // "c1". "a" is reset once, "contacts" resets "c1", and "x" matches nothing, so the
            // result is ["x"].
            for (String wordListId : filteredWordList) {
                if (allWordListIds.contains(wordListId)) {
                    // With reset set to true the content manager builds a fresh list, which
                    // replaces the cached one.
                    WordList wl = this.createOrGetServerWordList(wordListId, true);
                    if (wl == null) {
                        Logger.error(this, "Unable to reset custom word list: " + wordListId);
                        failedWordListIds.add(wordListId);
                    }
                } else if (wordListId.equals("contacts") && contactListId != null) {
                    WordList wl = this.createOrGetServerWordList(contactListId, true);
                    if (wl == null) {
                        Logger.error(this, "Unable to reset contact list: " + contactListId);
                        failedWordListIds.add(wordListId);
                    }
                } else {
                    Logger.error(this, "Word list not found in grammar depot: " + wordListId);
                    failedWordListIds.add(wordListId);
                }
            }
        }

        return failedWordListIds;
    }

    /**
     * Upload a specific Server word list for the current language to the cloud.
     * @param wordListId The word list id to upload.
     * @param cloudServices Cloud Services for the app to use.
     * @param clearList Clear the server list of existing words before writing the words to it.
     * @param grammarUploadListener Callback for this call.  Can be null.
     */
    public void uploadServerWordList(final String wordListId, CloudServices cloudServices, final boolean clearList, final GrammarUploadListener grammarUploadListener) {
        // A running batch or clear refuses every single upload; other single uploads refuse only
        // their own id.
        if (this._uploads != null && (this._uploads != this._singleUploads || this._uploads.containsKey(wordListId))) {
            // Example: while a single upload of "a" runs, _uploads and _singleUploads are the same
            // map {a}. A call for "b" passes this guard and a second call for "a" is refused.
            // While a batch or clear runs, _uploads is their own map, so every single call is
            // refused.
            Logger.warn(this, "Upload (\"" + wordListId + "\") is already in progress. Not starting new upload.");
            if (grammarUploadListener != null) {
                // The refusal is reported with the requested id and a zero retry time; the request
                // is not queued.
                grammarUploadListener.onComplete(wordListId, GrammarUploadStatus.UPLOAD_IN_PROGRESS, 0);
            }
            return;
        }

        // Until the content managers are initialized, the else branch queues the call and the init
        // listener later replays it with the same arguments.
        if (this._canUploadWordLists) {
            // One listener per call. It removes the id the uploader reports from whatever map is
            // current, then reports a status for that one list.
            final NcsCloudDataUploader.UploadListener uploadListener = new NcsCloudDataUploader.UploadListener() {
                @Override
                public void onDone(NcsCloudDataUploader uploader,
                        NcsCloudDataUploader.Status status, String grammarId, long retryTimeMs) {
                    Logger.debug(this, "Upload done for " + grammarId + ": " + status.name());
                    // _uploads is null after a cancel, or after the last running single upload has
                    // finished; a late callback then returns without notifying the caller.
                    if (NcsGrammarDepot.this._uploads == null) {
                        return;
                    }

                    // When the map becomes empty it is set to null, so the depot no longer looks
                    // busy and a batch or clear can start.
                    NcsGrammarDepot.this._uploads.remove(grammarId);
                    if (NcsGrammarDepot.this._uploads.isEmpty()) {
                        NcsGrammarDepot.this._uploads = null;
                    }

                    // SUCCESS_NOTHING_TO_UPLOAD maps to NOTHING_TO_UPLOAD, SUCCESS to SUCCESS, and
                    // every other status to UPLOAD_ERROR, each passing on the uploader's retry
                    // time.
                    if (status == NcsCloudDataUploader.Status.SUCCESS_NOTHING_TO_UPLOAD) {
                        if (grammarUploadListener != null) {
                            grammarUploadListener.onComplete(grammarId, GrammarUploadStatus.NOTHING_TO_UPLOAD, retryTimeMs);
                        }
                    } else if (status == NcsCloudDataUploader.Status.SUCCESS) {
                        if (grammarUploadListener != null) {
                            grammarUploadListener.onComplete(grammarId, GrammarUploadStatus.SUCCESS, retryTimeMs);
                        }
                    } else {
                        if (grammarUploadListener != null) {
                            grammarUploadListener.onComplete(grammarId, GrammarUploadStatus.UPLOAD_ERROR, retryTimeMs);
                        }
                    }
                }

                @Override
                public void onServerResult(NcsCloudDataUploader uploader,
                        String grammarId, TransactionResult result) {
                    Logger.debug(this, "Server result for " + grammarId + ": " + result.getContents());
                }

                @Override
                public void onServerError(NcsCloudDataUploader uploader,
                        String grammarId, TransactionError error) {
                    Logger.error(this, "Server error for " + grammarId + ": " + error.getErrorCode());
                }
            };

            if (this._uploads == null) {
                // A fresh map shared by every single upload that starts while it is non-null.
                // _singleUploads remembers it, so the guard above can tell single uploads from a
                // batch or clear, which use maps of their own.
                this._uploads = this._singleUploads = new HashMap<String, NcsCloudDataUploader>();
            }

            // The contact-list match breaks out of the scenario loop, but the inner break leaves
            // only the id loop, so a later scenario that also lists the id overwrites type. If no
            // scenario lists the id, type stays null and is passed to the uploader as null.
            String type = null;
            for (Map.Entry<String, NcsScenario> entry : this._currentGrammar._scenarios.entrySet()) {
                NcsScenario scenario = entry.getValue();
                String contactListId = scenario.getRequiredContactListId();
                if (contactListId != null && contactListId.equals(wordListId)) {
                    type = "contacts";
                    break;
                } else {
                    Set<String> ids = scenario.getRequiredWordListIds();
                    for (String id : ids) {
                        if (id.equals(wordListId)) {
                            type = scenario.getWordListType(id);
                            break;
                        }
                    }
                }
            }

            boolean uploaded = false;
            // A null id starts nothing and falls through to the NOTHING_TO_UPLOAD report below.
            if (wordListId != null) {
                WordList wordList = createOrGetServerWordList(wordListId, false);
                if (wordList == null) {
                    Logger.error(this, "Upload failed. Cannot load word list");
                    // cancelServerWordListsUpload cancels every uploader in the shared map, so
                    // other single uploads already running are cancelled too, and _uploads becomes
                    // null.
                    cancelServerWordListsUpload();
                    if (grammarUploadListener != null) {
                        grammarUploadListener.onComplete(wordListId, GrammarUploadStatus.INVALID_WORD_LIST_ID, 0);
                    }
                    return;
                }

                // A new uploader for each call. It is put in the map before uploadData starts, so
                // a callback made during uploadData finds its id there to remove.
                NcsCloudDataUploader currentUploader = new NcsCloudDataUploader(cloudServices, this._uploadConfig, this._fileManager);
                this._uploads.put(wordListId, currentUploader);
                // The cloud language is read at call time; a later setLanguage does not change an
                // upload already started.
                currentUploader.uploadData(wordListId, type, this._currentGrammar._language.getCloudLanguage(), wordList, clearList, uploadListener);
                uploaded = true;
            }

            // Nothing started: an empty map would leave the depot looking busy.
            if (!uploaded && this._uploads.isEmpty()) {
                this._uploads = null;
            }
            if (!uploaded && grammarUploadListener != null) {
                // UNKNOWN is reported as the id because no list was chosen.
                grammarUploadListener.onComplete(UNKNOWN, GrammarUploadStatus.NOTHING_TO_UPLOAD, 0);
            }
        } else {
            this._uploadWordListRequests.add(new UploadWordListRequest(wordListId, cloudServices, clearList, grammarUploadListener));
        }
    }

    /**
     * Uploads the current server word lists for the current language
     * to the server.  All uploaded server word lists are independent of each other.
     *
     * @param cloudServices The cloud services to be used to access the remote server.
     *
     * @param grammarUploadListener A listener to be notified of upload completion.
     */
    public void uploadServerWordLists(CloudServices cloudServices, GrammarUploadListener grammarUploadListener) {
        // Same as the three-argument form with clearLists false.
        this.uploadServerWordLists(cloudServices, false, grammarUploadListener);
    }

    /**
     * Uploads the current server word lists for the current language
     * to the server.  All uploaded server word lists are independent of each other.
     *
     * @param cloudServices The cloud services to be used to access the remote server.
     * @param clearLists Clear the all the server lists of existing words before writing the words to them.
     * @param grammarUploadListener A listener to be notified of upload completion.
     */
    public void uploadServerWordLists(CloudServices cloudServices, boolean clearLists, GrammarUploadListener grammarUploadListener) {
        // Refused whenever anything runs, including single uploads and clears, and reported with
        // UNKNOWN as the id.
        if (this._uploads != null) {
            Logger.warn(this, "Upload is already in progress. Not starting new upload.");
            if (grammarUploadListener != null) {
                grammarUploadListener.onComplete(UNKNOWN, GrammarUploadStatus.UPLOAD_IN_PROGRESS, 0);
            }
            return;
        }

        if (this._canUploadWordLists) {
            // This batch's own map; its identity, not its contents, tells the listener whether the
            // batch is still current.
            final HashMap<String, NcsCloudDataUploader> uploadList = new HashMap<String, NcsCloudDataUploader>();
            final NcsCloudDataUploader.UploadListener uploadListener = new NcsCloudDataUploader.UploadListener(){
                @Override
                public void onDone(NcsCloudDataUploader uploader,
                        NcsCloudDataUploader.Status status, String grammarId, long retryTimeMs) {
                    Logger.debug(this, "Upload done for " + grammarId + ": " + status.name());
                    // After a cancel, a failure or a later operation, _uploads is no longer this
                    // map and the callback is ignored.
                    if (NcsGrammarDepot.this._uploads != uploadList) {
                        return;
                    }

                    // Example with lists a and b: a succeeds, leaving {b}; b reports
                    // SUCCESS_NOTHING_TO_UPLOAD, the map empties, _uploads becomes null and the
                    // caller gets status 0 with b's retry time. Had b failed instead, the
                    // remaining uploaders would be cancelled and UPLOAD_ERROR reported once.
                    if (status == NcsCloudDataUploader.Status.SUCCESS || status == NcsCloudDataUploader.Status.SUCCESS_NOTHING_TO_UPLOAD) {
                        uploadList.remove(grammarId);
                        if (uploadList.isEmpty()) {
                            NcsGrammarDepot.this._uploads = null;
                            if (grammarUploadListener != null) {
                                // The literal 0 equals GrammarUploadStatus.SUCCESS. A batch in
                                // which every list had nothing to upload also reports SUCCESS, not
                                // NOTHING_TO_UPLOAD.
                                grammarUploadListener.onComplete(UNKNOWN, 0, retryTimeMs);
                            }
                        }
                    } else {
                        // Cleared before the rest are cancelled, so callbacks from the cancelled
                        // uploaders fail the identity check above and the caller gets a single
                        // UPLOAD_ERROR.
                        NcsGrammarDepot.this._uploads = null;
                        uploadList.remove(grammarId);
                        for (Map.Entry<String, NcsCloudDataUploader> entry : uploadList.entrySet()) {
                            entry.getValue().cancel();
                        }
                        if (grammarUploadListener != null) {
                            grammarUploadListener.onComplete(UNKNOWN, GrammarUploadStatus.UPLOAD_ERROR, retryTimeMs);
                        }
                    }
                }

                @Override
                public void onServerResult(NcsCloudDataUploader uploader,
                        String grammarId, TransactionResult result) {
                    Logger.debug(this, "Server result for " + grammarId + ": " + result.getContents());
                }

                @Override
                public void onServerError(NcsCloudDataUploader uploader,
                        String grammarId, TransactionError error) {
                    Logger.error(this, "Server error for " + grammarId + ": " + error.getErrorCode());
                }
            };

            // Collects the first non-null contact list id and the union of word list ids in
            // first-seen order. Each id's type comes from the first scenario that lists it, and
            // the two parallel lists stay aligned by index.
            String contactListId = null;
            ArrayList<String> requiredWordListIds = new ArrayList<String>();
            ArrayList<String> requiredwordListTypes = new ArrayList<String>();
            for (Map.Entry<String, NcsScenario> entry : this._currentGrammar._scenarios.entrySet()) {
                NcsScenario scenario = entry.getValue();
                if (contactListId == null) {
                    contactListId = scenario.getRequiredContactListId();
                } else {
                    String newContactListId = scenario.getRequiredContactListId();
                    if (newContactListId != null && !newContactListId.equals(contactListId)) {
                    }
                }

                Set<String> ids = scenario.getRequiredWordListIds();
                for (String id : ids) {
                    if (!requiredWordListIds.contains(id)) {
                        requiredWordListIds.add(id);
                        requiredwordListTypes.add(scenario.getWordListType(id));
                    }
                }
            }

            // Published before any uploader starts, so callbacks during uploadData find their map
            // current, and a later load failure can cancel the uploaders already started.
            this._uploads = uploadList;

            boolean uploaded = false;
            // The contact list is uploaded first, always with the type "contacts".
            if (contactListId != null) {
                WordList contactList = createOrGetServerWordList(contactListId, false);
                if (contactList == null) {
                    Logger.error(this, "Upload failed.  Cannot load contact list");
                    cancelServerWordListsUpload();
                    if (grammarUploadListener != null) {
                        grammarUploadListener.onComplete(contactListId, GrammarUploadStatus.INVALID_WORD_LIST_ID, 0);
                    }
                    return;
                }

                NcsCloudDataUploader uploader = new NcsCloudDataUploader(cloudServices, this._uploadConfig, this._fileManager);
                uploadList.put(contactListId, uploader);
                uploader.uploadData(contactListId, "contacts", this._currentGrammar._language.getCloudLanguage(), contactList, clearLists, uploadListener);
                uploaded = true;
            }

            for (int i = 0; i < requiredWordListIds.size(); i++) {
                String wordListId = requiredWordListIds.get(i);
                String type = requiredwordListTypes.get(i);
                String language = this._currentGrammar._language.getCloudLanguage();

                WordList wl = createOrGetServerWordList(wordListId, false);
                // A load failure cancels the whole batch, including lists already started, reports
                // INVALID_WORD_LIST_ID with the failing id, and skips the lists that follow.
                if (wl == null) {
                    Logger.error(this, "Upload failed.  Cannot load word list:" + wordListId);
                    cancelServerWordListsUpload();
                    if (grammarUploadListener != null) {
                        grammarUploadListener.onComplete(wordListId, GrammarUploadStatus.INVALID_WORD_LIST_ID, 0);
                    }
                    return;
                }
                NcsCloudDataUploader uploader = new NcsCloudDataUploader(cloudServices, this._uploadConfig, this._fileManager);
                uploadList.put(wordListId, uploader);
                uploader.uploadData(wordListId, type, language, wl, clearLists, uploadListener);
                uploaded = true;
            }

            // No contact list and no word lists in any scenario means nothing started, so the busy
            // marker is cleared right away.
            if (!uploaded) {
                this._uploads = null;
                if (grammarUploadListener != null) {
                    grammarUploadListener.onComplete(UNKNOWN, GrammarUploadStatus.NOTHING_TO_UPLOAD, 0);
                }
            }
        } else {
            // A null id marks the queued request as a batch upload when it is replayed.
            this._uploadWordListRequests.add(new UploadWordListRequest(null, cloudServices, clearLists, grammarUploadListener));
        }
    }

    /**
     * Clear the server word lists for the current language.
     *
     * @param cloudServices The cloud services to be used to access the remote server.
     *
     * @param grammarUploadListener A listener to be notified of delete completion.
     */
    public void clearServerWordLists(CloudServices cloudServices, final GrammarUploadListener grammarUploadListener) {
        // Refused while anything runs; the listener is not called in that case.
        if (this._uploads != null) {
            Logger.warn(this, "Upload is already in progress.  Cannot clear Word List.");
            return;
        }

        // The empty map serves only as the busy marker. The delete uploader is not stored in it,
        // so cancelServerWordListsUpload just nulls _uploads, and the later onDone is then ignored
        // without notifying the caller.
        final HashMap<String, NcsCloudDataUploader> uploads = new HashMap<String, NcsCloudDataUploader>(1);
        this._uploads = uploads;
        NcsCloudDataUploader uploader = new NcsCloudDataUploader(cloudServices, this._uploadConfig, this._fileManager);
        uploader.deleteAll(new NcsCloudDataUploader.DeleteListener(){

            @Override
            public void onDone(NcsCloudDataUploader uploader, NcsCloudDataUploader.Status status) {
                if (NcsGrammarDepot.this._uploads != uploads) {
                    return;
                }
                boolean success = false;
                // On success, the current grammar's contact list and each required word list are
                // recreated with reset set to true, so later uploads start from fresh local lists.
                // The language used is the one current when the delete finishes.
                if (status == NcsCloudDataUploader.Status.SUCCESS) {
                    String contactListId = null;
                    HashSet<String> requiredWordListIds = new HashSet<String>();

                    for (Map.Entry<String, NcsScenario> entry : NcsGrammarDepot.this._currentGrammar._scenarios.entrySet()) {
                        NcsScenario scenario = entry.getValue();
                        if (contactListId == null) {
                            contactListId = scenario.getRequiredContactListId();
                        } else {
                            String newContactListId = scenario.getRequiredContactListId();
                            if (newContactListId != null && !newContactListId.equals(contactListId)) {
                            }
                        }
                        requiredWordListIds.addAll(scenario.getRequiredWordListIds());
                    }

                    if (contactListId != null) {
                        createOrGetServerWordList(contactListId, true);
                    }

                    for (String wordListId : requiredWordListIds) {
                        createOrGetServerWordList(wordListId, true);
                    }

                    success = true;
                }

                // The busy marker is cleared whatever the status, so a failed clear does not block
                // later uploads.
                NcsGrammarDepot.this._uploads = null;
                if (grammarUploadListener != null) {
                    // Reported with UNKNOWN as the id, as SUCCESS or UPLOAD_ERROR, and with a zero
                    // retry time.
                    grammarUploadListener.onComplete(UNKNOWN, success ? GrammarUploadStatus.SUCCESS : GrammarUploadStatus.UPLOAD_ERROR, 0);
                }
            }

            @Override
            public void onServerResult(NcsCloudDataUploader uploader, TransactionResult result) {
                Logger.debug(this, "Server result: " + result.getContents());
            }

            @Override
            public void onServerError(NcsCloudDataUploader uploader, TransactionError error) {
                Logger.error(this, "Server error: " + error.getErrorCode());
            }
        });
    }

    /**
     * Cancels any running upload calls.
     */
    public void cancelServerWordListsUpload() {
        // The map is detached before cancelling, so callbacks caused by cancel() see _uploads
        // changed and return early, and the depot notifies none of their listeners. Requests still
        // queued for content manager initialization are not touched.
        if (this._uploads != null) {
            Map<String, NcsCloudDataUploader> uploads = this._uploads;
            this._uploads = null;
            for (Map.Entry<String, NcsCloudDataUploader> entry : uploads.entrySet()) {
                entry.getValue().cancel();
            }
        }
    }

    /**
     * Get the specified scenario for the current language.
     *
     * @param scenarioName The name of the scenario to retrieve.
     *
     * @return The specified NcsScenario, or null if its word lists could not be loaded.
     */
    public NcsScenario getScenario(String scenarioName) {
        // Looked up in the current language's entry only.
        NcsScenario scenario = this._currentGrammar._scenarios.get(scenarioName);
        if (scenario == null) {
            Logger.error(this, "Scenario not found in grammar depot: " + scenarioName);
            return null;
        }

        // Attaches the contact list first and then each required word list, each taken from the
        // cache or created through its content manager. The first list that is missing or fails to
        // attach makes the whole call return null.
        String contactListId = scenario.getRequiredContactListId();
        if (contactListId != null) {
            WordList wl = this.createOrGetServerWordList(contactListId, false);
            if (wl == null) {
                Logger.error(this, "Missing required Server contact list: " + contactListId);
                return null;
            } else if (!scenario.attachWordList(wl, contactListId)) {
                Logger.error(this, "Failed to attach required Server contact list: " + contactListId);
                return null;
            }
        }

        for (String wordListId : scenario.getRequiredWordListIds()) {
            WordList wl = this.createOrGetServerWordList(wordListId, false);
            if (wl == null) {
                Logger.error(this, "Missing required Server wordlist: " + wordListId);
                return null;
            } else if (!scenario.attachWordList(wl, wordListId)) {
                Logger.error(this, "Failed to attach required Server wordlist: " + wordListId);
                return null;
            }
        }
        return scenario;
    }

    /**
     * Get the Elvis grammar for the current language.
     *
     * @return The Elvis grammar, or null if its word lists could not be loaded.
     */
    public Grammar getElvisGrammar() {
        // A grammar that requires no word lists is returned as is, even in a depot without content
        // managers; otherwise each list must be created and attached.
        Grammar elvisGrammar = this._currentGrammar._elvisGrammar;
        for (String wordListId : elvisGrammar.getRequiredWordListIds()) {
            WordList wl = this.createOrGetElvisWordList(wordListId, false);
            if (wl == null) {
                Logger.error(this, "Missing required Elvis wordlist: " + wordListId);
                return null;
            } else if (!elvisGrammar.attachWordList(wl, wordListId)) {
                Logger.error(this, "Failed to attach required Elvis wordlist: " + wordListId);
                return null;
            }
        }
        return elvisGrammar;
    }

    /**
     * Get the Vocon grammar for the current language.
     *
     * @return The Vocon grammar, or null if its word lists could not be loaded.
     */
    public com.ixnotec.dragon.toolkit.vocon.Grammar getVoconGrammar() {
        // Same steps as getElvisGrammar, using the Vocon word list cache.
        com.ixnotec.dragon.toolkit.vocon.Grammar voconGrammar = this._currentGrammar._voconGrammar;
        for (String wordListId : voconGrammar.getRequiredWordListIds()) {
            WordList wl = this.createOrGetVoconWordList(wordListId, false);
            if (wl == null) {
                Logger.error(this, "Missing required Vocon wordlist: " + wordListId);
                return null;
            } else if (!voconGrammar.attachWordList(wl, wordListId)) {
                Logger.error(this, "Failed to attach required Vocon wordlist: " + wordListId);
                return null;
            }
        }
        return voconGrammar;
    }

    /**
     * Returns the checksum of the word list.  This is only for Server word lists.
     */
    public int getAcceptedWordListChecksum(String wordListId) {
        // Loads or creates the current language's server list with reset false, then reads its
        // accepted checksum.
        return createOrGetServerWordList(wordListId, false).getAcceptedChecksum();
    }

    @Override
    public void onApplicationLanguageChange(Object cloudServices, Listener listener) {
        // The parameter is declared as Object by the overridden LanguageEvent method, so it is
        // checked to be a CloudServices before the cast below.
        Checker.checkArgForNull("cloudServices", cloudServices);
        Checker.checkArgForCondition("cloudServices", "instance of CloudServices", cloudServices instanceof CloudServices);
        // Cancels first because clearServerWordLists refuses while _uploads is non-null; once the
        // cancel has nulled it, the clear can start.
        cancelServerWordListsUpload();
        // The language-event listener gets true only for SUCCESS. It is not called if the clear is
        // cancelled before it finishes.
        clearServerWordLists((CloudServices)cloudServices, new GrammarUploadListener(){
            @Override
            public void onComplete(String grammarId, int status, long retryTimeMs) {
                if (listener != null) {
                    listener.onComplete(status == GrammarUploadStatus.SUCCESS);
                }
            }});
    }

    @Override
    public JSONObject toJSON() {
        // Writes the grammars in preference order, each with its grammar-language string, its
        // scenarios keyed by name and both engine grammars. Word lists, content managers, the
        // current selection and upload state are not written, so a depot rebuilt from this JSON
        // selects the first grammar.
        com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject o = new com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject();
        CompliantJSONArray grammars = new CompliantJSONArray();
        for (GrammarEntry grammarEntry : this._grammarsInOrder) {
            com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject grammarObject = new com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject();

            com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject scenariosObject = new com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject();
            for (NcsScenario scenario :  grammarEntry._scenarios.values()) {
                scenariosObject.tryPut(scenario.getName(), scenario);
            }

            grammarObject.tryPut(KEY_LANGUAGE, grammarEntry._language.getGrammarLanguage());
            grammarObject.tryPut(KEY_SCENARIOS, scenariosObject);
            grammarObject.tryPut(KEY_ELVIS_GRAMMARS, grammarEntry._elvisGrammar);
            grammarObject.tryPut(KEY_VOCON_GRAMMARS, grammarEntry._voconGrammar);

            grammars.tryPut(grammarObject);
        }
        o.tryPut(KEY_GRAMMARS, grammars);
        return o;
    }

    /**
     * Creates a new NcsGrammarDepot from the provided json object.
     *
     * @param json The json object that holds enough information to re-create
     * an NcsGrammarDepot object.
     *
     * @return The new object created from the provided json object.
     */
    public static NcsGrammarDepot createFromJSON(JSONObject json) throws JSONException {
        // Passes no content managers and no file manager, so it succeeds only when no grammar
        // requires a word list, and the result uses the constructor without content managers.
        return createFromJSON(json, null, (List<ContentManagerEntry>) null);
    }

    /**
     * Copies the varargs into a list and delegates to the list form.
     */
    public static NcsGrammarDepot createFromJSON(JSONObject json,
            FileManager fileManager,
            ContentManagerEntry ... contentManagers) throws JSONException {
        ArrayList<ContentManagerEntry> contentManagerList = new ArrayList<ContentManagerEntry>(contentManagers.length);
        for (ContentManagerEntry e : contentManagers) {
            contentManagerList.add(e);
        }
        return createFromJSON(json, fileManager, contentManagerList);
    }

    public static NcsGrammarDepot createFromJSON(JSONObject json,
            FileManager fileManager,
            List<ContentManagerEntry> contentManagers) throws JSONException {
        ArrayList<GrammarEntry> grammarEntries = new ArrayList<GrammarEntry>();

        // Checks names and duplicates as the depot constructor does, building a name-to-manager
        // map used only for the reference checks below.
        HashMap<String, ContentManager> managers = null;
        if (contentManagers != null) {
            managers = new HashMap<String, ContentManager>(contentManagers.size());
            for (ContentManagerEntry cme : contentManagers) {
                if (cme._name == null || cme._name.length() == 0 || cme._contentManager == null) {
                    throw new IllegalArgumentException(
                            "ContentManagerEntry cannot have an empty or null name or ContentManager.");
                }
                if (managers.containsKey(cme._name)) {
                    throw new IllegalArgumentException("contentManagers must not contain 2 ContentManagerEntry with the same name.");
                }

                managers.put(cme._name, cme._contentManager);
            }
        } else {
            managers = new HashMap<String, ContentManager>();
        }

        // A missing or non-array "grammars" value makes org.json throw JSONException.
        org.json.JSONArray grammars = json.getJSONArray(KEY_GRAMMARS);

        for (int i = 0; i < grammars.length(); i++) {
            JSONObject grammarObject = grammars.getJSONObject(i);
            String grammarLanguage = grammarObject.getString(KEY_LANGUAGE);
            // Unknown grammar-language strings are rejected with JSONException, not
            // IllegalArgumentException.
            Language language = Languages.lookupFromGrammarLanguage(grammarLanguage);
            if (language == null) {
                throw new JSONException("Undefined grammar language: " + grammarLanguage);
            }
            JSONObject scenariosObject = grammarObject.getJSONObject(KEY_SCENARIOS);

            // Every word list id the Elvis grammar requires must name a content manager, and every
            // such id counts as a reference for the unused check below.
            Grammar elvisGrammar = Grammar.createFromJSON(grammarObject.getJSONObject(KEY_ELVIS_GRAMMARS));
            Set<String> requiredWordListIds = elvisGrammar.getRequiredWordListIds();
            HashSet<String> allRequiredWordListIds = new HashSet<String>();
            if (requiredWordListIds != null && !requiredWordListIds.isEmpty()) {
                for (String id : requiredWordListIds) {
                    if (!managers.containsKey(id)) {
                        throw new IllegalArgumentException("contentManagers must contain a ContentManagerEntry named: " + id);
                    }
                }
                allRequiredWordListIds.addAll(requiredWordListIds);
            }

            com.ixnotec.dragon.toolkit.vocon.Grammar voconGrammar = com.ixnotec.dragon.toolkit.vocon.Grammar.createFromJSON(grammarObject.getJSONObject(KEY_VOCON_GRAMMARS));
            Set<String> requiredDSWordListIds = voconGrammar.getRequiredWordListIds();
            if (requiredDSWordListIds != null && !requiredDSWordListIds.isEmpty()) {
                for (String id : requiredDSWordListIds) {
                    if (!managers.containsKey(id)) {
                        throw new IllegalArgumentException("contentManagers must contain a ContentManagerEntry named: " + id);
                    }
                }
                allRequiredWordListIds.addAll(requiredDSWordListIds);
            }

            ArrayList<NcsScenario> scenarios = new ArrayList<NcsScenario>();
            // Scenario names come from each scenario's own JSON through getName when the
            // GrammarEntry is built, not from these keys.
            for (Iterator<?> scenIt = scenariosObject.keys(); scenIt.hasNext(); ) {
                String scenName = scenIt.next().toString();
                NcsScenario scenario = NcsScenario.createFromJSON(scenariosObject.getJSONObject(scenName));
                // Only the scenario's required word list ids are checked against the managers; its
                // contact list id is not.
                requiredWordListIds = scenario.getRequiredWordListIds();
                if (requiredWordListIds != null && !requiredWordListIds.isEmpty()) {
                    for (String id : requiredWordListIds) {
                        if (!managers.containsKey(id)) {
                            throw new IllegalArgumentException("contentManagers must contain a ContentManagerEntry named: " + id);
                        }
                    }
                    allRequiredWordListIds.addAll(requiredWordListIds);
                }
                scenarios.add(scenario);
            }

            // Runs once per grammar entry, so each language's grammars must reference every
            // manager. Example: with managers "names" and "songs", a grammar entry referencing
            // only "names" throws an exception listing "songs".
            String notUsed = "";
            for (Map.Entry<String, ContentManager> entry : managers.entrySet()) {
                String id = entry.getKey();
                if (!allRequiredWordListIds.contains(id)) {
                    if (notUsed.length() > 0) {
                        notUsed += ", ";
                    }
                    notUsed += id;
                }
            }

            if (notUsed.length() > 0) {
                throw new IllegalArgumentException("The following entries in contentManagers are not referenced by this GrammarDepot: " + notUsed);
            }

            grammarEntries.add(new GrammarEntry(language, scenarios, elvisGrammar, voconGrammar));
        }

        // The plain constructor is used only when both are null. Any other combination goes to the
        // content-manager constructor, whose Checker calls test for a file manager and a non-empty
        // manager list.
        if (fileManager == null && contentManagers == null) {
            return new NcsGrammarDepot(grammarEntries);
        } else {
            return new NcsGrammarDepot(grammarEntries, contentManagers, fileManager);
        }
    }

    /**
     * Example: id "names" gives the key "server" followed by the language's string form and
     * "names"; the manager registered as "names" builds the list in a file named after that key
     * with ".lst" appended, through the file manager.
     */
    private WordList createOrGetServerWordList(String wordListId, boolean reset) {
        String key = "server" + this._currentGrammar._language + wordListId;

        // A cached list is returned unless reset is true. With reset the content manager is always
        // asked again, and its list overwrites the cache entry.
        if (this._loadedServerWordLists != null && this._loadedServerWordLists.containsKey(key) && !reset) {
            return this._loadedServerWordLists.get(key);
        } else if (this._contentManagers != null && this._fileManager != null) {
            // Managers are looked up by word list id, which is why content manager names must
            // match word list ids.
            ContentManager cm = this._contentManagers.get(wordListId);
            if (cm == null) {
                Logger.error(this, "Cannot find content manager for word list: " + wordListId);
                return null;
            }

            WordList wl = cm.createWordList(this._fileManager, key + ".lst", reset);
            this._loadedServerWordLists.put(key, wl);
            return wl;
        }

        // Reached in a depot built without content managers or a file manager.
        Logger.error(this, "Missing content manager or file manager.");
        return null;
    }

    /**
     * Same scheme as the server variant with the "elvis" prefix, but failures return null without
     * logging; getElvisGrammar logs them instead.
     */
    private WordList createOrGetElvisWordList(String wordListId, boolean reset) {
        String key = "elvis" + this._currentGrammar._language + wordListId;
        if (this._loadedElvisWordLists != null && this._loadedElvisWordLists.containsKey(key) && !reset) {
            return this._loadedElvisWordLists.get(key);
        } else if (this._contentManagers != null && this._fileManager != null) {
            ContentManager cm = this._contentManagers.get(wordListId);
            if (cm == null) {
                return null;
            }
            WordList wl = cm.createWordList(this._fileManager, key + ".lst", reset);
            this._loadedElvisWordLists.put(key, wl);
            return wl;
        }
        return null;
    }

    /**
     * Same scheme with the "vocon" prefix and silent null on failure; getVoconGrammar logs it.
     */
    private WordList createOrGetVoconWordList(String wordListId, boolean reset) {
        String key = "vocon" + this._currentGrammar._language + wordListId;
        if (this._loadedVoconWordLists != null && this._loadedVoconWordLists.containsKey(key) && !reset) {
            return this._loadedVoconWordLists.get(key);
        } else if (this._contentManagers != null && this._fileManager != null) {
            ContentManager cm = this._contentManagers.get(wordListId);
            if (cm == null) {
                return null;
            }
            WordList wl = cm.createWordList(this._fileManager, key + ".lst", reset);
            this._loadedVoconWordLists.put(key, wl);
            return wl;
        }
        return null;
    }

    /**
     * Called at most once per upload or clear call, with a list id or UNKNOWN, a
     * GrammarUploadStatus code and the retry time from the uploader, which is 0 when no uploader
     * produced the result.
     */
    public interface GrammarUploadListener {
        void onComplete(String grammarId, int status, long retryTimeMs);
    }
}
