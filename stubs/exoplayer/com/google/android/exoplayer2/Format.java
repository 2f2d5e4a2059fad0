// Stand-in for ExoPlayer 2's Format, which no registry here serves: only the fields that the
// player SDK reads.
package com.google.android.exoplayer2;

public final class Format {
    public final String sampleMimeType;
    public final int sampleRate;
    public final int channelCount;
    public final int bitrate;
    public final int maxInputSize;

    public Format(String sampleMimeType, int sampleRate, int channelCount, int bitrate, int maxInputSize) {
        this.sampleMimeType = sampleMimeType;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.bitrate = bitrate;
        this.maxInputSize = maxInputSize;
    }
}
