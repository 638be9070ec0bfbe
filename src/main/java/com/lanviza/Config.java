/*
 * Holds constants shared across the SDK; the private constructor keeps it from being instantiated.
 */
package com.lanviza;

/**
 * SDK-wide constants.
 */
public final class Config {
    /**
     * Log tag of every SDK message, the same one FileManager writes literally.
     */
    public static final String TAG = "LanviZa";

    private Config() {
    }
}
