/*
 * Collects the parameters for a task's start, finish and failure log lines in four lists. One list
 * is always used, one only on failure, one holds exception-type-dependent parameters, and one is
 * derived from the task result. Each format method joins placeholder templates with ", ". Each
 * matching get method returns values in the same order, so the templates and values line up. Every
 * adder appends to one list and returns this, so calls can be chained before formatting.
 */
package com.garnolor.lib.logging.semanticlogger.core.common.parameter.task;

import static com.garnolor.lib.logging.semanticlogger.core.common.parameter.ParameterConstants.SEPARATOR;

import com.garnolor.lib.logging.semanticlogger.core.api.LogMessageParameterExtension;
import com.garnolor.lib.logging.semanticlogger.core.api.task.LogMessageParameterIfExceptionExtension;
import com.garnolor.lib.logging.semanticlogger.core.api.task.LogMessageResultParameterExtension;
import com.garnolor.lib.logging.semanticlogger.core.common.parameter.LazyParameter;
import com.garnolor.lib.logging.semanticlogger.core.common.parameter.LogMessageParameter;
import com.garnolor.lib.logging.semanticlogger.core.common.parameter.SimpleParameter;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TaskParameterExtension<R, E extends Throwable> implements LogMessageParameterExtension<TaskParameterExtension<R, E>>, LogMessageParameterIfExceptionExtension<TaskParameterExtension<R, E>, E>, LogMessageResultParameterExtension<TaskParameterExtension<R, E>, R> {
    /**
     * Common parameters, included in the start, finish and failure output.
     */
    final List<LogMessageParameter> parameters = new LinkedList<>();
    /**
     * Plain parameters added only to failure output, whatever the exception type.
     */
    final List<LogMessageParameter> ifExceptionParameters = new LinkedList<>();
    /**
     * Parameters whose presence and value depend on the thrown exception, resolved at failure
     * time.
     */
    final List<LogMessageExceptionParameter> exceptionParameters = new LinkedList<>();
    /**
     * Parameters that need the task result, so they are evaluated only when finish values are
     * requested.
     */
    final List<ResultParameter<R>> resultParameters = new LinkedList<>();

    @Override
    public TaskParameterExtension<R, E> param(String name, Object value) {
        return param(new SimpleParameter(name, value));
    }

    @Override
    public TaskParameterExtension<R, E> param(String name, Supplier<Object> valueSupplier) {
        return param(new LazyParameter(name, valueSupplier));
    }

    @Override
    public TaskParameterExtension<R, E> paramIfException(String name, Object value) {
        return paramIfException(new SimpleParameter(name, value));
    }

    @Override
    public TaskParameterExtension<R, E> paramIfException(String name, Supplier<Object> valueSupplier) {
        return paramIfException(new LazyParameter(name, valueSupplier));
    }

    @Override
    public <SUB_E extends E> TaskParameterExtension<R, E> paramIfException(Class<SUB_E> exceptionClass, String name, Object value) {
        return paramIfException(new SimpleExceptionParameter<>(name, exceptionClass, value));
    }

    @Override
    public <SUB_E extends E> TaskParameterExtension<R, E> paramIfException(Class<SUB_E> exceptionClass, String name, Function<SUB_E, Object> exceptionTransformer) {
        return paramIfException(new LazyExceptionParameter<>(name, exceptionClass, exceptionTransformer));
    }

    @Override
    public TaskParameterExtension<R, E> resultParam(String name, Function<R, Object> resultTransformer) {
        resultParameters.add(new ResultParameter(name, resultTransformer));
        return this;
    }

    /**
     * Goes into the common list, so the duration also appears in start and failure output.
     */
    public TaskParameterExtension<R, E> duration(long duration) {
        return param(new DurationParameter(duration));
    }

    private TaskParameterExtension<R, E> param(LogMessageParameter parameter) {
        parameters.add(parameter);
        return this;
    }

    /**
     * Overload resolution on the argument type picks the list. Plain parameters go here, and
     * exception-aware ones go to the overload below.
     */
    private TaskParameterExtension<R, E> paramIfException(LogMessageParameter parameter) {
        ifExceptionParameters.add(parameter);
        return this;
    }

    private TaskParameterExtension<R, E> paramIfException(LogMessageExceptionParameter parameter) {
        exceptionParameters.add(parameter);
        return this;
    }

    /**
     * Uses only the common list, so an extension with no common parameters gives an empty string.
     */
    public String formatStart() {
        StringJoiner sj = new StringJoiner(SEPARATOR);
        prepareParameters(parameters, sj);
        return sj.toString();
    }

    /**
     * Same list and order as formatStart, returned as a live read-only view.
     */
    public Collection<LogMessageParameter> getStartParameters() {
        return Collections.unmodifiableCollection(parameters);
    }

    /**
     * Common templates come first, then result templates. getFinishParameters must keep this order
     * so the values fill the right slots.
     */
    public String formatFinish() {
        StringJoiner sj = new StringJoiner(SEPARATOR);
        prepareParameters(parameters, sj);
        resultParameters.stream()
                .map(ResultParameter::getUnformattedMessage)
                .forEach(sj::add);
        return sj.toString();
    }

    /**
     * Result values are computed on each call from the given result. The collected list is a
     * snapshot, so parameters added later do not appear in it.
     */
    public Collection<LogMessageParameter> getFinishParameters(R result) {
        return Collections.unmodifiableCollection(
                Stream.concat(
                        parameters.stream(),
                        resultParameters.stream()
                                .map(param -> new SimpleParameter(param.getName(), param.getValue(result)))
                ).collect(Collectors.toList())
        );
    }

    /**
     * The order is common, then failure-only, then matching exception parameters. Entries whose
     * template is empty are skipped; LazyExceptionParameter returns empty when the exception is
     * not of its class.
     */
    public String formatFailure(Throwable exception) {
        StringJoiner sj = new StringJoiner(SEPARATOR);
        prepareParameters(parameters, sj);
        prepareParameters(ifExceptionParameters, sj);
        exceptionParameters.stream()
                .map(param -> param.getUnformattedMessage(exception))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .forEach(sj::add);
        return sj.toString();
    }

    /**
     * Applies the same order and the same filtering as formatFailure, so the value count equals
     * the placeholder count.
     */
    public Collection<LogMessageParameter> getFailureParameters(Throwable exception) {
        return Collections.unmodifiableCollection(
                Stream.concat(
                        Stream.concat(
                                parameters.stream(),
                                ifExceptionParameters.stream()
                        ),
                        exceptionParameters.stream()
                                .map(parameter -> toLogMessageParameter(parameter, exception))
                                .filter(Optional::isPresent)
                                .map(Optional::get)
                ).collect(Collectors.toList())
        );
    }

    /**
     * The parameter name shadows the field, so the helper works on whichever list is passed in.
     */
    private void prepareParameters(List<LogMessageParameter> parameters, StringJoiner sj) {
        parameters.stream()
                .map(LogMessageParameter::getUnformattedMessage)
                .forEach(sj::add);
    }

    /**
     * A matching LazyExceptionParameter is wrapped in a LazyParameter, so its transformer runs
     * only when the value is read. The isInstance check beforehand ensures the deferred get()
     * finds a value. Anything else, including a non-matching lazy parameter, falls through to
     * getValue. An empty result there drops the entry; a present one becomes a SimpleParameter
     * holding the string.
     */
    private Optional<LogMessageParameter> toLogMessageParameter(LogMessageExceptionParameter exceptionParameter, Throwable exception) {
        if (exceptionParameter instanceof LazyExceptionParameter) {
            LazyExceptionParameter lazyExceptionParameter = (LazyExceptionParameter) exceptionParameter;
            if (lazyExceptionParameter.isInstance(exception)) {
                return Optional.of(new LazyParameter(lazyExceptionParameter.getName(), () -> lazyExceptionParameter.getValue(exception).get()));
            }
        }
        return exceptionParameter.getValue(exception).map(s -> new SimpleParameter(exceptionParameter.getName(), s));
    }
}
