/*
 * Adapts a `Supplier` task to the throwing builder with the exception type fixed to
 * `RuntimeException`, so the level methods declare no checked exceptions. Every configuration call
 * is forwarded to that delegate and answered with this builder for chaining, and each level method
 * runs the task, logs around it and returns the task's result. A package-private constructor takes
 * a ready-made delegate, which is how the group-id subclass substitutes its own throwing builder.
 */
package com.garnolor.lib.logging.semanticlogger.core.slf4j.task;

import com.garnolor.lib.logging.semanticlogger.core.api.task.LogMessageBuilderWithReturn;
import com.garnolor.lib.logging.semanticlogger.core.api.task.LogMessageBuilderWithReturnAndThrows;
import com.garnolor.lib.logging.semanticlogger.core.common.message.LogMessage;

import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;

public class Slf4JLogMessageBuilderWithReturn<R> implements LogMessageBuilderWithReturn<R> {

    /**
     * Fixing the exception type to `RuntimeException` is what keeps `trace()` to `error()` free of
     * a `throws` clause.
     */
    private final LogMessageBuilderWithReturnAndThrows<R, RuntimeException> delegate;

    public Slf4JLogMessageBuilderWithReturn(Logger logger,
                                            Supplier<R> task,
                                            LogMessage startMessage,
                                            LogMessage finishMessage,
                                            LogMessage failureMessage) {
        // `task::get` turns the `Supplier` into a `TaskWithException`; its failures can only be
        // unchecked.
        this.delegate = new Slf4JLogMessageBuilderWithReturnAndThrows<>(logger, task::get, startMessage,
                finishMessage, failureMessage);
    }

    /**
     * Package-private so only same-package types, such as
     * `Slf4JLogMessageBuilderWithReturnAndGroupId`, can inject a differently configured delegate.
     */
    Slf4JLogMessageBuilderWithReturn(LogMessageBuilderWithReturnAndThrows<R, RuntimeException> delegate) {
        this.delegate = delegate;
    }

    @Override
    public Slf4JLogMessageBuilderWithReturn<R> param(String name, Object value) {
        delegate.param(name, value);
        return this;
    }

    @Override
    public Slf4JLogMessageBuilderWithReturn<R> param(String name, Supplier<Object> valueSupplier) {
        delegate.param(name, valueSupplier);
        return this;
    }

    @Override
    public Slf4JLogMessageBuilderWithReturn<R> resultParam(String name, Function<R, Object> resultTransformer) {
        // The transformer is stored now and applied later; in the throwing builder the result
        // reaches the parameter extension only when the finish message is built, so it never
        // affects the start or failure message.
        delegate.resultParam(name, resultTransformer);
        return this;
    }

    @Override
    public Slf4JLogMessageBuilderWithReturn<R> paramIfException(String name, Object value) {
        delegate.paramIfException(name, value);
        return this;
    }

    @Override
    public Slf4JLogMessageBuilderWithReturn<R> paramIfException(String name, Supplier<Object> valueSupplier) {
        delegate.paramIfException(name, valueSupplier);
        return this;
    }

    @Override
    public <SUB_E extends RuntimeException> Slf4JLogMessageBuilderWithReturn<R> paramIfException(Class<SUB_E> exceptionClass, String name, Object value) {
        delegate.paramIfException(exceptionClass, name, value);
        return this;
    }

    @Override
    public <E extends RuntimeException> Slf4JLogMessageBuilderWithReturn<R> paramIfException(
            Class<E> exceptionClass, String name, Function<E, Object> exceptionTransformer) {
        delegate.paramIfException(exceptionClass, name, exceptionTransformer);
        return this;
    }

    @Override
    public Slf4JLogMessageBuilderWithReturn<R> muteException() {
        // Failure is still logged and rethrown; only the stack trace is omitted from the log call.
        delegate.muteException();
        return this;
    }

    @Override
    public Slf4JLogMessageBuilderWithReturn<R> duration() {
        delegate.duration();
        return this;
    }

    @Override
    public R trace() {
        // Returns whatever the task returned, possibly null; if the task throws, the exception
        // surfaces here after the failure has been logged at error.
        return delegate.trace();
    }

    @Override
    public R debug() {
        return delegate.debug();
    }

    @Override
    public R info() {
        return delegate.info();
    }

    @Override
    public R warn() {
        return delegate.warn();
    }

    @Override
    public R error() {
        return delegate.error();
    }
}
