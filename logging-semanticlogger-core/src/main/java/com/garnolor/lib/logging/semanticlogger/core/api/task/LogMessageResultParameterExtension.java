package com.garnolor.lib.logging.semanticlogger.core.api.task;

import java.util.function.Function;

/**
 * R is the task's result type, so the extractor reads it without a cast. This option is not
 * offered for Runnable tasks.
 */
public interface LogMessageResultParameterExtension<T, R> {
    /**
     * Adds key - value pair to log message parameters, value being extracted from the result of the task
     *
     * @param key key of key-value pair
     * @param valueExtractor function getting value of key-value pair
     * @return log message builder
     */
    T resultParam(String key, Function<R, Object> valueExtractor);
}
