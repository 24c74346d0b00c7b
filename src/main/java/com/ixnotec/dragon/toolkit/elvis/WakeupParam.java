/*
 * Holds the settings for wakeup-phrase detection: the phrases, a WakeupMode, a penalty, command
 * bailout and minimum-speech durations in milliseconds, and auto-adapt and chopped flags. Values
 * are set on a Builder, which starts from the DEFAULT_ constants and WAKEUP_LONG. build() checks
 * the ranges before the private constructor copies every field. Package-private getters expose the
 * values, and equals and hashCode compare all eight fields.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.util.internal.Checker;

import java.util.List;

public class WakeupParam
{
    public static final int DEFAULT_PENALTY = 0;
    /**
     * -1 is the lowest start bailout that build() accepts; the end bailout and the minimum speech
     * duration must be at least 0.
     */
    public static final int DEFAULT_COMMAND_START_BAILOUT_MS = -1;
    public static final int DEFAULT_COMMAND_END_BAILOUT_MS = 900;
    public static final int DEFAULT_COMMAND_MIN_SPEECH_MS = 200;
    
    public enum WakeupMode
    {
        WAKEUP_LONG,
        WAKEUP_SHORT,
        WAKEUP_COMMAND,
        WAKEUP_SNAP
    }
    
    /**
     * The list given to the Builder is stored by reference, so later changes to it show through
     * getPhrases, equals and hashCode.
     */
    private final List<String> phrases;
    private final WakeupMode mode;
    private final int penalty;
    private final int commandStartBailoutMs;
    private final int commandEndBailoutMs;
    private final int commandMinSpeechMs;
    private final boolean autoAdapt;
    private final boolean chopped;
    
    /**
     * Builder class to construct {@link WakeupParam} object
     */
    public static class Builder
    {
        /**
         * Mirrors the outer fields one for one; the constructor fills them with defaults.
         */
        private List<String> phrases;
        private WakeupMode mode;
        private int penalty;
        private int commandStartBailoutMs;
        private int commandEndBailoutMs;
        private int commandMinSpeechMs;
        private boolean autoAdapt;
        private boolean chopped;
        
        /**
         * Constructor for {@link Builder} which takes the wakeup phrases and
         * initializes the remaining fields to default value.
         *
         * @param phrases List of strings to be detected for wakeup.
         */
        public Builder(List<String> phrases)
        {
            // Phrases are not checked here; a null list is rejected only when build() is called.
            this.phrases = phrases;
            this.mode = WakeupMode.WAKEUP_LONG;
            this.penalty = DEFAULT_PENALTY;
            this.commandStartBailoutMs = DEFAULT_COMMAND_START_BAILOUT_MS;
            this.commandEndBailoutMs = DEFAULT_COMMAND_END_BAILOUT_MS;
            this.commandMinSpeechMs = DEFAULT_COMMAND_MIN_SPEECH_MS;
            this.autoAdapt = false;
            this.chopped = false;
        }
        
        /**
         * Sets the desired mode.
         * <p>
         * Default is WAKEUP_LONG.
         *
         * @param mode {@link WakeupMode}
         */
        public Builder setMode(WakeupMode mode)
        {
            // No null check: a null mode passes build() and gives a null getMode, which hashCode
            // treats as 0.
            this.mode = mode;
            return this;
        }
        
        /**
         * Sets a penalty value.
         * <p>
         * Default is DEFAULT_PENALTY.
         *
         * @param penalty Penalty value.
         */
        public Builder setPenalty(int penalty)
        {
            this.penalty = penalty;
            return this;
        }

        /**
         * Sets the command start bailout duration.
         *
         * @param commandStartBailoutMs Bailout duration in ms.
         */
        public Builder setCommandStartBailoutDuration(int commandStartBailoutMs)
        {
            // Not range-checked here; values below -1 are rejected only in build().
            this.commandStartBailoutMs = commandStartBailoutMs;
            return this;
        }
        
        /**
         * Sets the command end bailout duration.
         *
         * @param commandEndBailoutMs Bailout duration in ms.
         */
        public Builder setCommandEndBailoutDuration(int commandEndBailoutMs)
        {
            // Negative values are rejected only when build() runs.
            this.commandEndBailoutMs = commandEndBailoutMs;
            return this;
        }

        /**
         * Sets the minimum command speech duration.
         *
         * @param commandMinSpeechMs Minimum speech duration in ms.
         */
        public Builder setCommandMinSpeechDuration(int commandMinSpeechMs)
        {
            // Negative values are rejected only when build() runs.
            this.commandMinSpeechMs = commandMinSpeechMs;
            return this;
        }
        
        /**
         * One-way switch: the Builder offers no way to turn auto-adapt back off once set.
         */
        public Builder setAutoAdapt()
        {
            this.autoAdapt = true;
            return this;
        }
        
        /**
         * Like setAutoAdapt, this only ever sets the flag to true.
         */
        public Builder setChoppedMode()
        {
            this.chopped = true;
            return this;
        }
        
        /**
         * Example: the defaults (-1, 900, 200) pass every check, while
         * setCommandStartBailoutDuration(-2) fails the >= -1 check.
         */
        public WakeupParam build()
        {
            Checker.checkNotNull("phrases", phrases);
            Checker.checkArgument("commandStartBailoutMs", ">= -1", this.commandStartBailoutMs >= -1);
            Checker.checkArgument("commandEndBailoutMs", ">= 0", this.commandEndBailoutMs >= 0);
            Checker.checkArgument("commandMinSpeechMs", ">= 0", this.commandMinSpeechMs >= 0);
            
            // The constructor copies the fields out of this Builder, so the Builder can be changed
            // and built again without affecting earlier params.
            return new WakeupParam(this);
        }
    }

    private WakeupParam(Builder builder)
    {
        this.phrases = builder.phrases;
        this.mode = builder.mode;
        this.penalty = builder.penalty;
        this.commandStartBailoutMs = builder.commandStartBailoutMs;
        this.commandEndBailoutMs = builder.commandEndBailoutMs;
        this.commandMinSpeechMs = builder.commandMinSpeechMs;
        this.autoAdapt = builder.autoAdapt;
        this.chopped = builder.chopped;
    }
    
    final List<String> getPhrases()
    {
        return phrases;
    }

    final WakeupMode getMode()
    {
        return mode;
    }

    final int getPenalty()
    {
        return penalty;
    }

    final int getCommandStartBailoutMs()
    {
        return commandStartBailoutMs;
    }

    final int getCommandEndBailoutMs()
    {
        return commandEndBailoutMs;
    }

    final int getCommandMinSpeechMs()
    {
        return commandMinSpeechMs;
    }
    
    final boolean isAutoAdapt()
    {
        return autoAdapt;
    }
    
    final boolean isChopped()
    {
        return chopped;
    }
    
    @Override
    public final String toString()
    {
        return "WakeupParam [_phrases=" + phrases + ", _mode" + mode + ", _penalty=" + penalty
                + ", _commandStartBailoutMs=" + commandStartBailoutMs + ", _commandEndBailoutMs="
                + commandEndBailoutMs + ", _commandMinSpeechMs=" + commandMinSpeechMs + ", _isAutoAdapt="
                + autoAdapt + ", _isChopped=" + chopped + "]";
    }
    
    @Override
    public final int hashCode()
    {
        // Mixes every field that equals compares using the usual multiply-by-31 pattern, so equal
        // params give equal hash codes.
        final int prime = 31;
        int result = 1;
        result = prime * result + this.commandEndBailoutMs;
        result = prime * result + this.commandMinSpeechMs;
        result = prime * result + this.commandStartBailoutMs;
        // Each boolean maps to a different constant for true and false, so the flags change the
        // hash.
        result = prime * result + (this.autoAdapt ? 1231 : 1237);
        result = prime * result + (this.chopped ? 1409 : 1423);
        result = prime * result + this.penalty;
        result = prime * result + (this.mode == null ? 0 : this.mode.hashCode());
        result = prime * result + (this.phrases == null ? 0 : this.phrases.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class rather than instanceof.
        if (getClass() != obj.getClass())
            return false;
        WakeupParam other = (WakeupParam) obj;
        if (this.commandEndBailoutMs != other.commandEndBailoutMs)
            return false;
        if (this.commandMinSpeechMs != other.commandMinSpeechMs)
            return false;
        if (this.commandStartBailoutMs != other.commandStartBailoutMs)
            return false;
        if (this.autoAdapt != other.autoAdapt)
            return false;
        if (this.chopped != other.chopped)
            return false;
        if (this.penalty != other.penalty)
            return false;
        // Enum constants are singletons, so identity comparison suffices for mode, including when
        // both are null.
        if (this.mode != other.mode)
            return false;
        if (this.phrases == null)
        {
            if (other.phrases != null)
                return false;
        }
        else if (!this.phrases.equals(other.phrases))
            return false;
        return true;
    }
    
}
