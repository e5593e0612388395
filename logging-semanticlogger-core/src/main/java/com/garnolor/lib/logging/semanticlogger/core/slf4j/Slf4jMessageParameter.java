package com.garnolor.lib.logging.semanticlogger.core.slf4j;

import com.garnolor.lib.logging.semanticlogger.core.common.parameter.LazyParameter;
import com.garnolor.lib.logging.semanticlogger.core.common.parameter.LogMessageParameter;

import java.util.function.Supplier;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * {@link org.slf4j.Logger} parameter wrapped in a class, such that we know if the parameter is valid only
 * during runtime or during compile.
 */
@RequiredArgsConstructor
public class Slf4jMessageParameter {

    @Getter
    @NonNull
    private final String parameterName;

    /**
     * Holding a supplier lets lazy parameters be evaluated at each getValue call instead of at
     * construction.
     */
    @NonNull
    private final Supplier<Object> valueSupplier;

    @Getter
    @NonNull
    private final Type parameterType;


    public Slf4jMessageParameter(String parameterName, Object value, Type parameterType) {
        // An eager value is wrapped in a constant supplier. The value itself may be null; only the
        // supplier is checked.
        this(parameterName, () -> value, parameterType);
    }


    public Object getValue() {
        return valueSupplier.get();
    }

    public static Slf4jMessageParameter toSlf4jRuntimeParameter(LogMessageParameter parameter) {
        // A lazy parameter keeps its supplier, so its value is computed only when the message is
        // logged. Other parameters are read immediately.
        return parameter instanceof LazyParameter
                ? new Slf4jMessageParameter(parameter.getName(), ((LazyParameter) parameter).getValueSupplier(), Type.RUNTIME)
                : new Slf4jMessageParameter(parameter.getName(), parameter.getValue(), Type.RUNTIME);
    }

    /**
     * Same as toSlf4jRuntimeParameter, but the parameter is tagged COMPILE.
     */
    public static Slf4jMessageParameter toSlf4jCompileParameter(LogMessageParameter parameter) {
        return parameter instanceof LazyParameter
                ? new Slf4jMessageParameter(parameter.getName(), ((LazyParameter) parameter).getValueSupplier(), Type.COMPILE)
                : new Slf4jMessageParameter(parameter.getName(), parameter.getValue(), Type.COMPILE);
    }

    public enum Type {

        /**
         * Parameter is defined statically together with the log message,
         * before the message is formatted with values from log event arguments.
         */
        COMPILE,

        /**
         * Parameter is passed at every log call. If we are using structured arguments,
         * then these parameters are directly included in the log.
         */
        RUNTIME
    }
}
