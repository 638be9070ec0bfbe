/*
 * Builds type-16 events whose data always holds the meta type and at most one extra key and value.
 */
package com.lanviza.events;

import java.util.HashMap;
import java.util.Map;

/**
 * Event 16 with the meta type in data.type, the same form as EventQueue.addMetaEvent.
 */
public class MetaEvent extends Event {

    public MetaEvent(int metaType) {
        this(metaType, null, null);
    }

    protected MetaEvent(int metaType, String key, Object value) {
        super(16, data(metaType, key, value));
    }

    private static Map<String, Object> data(int metaType, String key, Object value) {
        Map<String, Object> data = new HashMap<>(2);
        data.put("type", metaType);
        // With a null key only the meta type is stored, as SessionCappedEvent does.
        if (key != null) {
            data.put(key, value);
        }
        return data;
    }
}
