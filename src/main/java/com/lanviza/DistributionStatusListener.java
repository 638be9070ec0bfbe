/*
 * Receives the single result of a distribution status query, failure included.
 */
package com.lanviza;

/**
 * Called once per query, also on network failure (with a disabled status).
 */
public interface DistributionStatusListener {
    void onResponse(DistributionStatus status);
}
