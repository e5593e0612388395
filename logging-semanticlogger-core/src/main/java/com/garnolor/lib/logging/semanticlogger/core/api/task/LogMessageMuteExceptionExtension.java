/*
 * Offers a single chained option, muteException, returning the same builder type T.
 */
package com.garnolor.lib.logging.semanticlogger.core.api.task;

public interface LogMessageMuteExceptionExtension<T> {
    T muteException();
}
