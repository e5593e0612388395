/*
 * Builder returned after running a Supplier task: besides the parameter, exception-parameter, mute
 * and duration options, it can derive parameters from the task result, and each level call returns
 * that result R.
 */
package com.garnolor.lib.logging.semanticlogger.core.api.task;

import com.garnolor.lib.logging.semanticlogger.core.api.LogMessageParameterExtension;

public interface LogMessageBuilderWithReturn<R>
        extends LogMessageParameterExtension<LogMessageBuilderWithReturn<R>>,
                LogMessageResultParameterExtension<LogMessageBuilderWithReturn<R>, R>,
                LogMessageParameterIfExceptionExtension<LogMessageBuilderWithReturn<R>, RuntimeException>,
                LogMessageMuteExceptionExtension<LogMessageBuilderWithReturn<R>>,
                LogMessageTaskDurationExtension<LogMessageBuilderWithReturn<R>>,
                LogMessageLoggingWithReturn<R> {
}
