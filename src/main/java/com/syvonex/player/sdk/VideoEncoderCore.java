package com.syvonex.player.sdk;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.syvonex.player.sdk.exception.EncoderInitializationException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * This class manages the main functionality for capturing video from surface. It's responsible for providing input surface from
 * {@link android.media.MediaCodec#createInputSurface()}. After that caller can draw frames to the surface. Meanwhile, this class extracts
 * audio from {@link MediaCodecRenderer.ReadListener}. After {@link #drainEncoder(long, boolean)} is called, video and audio frames are synchronized
 * and drained from {@link android.media.MediaCodec} to {@link MediaMuxer}.
 * <p>
 * The expectation is that VideoEncoderCore can continuously draw samples from the encoder's output via a repeated
 * {@link #drainEncoder(long, boolean)} call.
 */
public class VideoEncoderCore implements Logable {
    private static final String TAG = VideoEncoderCore.class.getSimpleName();
    private static final boolean VERBOSE = true;  // lots of logging
    /**
     * The value is in seconds, giving one key frame per second.
     */
    private static final int IFRAME_INTERVAL = 1;  // 1 seconds between I-frames
    /**
     * 200 ms in microseconds, which is 200,000. A wall-clock jump larger than this counts as a
     * hiccup and resets the delta.
     */
    public static final double APPROPRIATE_DELTA = TimeUnit.MILLISECONDS.toMicros(200);
    public final long defaultDelta;

    /**
     * This is a pool of at most 10 reusable holders. When it is full, a returned holder is
     * discarded and a new one is allocated on the next read.
     */
    private final BlockingQueue<DecoderInputBuffer> freeInputBuffers = new LinkedBlockingQueue<>(10);
    private long recordingDuration = 0;
    private long videoBytesWritten = 0;
    /**
     * -1 means no audio track has been added yet.
     */
    private long audioBytesWritten = -1;
    private RecordingListener innerListener;
    private MediaCodec audioEncoder;
    private MediaFormat audioOutFormat = null;
    /**
     * This queue carries audio samples from onRead to the write task posted on handler.
     */
    private BlockingQueue<DecoderInputBuffer> holders = new LinkedBlockingQueue<>();
    private Handler handler;
    private MediaCodecRenderer.ReadListener listener = null;
    private Runnable pendingWriteTask;
    private long lastWrittenVideoPosition = 0;
    private long lastWrittenAudioPosition = 0;
    private long videoDelta = 0;
    private long audioDelta;

    interface RecordingListener {
        void onRecordingFinished();
        void onRecordingFailed(Exception e);
    }

    // encoder / muxer state
    private MediaCodec.BufferInfo bufferInfo;
    private MediaCodec videoEncoder;
    private MediaCodec.BufferInfo audioBufferInfo;
    private MediaMuxer muxer;
    private Surface inputSurface;

    private int videoTrackIndex;
    private int audioTrackIndex;
    private MediaCodecRenderer mediaCodecTrackRenderer;
    private boolean withAudio;
    private boolean muxerStarted;
    /**
     * 10,000 µs is 10 ms. It is used for the audio format dequeue and the video output dequeue.
     */
    public static final int TIMEOUT_USEC = 10000;
    public static final int MAX_COUNT = 100;
    public static final String VIDEO_MIME_TYPE = "video/avc";

    /**
     * Configures encoder and muxer state, and prepares the input Surface.
     */
    public VideoEncoderCore(MediaCodecRenderer mediaTrackRenderer, int width, int height, int bitRate, File outputFile, RecordingListener listener, int frameRate) throws IOException {
        // frameRate must be non-zero. 1000 / 30 uses integer division, giving 33 ms, or 33,000 µs.
        defaultDelta = TimeUnit.MILLISECONDS.toMicros(1000 / frameRate);
        innerListener = listener;
        bufferInfo = new MediaCodec.BufferInfo();
        bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
        mediaCodecTrackRenderer = mediaTrackRenderer;
        // Audio is expected only when a renderer exists and reports at least one track.
        withAudio = mediaTrackRenderer != null && mediaTrackRenderer.getTrackCount() > 0;
        audioBufferInfo = new MediaCodec.BufferInfo();

        MediaFormat format = createVideoFormat(width, height, bitRate, frameRate);

        // Create a MediaCodec encoder, and configure it with our format.  Get a Surface
        // we can use for input.
        videoEncoder = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
        try {
            videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            // The failing format is carried by the exception.
            videoEncoder.release();
            throw new EncoderInitializationException(format);
        }

        // createInputSurface must be called after configure and before start.
        inputSurface = videoEncoder.createInputSurface();
        videoEncoder.start();

        // Create a MediaMuxer.  We can't add the video track and start() the muxer here,
        // because our MediaFormat doesn't have the Magic Goodies.  These can only be
        // obtained from the encoder after it has started processing data.
        muxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        // -1 means the track has not been added. The muxer starts only after video is added, and
        // after audio too when audio is expected.
        videoTrackIndex = -1;
        audioTrackIndex = -1;
        muxerStarted = false;
    }

    private MediaCodecRenderer.ReadListener getListener(){
        if (this.listener == null){
            this.listener = new MediaCodecRenderer.ReadListener() {
                @Override
                public void onRead(DecoderInputBuffer customBuffer, FormatHolder formatHolder) {
                    DecoderInputBuffer buffer = freeInputBuffers.poll();
                    if (buffer == null) {
                        buffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DISABLED);
                    } else {
                        buffer.clear();
                    }

                    // The bytes are copied: the renderer reuses its buffer for the next sample
                    // before the write task runs.
                    ByteBuffer source = customBuffer.data.duplicate();
                    source.position(0);
                    buffer.data = ByteBuffer.allocate(source.limit());
                    buffer.data.put(source);
                    buffer.data.flip();
                    buffer.timeUs = customBuffer.timeUs;
                    try {
                        // holders has no capacity bound, so this offer only waits once
                        // Integer.MAX_VALUE entries are queued.
                        if (!holders.offer(buffer, 500, TimeUnit.MILLISECONDS)){
                            Log.e(TAG, "Value has not been added position:" + customBuffer.timeUs);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // One Runnable is shared by all posts, and each run takes one holder. The
                    // formatHolder captured on the first read is used for every later write.
                    if (pendingWriteTask == null){
                        pendingWriteTask = new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    DecoderInputBuffer holder = holders.take();
                                    if (holder != null) {
                                        writeAudioTrackToMuxer(holder, formatHolder);
                                    }
                                }
                                catch (Exception ex){
                                    ex.printStackTrace();
                                    if (innerListener != null){
                                        innerListener.onRecordingFailed(ex);
                                    }
                                }
                            }
                        };
                    }

                    handler.post(pendingWriteTask);
                }

                @Override
                public void onEndOfStream() {

                }
            };

            // Handler() binds to the calling thread's Looper, so audio writes run on the thread
            // that calls drainEncoder, serialised with video writes.
            handler = new Handler();

            if (mediaCodecTrackRenderer != null){
                mediaCodecTrackRenderer.setReadListener(this.listener);
            }
        }

        return listener;
    }

    /**
     * Returns the encoder's input surface.
     */
    public Surface getInputSurface() {
        return inputSurface;
    }

    public long getRecordingDuration() {
        return recordingDuration;
    }

    /**
     * Releases encoder resources.
     */
    public void release() {
        // This removes every pending post of the shared write task.
        if (handler != null && pendingWriteTask != null){
            handler.removeCallbacks(pendingWriteTask);
        }

        if (mediaCodecTrackRenderer != null){
            mediaCodecTrackRenderer.setReadListener(null);
        }

        Logger.d(TAG, "releasing encoder objects");
        try {
            if (videoEncoder != null) {
                videoEncoder.flush();
                videoEncoder.stop();
                videoEncoder.release();
                videoEncoder = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        if (audioEncoder != null) {
            try {
                audioEncoder.flush();
                audioEncoder.stop();
                audioEncoder.release();
                audioEncoder = null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        if (inputSurface != null) {
            inputSurface.release();
        }
        try {
            if (muxer != null) {
                // stop is called only if the muxer started and some video was written. release()
                // runs in every case.
                if (muxerStarted && videoBytesWritten != 0){
                    try {
                        muxer.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                muxer.release();
                muxer = null;
                muxerStarted = false;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void addAudioTrack(MediaFormat format){
        Logger.d(TAG, "Audio encoder output format changed: " + format);
        audioTrackIndex = muxer.addTrack(format);
        audioBytesWritten = 0;
        startMuxer();
    }

    /**
     * Tracks must be added before start. The muxer starts here if audio is already present or not
     * expected.
     */
    private void addVideoTrack(MediaFormat format){
        Logger.d(TAG, "Video encoder output format changed: " + format);
        videoTrackIndex = muxer.addTrack(format);
        if (audioTrackIndex >= 0 || !withAudio){
            muxer.start();
            muxerStarted = true;
        }
    }

    private MediaFormat createVideoFormat(int width, int height, int bitRate, int frameRate){
        MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        format.setInteger(MediaFormat.KEY_MAX_HEIGHT, height);
        format.setInteger(MediaFormat.KEY_MAX_WIDTH, width);
        // For 1280x720 this gives 921,600 bytes.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);

        return format;
    }

    /**
     * This guard prevents a second start, which MediaMuxer rejects.
     */
    private void startMuxer(){
        if (videoTrackIndex >= 0 && !muxerStarted) {
            muxer.start();
            muxerStarted = true;
        }
    }

    /**
     * Renderer samples go straight to the muxer as key frames. The audio encoder is only
     * configured and started to obtain an output format for the muxer track; no input is ever
     * queued to it.
     */
    private void writeAudioTrackToMuxer(DecoderInputBuffer holder, FormatHolder format){
        audioBufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
        ByteBuffer aacBuffer = holder.data;
        audioBufferInfo.size = aacBuffer.limit();
        audioBufferInfo.presentationTimeUs = holder.timeUs;
        audioBufferInfo.offset =0;

        // This setup runs only until an output format is obtained. withAudio stays false unless
        // configuration succeeds, so the video track can start the muxer on its own.
        if (audioTrackIndex < 0 && audioOutFormat == null){
            withAudio = false;

            MediaFormat audioFormat = new MediaFormat();
            audioFormat.setString(MediaFormat.KEY_MIME, format.format.sampleMimeType);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, format.format.sampleRate);
            audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, format.format.channelCount);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, format.format.bitrate);
            Log.d(TAG, "writeAudioTrackToMuxer: " + format.format.sampleMimeType);

            if (format.format.maxInputSize > 0) {
                audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, format.format.maxInputSize);
            }

            try {
                audioEncoder = MediaCodec.createEncoderByType(format.format.sampleMimeType);
            } catch (IOException e) {
                Log.e(TAG, "Codec '" + format.format.sampleMimeType + "' Can't be created");
                if (mediaCodecTrackRenderer != null) {
                    mediaCodecTrackRenderer.setReadListener(null);
                }
                startMuxer();

                return;
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Wrong argument for " + format.format.sampleMimeType);
                e.printStackTrace();
                if (mediaCodecTrackRenderer != null) {
                    mediaCodecTrackRenderer.setReadListener(null);
                }
                startMuxer();

                return;
            }

            try {
                audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                audioEncoder.start();
                audioBytesWritten = 0;
                withAudio = true;
            } catch (IllegalStateException | IllegalArgumentException e) {
                Log.e(TAG, "codec '" + format.format.sampleMimeType + "' failed configuration.");
                Log.e(TAG, "audioFormat:" + audioFormat );
                audioEncoder.release();
                audioEncoder = null;

                if (mediaCodecTrackRenderer != null) {
                    mediaCodecTrackRenderer.setReadListener(null);
                }
                startMuxer();

                listener = null;

                return;
            }
            Log.d(TAG, "audioFormat:" + audioFormat);
            Log.d(TAG, "Codec:" + audioEncoder.getName());

            // This is a single wait of up to 10 ms. If no format change is reported, this codec
            // is released, audioOutFormat stays null and the setup runs again on the next sample.
            int status = audioEncoder.dequeueOutputBuffer(audioBufferInfo, TIMEOUT_USEC);
            if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                audioOutFormat = audioEncoder.getOutputFormat();
                // If the video track is not added yet, the audio track is added later from the
                // video format-change branch.
                if (videoTrackIndex >= 0) {
                    addAudioTrack(audioOutFormat);
                }
            } else {
                audioEncoder.release();
                audioEncoder = null;
            }
        }

        // Samples arriving before the muxer starts are dropped.
        if (muxerStarted && aacBuffer != null) {
            // Audio timestamps come from the wall clock, not from holder.timeUs. A stall longer
            // than 200 ms grows audioDelta, which cuts the gap out of the timeline. For example,
            // with last=1,000,000, delta=0 and position=1,500,000, delta becomes 500,000 and the
            // sample is stamped 1,000,000.
            long position = TimeUnit.NANOSECONDS.toMicros(System.nanoTime());
            if (this.lastWrittenAudioPosition == 0){
                lastWrittenAudioPosition = position;
            }

            //We found a new max value means that we had some big hiccup
            if (position - lastWrittenAudioPosition - audioDelta > APPROPRIATE_DELTA){
                audioDelta = position - lastWrittenAudioPosition;
            }

            audioBufferInfo.presentationTimeUs = position - audioDelta;
            // Clamping keeps audio timestamps non-decreasing, which the muxer requires within a
            // track.
            if (lastWrittenAudioPosition > audioBufferInfo.presentationTimeUs){
                audioBufferInfo.presentationTimeUs = lastWrittenAudioPosition;
                Logger.d(TAG, "AUDIO: Last Written Position: %d CurrentPosition: %d", lastWrittenAudioPosition, audioBufferInfo.presentationTimeUs);
            }
            else{
                lastWrittenAudioPosition = audioBufferInfo.presentationTimeUs;
            }

            muxer.writeSampleData(audioTrackIndex, aacBuffer, audioBufferInfo);
            if (!freeInputBuffers.offer(holder)){
                Log.d(TAG, "writeAudioTrackToMuxer: Couldn't offer an buffer for reusing.. Don't worry I'll create a new one..");
            }

            Logger.d(TAG, "AUDIO: sent " + audioBufferInfo.size + " bytes to muxer, ts="
                    + audioBufferInfo.presentationTimeUs + ". delta " + audioDelta);
            audioBytesWritten += audioBufferInfo.size;
        }
    }

    /**
     * Extracts all pending data from the encoder and forwards it to the muxer.
     * <p>
     * If endOfStream is not set, this returns when there is no more data to drain.  If it
     * is set, we send EOS to the encoder, and then iterate until we see EOS on the output.
     * Calling this with endOfStream set should be done once, right before stopping the muxer.
     * @param timeoutUs unused; a fixed dequeue timeout is applied
     * @param endOfStream should be set to <code>true</code> to set EOS on the video track
     */
    public void drainEncoder(long timeoutUs, boolean endOfStream) {
        // The first call installs the read listener and the Handler on the calling thread.
        getListener();

        try {
            writeVideoTrackToMuxer(timeoutUs, endOfStream);
        } catch (Exception e){
            e.printStackTrace();
            if (innerListener != null){
                innerListener.onRecordingFailed(e);
            }
        }
    }

    private void writeVideoTrackToMuxer(long timeoutUs, boolean endOfStream){
        // EOS is signalled only after the muxer started. Otherwise the loop just drains until
        // timeout.
        if (endOfStream) {
            if (muxerStarted){
                Logger.d(TAG, "sending EOS to encoder");
                videoEncoder.signalEndOfInputStream();
            }
        }

        ByteBuffer[] encoderOutputBuffers = videoEncoder.getOutputBuffers();

        int eosSpinCount = 0;
        while (true) {
            // A fixed 10 ms timeout is used, and timeoutUs is ignored.
            int encoderStatus = videoEncoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            Log.d(TAG, "writeVideoTrackToMuxer: status: " + encoderStatus );
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    break;  // out of while
                } else {
                    // After more than MAX_COUNT (100) empty polls of up to 10 ms each, about 1 s,
                    // this stops waiting, and onRecordingFinished is still called.
                    if (eosSpinCount > VideoEncoderCore.MAX_COUNT) {
                        // Timeout for trying get the last frame.
                        break;
                    }

                    Log.d(TAG, "no output available, spinning to await EOS");
                    eosSpinCount += 1;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = videoEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (muxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                addVideoTrack(videoEncoder.getOutputFormat());
                // The audio format arrived before the video track, so it is added now that video
                // exists.
                if (audioOutFormat != null && audioTrackIndex < 0 && withAudio) {
                    addAudioTrack(audioOutFormat);
                }
            } else if (encoderStatus < 0) {
                // let's ignore it
                Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
            } else { // encoderStatus >= 0
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    Log.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0) {
                    // Audio is expected but its track is not added yet, so drop this frame and
                    // retry on the next drain.
                    if (!muxerStarted && withAudio) {
                        if (audioTrackIndex >= 0){
                            throw new RuntimeException("muxer hasn't started");
                        }
                        else{
                            bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                            videoEncoder.releaseOutputBuffer(encoderStatus, false);
                            return;
                        }
                    }

                    // adjust the ByteBuffer values to match BufferInfo
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);

                    // Video uses the same wall-clock scheme as audio, with its own videoDelta.
                    // That keeps each track's timestamps monotonic even if the two drifts differ.
                    long position = TimeUnit.NANOSECONDS.toMicros(System.nanoTime());
                    if (this.lastWrittenVideoPosition == 0){
                        lastWrittenVideoPosition = position;
                    }

                    //We found a new max value means that we had some big hiccup
                    if (position - lastWrittenVideoPosition - videoDelta > APPROPRIATE_DELTA){
                        videoDelta = position - lastWrittenVideoPosition;
                        Logger.d(TAG, "Delta changed: %d", videoDelta);
                    }

                    bufferInfo.presentationTimeUs = position - videoDelta;
                    if(muxerStarted) {
                        if (lastWrittenVideoPosition > bufferInfo.presentationTimeUs) {
                            Logger.d(TAG, "VIDEO: Last Written Position: %d CurrentPosition: %d", lastWrittenVideoPosition, bufferInfo.presentationTimeUs);
                            // A timestamp behind the last written one is pushed one frame past it
                            // (33,000 µs at 30 fps). lastWrittenVideoPosition and
                            // recordingDuration are not advanced in this case.
                            bufferInfo.presentationTimeUs = lastWrittenVideoPosition + defaultDelta;
                        } else {
                            // This sum is in microseconds.
                            recordingDuration += (bufferInfo.presentationTimeUs - lastWrittenVideoPosition);
                            lastWrittenVideoPosition = bufferInfo.presentationTimeUs;
                        }
                        muxer.writeSampleData(videoTrackIndex, encodedData, bufferInfo);
                        videoBytesWritten += bufferInfo.size;

                        Logger.d(TAG, "VIDEO: sent " + bufferInfo.size + " bytes to muxer, ts="
                                + bufferInfo.presentationTimeUs + " delta " + videoDelta);
                    }else{
                        Logger.d(TAG, "writeVideo -> Muxer hasn't been started yet. Skip writing");
                    }
                }
                videoEncoder.releaseOutputBuffer(encoderStatus, false);
            }
            // On INFO_TRY_AGAIN_LATER the flags still hold the previous dequeue's values.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                if (!endOfStream) {
                    Log.w(TAG, "reached end of stream unexpectedly");
                } else {
                    Log.d(TAG, "end of stream reached");
                }
                break;      // out of while
            }
        }

        if (innerListener != null && endOfStream){
            innerListener.onRecordingFinished();
        }
    }

    @Override
    public boolean shouldLog() {
        return VERBOSE;
    }
}
