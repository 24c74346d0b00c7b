/*
 * Grammar text goes through Bnf.parse into named rules, and phrases then expands the chosen start
 * rules into word lists. The expansion builds at most 500 partial lists per token step, returns
 * nothing past depth 8, and hands any reference with no rule of its own to the SlotResolver. A
 * Speech object is fed sample chunks in order and keeps its frame state between calls, so
 * nbestJson should read it only after the feeding is done. nbestJson begins its hypotheses at the
 * phrase that pick chooses, wraps around the list from there, and halves the confidence for each
 * rank further down. read and write move UTF-8 text through the FileManager and return null or
 * false when a stream cannot be opened or fails.
 */
package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.file.FileManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared part of the two stand-ins for the dmt_vocon native library (ShadowNativeVoconImpl in
 * vocon and in recognizer.vocon); not a shadow itself. It reads grammars written as plain BNF text
 * ("#BNF+EMV2.1; !grammar name; !start &lt;rule&gt;; &lt;rule&gt;: a b | c &lt;slot&gt;;"), expands them into the
 * phrases they accept, finds speech in the audio by its energy (10 ms frames), and picks the
 * phrases the result reports: one phrase further in the list for each 100 ms of speech, so the
 * audio decides; the confidence follows the energy of the speech.
 */
public final class ShadowVoconSupport {
    /** RMS above which a 10 ms frame counts as speech. */
    static final int SPEECH_RMS = 1000;
    private static final int MAX_PHRASES = 500;

    private ShadowVoconSupport() {
    }

    /** One word of a phrase; slot is the slot (word class) it was taken from, or null. */
    public static final class Item {
        public final String word;
        public final String slot;
        public final int userId;

        public Item(String word, String slot, int userId) {
            this.word = word;
            this.slot = slot;
            this.userId = userId;
        }
    }

    /** A phrase a grammar accepts and the rule it starts from. */
    public static final class Phrase {
        public final String startRule;
        public final List<Item> items;

        public Phrase(String startRule, List<Item> items) {
            this.startRule = startRule;
            this.items = items;
        }

        public String text() {
            final StringBuilder text = new StringBuilder();
            for (Item item : items) {
                text.append(text.length() == 0 ? "" : " ").append(item.word);
            }
            return text.toString();
        }
    }

    /** Expands the references a grammar leaves open (slots). */
    public interface SlotResolver {
        List<List<Item>> resolve(Bnf grammar, String ref, int depth);
    }

    /** A grammar read from BNF text. */
    public static final class Bnf {
        public String name;
        public String start;
        public final Map<String, List<List<String>>> rules = new LinkedHashMap<String, List<List<String>>>();

        public static Bnf parse(String text) {
            if (text == null || !text.trim().startsWith("#BNF")) {
                return null;
            }
            final Bnf bnf = new Bnf();
            for (String statement : text.split(";")) {
                final String s = statement.trim();
                if (s.startsWith("!grammar")) {
                    bnf.name = s.substring(8).trim();
                } else if (s.startsWith("!start")) {
                    bnf.start = strip(s.substring(6).trim());
                } else if (s.startsWith("<") && s.contains(":")) {
                    final int colon = s.indexOf(':');
                    final List<List<String>> alternatives = new ArrayList<List<String>>();
                    for (String alternative : s.substring(colon + 1).split("\\|")) {
                        final List<String> tokens = new ArrayList<String>();
                        for (String token : alternative.trim().split("\\s+")) {
                            if (token.length() > 0) {
                                tokens.add(token);
                            }
                        }
                        alternatives.add(tokens);
                    }
                    bnf.rules.put(strip(s.substring(0, colon).trim()), alternatives);
                }
            }
            return bnf;
        }

        /** The phrases of the given start rules (all the start rule's when null or empty). */
        public List<Phrase> phrases(List<String> startRules, SlotResolver resolver) {
            final List<String> starts = new ArrayList<String>();
            if (startRules != null && !startRules.isEmpty()) {
                starts.addAll(startRules);
            } else if (start != null) {
                starts.add(start);
            } else {
                starts.addAll(rules.keySet());
            }
            final List<Phrase> phrases = new ArrayList<Phrase>();
            for (String rule : starts) {
                for (List<Item> items : expand(rule, 0, resolver)) {
                    phrases.add(new Phrase(name + "#" + rule, items));
                }
            }
            return phrases;
        }

        public List<List<Item>> expand(String rule, int depth, SlotResolver resolver) {
            final List<List<Item>> result = new ArrayList<List<Item>>();
            final List<List<String>> alternatives = rules.get(rule);
            if (alternatives == null || depth > 8) {
                return result;
            }
            for (List<String> tokens : alternatives) {
                List<List<Item>> partial = new ArrayList<List<Item>>();
                partial.add(new ArrayList<Item>());
                for (String token : tokens) {
                    final List<List<Item>> options;
                    if (token.startsWith("<")) {
                        final String ref = strip(token);
                        options = rules.containsKey(ref) ? expand(ref, depth + 1, resolver)
                                : (resolver != null ? resolver.resolve(this, ref, depth + 1) : new ArrayList<List<Item>>());
                    } else {
                        options = new ArrayList<List<Item>>();
                        final List<Item> word = new ArrayList<Item>();
                        word.add(new Item(token, null, 0));
                        options.add(word);
                    }
                    final List<List<Item>> next = new ArrayList<List<Item>>();
                    for (List<Item> head : partial) {
                        for (List<Item> tail : options) {
                            if (next.size() < MAX_PHRASES) {
                                final List<Item> joined = new ArrayList<Item>(head);
                                joined.addAll(tail);
                                next.add(joined);
                            }
                        }
                    }
                    partial = next;
                }
                result.addAll(partial);
            }
            return result;
        }

        private static String strip(String ref) {
            return ref.replace("<", "").replace(">", "").trim();
        }
    }

    /** Speech found in the audio, fed chunk by chunk. */
    public static final class Speech {
        private final int frameLength;
        private final int silenceMs;
        private final int leadingTimeoutMs;
        private int fill;
        private double frameSum;
        private int ms;
        public boolean started;
        public boolean ended;
        public boolean timedOut;
        public int speechFrames;
        public double speechEnergy;
        public int beginMs;
        public int endMs;
        private int trailing;
        public int level;
        public boolean clipped;

        /** frequency in Hz; an end of speech after silenceMs of silence; leadingTimeoutMs 0 = none. */
        public Speech(int frequency, int silenceMs, int leadingTimeoutMs) {
            this.frameLength = Math.max(1, frequency / 100);
            this.silenceMs = silenceMs;
            this.leadingTimeoutMs = leadingTimeoutMs;
        }

        /** Returns 1 when speech starts in these samples, 2 when it ends, 3 for both, else 0. */
        public int feed(short[] samples, int count) {
            int events = 0;
            double chunkSum = 0;
            for (int i = 0; i < count && !ended && !timedOut; i++) {
                final double v = samples[i];
                clipped |= (samples[i] == Short.MAX_VALUE || samples[i] == Short.MIN_VALUE);
                frameSum += v * v;
                chunkSum += v * v;
                if (++fill == frameLength) {
                    final double rms = Math.sqrt(frameSum / frameLength);
                    if (rms > SPEECH_RMS) {
                        if (!started) {
                            started = true;
                            beginMs = ms;
                            events |= 1;
                        }
                        speechFrames++;
                        speechEnergy += rms;
                        trailing = 0;
                        endMs = ms + 10;
                    } else if (started) {
                        trailing += 10;
                        if (trailing >= silenceMs) {
                            ended = true;
                            events |= 2;
                        }
                    } else if (leadingTimeoutMs > 0 && ms + 10 >= leadingTimeoutMs) {
                        timedOut = true;
                    }
                    ms += 10;
                    fill = 0;
                    frameSum = 0;
                }
            }
            level = count > 0 ? (int) Math.min(10000, Math.sqrt(chunkSum / count) * 10000 / 32768) : 0;
            return events;
        }

        /** 0..10000, from the mean RMS of the speech frames. */
        public int confidence() {
            return speechFrames == 0 ? 0 : (int) Math.min(10000, speechEnergy / speechFrames * 10000 / 16384);
        }

        /** The phrase picked: one further for each 100 ms of speech. */
        public int pick(int count) {
            return count == 0 ? -1 : (speechFrames / 10) % count;
        }
    }

    /** The n-best result JSON, in the keys VoconResult reads. */
    public static String nbestJson(List<Phrase> phrases, Speech speech, int maxNbest) {
        try {
            final JSONObject result = new JSONObject();
            result.put("_resultType", "NBest");
            result.put("_isSpeech", speech.started ? "yes" : "no");
            result.put("_isInGrammar", (speech.started && !phrases.isEmpty()) ? "yes" : "no");
            final JSONArray hypotheses = new JSONArray();
            final int first = speech.pick(phrases.size());
            for (int i = 0; speech.started && first >= 0 && i < Math.min(maxNbest, phrases.size()); i++) {
                final Phrase phrase = phrases.get((first + i) % phrases.size());
                final int conf = speech.confidence() >> i;
                final JSONObject hypothesis = new JSONObject();
                hypothesis.put("_conf", conf);
                hypothesis.put("_score", conf);
                hypothesis.put("_startRule", phrase.startRule);
                hypothesis.put("_beginTimeMs", speech.beginMs);
                hypothesis.put("_endTimeMs", speech.endMs);
                final JSONArray items = new JSONArray();
                for (Item item : phrase.items) {
                    final JSONObject terminal = new JSONObject();
                    terminal.put("_type", "terminal");
                    terminal.put("_orthography", item.word);
                    terminal.put("_conf", conf);
                    terminal.put("_beginTimeMs", speech.beginMs);
                    terminal.put("_endTimeMs", speech.endMs);
                    if (item.slot == null) {
                        items.put(terminal);
                    } else {
                        terminal.put("_userID.lo32", item.userId);
                        final JSONObject tag = new JSONObject();
                        tag.put("_type", "tag");
                        tag.put("_orthography", item.slot);
                        tag.put("_name", item.slot);
                        tag.put("_endTimeMs", speech.endMs);
                        tag.put("_items", new JSONArray().put(terminal));
                        items.put(tag);
                    }
                }
                hypothesis.put("_items", items);
                hypotheses.put(hypothesis);
            }
            result.put("_hypotheses", hypotheses);
            return result.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String read(FileManager fileManager, String name) {
        final FileInputStream in = (name == null) ? null : fileManager.openFileForReading(name);
        if (in == null) {
            return null;
        }
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean write(FileManager fileManager, String name, String text) {
        final FileOutputStream out = fileManager.openFileForWriting(name);
        if (out == null) {
            return false;
        }
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
