/*
 * Exercises VideoEncoderCore under Robolectric in three cases: with no renderer, video alone; with
 * a renderer, audio whose format is known; and with a renderer whose audio encoder fails to
 * configure. The AudioRenderer feeds samples through the renderer's readListener as a real
 * renderer would. sentEndOfStream reads the core's log to tell whether the muxer got far enough to
 * send end of stream to the encoder. The file assertion checks which bytes reached the muxer.
 */
package com.syvonex.player.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Recording under Robolectric's MediaCodec and MediaMuxer: the video encoder gives its output
 * format once and then nothing, and the muxer's file holds the raw bytes of the samples written.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoEncoderCoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A renderer with one audio track that hands the samples it reads to its ReadListener, each
     * read into the same bytes as a real renderer does.
     */
    private static class AudioRenderer extends MediaCodecRenderer {
        private final ByteBuffer data = ByteBuffer.allocate(64);

        @Override
        public int getTrackCount() {
            return 1;
        }

        void read(String sample, FormatHolder formatHolder) {
            DecoderInputBuffer buffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DISABLED);
            // Clear, put and flip leave the buffer with position 0 and limit equal to the sample's
            // length, for example 5 for "first". A sample longer than 64 bytes throws
            // BufferOverflowException.
            data.clear();
            data.put(sample.getBytes(StandardCharsets.UTF_8));
            data.flip();
            buffer.data = data;
            readListener.onRead(buffer, formatHolder);
        }
    }

    private static boolean sentEndOfStream() {
        // This depends on the core logging exactly this message under the tag "VideoEncoderCore".
        return ShadowLog.getLogsForTag("VideoEncoderCore").stream()
                .anyMatch(log -> log.msg.equals("sending EOS to encoder"));
    }

    @Test
    public void withoutRendererTheMuxerStartsOnTheVideoTrackAlone() throws Exception {
        // A null renderer gives a recording with no audio track.
        VideoEncoderCore core = new VideoEncoderCore(null, 320, 240, 1000000, folder.newFile("video.mp4"), null, 30);
        // The first drain without end of stream lets the video track be added and the muxer start
        // on it alone.
        core.drainEncoder(0, false);
        // end of stream goes to the encoder only once the muxer has started
        core.drainEncoder(0, true);
        assertTrue(sentEndOfStream());
        core.release();
    }

    @Test
    public void audioSamplesWaitForTheAudioFormatThenReachTheFile() throws Exception {
        File file = folder.newFile("recording.mp4");
        AudioRenderer renderer = new AudioRenderer();
        VideoEncoderCore core = new VideoEncoderCore(renderer, 320, 240, 1000000, file, null, 30);
        FormatHolder formatHolder = new FormatHolder();
        formatHolder.format = new Format("audio/mp4a-latm", 44100, 2, 96000, 0);

        // Before any audio format has been read, the muxer has not started, so this end-of-stream
        // drain sends nothing to the encoder.
        core.drainEncoder(0, true);
        assertFalse(sentEndOfStream());

        renderer.read("first", formatHolder);
        renderer.read("second", formatHolder);
        // Runs the work queued on the main looper, so both samples are written before release.
        shadowOf(Looper.getMainLooper()).idle();
        core.release();
        // Both reads share one buffer, so this passes only if each sample is copied before the
        // next read overwrites it; had the core kept the buffer itself, the file would hold
        // "secondsecond".
        assertEquals("firstsecond", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void audioEncoderThatFailsToConfigureLeavesTheMuxerToTheVideoTrack() throws Exception {
        // Registers an opus encoder whose configure call throws, so the core's audio encoder
        // cannot be set up.
        ShadowMediaCodec.addEncoder("audio/opus", new ShadowMediaCodec.CodecConfig(64, 64, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                throw new IllegalArgumentException("no opus encoder");
            }
        }));
        AudioRenderer renderer = new AudioRenderer();
        VideoEncoderCore core = new VideoEncoderCore(renderer, 320, 240, 1000000, folder.newFile("opus.mp4"), null, 30);
        FormatHolder formatHolder = new FormatHolder();
        formatHolder.format = new Format("audio/opus", 48000, 2, 96000, 0);

        // the video track is added and waits for the audio track
        core.drainEncoder(0, false);
        renderer.read("first", formatHolder);
        shadowOf(Looper.getMainLooper()).idle();
        // End of stream is sent here, which shows the muxer started with the video track alone
        // once the audio encoder failed.
        core.drainEncoder(0, true);
        assertTrue(sentEndOfStream());
        core.release();
    }
}
