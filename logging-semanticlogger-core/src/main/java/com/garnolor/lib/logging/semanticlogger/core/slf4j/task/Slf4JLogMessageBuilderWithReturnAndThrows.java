/*
 * Runs a task and logs a start message before it, a finish message after it succeeds, and a
 * failure message at error level when it throws, then rethrows the same exception. Configuration
 * methods record named parameters in a `TaskParameterExtension` and set two flags, and the chosen
 * level method passes the matching `Slf4jLoggingUtility` function to `log`, which drives the run.
 * Each message is handed over as a supplier and built by `createMessage`, which joins the
 * `LogMessage` text and parameters with the extension's text and parameters and an optional
 * group-id parameter. Flags, the start instant and the extension's recorded parameters live on the
 * instance, so concurrent runs of one builder share them.
 */
package com.garnolor.lib.logging.semanticlogger.core.slf4j.task;

import com.garnolor.lib.logging.semanticlogger.core.api.task.LogMessageBuilderWithReturnAndThrows;
import com.garnolor.lib.logging.semanticlogger.core.api.task.TaskWithException;
import com.garnolor.lib.logging.semanticlogger.core.common.message.LogMessage;
import com.garnolor.lib.logging.semanticlogger.core.common.parameter.LogMessageParameter;
import com.garnolor.lib.logging.semanticlogger.core.common.parameter.task.TaskParameterExtension;
import com.garnolor.lib.logging.semanticlogger.core.slf4j.GroupIdParamExtension;
import com.garnolor.lib.logging.semanticlogger.core.slf4j.MdcAccessor;
import com.garnolor.lib.logging.semanticlogger.core.slf4j.Slf4jLoggingUtility;
import com.garnolor.lib.logging.semanticlogger.core.slf4j.Slf4jMessage;
import com.garnolor.lib.logging.semanticlogger.core.slf4j.Slf4jMessageParameter;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

public class Slf4JLogMessageBuilderWithReturnAndThrows<R, E extends Throwable> implements
        LogMessageBuilderWithReturnAndThrows<R, E> {

    private final Logger logger;
    private final TaskWithException<R, E> task;
    private final LogMessage startMessage;
    private final LogMessage finishMessage;
    private final LogMessage failureMessage;
    /**
     * Collects the parameters set through this builder and also receives the measured duration, so
     * it feeds the text and parameters of all three messages.
     */
    private final TaskParameterExtension<R, E> parameterExtension;
    /**
     * Supplies the optional group-id parameter and its message fragment appended to every message.
     */
    private final GroupIdParamExtension groupIdParamExtension;

    private boolean duration = false;
    /**
     * Set only when `duration` is true, so `stopTime` reads it only under the same flag.
     */
    private Instant taskStart;
    private boolean silentException = false;

    public Slf4JLogMessageBuilderWithReturnAndThrows(Logger logger,
                                                     TaskWithException<R, E> task,
                                                     LogMessage startMessage,
                                                     LogMessage finishMessage,
                                                     LogMessage failureMessage) {
        // Gives each builder its own parameter extension and a group-id extension over a new
        // `MdcAccessor`.
        this(logger, task, startMessage, finishMessage, failureMessage, new TaskParameterExtension<>(),
                new GroupIdParamExtension(MdcAccessor.create()));
    }

    /**
     * Package-private so collaborators can be supplied directly instead of being created here.
     */
    Slf4JLogMessageBuilderWithReturnAndThrows(Logger logger,
                                              TaskWithException<R, E> task,
                                              LogMessage startMessage,
                                              LogMessage finishMessage,
                                              LogMessage failureMessage,
                                              TaskParameterExtension<R, E> parameterExtension,
                                              GroupIdParamExtension groupIdParamExtension) {
        this.logger = logger;
        this.task = task;
        this.startMessage = startMessage;
        this.finishMessage = finishMessage;
        this.failureMessage = failureMessage;
        this.parameterExtension = parameterExtension;
        this.groupIdParamExtension = groupIdParamExtension;
    }

    @Override
    public Slf4JLogMessageBuilderWithReturnAndThrows<R, E> param(String name, Object value) {
        parameterExtension.param(name, value);
        return this;
    }

    @Override
    public Slf4JLogMessageBuilderWithReturnAndThrows<R, E> param(String name, Supplier<Object> valueSupplier) {
        parameterExtension.param(name, valueSupplier);
        return this;
    }

    @Override
    public Slf4JLogMessageBuilderWithReturnAndThrows<R, E> resultParam(String name, Function<R, Object> resultTransformer) {
        parameterExtension.resultParam(name, resultTransformer);
        return this;
    }

    @Override
    public Slf4JLogMessageBuilderWithReturnAndThrows<R, E> paramIfException(String name, Object value) {
        parameterExtension.paramIfException(name, value);
        return this;
    }

    @Override
    public Slf4JLogMessageBuilderWithReturnAndThrows<R, E> paramIfException(String name,
            Supplier<Object> valueSupplier) {
        parameterExtension.paramIfException(name, valueSupplier);
        return this;
    }

    @Override
    public <SUB_E extends E> Slf4JLogMessageBuilderWithReturnAndThrows<R, E> paramIfException(
            Class<SUB_E> exceptionClass, String name, Object value) {
        parameterExtension.paramIfException(exceptionClass, name, value);
        return this;
    }

    @Override
    public <SUB_E extends E> Slf4JLogMessageBuilderWithReturnAndThrows<R, E> paramIfException(
            Class<SUB_E> exceptionClass, String name, Function<SUB_E, Object> exceptionTransformer) {
        parameterExtension.paramIfException(exceptionClass, name, exceptionTransformer);
        return this;
    }

    @Override
    public Slf4JLogMessageBuilderWithReturnAndThrows<R, E> muteException() {
        // Turns off only the attaching of the throwable in `logFailure`; the exception is still
        // rethrown.
        this.silentException = true;
        return this;
    }

    @Override
    public Slf4JLogMessageBuilderWithReturnAndThrows<R, E> duration() {
        this.duration = true;
        return this;
    }

    @Override
    public R trace() throws E {
        // The same level is used for start and finish; failure goes through `logFailure`, which
        // always logs at error.
        return log(Slf4jLoggingUtility::trace, Slf4jLoggingUtility::trace);
    }

    @Override
    public R debug() throws E {
        return log(Slf4jLoggingUtility::debug, Slf4jLoggingUtility::debug);
    }

    @Override
    public R info() throws E {
        return log(Slf4jLoggingUtility::info, Slf4jLoggingUtility::info);
    }

    @Override
    public R warn() throws E {
        return log(Slf4jLoggingUtility::warn, Slf4jLoggingUtility::warn);
    }

    @Override
    public R error() throws E {
        return log(Slf4jLoggingUtility::error, Slf4jLoggingUtility::error);
    }

    /**
     * Start is logged before the task runs, so parameters must be configured before a level method
     * is called. The try also covers the finish logging, so an exception thrown while writing the
     * finish message is logged as a failure and rethrown too.
     */
    protected R log(BiConsumer<Logger, Supplier<Slf4jMessage>> startMessageConsumer,
                  BiConsumer<Logger, Supplier<Slf4jMessage>> finishMessageConsumer) throws E {
        startMessageConsumer.accept(logger, this::createStartMessage);
        try {
            R result = runTask();
            // Captures the result in a lambda so the finish message is built only when the
            // supplier is called.
            finishMessageConsumer.accept(logger, () -> createFinishMessage(result));
            return result;
        } catch (Throwable e) {
            logFailure(e);
            // Unchecked cast: the object is rethrown unchanged, whatever its actual type.
            throw (E) e;
        }
    }


    private R runTask() throws E {
        R result;
        try {
            startTime();
            result = task.run();
        } finally {
            stopTime();
        }
        return result;
    }

    private void startTime() {
        if (duration) {
            taskStart = Instant.now();
        }
    }

    private void stopTime() {
        if (duration) {
            Instant taskEnd = Instant.now();
            // `toMillis` truncates: a start at 10.000 s and an end at 10.2509 s gives 250.
            long taskDuration = Duration.between(taskStart, taskEnd).toMillis();
            parameterExtension.duration(taskDuration);
        }
    }

    private void logFailure(Throwable e) {
        // Both branches log the same failure message; the non-silent one also passes the throwable
        // so the logger can print its stack trace.
        if (silentException) {
            Slf4jLoggingUtility.error(logger, () -> createFailureMessage(e));
        } else {
            Slf4jLoggingUtility.error(logger, () -> createFailureMessage(e), e);
        }
    }

    Slf4jMessage createStartMessage() {
        return createMessage(
                startMessage::getUnformattedMessage,
                parameterExtension::formatStart,
                startMessage::getParamValues,
                parameterExtension::getStartParameters
        );
    }

    /**
     * The result is given to the extension here, so result parameters appear only in the finish
     * message.
     */
    Slf4jMessage createFinishMessage(R result) {
        return createMessage(
                finishMessage::getUnformattedMessage,
                parameterExtension::formatFinish,
                finishMessage::getParamValues,
                () -> parameterExtension.getFinishParameters(result)
        );
    }

    /**
     * The exception reaches both the extension text and its parameters, so exception-specific
     * parameters appear only in this message.
     */
    Slf4jMessage createFailureMessage(Throwable exception) {
        return createMessage(
                failureMessage::getUnformattedMessage,
                () -> parameterExtension.formatFailure(exception),
                failureMessage::getParamValues,
                () -> parameterExtension.getFailureParameters(exception)
        );
    }

    /**
     * Parameters are ordered message parameters first, then extension parameters, then the group
     * id. The text follows the same order, joined by single spaces: message text "A", extension
     * text "B" and a group-id template "G" give "A B G", or "A B" when no group id is present.
     */
    private Slf4jMessage createMessage(Supplier<String> messageSupplier,
                                        Supplier<String> extensionSupplier,
                                        Supplier<Collection<LogMessageParameter>> messageParamSupplier,
                                        Supplier<Collection<LogMessageParameter>> extensionParamSupplier) {
        // Read once so the group-id parameter and its text fragment either both appear or are both
        // left out.
        Optional<Slf4jMessageParameter> groupIdParam = groupIdParamExtension.getParamValue();

        List<Slf4jMessageParameter> messageParameters = Stream.concat(Stream.concat(
                        messageParamSupplier.get().stream().map(Slf4jMessageParameter::toSlf4jCompileParameter),
                        extensionParamSupplier.get().stream().map(Slf4jMessageParameter::toSlf4jRuntimeParameter)
                ), groupIdParam.map(Stream::of).orElseGet(Stream::empty))
        .collect(Collectors.toList());

        String unformattedMessage = messageSupplier.get() + " " + extensionSupplier.get() +
                groupIdParam.map(it -> " " + groupIdParamExtension.getUnformattedMessage()).orElse("");

        return new Slf4jMessage(unformattedMessage, messageParameters);
    }
}
