package com.garnolor.lib.logging.semanticlogger.core.api.task;

/**
 * Returns the same builder type, so duration can be chained anywhere.
 */
public interface LogMessageTaskDurationExtension<T> {
    /**
     * Add task duration key-value pair
     *
     * @return message builder
     */
    T duration();
}
