package com.syvonex.player.sdk;

/**
 * A class that can say whether its messages should be logged.
 */
public interface Logable {
    boolean shouldLog();
}
