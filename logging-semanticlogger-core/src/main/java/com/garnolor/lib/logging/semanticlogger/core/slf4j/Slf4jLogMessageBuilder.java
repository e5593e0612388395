/*
 * Collects parameters and an optional throwable for one log message, then logs it at a chosen
 * level through Slf4jLoggingUtility. createMessage is passed as a supplier, so the text, the
 * parameter list and the group id read from the MDC are assembled only when that level is enabled.
 * param and throwable change the builder and return this for chaining, so one instance belongs to
 * one message.
 */
package com.garnolor.lib.logging.semanticlogger.core.slf4j;

import com.garnolor.lib.logging.semanticlogger.core.api.LogMessageBuilder;
import com.garnolor.lib.logging.semanticlogger.core.api.LogMessageLogging;
import com.garnolor.lib.logging.semanticlogger.core.common.message.LogMessage;
import com.garnolor.lib.logging.semanticlogger.core.common.parameter.ParameterExtension;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

public class Slf4jLogMessageBuilder implements LogMessageBuilder {

    private final Logger logger;
    private final GroupIdParamExtension groupIdParamExtension = new GroupIdParamExtension(MdcAccessor.create());
    final LogMessage logMessage;
    private final ParameterExtension parameterExtension;
    /**
     * Stays null unless throwable() is called; null makes the utility log without an exception.
     */
    private Throwable throwable;

    Slf4jLogMessageBuilder(Logger logger, LogMessage logMessage, ParameterExtension parameterExtension) {
        this.logger = logger;
        this.logMessage = logMessage;
        this.parameterExtension = parameterExtension;
    }

    Slf4jLogMessageBuilder(Logger logger, LogMessage logMessage) {
        this(logger, logMessage, new ParameterExtension());
    }

    @Override
    public Slf4jLogMessageBuilder param(String name, Object value) {
        parameterExtension.param(name, value);
        return this;
    }

    @Override
    public Slf4jLogMessageBuilder param(String name, Supplier<Object> valueSupplier) {
        parameterExtension.param(name, valueSupplier);
        return this;
    }

    @Override
    public LogMessageLogging throwable(Throwable throwable) {
        this.throwable = throwable;
        return this;
    }

    @Override
    public void trace() {
        Slf4jLoggingUtility.trace(logger, this::createMessage, throwable);
    }

    @Override
    public void debug() {
        Slf4jLoggingUtility.debug(logger, this::createMessage, throwable);
    }

    @Override
    public void info() {
        Slf4jLoggingUtility.info(logger, this::createMessage, throwable);
    }

    @Override
    public void warn() {
        Slf4jLoggingUtility.warn(logger, this::createMessage, throwable);
    }

    @Override
    public void error() {
        Slf4jLoggingUtility.error(logger, this::createMessage, throwable);
    }

    Slf4jMessage createMessage() {
        // Read once, so the parameter list and the message text agree on whether the group id is
        // present.
        Optional<Slf4jMessageParameter> groupIdParam = groupIdParamExtension.getParamValue();

        // The order must follow the text blocks below, since SLF4J fills placeholders left to
        // right: first the message's own parameters as COMPILE, then the added ones as RUNTIME,
        // then the group id.
        List<Slf4jMessageParameter> messageParameters = Stream.concat(
            Stream.concat(
                logMessage.getParamValues()
                        .stream()
                        .map(Slf4jMessageParameter::toSlf4jCompileParameter),
                    parameterExtension.getParameters()
                            .stream()
                            .map(Slf4jMessageParameter::toSlf4jRuntimeParameter)
            ),
            groupIdParam.map(Stream::of).orElseGet(Stream::empty)
        ).collect(Collectors.toList());

        // Joins the parts with single spaces; with no group id in the MDC the trailing "
        // groupId={}" is left out, which keeps the placeholders matched to the parameter list.
        String unformattedMessage = logMessage.getUnformattedMessage()
                + " " + parameterExtension.getUnformattedMessage()
                + groupIdParam.map(it -> " " + groupIdParamExtension.getUnformattedMessage()).orElse("");

        return new Slf4jMessage(
                unformattedMessage,
                messageParameters
        );
    }
}
