/*
 * Contract for parameters whose template and value depend on which exception was thrown.
 */
package com.garnolor.lib.logging.semanticlogger.core.common.parameter.task;

import java.util.Optional;

interface LogMessageExceptionParameter {
    Optional<String> getUnformattedMessage(Throwable exception);

    String getName();

    Optional<String> getValue(Throwable exception);
}
