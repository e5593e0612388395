/*
 * Holds the separator that joins parameter templates into one message.
 */
package com.garnolor.lib.logging.semanticlogger.core.common.parameter;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ParameterConstants {
    public static final String SEPARATOR = ", ";
}
