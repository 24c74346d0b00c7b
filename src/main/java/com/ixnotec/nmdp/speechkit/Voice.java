/*
 * Wraps a voice name that toString returns; voiceString is protected, so subclasses can read or
 * change it. Besides the four constants, any other string is accepted.
 */
package com.ixnotec.nmdp.speechkit;

public class Voice {
    public static final Voice FELIX = new Voice("felix");
    public static final Voice JULIE = new Voice("julie");
    public static final Voice SAMANTHA = new Voice("samantha");
    public static final Voice TOM = new Voice("tom");
    protected String voiceString;

    public Voice(String voiceName) {
        this.voiceString = voiceName;
    }

    public final String toString() {
        return this.voiceString;
    }
}
