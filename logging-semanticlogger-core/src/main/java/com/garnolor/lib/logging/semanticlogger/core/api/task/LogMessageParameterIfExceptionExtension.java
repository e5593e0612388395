package com.garnolor.lib.logging.semanticlogger.core.api.task;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * E bounds which throwable classes may be filtered: RuntimeException for run, and the task's
 * declared type for runThrows. SUB_E ties the class token to the extractor, so the extractor
 * receives the typed exception without a cast. With the Object overloads, the value argument is
 * evaluated at the call site even if no exception occurs; pass a Supplier or Function to avoid
 * computing it up front.
 */
public interface LogMessageParameterIfExceptionExtension<T, E extends Throwable> {
    /**
     * Add key - value pair to log message parameters if {@code Throwable} is thrown
     * <br><br>
     * Value is probable to be resolved by calling {@link String#valueOf(Object)}
     * To prevent calling of this method use {@link #paramIfException(String, Supplier)}
     *
     * @param key key of key-value pair
     * @param value value of key-value pair
     * @return log message builder
     */
    T paramIfException(String key, Object value);

    /**
     * Add key - value pair to log message parameters if {@code Throwable} is thrown
     *
     * @param key key of key-value pair
     * @param value value of key-value pair (actual value will be resolved by calling this method)
     * @return log message builder
     */
    T paramIfException(String key, Supplier<Object> value);

    /**
     * Add key - value pair to log message parameters if {@code Throwable} equal to {@code throwableClass}
     * <br><br>
     * Value is probable to be resolved by calling {@link String#valueOf(Object)}
     * To prevent calling of this method use {@link #paramIfException(String, Supplier)}
     *
     * @param key key of key-value pair
     * @param value value of key-value pair
     * @param throwableClass to be checked
     * @return log message builder
     */
    <SUB_E extends E> T paramIfException(Class<SUB_E> throwableClass, String key, Object value);

    /**
     * Add key - value pair to log message parameters if {@code Throwable} equal to {@code throwableClass}
     *
     * @param key key of key-value pair
     * @param valueExtractor function getting value of key-value pair
     * @param throwableClass to be checked
     * @return log message builder
     */
    <SUB_E extends E> T paramIfException(Class<SUB_E> throwableClass, String key, Function<SUB_E, Object> valueExtractor);
}
