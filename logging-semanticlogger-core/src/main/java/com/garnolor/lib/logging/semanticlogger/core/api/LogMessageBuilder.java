/*
 * Plain log message builder: parameters, an optional throwable, then a level call.
 */
package com.garnolor.lib.logging.semanticlogger.core.api;

public interface LogMessageBuilder extends LogMessageParameterExtension<LogMessageBuilder>, LogMessageThrowableExtension, LogMessageLogging {
}
