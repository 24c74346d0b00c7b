package com.ixnotec.dragon.toolkit.elvis;

/**
 * Filled by the native elvisGetParamsFromBinFile with the language and sample rate a bin file holds.
 */
final class BinFileParametersJni
{
    String _languageCode;
    int _sampleRate;
}
