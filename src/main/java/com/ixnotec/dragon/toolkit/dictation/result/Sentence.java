/*
 * Holds an ordered list of tokens and a sentence confidence, and renders, compares and serializes
 * them. DictationResult's constructor calls normalizeLineBreaks on every sentence it receives,
 * rewriting token words in place before any caller reads them. toString joins the token words
 * using each token's spacing flags, toJSON emits the confidence and each token's own JSON, and
 * clone copies the tokens so the copy's words can change independently.
 */
package com.ixnotec.dragon.toolkit.dictation.result;

import com.ixnotec.dragon.toolkit.recognition.result.ResultItem;
import com.ixnotec.dragon.toolkit.recognition.result.WordInfo;
import com.ixnotec.dragon.toolkit.oem.platform.json.JsonArray;
import com.ixnotec.dragon.toolkit.oem.platform.json.JsonMap;
import com.ixnotec.dragon.toolkit.oem.platform.JsonSerializable;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A Sentence is an ordered sequence of tokens.
 * @see DictationResult
 */
public class Sentence implements ResultItem, JsonSerializable {

    /**
     * Constructs an empty sentence.
     */
    public Sentence() {
    }

    /**
     * Adds a recognized token to this sentence.
     * @param token The token to add.
     */
    public final void addToken(Token token) {
        this.tokens.add(token);
    }

    /**
     * Sets the confidence for this sentence.
     * 
     * @param conf The confidence to attribute to this sentence.
     */
    public final void setConfidence(double conf) {
        this.confidence = conf;
    }

    @Override
    public double getConfidence() {
        return this.confidence;
    }

    @Override
    public String toString() {
        if (this.tokens.size() == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        // Starts true so the first token never gets a leading space.
        boolean needsNoSpace = true;
        for (int i = 0; i < this.tokens.size(); ++i) {
            Token t = this.tokens.get(i);

            // Is whitespace or a 'no-space-before' needed ?
            if (!t.isNoSpaceBefore() && !needsNoSpace) {
                sb.append(' ');
            }

            // Append token to string
            sb.append(this.getToken(i).toString());

            // Check if a 'no-space-after' is needed
            needsNoSpace = t.isNoSpaceAfter();
        }
        return sb.toString();
    }

    @Override
    public final int tokenCount() {
        return this.tokens.size();
    }

    @Override
    public final WordInfo getToken(int tokenIndex) {
        return tokens.get(tokenIndex);
    }

    /**
     * Rewrites every token word in place so that each line break becomes the platform line
     * separator, falling back to "\n" when the property is absent.
     */
    final void normalizeLineBreaks() {

        String lineSeparator = System.getProperty("line.separator");

        if (lineSeparator == null) {
            lineSeparator = "\n";
        }

        for (int i = 0; i < this.tokens.size(); ++i) {
            Token t = (Token) this.getToken(i);
            StringBuffer buf = new StringBuffer(t.getWord());

            // First pass turns each CRLF pair into a single LF, for example "a\r\nb" becomes
            // "a\nb", so the next pass sees exactly one LF per break.
            for (int curpos = 0; curpos < buf.length();) {
                int pos = buf.toString().indexOf("\r\n", curpos);
                if (pos == -1) {
                    break;
                }
                buf.deleteCharAt(pos);
                buf.deleteCharAt(pos);
                buf.insert(pos, '\n');
                curpos = pos + 1;
            }

            for (int curpos = 0; curpos < buf.length();) {
                int pos = buf.toString().indexOf("\n", curpos);
                if (pos == -1) {
                    break;
                }

                buf.deleteCharAt(pos);
                buf.insert(pos, lineSeparator);
                // Skips past the inserted separator so an LF it contains is not expanded again;
                // with a "\r\n" separator, "a\nb" becomes "a\r\nb".
                curpos = pos + lineSeparator.length();
            }

            t.setWord(buf.toString());
        }
    }

    @Override
    public final int hashCode() {
        // Confidence is scaled and truncated, so 0.8 adds 800; equal tokens and confidence always
        // give equal hashes, which keeps it consistent with equals.
        return this.tokens.hashCode() + (int) (confidence * 1000);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Sentence)) {
            return false;
        }

        Sentence s = (Sentence) obj;

        // Confidence must match exactly, not within a tolerance.
        if (this.confidence == s.confidence && this.tokens.equals(s.tokens)) {
            return true;
        }

        return false;
    }

    @Override
    public JSONObject toJSON() {
        JsonMap json = new JsonMap();
        json.set("conf", this.confidence);

        JsonArray jsonTokens = new JsonArray();
        for (Token token : this.tokens) {
            jsonTokens.add(token.toJSON());
        }
        json.set("tokens", jsonTokens);
        return json;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        Sentence s = new Sentence();
        s.confidence = this.confidence;
        for (int i = 0; i < this.tokens.size(); ++i) {
            Token t = (Token) this.getToken(i);
            // Each token is copied, so normalizing or editing the clone's words leaves this
            // sentence unchanged.
            Token cloned_t = t.copy();
            s.tokens.add(cloned_t);
        }
        return s;
    }

    /**
     * Created with the object and final, so it is never null; tokens keep the order in which
     * addToken received them.
     */
    private final ArrayList<Token> tokens = new ArrayList<Token>();
    private double confidence;
}
