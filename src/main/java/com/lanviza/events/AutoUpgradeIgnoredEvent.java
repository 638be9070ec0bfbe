/*
 * Builds a meta event whose only extra data is the numeric reason, stored under the "reason" key.
 */
package com.lanviza.events;

/**
 * Meta event 22: the offered upgrade was skipped, with one of AutoUpdateObject's
 * NO_UPGRADE_REASON_* codes as "reason".
 */
public class AutoUpgradeIgnoredEvent extends MetaEvent {

    public AutoUpgradeIgnoredEvent(int reasonCode) {
        super(22, "reason", reasonCode);
    }
}
