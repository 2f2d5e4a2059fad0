// Stand-in for ExoPlayer 2's SimpleExoPlayer, which no registry here serves. It decodes and draws
// nothing: it reads the stream as an HLS media playlist, off the thread that made it, takes the
// duration from the #EXTINF entries, and then moves the position with SystemClock while playing.
package com.google.android.exoplayer2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer {
    public static final int STATE_IDLE = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    public interface EventListener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        /**
         * Here errors arrive as any Exception; ExoPlayer 2 passes an ExoPlaybackException.
         */
        void onPlayerError(Exception error);
    }

    private final Handler handler = new Handler(Looper.myLooper());
    private final List<EventListener> listeners = new ArrayList<>();
    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            setState(STATE_ENDED);
        }
    };
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = TIME_UNSET;
    private long positionMs;
    /** SystemClock.elapsedRealtime() when the position started moving, -1 while it stands. */
    private long startedAt = -1;
    private int loads;
    private boolean released;

    /** The context is what ExoPlayer 2 takes to make its renderers; this stand-in has none. */
    public SimpleExoPlayer(Context context) {
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    /** Nothing is drawn, so the surface is not kept. */
    public void setVideoSurface(Surface surface) {
    }

    /**
     * This stub takes a Uri and only reads the playlist's #EXTINF durations. ExoPlayer 2's prepare
     * takes a MediaSource and loads and decodes the media.
     */
    public void prepare(final Uri uri) {
        final int load = ++loads;
        durationMs = TIME_UNSET;
        startedAt = -1;
        positionMs = 0;
        setState(STATE_BUFFERING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final long duration = readDuration(uri);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (load == loads && !released) {
                                durationMs = duration;
                                positionMs = Math.min(positionMs, duration);
                                setState(STATE_READY);
                            }
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (load == loads && !released) {
                                setState(STATE_IDLE);
                                for (EventListener listener : new ArrayList<>(listeners)) {
                                    listener.onPlayerError(e);
                                }
                            }
                        }
                    });
                }
            }
        }, "SimpleExoPlayer:load").start();
    }

    private static long readDuration(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        InputStream in = scheme == null || scheme.equals("file")
                ? new FileInputStream(new File(uri.getPath()))
                : new URL(uri.toString()).openStream();
        double seconds = 0;
        int segments = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith("#EXTINF:")) {
                    String value = line.substring("#EXTINF:".length());
                    int comma = value.indexOf(',');
                    seconds += Double.parseDouble((comma < 0 ? value : value.substring(0, comma)).trim());
                    segments++;
                }
            }
        } catch (NumberFormatException e) {
            throw new IOException("Bad #EXTINF in " + uri, e);
        }
        if (segments == 0) {
            throw new IOException("No segment in " + uri);
        }
        return Math.round(seconds * 1000);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            setState(state);
        }
    }

    public void seekTo(long positionMs) {
        positionMs = Math.max(0, positionMs);
        startedAt = -1;
        this.positionMs = durationMs > 0 ? Math.min(positionMs, durationMs) : positionMs;
        if (state == STATE_ENDED && this.positionMs < durationMs) {
            setState(STATE_READY);
        } else {
            updateClock();
        }
    }

    public long getCurrentPosition() {
        if (startedAt < 0) {
            return positionMs;
        }
        return Math.min(positionMs + SystemClock.elapsedRealtime() - startedAt, durationMs);
    }

    public long getDuration() {
        return durationMs;
    }

    public void release() {
        released = true;
        startedAt = -1;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    private void setState(int state) {
        this.state = state;
        updateClock();
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    /** Moves the position while READY and playing, and stands it still otherwise. */
    private void updateClock() {
        positionMs = getCurrentPosition();
        handler.removeCallbacks(end);
        boolean moving = !released && state == STATE_READY && playWhenReady;
        startedAt = moving ? SystemClock.elapsedRealtime() : -1;
        if (moving) {
            handler.postDelayed(end, durationMs - positionMs);
        }
    }
}
