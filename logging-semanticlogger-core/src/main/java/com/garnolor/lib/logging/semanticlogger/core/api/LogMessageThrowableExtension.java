/*
 * Attaches a throwable, after which only a level call remains available.
 */
package com.garnolor.lib.logging.semanticlogger.core.api;

public interface LogMessageThrowableExtension {
    LogMessageLogging throwable(Throwable throwable);
}
