/*
 * A log parameter that applies only when the thrown exception is an instance of the given class.
 * For any other exception, both the template and the value come back as empty Optionals, so
 * callers can leave the parameter out. The stored value is fixed and turned into text with
 * String.valueOf, so a null value gives the text "null". A null name becomes "unknown".
 */
package com.garnolor.lib.logging.semanticlogger.core.common.parameter.task;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class SimpleExceptionParameter<E extends Throwable> implements LogMessageExceptionParameter {
    @Getter
    private final String name;

    private final Class<E> exceptionClass;

    private final Object value;

    public SimpleExceptionParameter(String name, Class<E> exceptionClass, Object value) {
        this.name = name == null ? "unknown" : name;
        this.exceptionClass = exceptionClass;
        this.value = value;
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
            return Optional.of(String.valueOf(value));
        }
        return Optional.empty();
    }

    /**
     * This is false when the class is null or the exception is null. Subclasses match, so a class
     * of RuntimeException also accepts an IllegalStateException.
     */
    public boolean isInstance(Throwable exception) {
        return exceptionClass != null && exceptionClass.isInstance(exception);
    }
}
