/*
 * An exception-aware parameter that only applies when the thrown exception is an instance of the
 * configured class. For a matching exception it yields a "name={}" template and the transformer's
 * result as a string. For any other exception, or a null one, both methods return empty, so the
 * parameter is left out.
 */
package com.garnolor.lib.logging.semanticlogger.core.common.parameter.task;

import java.util.Optional;
import java.util.function.Function;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class LazyExceptionParameter<E extends Throwable> implements LogMessageExceptionParameter {
    @Getter
    private final String name;

    private final Class<E> exceptionClass;

    private final Function<E, Object> exceptionTransformer;

    /**
     * A null name becomes "unknown". A null class makes isInstance always false, so the parameter
     * never applies.
     */
    public LazyExceptionParameter(String name, Class<E> exceptionClass, Function<E, Object> exceptionTransformer) {
        this.name = name == null ? "unknown" : name;
        this.exceptionClass = exceptionClass;
        this.exceptionTransformer = exceptionTransformer;
    }

    @Override
    public Optional<String> getUnformattedMessage(Throwable exception) {
        if (isInstance(exception)) {
            return Optional.of(name + "={}");
        }
        return Optional.empty();
    }

    @Override
    public Optional<String> getValue(Throwable exception) {
        if (isInstance(exception)) {
            E castedException = exceptionClass.cast(exception);
            // With a null transformer, String.valueOf gives "null". Any other result is converted
            // with its toString.
            String value = String.valueOf(exceptionTransformer == null ? null : exceptionTransformer.apply(castedException));
            return Optional.of(value);
        }
        return Optional.empty();
    }

    public boolean isInstance(Throwable exception) {
        // Class.isInstance is false for null, so a null exception never matches.
        return exceptionClass != null && exceptionClass.isInstance(exception);
    }
}
