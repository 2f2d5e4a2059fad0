package com.syvonex.player.sdk;

/**
 * The streams that a {@link SyvonexProcessor} can play, each given its Uri through
 * {@link SyvonexProcessor.Builder#info(PlayMode, android.net.Uri)}.
 */
public enum PlayMode {
    HD,
    HIGHLIGHT,
    PANORAMIC
}
