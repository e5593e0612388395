/*
 * Entry point that wraps one SLF4J logger and starts builders: actionId gives an action builder,
 * while eventId and messageId give a message builder for an EventMessage or a SimpleMessage.
 */
package com.garnolor.lib.logging.semanticlogger.core.slf4j;

import com.garnolor.lib.logging.semanticlogger.core.api.ActionLogMessageBuilder;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.common.message.EventMessage;
import com.garnolor.lib.logging.semanticlogger.core.common.message.SimpleMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Slf4jSemanticLogger implements SemanticLogger {

    private final Logger delegate;

    public static Slf4jSemanticLogger create(String name) {
        // LoggerFactory returns the logger for this name from the bound SLF4J backend.
        Logger delegate = LoggerFactory.getLogger(name);
        return new Slf4jSemanticLogger(delegate);
    }

    /**
     * Package-private, so code outside the package goes through create.
     */
    Slf4jSemanticLogger(Logger delegate) {
        this.delegate = delegate;
    }

    @Override
    public ActionLogMessageBuilder actionId(String actionId) {
        // Creates a new builder on each call; every builder shares the same logger.
        return new Slf4JActionLogMessageBuilder(actionId, delegate);
    }

    @Override
    public Slf4jLogMessageBuilder eventId(String eventId) {
        EventMessage message = new EventMessage(eventId);
        return new Slf4jLogMessageBuilder(delegate, message);
    }

    @Override
    public Slf4jLogMessageBuilder messageId(String messageId) {
        SimpleMessage message = new SimpleMessage(messageId);
        return new Slf4jLogMessageBuilder(delegate, message);
    }
}
