package com.garnolor.lib.logging.semanticlogger.annotation;

/**
 * levels for logging
 * usually used per parameter to be logged on the same level as message itself
 * or to set {@code ERROR} for parameters that should be logged in exception case
 */
public enum ParamLevel {
    /**
     * the first five mirror Level by name and order; SAME_AS_MESSAGE has no counterpart.
     */
    ERROR,
    WARN,
    INFO,
    DEBUG,
    TRACE,
    SAME_AS_MESSAGE;
}
