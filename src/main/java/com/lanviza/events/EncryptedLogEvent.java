/*
 * Carries text that is already encrypted and Base64-encoded as a log event, by passing true to
 * LogEvent's package-private constructor. It does no encryption itself.
 */
package com.lanviza.events;

/**
 * A LogEvent whose text is the Base64 of the encrypted text, marked "encrypted" in its data.
 */
public class EncryptedLogEvent extends LogEvent {

    public EncryptedLogEvent(double timeSec, String level, String tag, String encryptedTextBase64) {
        super(timeSec, level, tag, encryptedTextBase64, true);
    }

    public EncryptedLogEvent(long epochMillis, String level, String tag, String encryptedTextBase64) {
        // The epoch time is converted against the shared static session start, so that must be set
        // before this is built.
        super(secondsSinceSessionStart(epochMillis), level, tag, encryptedTextBase64, true);
    }
}
