/*
 * Holds fixed encoding settings, set once in the constructor and exposed to subclasses through
 * protected final fields: "video/avc" at 30 frames with an I-frame interval of 5, and
 * "audio/mp4a-latm" audio with a set bit rate.
 */
package com.syvonex.player.sdk;

public class VideoMerger {
    public static final String TAG = VideoMerger.class.getSimpleName();
    protected final String videoMimeType;
    protected final int videoFrameRate;
    protected final int videoIFrameInterval;
    protected final String audioMimeType;
    protected final int audioBitRate;

    public VideoMerger(){
        videoMimeType = "video/avc";
        videoFrameRate = 30;
        videoIFrameInterval = 5;

        audioMimeType = "audio/mp4a-latm";
        // 48 * 2048 evaluates to 98304.
        audioBitRate = 48 * 2048;
    }
}
