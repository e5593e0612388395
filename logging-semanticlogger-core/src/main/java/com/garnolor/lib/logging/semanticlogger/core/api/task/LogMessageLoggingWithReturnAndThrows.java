/*
 * Terminal level calls that return the task result and are declared to throw E.
 */
package com.garnolor.lib.logging.semanticlogger.core.api.task;

public interface LogMessageLoggingWithReturnAndThrows<R, E extends Throwable> {
    R trace() throws E;

    R debug() throws E;

    R info() throws E;

    R warn() throws E;

    R error() throws E;
}
