/*
 * Runs the command held in Strings.LOGCAT_CMDLINE_TIME as a child process and reads its output
 * line by line on this thread. Each line is parsed with timeLogcatFormat, and lines from this
 * app's pid go to the listener. Muted lines are read but dropped. If the stream ends or quit is
 * set before any line was read, onLogFailure is called. The process is destroyed when the loop
 * ends or anything is thrown.
 */
package com.lanviza.modules.logs;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.utils.Strings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogcatReader extends LogReader {

    protected static final String LANVIZA_LOGCAT_READER = "lanviza-logcat-reader";
    /**
     * The time format in each line has no year, so the year at construction is prepended to every
     * timestamp, including lines read after the year changes.
     */
    private final int year;
    /**
     * The pid as text, compared with the pid group each parsed line captures.
     */
    private final String pidString;
    private InputStreamReader inputStreamReader;

    public LogcatReader(LogListener listener) {
        super(listener);

        setName(LANVIZA_LOGCAT_READER);

        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        pidString = String.valueOf(myPid);
    }

    /**
     * Returns 0 when the string does not parse, so such a line still reaches the listener with
     * timestamp 0.
     */
    private long getTimestampFromString(String dateString) {
        long result = 0;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            result = format.parse(dateString).getTime();
        } catch (Exception ignored) {
        }
        return result;
    }

    @Override
    public void quit() {
        super.quit();
        if (inputStreamReader != null) {
            inputStreamReader = null;
        }
    }

    @Override
    public void run() {
        Process process = null;
        BufferedReader bufferedReader;

        try {
            String cmd = Strings.LOGCAT_CMDLINE_TIME;
            process = Runtime.getRuntime().exec(cmd);

            inputStreamReader = new InputStreamReader(process.getInputStream());
            bufferedReader = new BufferedReader(inputStreamReader);

            String logLine;

            while (!quit && (logLine = bufferedReader.readLine()) != null) {

                // Set once any line arrives, muted or not and whatever its pid, so failure is
                // reported only when logcat produced nothing.
                logsEnabled = true;

                if (!mute) {
                    LogObject log = timeLogcatFormat(logLine, pidString);
                    if (log == null) {
                        continue;
                    }

                    listener.onNewLog(log.timestamp, log.level, log.tag, log.text);
                }

                Thread.sleep(1);
            }

            if (!logsEnabled) {
                listener.onLogFailure();
            }

            process.destroy();

        } catch (Throwable e) {
            if (process != null) {
                // clean up just in case
                process.destroy();
            }
            Log.e(Config.TAG, "Throwable", e);
        }
        if (inputStreamReader != null) {
            inputStreamReader = null;
        }

    }

    /**
     * Compiled lazily on first use
     */
    private Pattern pattern = null;
    /**
     * Returns null for a line that does not match or that belongs to another pid. Group 1 holds
     * month-day and time, group 2 the one-letter level, group 3 the tag, group 4 the pid and group
     * 5 the message, which may be empty.
     */
    LogObject timeLogcatFormat(String log, String pid) {
        LogObject result = new LogObject();

        if (pattern == null) {
            pattern = Pattern.compile(
                    "^([0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{3}) (\\w)/([\\s\\w\\.\\-_\\(\\)\\[\\]\\{\\}\\#\\$\\%\\^\\&\\*\\@\\<\\>\\\\\\/\\:]+)\\s*\\(\\s*(\\d+)\\s*\\):\\s?(.*)$"
            );
        }

        // Log format: month-day hour:minute:second.millis level/tag(pid): message
        Matcher m = pattern.matcher(log);

        if (!m.matches()) {
            return null;
        }

        result.pid = m.group(4);

        // The regex captures only digits here, so the string comparison matches the pid exactly.
        if (!result.pid.equals(pid)) {
            return null;
        }

        result.timestamp = getTimestampFromString(year + "-" + m.group(1));
        result.level = m.group(2).trim();
        result.tag = m.group(3).trim();
        result.text = m.group(5);

        return result;
    }
}
