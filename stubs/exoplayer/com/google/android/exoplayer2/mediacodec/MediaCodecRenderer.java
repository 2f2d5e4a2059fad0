// Stand-in for a MediaCodecRenderer of ExoPlayer 2 that hands each sample it reads to a
// ReadListener. No registry here serves ExoPlayer, and that hook is in no public release, so a
// renderer extends this and calls readListener for the samples it reads.
package com.google.android.exoplayer2.mediacodec;

import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;

public abstract class MediaCodecRenderer {
    public interface ReadListener {
        void onRead(DecoderInputBuffer buffer, FormatHolder formatHolder);

        void onEndOfStream();
    }

    protected ReadListener readListener;

    public abstract int getTrackCount();

    public void setReadListener(ReadListener readListener) {
        this.readListener = readListener;
    }
}
