/*
 * Tests for Audio and AudioPlayerImpl: loading PCM bytes from file URIs, raw resources and apk
 * assets, saving them to a content URI, and running a player queue through play, pause, stop and
 * enqueue. The load helper builds an Audio, starts its load and polls SessionTest.runUntil until
 * the listener has logged something. The bytes helper then flattens the chunks back into
 * little-endian bytes so they can be compared with what was written. Playback tests record
 * callback order and count the bytes handed to AudioTrack through ShadowAudioTrack's global
 * listener. Each such test removes that listener before its final assertions.
 */
package com.ixnotec.nmdp.speechkit;

import static com.ixnotec.nmdp.speechkit.SessionTest.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.file.FileManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Robolectric shadows the Android classes used here, and runUntil lets the test thread drive the
 * main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * Every test writes its input files under this application's files directory.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Notes load, save and error callbacks. */
    static final class Events implements Audio.AudioListener {
        /**
         * Callbacks append while the polling loop reads, so a copy-on-write list keeps those reads
         * from failing partway through an append.
         */
        final List<String> log = new CopyOnWriteArrayList<String>();

        public void onFileLoaded(Audio audio) {
            log.add("loaded");
        }

        public void onFileSaved(Audio audio) {
            log.add("saved");
        }

        public void onError() {
            log.add("error");
        }
    }

    /** The bytes of the audio's chunks, as 16-bit little-endian PCM. */
    static byte[] bytes(Audio audio) {
        // Rebuilds the bytes from the loaded shorts, so a file that loaded correctly compares
        // equal to the array that was written to disk.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (AudioChunk chunk : audio.chunks) {
            for (short s : chunk.audioShorts) {
                // write(int) keeps only the low 8 bits, so this is the low byte and the shift
                // gives the high one; 0x1234 gives 0x34 then 0x12, and -2 (0xFFFE) gives 0xFE then
                // 0xFF.
                out.write(s);
                out.write(s >> 8);
            }
        }
        return out.toByteArray();
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Stops when read returns -1 at end of stream.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        // Closes the stream it was given, so callers hand over ownership.
        in.close();
        return out.toByteArray();
    }

    static byte[] pcm(int samples) {
        // Two bytes per 16-bit sample, with no header.
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < pcm.length; i++) {
            // Each byte is i*7 truncated to 8 bits, so neighbouring bytes differ; bytes 0, 7, 14,
            // 21 read back as the samples 0x0700 and 0x150E. Any swapped byte order or dropped
            // byte therefore shows up.
            pcm[i] = (byte) (i * 7);
        }
        return pcm;
    }

    static Audio load(Context context, Uri uri, Events events) throws InterruptedException {
        Audio audio = new Audio(context, uri, events);
        audio.load();
        // Returns once any callback has arrived, whether loaded or error, so callers must check
        // which one it was.
        runUntil(() -> !events.log.isEmpty());
        return audio;
    }

    @Test
    public void loadsAUriAndSavesToAnother() throws Exception {
        // 10000 samples make a 20000-byte file.
        byte[] pcm = pcm(10000);
        File in = new File(context.getFilesDir(), "in.pcm");
        Files.write(in.toPath(), pcm);
        Events events = new Events();

        Audio audio = load(context, Uri.fromFile(in), events);
        assertEquals(Arrays.asList("loaded"), events.log);
        assertArrayEquals(pcm, bytes(audio));

        // A content provider that keeps what is written to it.
        Uri saved = Uri.parse("content://recordings/1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Makes the content resolver return this stream for that URI, so the test can read back
        // what save wrote.
        shadowOf(context.getContentResolver()).registerOutputStream(saved, out);
        audio.save(context, saved);
        // The first entry is already "loaded", so a second entry means save has reported.
        runUntil(() -> events.log.size() == 2);
        assertEquals("saved", events.log.get(1));
        assertArrayEquals(pcm, out.toByteArray());

        Events missing = new Events();
        // A missing file is reported through onError, not by an exception from load.
        load(context, Uri.fromFile(new File(context.getFilesDir(), "none.pcm")), missing);
        assertEquals(Arrays.asList("error"), missing.log);
    }

    @Test
    public void loadsRawResourcesAndAssets() throws Exception {
        // Looks up a framework raw resource by name; the test only checks that its bytes come back
        // unchanged through the resource-id constructor.
        int id = Resources.getSystem().getIdentifier("fallback_categories", "raw", "android");
        byte[] expected = read(context.getResources().openRawResource(id));
        Events events = new Events();
        Audio audio = new Audio(context, id, events);
        audio.load();
        runUntil(() -> !events.log.isEmpty());
        assertEquals(Arrays.asList("loaded"), events.log);
        assertArrayEquals(expected, bytes(audio));

        // An apk whose assets hold sounds/beep.pcm.
        byte[] beep = pcm(3000);
        File apk = new File(context.getFilesDir(), "sounds.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // A directory entry with no data, written before the file entry inside it.
            stored(zip, "assets/sounds/", new byte[0]);
            stored(zip, "assets/sounds/beep.pcm", beep);
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        Context withAssets = new FileManagerTest.AssetContext(context, assets);
        Events assetEvents = new Events();
        // The URI path sounds/beep.pcm matches the entry under assets/ in the apk, read through
        // the wrapped context's asset manager.
        Audio asset = load(withAssets, Uri.parse("assets:///sounds/beep.pcm"), assetEvents);
        assertEquals(Arrays.asList("loaded"), assetEvents.log);
        assertArrayEquals(beep, bytes(asset));
    }

    /**
     * Writes an uncompressed zip entry. STORED entries need their size and CRC set before
     * putNextEntry, or ZipOutputStream throws, so both are computed from data first; empty data
     * gives size 0 and the CRC of no input.
     */
    private static void stored(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    @Test
    public void playerPlaysItsQueueInOrderPausesAndStops() throws Exception {
        Audio[] audios = new Audio[3];
        for (int i = 0; i < audios.length; i++) {
            File file = new File(context.getFilesDir(), "a" + i + ".pcm");
            // The files hold 1600, 3200 and 4800 samples.
            Files.write(file.toPath(), pcm(1600 * (i + 1)));
            audios[i] = load(context, Uri.fromFile(file), new Events());
        }
        final AudioPlayer player = new AudioPlayerImpl();
        final List<String> log = new CopyOnWriteArrayList<String>();
        player.setListener(new AudioPlayer.Listener() {
            public void onBeginPlaying(AudioPlayer p, Audio audio) {
                // Logs the position of the audio in the array, so the log shows queue order.
                log.add("begin " + Arrays.asList(audios).indexOf(audio));
            }

            public void onFinishedPlaying(AudioPlayer p, Audio audio) {
                log.add("end " + Arrays.asList(audios).indexOf(audio));
            }
        });
        player.enqueue(audios[0]);
        player.enqueue(audios[1]);
        player.play();
        // Two begin/end pairs in this order show the queue plays first-in first-out and never
        // starts an item before the previous one ends.
        runUntil(() -> log.size() == 4);
        assertEquals(Arrays.asList("begin 0", "end 0", "begin 1", "end 1"), log);

        // A paused player starts the next audio but feeds it nothing until it plays again.
        player.pause();
        player.enqueue(audios[2]);
        runUntil(() -> log.contains("begin 2"));
        // Half a second of settling without "end 2" shows that the paused player writes nothing
        // for the new item.
        settle();
        assertFalse(log.contains("end 2"));
        player.play();
        runUntil(() -> log.contains("end 2"));

        // A stopped player plays nothing more.
        player.stop();
        player.enqueue(audios[0]);
        settle();
        // Still six entries (begin and end for items 0, 1 and 2), so audios[0] queued after stop
        // got no callbacks.
        assertEquals(6, log.size());
    }

    @Test
    public void stopEndsTheItemAtOnceAndThePlayerPlaysAgain() throws Exception {
        Audio[] audios = new Audio[2];
        for (int i = 0; i < audios.length; i++) {
            File file = new File(context.getFilesDir(), "s" + i + ".pcm");
            // 48000 samples, that is 96000 bytes, per file.
            Files.write(file.toPath(), pcm(48000));
            audios[i] = load(context, Uri.fromFile(file), new Events());
        }
        final AtomicInteger played = new AtomicInteger();
        // Sums the length of every byte array written to any AudioTrack. The listener is static,
        // so it is removed once playback is done.
        ShadowAudioTrack.OnAudioDataWrittenListener counter = (track, data, format) -> played.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(counter);
        final AudioPlayer player = new AudioPlayerImpl();
        final List<String> log = new CopyOnWriteArrayList<String>();
        player.setListener(new AudioPlayer.Listener() {
            public void onBeginPlaying(AudioPlayer p, Audio audio) {
                log.add("begin " + Arrays.asList(audios).indexOf(audio));
            }

            public void onFinishedPlaying(AudioPlayer p, Audio audio) {
                log.add("end " + Arrays.asList(audios).indexOf(audio));
            }
        });
        // Paused, the first audio begins but is fed nothing: it is still playing when stopped.
        player.play();
        // Pausing before the first enqueue means the item begins but receives no data.
        player.pause();
        player.enqueue(audios[0]);
        runUntil(() -> log.contains("begin 0"));
        player.stop();
        runUntil(() -> log.contains("end 0"));
        // Zero bytes shows that stop ended the item without draining it.
        assertEquals(0, played.get());

        player.play();
        player.enqueue(audios[1]);
        runUntil(() -> log.contains("end 1"));
        ShadowAudioTrack.removeAudioDataListener(counter);
        assertEquals(Arrays.asList("begin 0", "end 0", "begin 1", "end 1"), log);
        // 96000 bytes is exactly one file (48000 samples × 2), so the stopped first audio was
        // never resumed.
        assertEquals(96000, played.get());
    }

    @Test
    public void stopRightAfterPlayStopsThePlayer() throws Exception {
        File file = new File(context.getFilesDir(), "p.pcm");
        Files.write(file.toPath(), pcm(1600));
        Audio audio = load(context, Uri.fromFile(file), new Events());
        final AudioPlayerImpl player = new AudioPlayerImpl();
        final List<String> log = new CopyOnWriteArrayList<String>();
        player.setListener(new AudioPlayer.Listener() {
            public void onBeginPlaying(AudioPlayer p, Audio a) {
                log.add("begin");
            }

            public void onFinishedPlaying(AudioPlayer p, Audio a) {
                log.add("end");
            }
        });
        // The player's queue is still busy when play and stop are called.
        final CountDownLatch busy = new CountDownLatch(1);
        // Blocks the worker queue so that play and stop both wait behind this task; releasing it
        // afterwards lets them run in the order they were called.
        player.workerHandler.post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        player.play();
        player.stop();
        busy.countDown();
        player.enqueue(audio);
        settle();
        // No begin or end, so the stop queued after play still left the player stopped for the
        // later enqueue.
        assertEquals(Arrays.asList(), log);
    }

    @Test
    public void aQueuedAudioThatFinishedLoadingDoesNotCutTheOneStillLoading() throws Exception {
        final Audio loading = new Audio();
        final Audio loaded = new Audio();
        // One unfinished audio holding one chunk, and one finished audio holding one chunk.
        loading.addChunk(new AudioChunk(AudioType.PCM_16k, new short[1600]));
        loaded.addChunk(new AudioChunk(AudioType.PCM_16k, new short[1600]));
        loaded.markFinished();
        final AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener counter = (track, data, format) -> played.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(counter);
        final AudioPlayer player = new AudioPlayerImpl();
        final List<Audio> ended = new CopyOnWriteArrayList<Audio>();
        player.setListener(new AudioPlayer.Listener() {
            public void onBeginPlaying(AudioPlayer p, Audio audio) {
            }

            public void onFinishedPlaying(AudioPlayer p, Audio audio) {
                ended.add(audio);
            }
        });
        player.enqueue(loading);
        player.play();
        player.enqueue(loaded);
        // By now the first chunk of loading has been played, and the player is waiting for more.
        settle();
        // A second chunk arrives, then the end mark, after the finished audio was already queued
        // behind it.
        loading.addChunk(new AudioChunk(AudioType.PCM_16k, new short[1600]));
        loading.markFinished();
        runUntil(() -> ended.size() == 2);
        ShadowAudioTrack.removeAudioDataListener(counter);
        assertEquals(Arrays.asList(loading, loaded), ended);
        // Three chunks of 1600 shorts at 2 bytes each make 9600 bytes, so no chunk was skipped and
        // the later audio did not cut the earlier one short.
        assertEquals(3 * 1600 * 2, played.get());
    }

    /** Lets the threads and the clock run on for a while. */
    private static void settle() throws InterruptedException {
        // Waits 500 ms of wall time. runUntil moves the looper clock 50 ms for each pass, and each
        // pass takes at least 5 ms of real time, so the looper clock runs ahead of the wall clock.
        long end = System.currentTimeMillis() + 500;
        runUntil(() -> System.currentTimeMillis() > end);
    }
}
