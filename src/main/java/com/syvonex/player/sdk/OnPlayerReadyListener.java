package com.syvonex.player.sdk;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Receives the life cycle of the player that a {@link SyvonexProcessor} plays through.
 */
public interface OnPlayerReadyListener {
    void onPlayerCreated(SimpleExoPlayer simpleExoPlayer);

    void onPlayerStateChanged(int playbackState);

    /**
     * Called on the first READY state after each stream is prepared.
     */
    void onPlayerReady();

    void onError(Exception e);

    void onPlayerReleased();
}
