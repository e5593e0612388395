/*
 * Terminal level calls that emit the message and hand back the task result.
 */
package com.garnolor.lib.logging.semanticlogger.core.api.task;

public interface LogMessageLoggingWithReturn<R> {
    R trace();

    R debug();

    R info();

    R warn();

    R error();
}
