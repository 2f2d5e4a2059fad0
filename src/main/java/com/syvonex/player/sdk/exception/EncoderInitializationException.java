package com.syvonex.player.sdk.exception;

import android.media.MediaFormat;

/**
 * Thrown when an encoder can't be configured with a format.
 */
public class EncoderInitializationException extends RuntimeException {
    public EncoderInitializationException(MediaFormat format) {
        super("Could not configure the encoder for format " + format);
    }
}
