/*
 * Holds the fallback text substituted when a message identifier is null.
 */
package com.garnolor.lib.logging.semanticlogger.core.common;

import lombok.experimental.UtilityClass;

@UtilityClass
public class Constants {
    public static final String UNKNOWN = "unknown";
}
