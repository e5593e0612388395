/*
 * Holds the unformatted SLF4J text and its ordered parameters for Slf4jLoggingUtility.
 */
package com.garnolor.lib.logging.semanticlogger.core.slf4j;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Slf4jMessage {
    private final String unformattedMessage;
    private final List<Slf4jMessageParameter> parameters;

    /**
     * Overrides the Lombok getter to return a read-only view of the list.
     */
    public List<Slf4jMessageParameter> getParameters() {
        return Collections.unmodifiableList(parameters);
    }
}
