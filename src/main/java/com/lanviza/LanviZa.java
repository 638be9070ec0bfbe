/*
 * Non-instantiable holder for nested public types, currently the filter that decides for each
 * captured log line whether it is kept.
 */
package com.lanviza;

/**
 * The SDK's public name space. Hosts drive {@link com.lanviza.engine.LanviZaImpl}; this class only
 * holds the types its public methods take.
 */
public final class LanviZa {

    private LanviZa() {
    }

    /**
     * Decides which captured log lines are recorded; a false result drops the line.
     */
    public interface LogEventFilter {
        boolean accept(String type, String tag, String text);
    }
}
