/*
 * A function-style task that yields a result and may throw E.
 */
package com.garnolor.lib.logging.semanticlogger.core.api.task;

@FunctionalInterface
public interface TaskWithException<R, E extends Throwable> {
    R run() throws E;
}
