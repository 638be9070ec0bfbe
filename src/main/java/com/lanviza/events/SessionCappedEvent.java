/*
 * A meta event with no extra data, built through the one-argument MetaEvent constructor.
 */
package com.lanviza.events;

/**
 * Meta event 21: the session was stopped by its length cap.
 */
public class SessionCappedEvent extends MetaEvent {

    public SessionCappedEvent() {
        super(21);
    }
}
