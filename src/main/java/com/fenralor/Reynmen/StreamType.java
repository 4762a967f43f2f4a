package com.fenralor.Reynmen;

/**
 * How web tracks are played.
 */
public enum StreamType {
    /** Played as they arrive. */
    STREAM
}
