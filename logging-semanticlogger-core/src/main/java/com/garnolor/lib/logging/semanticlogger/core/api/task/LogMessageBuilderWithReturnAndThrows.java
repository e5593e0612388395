/*
 * Builder for tasks declaring a throwable type E: exception-conditional parameters are typed
 * against subtypes of E, result-derived parameters work as with a Supplier, and each level call
 * returns R while being declared to throw E.
 */
package com.garnolor.lib.logging.semanticlogger.core.api.task;

import com.garnolor.lib.logging.semanticlogger.core.api.LogMessageParameterExtension;

public interface LogMessageBuilderWithReturnAndThrows<R, E extends Throwable>
        extends LogMessageParameterExtension<LogMessageBuilderWithReturnAndThrows<R, E>>,
                LogMessageResultParameterExtension<LogMessageBuilderWithReturnAndThrows<R, E>, R>,
                LogMessageParameterIfExceptionExtension<LogMessageBuilderWithReturnAndThrows<R, E>, E>,
                LogMessageMuteExceptionExtension<LogMessageBuilderWithReturnAndThrows<R, E>>,
                LogMessageTaskDurationExtension<LogMessageBuilderWithReturnAndThrows<R, E>>,
                LogMessageLoggingWithReturnAndThrows<R, E> {
}
