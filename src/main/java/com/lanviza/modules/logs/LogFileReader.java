package com.lanviza.modules.logs;

import android.util.Log;

import com.lanviza.Config;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads raw binary log entries straight from the kernel log device, keeping only those of this
 * process.
 */
public class LogFileReader extends LogReader {

    public final static String DEV_LOG_MAIN = "/dev/log/main";
    protected static final String LANVIZA_LOGCAT_READER = "lanviza-logfile-reader";
    /**
     * Entries start with a 20-byte header; the priority byte follows at offset 20 and the tag at
     * 21.
     */
    private static final int HEADER_SIZE = 20;
    private static final int MAX_LOG_ENTRY_SIZE = 4096;
    /**
     * Indexed by the raw priority byte; values 0 to 2 all map to verbose.
     */
    private static final String[] levels = {
            "V",
            "V",
            "V",
            "D", // debug
            "I", // info
            "W", // warn
            "E", // error
            "A"  // assert
    };
    private FileInputStream reader;
    private int logsRead = 0;
    private final AtomicBoolean onLogFailureCalled = new AtomicBoolean(false);
    /**
     * Watchdog: if nothing was read 2 seconds after start, the read is assumed to be blocked, so
     * the stream is closed to wake it and failure is reported once.
     */
    private TimerTask deadLogfileTimeTask = new TimerTask() {

        @Override
        public void run() {

            // A reader muted all along has not tried to read, so that is no failure.
            if (logsRead == 0 && !isMuted()) {
                Log.d(Config.TAG, "Logfile watchdog woke up, and no logs were read");
                quit();
                try {
                    reader.close();
                } catch (Throwable t) {
                }
                if (onLogFailureCalled.compareAndSet(false, true)) {
                    listener.onLogFailure();
                }
            }

        }
    };

    public LogFileReader(LogListener listener) {
        super(listener);

        setName(LANVIZA_LOGCAT_READER);
    }

    /**
     * Returns the index of the first zero byte in [offset, length), or -1.
     */
    private int strpos(byte[] buffer, int offset, int length) {
        for (int i = offset; i < length; i++) {
            if (buffer[i] == 0) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Format the bytes read from the log file that corresponds to log_msg format struct
     *
     * @param data   The log_message data as read from log file
     * @param length The size in bytes of the log message
     * @param pid    The pid of the running process
     * @return LogObject that is the result of the formatting
     */
    LogObject formatLogFromByteArray(byte[] data, int length, int pid) {
        LogObject log = new LogObject();

        // Header fields are little-endian 32-bit ints; the pid sits at bytes 4 to 7.
        int logPid = ((data[4] & 0xff) | ((data[5] & 0xff) << 8) | ((data[6] & 0xff) << 16) | ((data[7] & 0xff) << 24));

        if (logPid != pid) {
            return null;
        }

        // PID (process id)
        log.pid = String.valueOf(logPid);

        int sec = data[12] & 0xff | ((data[13] & 0xff) << 8) | ((data[14] & 0xff) << 16) | ((data[15] & 0xff) << 24);
        int nsec = data[16] & 0xff | ((data[17] & 0xff) << 8) | ((data[18] & 0xff) << 16) | ((data[19] & 0xff) << 24);

        // time epoch in millisecond
        log.timestamp = sec * 1000L + nsec / 1000000L;

        // Message total length (without the padding)
        int msgLen = (data[0] & 0xff) | (((data[1] & 0xff)) << 8);

        // Log priority
        short level = data[20];

        // log string is in the following structure
        // tag <null> message <null>
        int endOfMsg = HEADER_SIZE + msgLen;
        int nulIndexForTag = strpos(data, 21, endOfMsg);
        // If the tag has no terminator, the search for the message starts again at offset 0.
        int nulIndexForMsg = strpos(data, nulIndexForTag + 1, endOfMsg);

        if (nulIndexForMsg == -1) {
            // malformed message... in this case, we take everything until
            // the end
            nulIndexForMsg = length - 1;
        }

        // Remove trailing new line
        if (nulIndexForMsg > 0) {
            if (data[nulIndexForMsg - 1] == '\n') {
                nulIndexForMsg--;
            }
        }

        log.tag = new String(data, 21, nulIndexForTag - 21);
        log.text = new String(data, nulIndexForTag + 1, nulIndexForMsg - nulIndexForTag - 1);

        // Priorities above 7 fall back to debug; a negative byte would not be caught by this
        // check.
        if (level <= 7) {
            log.level = levels[level];
        } else {
            log.level = "D";
        }

        return log;
    }

    @Override
    public void run() {
        Timer timer = null;

        try {
            byte[] buffer = new byte[MAX_LOG_ENTRY_SIZE];

            reader = new FileInputStream(DEV_LOG_MAIN);

            timer = new Timer("lanviza-log-watchdog");
            timer.schedule(deadLogfileTimeTask, 2000);

            LogObject log;

            while (!quit) {
                if (mute) {
                    Thread.sleep(1000);
                    continue;
                }

                // Each read is expected to return one whole entry, which is why the buffer holds a
                // full MAX_LOG_ENTRY_SIZE.
                int bytesRead = reader.read(buffer);

                if (bytesRead < 0) {
                    Log.e(Config.TAG, "Can't read from Android log file ");
                    break;
                } else {
                    logsRead++;
                }

                log = formatLogFromByteArray(buffer, bytesRead, myPid);

                if (log != null) {
                    listener.onNewLog(log.timestamp, log.level, log.tag, log.text);
                }
            } // end while

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(Config.TAG, "IOException", e);
                }
            }
            deadLogfileTimeTask.cancel();
            timer.cancel();
        } catch (Throwable e) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e2) {
                    Log.e(Config.TAG, "IOException", e2);
                }
            }

            if (timer != null) {
                deadLogfileTimeTask.cancel();
                timer.cancel();
            }

            // Guards against reporting twice when the watchdog already reported the failure.
            if (onLogFailureCalled.compareAndSet(false, true)) {
                listener.onLogFailure();
            }
        }
    }

}
