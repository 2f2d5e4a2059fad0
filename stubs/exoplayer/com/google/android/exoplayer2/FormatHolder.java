// Stand-in for ExoPlayer 2's FormatHolder, which no registry here serves.
package com.google.android.exoplayer2;

public final class FormatHolder {
    public Format format;
}
