/*
 * Drives one player over a set of per-mode stream Uris. The Builder gathers the context, the Uri
 * for each PlayMode, the view and the listener. start() makes the player on first use, registers
 * this object as its event listener, gives it a Surface made from a SurfaceTexture, and prepares
 * the current mode's stream at offset 0. While a player exists, changePlayMode re-prepares at the
 * old position and the seek and query methods act on it; with none, they do nothing or return
 * defaults. Player events are passed on to the listener, and stop() releases player and surface so
 * the next start() builds a fresh player.
 */
package com.syvonex.player.sdk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.EnumMap;
import java.util.Map;

/**
 * Plays the stream of the current {@link PlayMode} onto a {@link SyvonexPlayer} and reports the
 * player's life cycle to an {@link OnPlayerReadyListener}. Offsets and durations are in
 * milliseconds.
 */
public class SyvonexProcessor implements SimpleExoPlayer.EventListener {
    private static final String TAG = SyvonexProcessor.class.getSimpleName();

    private final Context context;
    /**
     * This is the builder's own EnumMap, not a copy, so a later info() call on the same Builder
     * changes the Uris this processor plays; a mode with no Uri gives prepare(null).
     */
    private final Map<PlayMode, Uri> streams;
    private final SyvonexPlayer syvonexPlayer;
    /**
     * Used without null checks in start(), stop() and the event callbacks, so a listener must be
     * set on the Builder before start().
     */
    private final OnPlayerReadyListener listener;
    private PlayMode playMode = PlayMode.HD;
    private SimpleExoPlayer player;
    private SurfaceTexture texture;
    private Surface surface;
    /**
     * Set by each prepare() and cleared by the first READY that follows, so onPlayerReady fires
     * once per prepared stream.
     */
    private boolean awaitingReady;
    private VideoEncoderCore recorder;

    private SyvonexProcessor(Builder builder) {
        context = builder.context;
        streams = builder.streams;
        syvonexPlayer = builder.syvonexPlayer;
        listener = builder.listener;
    }

    public static class Builder {
        private final Context context;
        private final Map<PlayMode, Uri> streams = new EnumMap<>(PlayMode.class);
        private SyvonexPlayer syvonexPlayer;
        private OnPlayerReadyListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder info(PlayMode playMode, Uri stream) {
            streams.put(playMode, stream);
            return this;
        }

        public Builder player(SyvonexPlayer syvonexPlayer) {
            this.syvonexPlayer = syvonexPlayer;
            return this;
        }

        public Builder listener(OnPlayerReadyListener listener) {
            this.listener = listener;
            return this;
        }

        public SyvonexProcessor build() {
            return new SyvonexProcessor(this);
        }
    }

    /**
     * Makes a player for the current mode's stream if there is none, and plays.
     */
    public void start() {
        // A second start() on a running player skips setup and only sets play-when-ready, which is
        // how it resumes after pause().
        if (player == null) {
            player = new SimpleExoPlayer(context);
            // Registered before prepare() so that the BUFFERING and READY states of the first load
            // reach this object.
            player.addListener(this);
            listener.onPlayerCreated(player);
            // A texture passed earlier through setTexture wins over the view's.
            // TextureView.getSurfaceTexture() is null until the view's texture is available; then
            // attachSurface sets a null surface, and a later setTexture attaches the real one.
            if (texture == null) {
                texture = syvonexPlayer.getSurfaceTexture();
            }
            attachSurface();
            prepare(0);
        }
        player.setPlayWhenReady(true);
    }

    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    public void resume() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Stops and releases the player. A later {@link #start()} plays from the beginning.
     */
    public void stop() {
        if (player != null) {
            player.setPlayWhenReady(false);
            // Only the Surface is released; the texture is kept, so a later start() reuses it. The
            // new player begins at offset 0 because start() prepares at 0.
            player.release();
            player = null;
            if (surface != null) {
                surface.release();
                surface = null;
            }
            Logger.d(TAG, "player released");
            listener.onPlayerReleased();
        }
    }

    /**
     * Plays the stream of the given mode from the current offset, keeping play or pause.
     */
    public void changePlayMode(PlayMode playMode) {
        this.playMode = playMode;
        if (player != null) {
            // The offset is read from the old stream before prepare switches streams;
            // play-when-ready is not touched, so a paused player stays paused.
            prepare(player.getCurrentPosition());
        }
    }

    public long getDuration() {
        return player == null ? SimpleExoPlayer.TIME_UNSET : player.getDuration();
    }

    public int getCurrentOffset() {
        // The cast to int overflows past 2147483647 ms, about 24.8 days.
        return player == null ? 0 : (int) player.getCurrentPosition();
    }

    public void jumpToTimestamp(int timestampMs) {
        if (player != null) {
            player.seekTo(timestampMs);
        }
    }

    public void jumpBackwards(int seconds) {
        if (player != null) {
            // seconds * 1000L is computed in long. Example: at 15000 ms, jumping 10 seconds seeks
            // to 5000; jumping again gives max(0, -5000) = 0.
            player.seekTo(Math.max(0, player.getCurrentPosition() - seconds * 1000L));
        }
    }

    public void setTexture(SurfaceTexture texture) {
        this.texture = texture;
        if (player != null) {
            // With no player the texture is only stored, and start() attaches it.
            attachSurface();
        }
    }

    public void setSurfaceSize(int width, int height) {
        if (texture != null) {
            texture.setDefaultBufferSize(width, height);
        }
    }

    public void stopRecording() {
        if (recorder != null) {
            recorder.drainEncoder(0, true);
            recorder.release();
            recorder = null;
        }
    }

    private void prepare(long offsetMs) {
        // Set before prepare, because the READY state of this load can come at any time after it.
        awaitingReady = true;
        player.prepare(streams.get(playMode));
        // The seek comes after prepare so that it applies to the new stream.
        player.seekTo(offsetMs);
    }

    private void attachSurface() {
        if (surface != null) {
            // The old Surface is released before it is replaced. With no texture,
            // setVideoSurface(null) detaches the player from any surface.
            surface.release();
        }
        surface = texture == null ? null : new Surface(texture);
        player.setVideoSurface(surface);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        listener.onPlayerStateChanged(playbackState);
        // Later READY states, after a seek or a resume, reach the listener only through
        // onPlayerStateChanged.
        if (playbackState == SimpleExoPlayer.STATE_READY && awaitingReady) {
            awaitingReady = false;
            listener.onPlayerReady();
        }
    }

    @Override
    public void onPlayerError(Exception error) {
        listener.onError(error);
    }
}
