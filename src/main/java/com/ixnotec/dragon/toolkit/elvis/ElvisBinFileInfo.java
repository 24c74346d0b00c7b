package com.ixnotec.dragon.toolkit.elvis;

/**
 * One Elvis model file found on disk, read from its name "<type>_<language>_<version>_<rate>k.bin".
 */
final class ElvisBinFileInfo
{
    final String languageCode;
    final String version;
    /** The rate as written in the file name, in kHz. */
    final int sampleRateKhz;

    ElvisBinFileInfo(String languageCode, String version, int sampleRateKhz)
    {
        this.languageCode = languageCode;
        this.version = version;
        this.sampleRateKhz = sampleRateKhz;
    }
}
