package com.ixnotec.dragon.toolkit.audio.pipes;

/**
 * Which speech signal enhancement stages to turn on.
 */
public enum SseTuningType {
    NONE, ECHO_CANCEL, NOISE_SUPPRESS, BEAM_FORMING, ECHO_AND_NOISE, ECHO_AND_BEAM, NOISE_AND_BEAM, ECHO_NOISE_BEAM
}
