/*
 * Adapts a `Runnable` task to the value-returning builder by wrapping it in a supplier that runs
 * it and returns null, then forwards every configuration and logging call to that delegate. The
 * constructor chosen decides the delegate: either the plain builder, or the group-id variant that
 * puts a group id into the MDC while the task runs. Configuration methods return this builder so
 * calls can be chained, and a level method runs the task and logs around it without returning
 * anything.
 */
package com.garnolor.lib.logging.semanticlogger.core.slf4j.task;

import com.garnolor.lib.logging.semanticlogger.core.api.task.LogMessageBuilder;
import com.garnolor.lib.logging.semanticlogger.core.api.task.LogMessageBuilderWithReturn;
import com.garnolor.lib.logging.semanticlogger.core.common.message.LogMessage;
import com.garnolor.lib.logging.semanticlogger.core.slf4j.MdcAccessor;

import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;

public class Slf4JLogMessageBuilder implements LogMessageBuilder {

    /**
     * Typed `Void` because the wrapped task never produces a value, which is also why no result
     * parameter is offered here.
     */
    private final LogMessageBuilderWithReturn<Void> delegate;

    public Slf4JLogMessageBuilder(Logger logger,
                                  Runnable task,
                                  LogMessage startMessage,
                                  LogMessage finishMessage,
                                  LogMessage failureMessage) {
        this.delegate = new Slf4JLogMessageBuilderWithReturn<>(
                logger,
                () -> {
                    task.run();
                    return null;
                },
                startMessage,
                finishMessage,
                failureMessage
        );
    }

    public Slf4JLogMessageBuilder(Logger logger, Runnable task, LogMessage startMessage, LogMessage finishMessage, LogMessage failureMessage, UUID groupId, MdcAccessor mdcAccessor) {
        // Same adaptation as the other constructor, but the delegate also pushes `groupId` into
        // the MDC via `mdcAccessor` for the length of each run.
        this.delegate = new Slf4JLogMessageBuilderWithReturnAndGroupId<>(logger, () -> {
            task.run();
            return null;
        }, startMessage, finishMessage, failureMessage, groupId, mdcAccessor);
    }

    @Override
    public Slf4JLogMessageBuilder param(String name, Object value) {
        delegate.param(name, value);
        // Returns this builder rather than the delegate's result, so a chain keeps this class's
        // type.
        return this;
    }

    @Override
    public Slf4JLogMessageBuilder param(String name, Supplier<Object> valueSupplier) {
        delegate.param(name, valueSupplier);
        return this;
    }

    @Override
    public Slf4JLogMessageBuilder paramIfException(String name, Object value) {
        delegate.paramIfException(name, value);
        return this;
    }

    @Override
    public Slf4JLogMessageBuilder paramIfException(String name, Supplier<Object> valueSupplier) {
        delegate.paramIfException(name, valueSupplier);
        return this;
    }

    @Override
    public <SUB_E extends RuntimeException> Slf4JLogMessageBuilder paramIfException(Class<SUB_E> exceptionClass, String name, Object value) {
        delegate.paramIfException(exceptionClass, name, value);
        return this;
    }

    @Override
    public <E extends RuntimeException> Slf4JLogMessageBuilder paramIfException(
            Class<E> exceptionClass, String name, Function<E, Object> exceptionTransformer) {
        delegate.paramIfException(exceptionClass, name, exceptionTransformer);
        return this;
    }

    @Override
    public Slf4JLogMessageBuilder muteException() {
        // The failure message is still written at error level and the exception still propagates;
        // only the throwable is left off the log call.
        delegate.muteException();
        return this;
    }

    @Override
    public Slf4JLogMessageBuilder duration() {
        delegate.duration();
        return this;
    }

    @Override
    public void trace() {
        // Runs the task now. The level applies to the start and finish messages, while a failure
        // is always logged at error and then rethrown as an unchecked exception.
        delegate.trace();
    }

    @Override
    public void debug() {
        delegate.debug();
    }

    @Override
    public void info() {
        delegate.info();
    }

    @Override
    public void warn() {
        delegate.warn();
    }

    @Override
    public void error() {
        delegate.error();
    }
}
