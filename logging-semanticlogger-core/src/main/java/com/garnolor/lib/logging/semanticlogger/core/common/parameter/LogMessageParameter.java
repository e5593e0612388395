/*
 * Contract for one log parameter: placeholder template, name, and value.
 */
package com.garnolor.lib.logging.semanticlogger.core.common.parameter;

public interface LogMessageParameter {
    String getUnformattedMessage();

    String getName();

    Object getValue();
}
