/*
 * Builder returned after running a Runnable task: it adds parameters, parameters that apply on
 * RuntimeException, exception muting and a duration entry, then a void level call logs.
 */
package com.garnolor.lib.logging.semanticlogger.core.api.task;

import com.garnolor.lib.logging.semanticlogger.core.api.LogMessageLogging;
import com.garnolor.lib.logging.semanticlogger.core.api.LogMessageParameterExtension;

public interface LogMessageBuilder
        extends LogMessageParameterExtension<LogMessageBuilder>,
                LogMessageParameterIfExceptionExtension<LogMessageBuilder, RuntimeException>,
                LogMessageMuteExceptionExtension<LogMessageBuilder>,
                LogMessageTaskDurationExtension<LogMessageBuilder>,
                LogMessageLogging {
}
