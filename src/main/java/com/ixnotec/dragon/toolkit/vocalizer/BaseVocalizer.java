/*
 * Implements the vocalizer on top of a native engine, keeping engine work on a worker handler and
 * delivering results on a callback handler. Model, voice and language queries read the engine's
 * model list synchronously and filter it. load, the resource calls and release post native work to
 * the worker and post their outcome back to the callback thread. TTS requests become
 * TtsAudioSource jobs in a FIFO queue with at most one current job: startNextSource hands that job
 * to the engine, chunks return through the callback thread, and closing or canceling the current
 * job moves on to the next.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.ThreadUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

abstract class BaseVocalizer extends Vocalizer {
    /**
     * Native create, speak, resource and release calls run on this handler, while loadModels,
     * cancel and setVerboseLogging run on the caller's thread. Posts run in order, so the native
     * release queued by release comes after any create or speak already posted.
     */
    private final Handler workerHandler;
    /**
     * FIFO of jobs not yet handed to the engine; the current job is never kept in it.
     */
    private final LinkedList<TtsAudioSource> pendingSources;
    private int audioChunkBufferCount;
    private int audioChunkSize;
    /**
     * The job the engine is working on, or null when idle; chunk callbacks compare against it to
     * drop output from jobs that were canceled or replaced.
     */
    TtsAudioSource currentSource;

    /**
     * Handler() binds to the Looper of the constructing thread, so listeners and chunk hand-off
     * run on that thread.
     */
    final Handler callbackHandler;
    AudioType audioType;
    final NativeVocalizer nativeVocalizer;
    /**
     * Set by release; the state checks in most public methods reject calls once it is true.
     */
    private boolean released;

    protected abstract Handler getWorkerThreadHandler();

    private int ttsPitch;

    private int ttsSpeed;

    private int ttsVolume;

    /**
     * Becomes true when load starts and is never reset, so generateTts only requires that load was
     * called, not that the engine finished creating.
     */
    private boolean loading;

    /**
     * Defaults are speed 100, pitch 100, volume 80, five buffered chunks, chunk size 200 and an
     * unknown audio type until load runs.
     */
    BaseVocalizer(NativeVocalizer nativeVocalizer, Handler handler) {
        this.nativeVocalizer = nativeVocalizer;
        this.released = false;
        this.ttsSpeed = 100;
        this.ttsPitch = 100;
        this.ttsVolume = 80;
        this.audioChunkBufferCount = 5;
        this.audioChunkSize = 200;
        this.audioType = AudioType.UNKNOWN;
        this.pendingSources = new LinkedList<>();
        this.callbackHandler = new Handler();
        // Without a caller handler the subclass supplies one, and this call happens while the
        // super constructor is still running.
        if (handler == null) {
            this.workerHandler = getWorkerThreadHandler();
        } else {
            this.workerHandler = handler;
        }
    }

    @Override
    public List<VocalizerModelInfo> getAvailableModels() {
        // A frequency filter of 0 means no filtering.
        return getAvailableModels(0);
    }

    /**
     * Asks the engine for its model list on every call and keeps models whose frequency equals
     * freqKhz, or all of them when it is 0; for freqKhz 16 a model at 22 is skipped. A model also
     * needs a voice name that resolves and a voice language matching the model's language
     * case-insensitively; otherwise it is logged and dropped. If loadModels fails, an empty list
     * is returned.
     */
    @Override
    public final List<VocalizerModelInfo> getAvailableModels(int freqKhz) {
        ArrayList<VocalizerModelJni> models = new ArrayList<>();
        if (this.nativeVocalizer.loadModels(models)) {
            List<VocalizerModelInfo> supportedModels = new ArrayList<>(models.size());
            for (VocalizerModelJni model : models) {
                if (freqKhz == 0 || freqKhz == model.frequency) {
                    VocalizerVoice voice = VocalizerVoice.findByName(model.voice);
                    if (voice == null) {
                        Logger.warn(this, new StringBuilder("Unable to find Vocalizer voice ").append(model.voice).toString());
                    } else if (voice.language.name.equalsIgnoreCase(model.language)) {
                        supportedModels.add(new VocalizerModelInfo(voice, model.frequency, model.model));
                    } else {
                        Logger.warn(this, new StringBuilder("Language name ").append(model.language).append(" doesn't match ").append(voice.name).append("'s language ").append(voice.language.name).toString());
                    }
                }
            }
            return supportedModels;
        }
        Logger.error(this, "Unable to detect supported Vocalizer models");
        return new ArrayList<>();
    }

    @Override
    public final List<VocalizerVoice> getAvailableVoices(int freqKhz) {
        return getAvailableVoices(freqKhz, null);
    }

    /**
     * Builds on getAvailableModels and keeps each voice once, in first-seen order. With a language
     * filter a voice is kept only if it equals a non-null entry of that language's voices array; a
     * null filter keeps all of them.
     */
    @Override
    public final List<VocalizerVoice> getAvailableVoices(int freqKhz, VocalizerLanguage languageFilter) {
        VocalizerVoice[] languageVoices;
        if (languageFilter != null) {
            languageVoices = languageFilter.voices;
        } else {
            languageVoices = null;
        }
        List<VocalizerModelInfo> availableModels = getAvailableModels(freqKhz);
        List<VocalizerVoice> availableVoices = new ArrayList<>(availableModels.size());
        for (VocalizerModelInfo vocalizerModelInfo : availableModels) {
            VocalizerVoice modelVoice = vocalizerModelInfo.voice;
            if (!availableVoices.contains(modelVoice)) {
                // validVoice starts true only when there is no filter; otherwise the loop has to
                // find the voice.
                boolean validVoice = languageVoices == null;
                if (!validVoice) {
                    int length = languageVoices.length;
                    int i = 0;
                    while (true) {
                        if (i >= length) {
                            break;
                        }
                        VocalizerVoice languageVoice = languageVoices[i];
                        if (languageVoice != null && languageVoice.equals(modelVoice)) {
                            validVoice = true;
                            break;
                        }
                        i++;
                    }
                }
                if (validVoice) {
                    availableVoices.add(modelVoice);
                }
            }
        }
        return availableVoices;
    }

    /**
     * Collects the language of each model's voice, deduplicated through contains so that the first
     * occurrence fixes the order.
     */
    @Override
    public final List<VocalizerLanguage> getAvailableLanguages(int freqKhz) {
        List<VocalizerModelInfo> availableModels = getAvailableModels(freqKhz);
        List<VocalizerLanguage> availableLanguages = new ArrayList<>(availableModels.size());
        for (VocalizerModelInfo vocalizerModelInfo : availableModels) {
            VocalizerLanguage modelLanguage = vocalizerModelInfo.voice.language;
            if (!availableLanguages.contains(modelLanguage)) {
                availableLanguages.add(modelLanguage);
            }
        }
        return availableLanguages;
    }

    /**
     * cancelTts runs before released is set because it checks that flag too. Queued jobs are
     * canceled synchronously, the native release is posted behind any worker work already queued,
     * and the listener, if present, runs on the callback thread afterwards.
     */
    @Override
    public void release(final Vocalizer.ReleaseListener listener) {
        Checker.checkState(this, !this.released);
        cancelTts();
        this.released = true;
        this.workerHandler.post(new Runnable() {
            public final void run() {
                BaseVocalizer.this.nativeVocalizer.release();
                if (listener != null) {
                    BaseVocalizer.this.callbackHandler.post(new Runnable() {
                        public final void run() {
                            listener.onReleased(BaseVocalizer.this);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void release() {
        Checker.checkState(this, !this.released);
        release(null);
    }

    /**
     * The audio type is set right away as a provisional 16-bit PCM type from config.frequency,
     * then replaced with the engine's type on the callback thread once create returns non-null. A
     * null from create keeps the provisional type and reports false to the listener.
     */
    @Override
    public void load(final VocalizerConfig config, final Vocalizer.LoadListener listener) {
        Checker.checkNotNull("config", config);
        Checker.checkState(this, !this.released);
        this.loading = true;
        // Frequencies come in kHz: 8, 11 and 16 map to 8000, 11025 and 16000 Hz, and any other
        // value, such as 22, falls back to 22050.
        int frequencyHz = 22050;
        switch (config.frequency) {
            case 8:
                frequencyHz = 8000;
                break;
            case 11:
                frequencyHz = 11025;
                break;
            case 16:
                frequencyHz = 16000;
                break;
        }
        this.audioType = new AudioType(AudioType.Encoding.PCM_16, frequencyHz);
        this.workerHandler.post(new Runnable() {
            public final void run() {
                final AudioType type = BaseVocalizer.this.nativeVocalizer.create(config.language, config.voice, config.frequency, config.gender);
                BaseVocalizer.this.callbackHandler.post(new Runnable() {
                    public final void run() {
                        if (type != null) {
                            BaseVocalizer.this.audioType = type;
                        }
                        if (listener != null) {
                            listener.onLoaded(BaseVocalizer.this, type != null);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void load(VocalizerConfig config) {
        load(config, null);
    }

    /**
     * Out-of-range values are clamped rather than rejected, so 30 becomes 50 and 500 becomes 400.
     * Only jobs created afterwards see the change, because generateTts copies the value into each
     * source.
     */
    @Override
    public void setTtsSpeed(int speed) {
        Checker.checkState(this, !this.released);
        if (speed < 50) {
            speed = 50;
        } else if (speed > 400) {
            speed = 400;
        }
        this.ttsSpeed = speed;
    }

    /**
     * Clamped to 50..200, so 250 becomes 200.
     */
    @Override
    public void setTtsPitch(int pitch) {
        Checker.checkState(this, !this.released);
        if (pitch < 50) {
            pitch = 50;
        } else if (pitch > 200) {
            pitch = 200;
        }
        this.ttsPitch = pitch;
    }

    /**
     * Clamped to 0..100, so -5 becomes 0.
     */
    @Override
    public void setTtsVolume(int volume) {
        Checker.checkState(this, !this.released);
        if (volume < 0) {
            volume = 0;
        } else if (volume > 100) {
            volume = 100;
        }
        this.ttsVolume = volume;
    }

    /**
     * Only a lower bound of 20 applies. The value also sets the per-chunk sample count through the
     * audio type in generateTts.
     */
    @Override
    public void setAudioChunkSize(int chunkSize) {
        Checker.checkState(this, !this.released);
        if (chunkSize < 20) {
            chunkSize = 20;
        }
        this.audioChunkSize = chunkSize;
    }

    /**
     * After these two steps the stored count is -1 or at least 1: 0 becomes 1, -7 becomes -1 and 3
     * stays 3.
     */
    @Override
    public void setAudioChunkBufferCount(int preloadCount) {
        Checker.checkState(this, !this.released);
        if (preloadCount == 0) {
            preloadCount = 1;
        }
        if (preloadCount < -1) {
            preloadCount = -1;
        }
        this.audioChunkBufferCount = preloadCount;
    }

    /**
     * Wraps plain text in the parameter dictionary with type text, which the dictionary overload
     * compares against ssml.
     */
    @Override
    public TtsAudioSource generateTts(String text, Vocalizer.TtsListener listener, Object userObj) {
        Checker.checkNotNull("text", text);
        Data.Dictionary ttsParam = new Data.Dictionary();
        ttsParam.put("tts_input", text);
        ttsParam.put("tts_type", "text");
        return generateTts(ttsParam, listener, userObj);
    }

    /**
     * Requires load to have been called. Speed, pitch, volume, chunk size and buffer count are
     * copied by value, so later setter calls leave this job unchanged. The sample count comes from
     * the audio type at this moment, which may still be the provisional one set by load. The job
     * is queued and started at once when nothing is current.
     */
    @Override
    public TtsAudioSource generateTts(Data.Dictionary param, Vocalizer.TtsListener listener, Object userObj) {
        Checker.checkNotNull("param", param);
        Checker.checkState(this, !this.released);
        Checker.checkState(this, this.loading);
        TtsAudioSource source = new TtsAudioSource(this, param.getString("tts_input").value, param.getString("tts_type").value.equals("ssml"), this.ttsSpeed, this.ttsPitch, this.ttsVolume, this.audioChunkSize, this.audioType.getSampleCount(this.audioChunkSize), this.audioChunkBufferCount, new TtsAudioSource.SourceCloseListener() {
            // When the closing source is the current one, the engine is stopped and the next
            // queued job is started; a closing job that is still queued is just removed.
            public final void onSourceClosed(TtsAudioSource source) {
                if (BaseVocalizer.this.currentSource == source) {
                    BaseVocalizer.this.currentSource = null;
                    BaseVocalizer.this.nativeVocalizer.cancel();
                    BaseVocalizer.this.startNextSource();
                    return;
                }
                BaseVocalizer.this.pendingSources.remove(source);
            }
        }, listener, userObj);
        this.pendingSources.add(source);
        if (this.currentSource == null) {
            startNextSource();
        }
        return source;
    }

    /**
     * currentSource is cleared and the queue emptied before any source.cancel call. If canceling
     * reports back through the close listener, it finds neither a current match nor a queued
     * entry, so no next job starts. Sources are canceled current first, then in queue order.
     */
    @Override
    public void cancelTts() {
        Checker.checkState(this, !this.released);
        new StringBuilder("Canceling ").append(this.pendingSources.size() + (this.currentSource == null ? 0 : 1)).append(" TTS jobs");
        List<TtsAudioSource> canceledSources = new ArrayList<>(this.pendingSources.size() + 1);
        if (this.currentSource != null) {
            canceledSources.add(this.currentSource);
            this.currentSource = null;
            this.nativeVocalizer.cancel();
        }
        canceledSources.addAll(this.pendingSources);
        this.pendingSources.clear();
        for (TtsAudioSource source : canceledSources) {
            source.cancel();
        }
    }

    /**
     * Both strings go unchanged to the engine's loadResource on the worker, and its boolean result
     * reaches the listener on the callback thread.
     */
    @Override
    public void loadResource(String name, String data, final Vocalizer.ResourceLoadListener listener) {
        Checker.checkState(this, !this.released);
        Checker.checkNotNull("fileName", name);
        Checker.checkNotNull("mimeType", data);
        final String fileName = name;
        final String mimeType = data;
        this.workerHandler.post(new Runnable() {
            public final void run() {
                final boolean res = BaseVocalizer.this.nativeVocalizer.loadResource(fileName, mimeType);
                BaseVocalizer.this.callbackHandler.post(new Runnable() {
                    public final void run() {
                        if (listener != null) {
                            listener.onLoaded(BaseVocalizer.this, res);
                        }
                    }
                });
            }
        });
    }

    /**
     * Works like loadResource: the engine release runs on the worker, and the listener, if
     * present, is notified on the callback thread.
     */
    @Override
    public void releaseResource(String name, final Vocalizer.ResourceReleaseListener listener) {
        Checker.checkState(this, !this.released);
        Checker.checkNotNull("fileName", name);
        final String fileName = name;
        this.workerHandler.post(new Runnable() {
            public final void run() {
                BaseVocalizer.this.nativeVocalizer.releaseResource(fileName);
                BaseVocalizer.this.callbackHandler.post(new Runnable() {
                    public final void run() {
                        if (listener != null) {
                            listener.onReleased(BaseVocalizer.this);
                        }
                    }
                });
            }
        });
    }

    /**
     * Forwards directly to the engine on the caller's thread, with no released check.
     */
    @Override
    public void enableVerboseAndroidLogging(boolean enable) {
        this.nativeVocalizer.setVerboseLogging(enable);
    }

    @Override
    public AudioType getAudioType() {
        return this.audioType;
    }

    /**
     * Does nothing when the queue is empty. Both callers invoke it only when currentSource is
     * null. The head of the queue becomes current, its generation is started, and speak is posted
     * to the worker.
     */
    private void startNextSource() {
        if (!this.pendingSources.isEmpty()) {
            final TtsAudioSource source = this.pendingSources.removeFirst();
            this.currentSource = source;
            new StringBuilder("Generating TTS for '").append(source.text).append("'");
            source.startGeneration();
            final TtsAudioSource ttsSource = this.currentSource;
            this.workerHandler.post(new Runnable() {
                public final void run() {
                    // speak runs on the worker thread. A false return means the job never started,
                    // and the source is then canceled on the callback thread. The volume goes into the
                    // engine's volume slot; the pitch into the slot after it.
                    if (!BaseVocalizer.this.nativeVocalizer.speak(source.text, source.streamed, source.speed, source.volume, source.pitch, source.chunkSize, new NativeVocalizer.SpeakListener() {
                        public final void onNewChunk(AudioChunk chunk, boolean ttsJobSuccess) {
                            // Throttle generation while more chunks are buffered than requested
                            if (source.minChunksBeforeStart >= 0) {
                                // The wait is the surplus of available chunks over the minimum,
                                // multiplied by the chunk size, and it blocks the thread that
                                // delivered the chunk. With 7 available, a minimum of 5 and chunk
                                // size 200 it waits 400; at or below the minimum it doesn't wait.
                                int waitTime = (source.getChunksAvailable() - source.minChunksBeforeStart) * source.chunkSize;
                                if (waitTime > 0) {
                                    new StringBuilder("Wait ").append(waitTime).append("ms before generating more audio...");
                                    ThreadUtil.sleep(waitTime);
                                }
                            }
                            final boolean jobFinished = ttsJobSuccess;
                            final AudioChunk audioChunk = chunk;
                            // Hands the chunk to the callback thread, where the identity check
                            // drops chunks from a job that is no longer current.
                            BaseVocalizer.this.callbackHandler.post(new Runnable() {
                                public final void run() {
                                    if (source == BaseVocalizer.this.currentSource) {
                                        // A current source that is already closed is detached
                                        // without starting the next job.
                                        if (source.isClosed()) {
                                            Logger.error(BaseVocalizer.this, "TTS job was completed, but still in queue!");
                                            BaseVocalizer.this.currentSource = null;
                                            return;
                                        }
                                        // A null chunk adds no audio and can still carry the
                                        // finish flag.
                                        if (audioChunk != null) {
                                            source.addChunk(audioChunk);
                                        }
                                        // Closing with true ends the job as completed; the close
                                        // listener above is the path that starts the next queued
                                        // job.
                                        if (jobFinished) {
                                            new StringBuilder("Finished generating TTS for '").append(source.text).append("'");
                                            source.close(true);
                                        }
                                    }
                                }
                            });
                        }
                    })) {
                        BaseVocalizer.this.callbackHandler.post(new Runnable() {
                            public final void run() {
                                source.cancel();
                            }
                        });
                    }
                }
            });
        }
    }
}
