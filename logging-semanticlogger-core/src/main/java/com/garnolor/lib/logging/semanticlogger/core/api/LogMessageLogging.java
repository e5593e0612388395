/*
 * Terminal level calls that emit the built message and return nothing.
 */
package com.garnolor.lib.logging.semanticlogger.core.api;

public interface LogMessageLogging {
    void trace();

    void debug();

    void info();

    void warn();

    void error();
}
