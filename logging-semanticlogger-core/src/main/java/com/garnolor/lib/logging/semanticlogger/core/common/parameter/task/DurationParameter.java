/*
 * A parameter that reports a task's duration under the fixed name "duration", with the raw long as
 * its value. The template puts the "ms" unit after the placeholder, so the value is read as
 * milliseconds.
 */
package com.garnolor.lib.logging.semanticlogger.core.common.parameter.task;

import com.garnolor.lib.logging.semanticlogger.core.common.parameter.LogMessageParameter;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@RequiredArgsConstructor
@EqualsAndHashCode
@ToString
public class DurationParameter implements LogMessageParameter {
    private static final String DURATION_PARAM_NAME = "duration";

    private final long duration;

    @Override
    public String getUnformattedMessage() {
        return DURATION_PARAM_NAME + "={}ms";
    }

    @Override
    public String getName() {
        return DURATION_PARAM_NAME;
    }

    @Override
    public Object getValue() {
        // The long is boxed to a Long here.
        return duration;
    }
}
