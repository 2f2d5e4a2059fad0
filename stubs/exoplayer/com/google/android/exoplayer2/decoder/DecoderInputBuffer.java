// Stand-in for ExoPlayer 2's DecoderInputBuffer, which no registry here serves: only the members
// that the player SDK uses.
package com.google.android.exoplayer2.decoder;

import java.nio.ByteBuffer;

public class DecoderInputBuffer {
    public static final int BUFFER_REPLACEMENT_MODE_DISABLED = 0;

    public ByteBuffer data;
    public long timeUs;

    public DecoderInputBuffer(int bufferReplacementMode) {
    }

    public void clear() {
        if (data != null) {
            data.clear();
        }
        timeUs = 0;
    }
}
