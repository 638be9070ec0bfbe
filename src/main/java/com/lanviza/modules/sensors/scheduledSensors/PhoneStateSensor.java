/*
 * Reports call-state and signal-strength changes as events, pushed from a PhoneStateListener that
 * the constructor registers with the TelephonyManager. collect() does nothing, so timing follows
 * the telephony callbacks rather than the sensor schedule. Call-state callbacks skip the first
 * report, then enqueue an event and flush the queue at once. Signal-strength callbacks are
 * deduplicated by comparing the string form of the last reported value. Data-connection and
 * service-state callbacks only call through to the base class.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

public class PhoneStateSensor extends BaseSensor {

    /**
     * Lets the first call-state callback after registration pass without producing an event.
     */
    private boolean firstPhoneCallStateUpdate = true;
    /**
     * String form of the last signal strength handled; null until the first report.
     */
    private String currentSignalStrength = null;

    /**
     * All four categories are subscribed, but only call state and signal strengths lead to events.
     */
    private static final int FLAGS = PhoneStateListener.LISTEN_CALL_STATE |
            PhoneStateListener.LISTEN_DATA_CONNECTION_STATE |
            PhoneStateListener.LISTEN_SERVICE_STATE |
            PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;

    private static final String GSM_SIGNAL_STRENGTH = "gsmSignalStrength";
    private static final String GSM_BIT_ERROR_RATE = "gsmBitErrorRate";
    private static final String CDMA_DBM = "cdmaDbm";
    private static final String CDMA_ECIO = "cdmaEcio";
    private static final String EVDO_DBM = "evdoDbm";
    private static final String EVDO_ECIO = "evdoEcio";
    private static final String EVDO_SNR = "evdoSnr";
    private static final String IS_GSM = "isGsm";

    /**
     * Left empty: every event from this sensor comes from the listener callbacks.
     */
    @Override
    public void collect() {

    }

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Forwards to the outer class so it can use the event queue and skip state.
            onPhoneCallStateChanged(state, incomingNumber);
        }

        @Override
        public void onDataConnectionStateChanged(int state) {
            super.onDataConnectionStateChanged(state);
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            super.onDataConnectionStateChanged(state, networkType);
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            onPhoneSignalStrengthChanged(signalStrength);
        }

    };

    /**
     * Field initializers run before the constructor body, so phoneStateListener already exists
     * when it is handed to listen().
     */
    public PhoneStateSensor(final EventQueue eventQueue, final TelephonyManager telephonyManager) {
        super(eventQueue);

        // register for phone events
        telephonyManager.listen(phoneStateListener, FLAGS);
    }

    private void onPhoneCallStateChanged(int phoneCallState, String number) {
        if (firstPhoneCallStateUpdate) {
            // skip first update
            firstPhoneCallStateUpdate = false;
            return;
        }

        try {
            Map<String, Object> data = new HashMap<String, Object>(1);
            // Stores the raw TelephonyManager call-state integer.
            data.put("state", phoneCallState);

            // Type code 12 marks this event.
            Event e = new Event(12, data);

            // The event is added before the flush so it goes out in the flushed batch.
            getEventQueue().add(e);

            // force a queue flush, since we want this to be the very last event
            getEventQueue().flush();

        } catch (Exception e) {
        }
    }

    private void onPhoneSignalStrengthChanged(SignalStrength signalStrength) {
        // Comparing toString() output makes a change in any field count as new, while identical
        // repeat reports are dropped.
        if (currentSignalStrength != null && currentSignalStrength.equals(signalStrength.toString()))
            return;

        // Recorded before the event is built, so if building fails the same reading is not
        // retried.
        currentSignalStrength = signalStrength.toString();

        try {
            // Sized at 16 for the eight entries put below.
            Map<String, Object> data = new HashMap<String, Object>(16);
            data.put(GSM_SIGNAL_STRENGTH, signalStrength.getGsmSignalStrength());
            data.put(GSM_BIT_ERROR_RATE, signalStrength.getGsmBitErrorRate());
            data.put(CDMA_DBM, signalStrength.getCdmaDbm());
            data.put(CDMA_ECIO, signalStrength.getCdmaEcio());

            data.put(EVDO_DBM, signalStrength.getEvdoDbm());
            data.put(EVDO_ECIO, signalStrength.getEvdoEcio());
            data.put(EVDO_SNR, signalStrength.getEvdoSnr());

            // The GSM flag is sent as the integer 1 or 0, not as a boolean.
            data.put(IS_GSM, signalStrength.isGsm() ? 1 : 0);

            // Type code 8 marks this event.
            Event e = new Event(8, data);

            getEventQueue().add(e);

        } catch (Throwable e) {
        }
    }
}
