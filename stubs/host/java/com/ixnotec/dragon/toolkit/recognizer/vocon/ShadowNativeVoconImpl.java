package com.ixnotec.dragon.toolkit.recognizer.vocon;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.vocon.ShadowVoconSupport;
import com.ixnotec.dragon.toolkit.vocon.ShadowVoconSupport.Bnf;
import com.ixnotec.dragon.toolkit.vocon.ShadowVoconSupport.Item;
import com.ixnotec.dragon.toolkit.vocon.ShadowVoconSupport.Phrase;
import com.ixnotec.dragon.toolkit.vocon.ShadowVoconSupport.Speech;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the dmt_vocon native library behind the legacy recognizer.vocon.NativeVoconImpl, as
 * a Robolectric shadow. Handles come from a counter; the acoustic models must exist in the
 * FileManager; a context is the file named by its id (optionally with an extension), a plain BNF
 * grammar (see vocon.ShadowVoconSupport). The audio sink handed to a recognition is read, as the
 * native code does, through its connected source; when the recognition stops the speech found in
 * that audio picks the n-best phrases of the context.
 */
@Implements(NativeVoconImpl.class)
public class ShadowNativeVoconImpl {
    private static final AtomicLong handles = new AtomicLong(5000);
    private static final Map<Long, Engine> engines = new ConcurrentHashMap<Long, Engine>();

    static final class Engine {
        Bnf context;
        AudioSink<AudioChunk> sink;
        AudioSource<AudioChunk> source;
        final List<Phrase> results = new ArrayList<Phrase>();
        int confidence;
    }

    @Implementation
    protected long nativeVoconCreate(FileManager fileManager, String acModFile, String secondaryAcModFile) {
        if (!fileManager.exists(acModFile) || (secondaryAcModFile != null && !fileManager.exists(secondaryAcModFile))) {
            return 0L;
        }
        final long handle = handles.incrementAndGet();
        engines.put(handle, new Engine());
        return handle;
    }

    @Implementation
    protected void nativeVoconDestroy(long nativeHandle) {
        engines.remove(nativeHandle);
    }

    @Implementation
    protected int nativeVoconAddContext(long nativeHandle, FileManager fileManager, String contextId) {
        final Engine engine = engines.get(nativeHandle);
        final String[] files = fileManager.findFiles(Pattern.compile(Pattern.quote(contextId) + "(\\..+)?"));
        final Bnf context = (engine == null || files == null) ? null
                : Bnf.parse(ShadowVoconSupport.read(fileManager, files[0]));
        if (context == null) {
            return 4;
        }
        engine.context = context;
        return 0;
    }

    @Implementation
    protected int nativeVoconDeleteContext(long nativeHandle) {
        final Engine engine = engines.get(nativeHandle);
        if (engine == null || engine.context == null) {
            return 2;
        }
        engine.context = null;
        return 0;
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected int nativeVoconStartRecognizing(long nativeHandle, AudioSink<AudioChunk> audioSink, int flags) {
        final Engine engine = engines.get(nativeHandle);
        if (engine == null || engine.context == null) {
            return 2;
        }
        try {
            // Native code reaches the sink's source as JNI would, whatever its Java access.
            final Method connected = AudioSink.class.getDeclaredMethod("getConnectedSource");
            connected.setAccessible(true);
            engine.source = (AudioSource<AudioChunk>) connected.invoke(audioSink);
        } catch (Exception e) {
            return 8;
        }
        if (engine.source == null) {
            return 3;
        }
        engine.sink = audioSink;
        engine.results.clear();
        return 0;
    }

    @Implementation
    protected void nativeVoconStopRecognizing(long nativeHandle, int cancel) {
        final Engine engine = engines.get(nativeHandle);
        if (engine == null || engine.sink == null) {
            return;
        }
        engine.results.clear();
        if (cancel == 0) {
            final AudioType type = engine.source.getAudioType();
            final Speech speech = new Speech(type != null && type.frequency > 0 ? type.frequency : 16000, 400, 0);
            for (AudioChunk chunk : engine.source.getAllAudioChunksForSink(engine.sink)) {
                if (chunk.audioShorts != null) {
                    speech.feed(chunk.audioShorts, chunk.audioShorts.length);
                }
            }
            final List<Phrase> phrases = engine.context.phrases(null, null);
            final int first = speech.started ? speech.pick(phrases.size()) : -1;
            for (int i = 0; first >= 0 && i < Math.min(3, phrases.size()); i++) {
                engine.results.add(phrases.get((first + i) % phrases.size()));
            }
            engine.confidence = speech.confidence();
        }
        engine.sink = null;
        engine.source = null;
    }

    @Implementation
    protected long nativeVoconGetChoiceCount(long nativeHandle) {
        final Engine engine = engines.get(nativeHandle);
        return (engine == null) ? -1 : engine.results.size();
    }

    @Implementation
    protected int nativeGetNbestListEntry(long nativeHandle, int choice, List<VoconEntry> nbest) {
        final Engine engine = engines.get(nativeHandle);
        if (engine == null || choice < 0 || choice >= engine.results.size()) {
            return 3;
        }
        final Phrase phrase = engine.results.get(choice);
        final int confidence = engine.confidence >> choice;
        final VoconEntry entry = new VoconEntry(confidence, 10000 - confidence, phrase.startRule);
        for (Item item : phrase.items) {
            entry.addWord(item.word);
        }
        nbest.add(entry);
        return 0;
    }
}
