package com.lanviza.modules.logs;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.utils.ProcessUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;

/**
 * Base thread for log readers: it holds the listener and this process's pid and uid, plus the quit
 * and mute flags polled by the read loop.
 */
public abstract class LogReader extends Thread {

    protected static final String LANVIZA_LOGCAT_READER = "lanviza-log";
    protected boolean logsEnabled = false;
    /**
     * local reference to the listener
     */
    protected LogListener listener;
    /**
     * Volatile because other threads call quit, mute and unmute while the reader thread polls
     * these flags.
     */
    protected volatile boolean quit = false;
    protected volatile boolean mute = false;
    /**
     * The pid of the application
     */
    protected int myPid;
    protected int myUid;

    /**
     * The listener must be provided on creation
     *
     * @param listener {@link LogListener}
     */
    public LogReader(LogListener listener) {

        this.listener = listener;
        this.setName(LANVIZA_LOGCAT_READER);

        myPid = android.os.Process.myPid();

        // Running process of ourselves to be identified from the logcat dump based on the uid of lanviza
        myUid = android.os.Process.myUid();

        // Runs during construction, so building a reader kills leftover logcat processes of this
        // uid before a new one is started.
        killLogcatZombiesByUidFast(myUid);
    }

    private void killLogcatZombiesByUid(int uid) {
        String pid = ProcessUtils.getLogcatZombiePIDS(uid);
        if (pid != null) {
            String[] pids = pid.split(",");

            for (int i = 0; i < pids.length; i++) {
                //kill the logcat process started by us, we've lost its pipe....
                try {
                    Process kill = Runtime.getRuntime().exec("kill -9 " + pids[i]);
                    kill.waitFor();
                    kill.destroy();
                } catch (IOException | InterruptedException e) {
                    Log.e(Config.TAG, "E", e);
                }
            }
        }
    }

    private void killLogcatZombiesByUidFast(int uid) {
        Iterable<String> idList = ProcessUtils.getAllRunningProcessIds();
        for (String pid : idList) {
            // Integer.valueOf throws on any entry that is not numeric, which aborts the
            // constructor.
            if (ProcessUtils.isLogcatZombiePID(Integer.valueOf(pid), uid)) {
                //kill the logcat process started by us, we've lost its pipe....
                try {
                    // Waited for and destroyed, which closes its pipes
                    Process kill = Runtime.getRuntime().exec("kill -9 " + pid);
                    kill.waitFor();
                    kill.destroy();
                } catch (IOException | InterruptedException e) {
                    Log.e(Config.TAG, "E", e);
                }
            }
        }
    }

    /**
     * Determines the current state of the log reader
     *
     * @return True if the log reader is muted
     */
    public boolean isMuted() {
        return mute;
    }

    /**
     * Mute the log reader (i.e. it won't read logs until it is unmuted).
     */
    public void mute() {
        mute = true;
    }

    /**
     * Gets the log reader out of the mute state so it can read logs once again
     */
    public void unmute() {
        mute = false;
    }

    /**
     * Gracefully quit the logcat reader
     */
    public void quit() {
        quit = true;
    }

    /**
     * One parsed log entry; every field except the timestamp is text.
     */
    static class LogObject {
        /**
         * Time of the log entry in epoch milliseconds
         */
        long timestamp;
        /**
         * W for warning, D for debug, I for info, etc.
         */
        String level;
        /**
         * Tag
         */
        String tag;
        /**
         * PID number
         */
        String pid;
        /**
         * The actual log message text
         */
        String text;

        @Override
        public String toString() {
            String formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS").format(timestamp);

            return "LogObject:\n" +
                    "\ttimestamp = " + timestamp + " (" + formatDate + ")\n" +
                    "\tlevel = " + level + "\n" +
                    "\ttag = " + tag + "\n" +
                    "\tpid = " + pid + "\n" +
                    "\ttext = " + text;
        }
    }
}
