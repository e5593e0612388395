/*
 * Contract for log messages: the message text before formatting, plus its list of parameters.
 */
package com.garnolor.lib.logging.semanticlogger.core.common.message;

import com.garnolor.lib.logging.semanticlogger.core.common.parameter.LogMessageParameter;

import java.util.List;

public interface LogMessage {
    String getUnformattedMessage();

    List<LogMessageParameter> getParamValues();
}
