/*
 * Exposes whether distribution is enabled and whether an auto-update with a download URL exists.
 */
package com.lanviza;

/**
 * Read-only answer of the distribution status query.
 */
public interface DistributionStatus {
    String getAutoUpdateDownloadUrl();

    boolean isAutoUpdateAvailable();

    boolean isEnabled();
}
