/*
 * Turns the UID's cumulative TrafficStats byte counters into per-interval deltas. addOverheadRxTx
 * may run on another thread and adds up bytes to subtract. collect takes and resets that overhead
 * under the same lock, so each overhead byte is subtracted once.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import android.net.TrafficStats;
import android.os.Process;

import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Queues the bytes this app received and sent since the previous collect(), leaving out the SDK's
 * own uploads reported through addOverheadRxTx. Intervals without traffic queue nothing.
 */
public class NetworkThroughputSensor extends BaseSensor {
    private final int uid = Process.myUid();
    private long lastRx = -1;
    private long lastTx = -1;
    private long overheadRx = 0;
    private long overheadTx = 0;

    public NetworkThroughputSensor(final EventQueue eventQueue) {
        super(eventQueue);
    }

    public synchronized void addOverheadRxTx(long rx, long tx) {
        overheadRx += rx;
        overheadTx += tx;
    }

    @Override
    public void collect() {
        long rxTotal = TrafficStats.getUidRxBytes(uid);
        long txTotal = TrafficStats.getUidTxBytes(uid);
        // Without per-UID stats on the platform, nothing is read and the baseline stays unset.
        if (rxTotal == TrafficStats.UNSUPPORTED || txTotal == TrafficStats.UNSUPPORTED) {
            return;
        }

        long rx;
        long tx;
        synchronized (this) {
            // The first reading only sets the baseline, as does any overhead reported before it.
            rx = lastRx < 0 ? 0 : Math.max(0, rxTotal - lastRx - overheadRx);
            tx = lastTx < 0 ? 0 : Math.max(0, txTotal - lastTx - overheadTx);
            overheadRx = 0;
            overheadTx = 0;
        }
        lastRx = rxTotal;
        lastTx = txTotal;

        if (rx > 0 || tx > 0) {
            Map<String, Object> data = new HashMap<String, Object>(2);
            data.put("rx", rx);
            data.put("tx", tx);
            getEventQueue().add(new Event(4, data));
        }
    }
}
