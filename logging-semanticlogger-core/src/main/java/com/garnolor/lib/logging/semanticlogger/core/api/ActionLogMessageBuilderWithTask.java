package com.garnolor.lib.logging.semanticlogger.core.api;

import com.garnolor.lib.logging.semanticlogger.core.api.task.LogMessageBuilderWithReturn;
import com.garnolor.lib.logging.semanticlogger.core.api.task.LogMessageBuilderWithReturnAndThrows;
import com.garnolor.lib.logging.semanticlogger.core.api.task.TaskWithException;

import java.util.function.Supplier;

/**
 * Each run method returns a task builder whose level call ends the chain. runThrows keeps the
 * task's checked exception type E, so E and the result reach the caller through that level call.
 * run accepts only Runnable or Supplier, which cannot throw checked exceptions, so its exception
 * filters are bound to RuntimeException.
 */
public interface ActionLogMessageBuilderWithTask {
    /**
     * Runs task defined by action id, logs {@code start} method and {@code finish} or {@code failure} method when an exception is thrown
     *
     * @param task task to be run
     * @return if exception was thrown, nothing is thrown except for exceptions thrown by {@code task}, returns operations for LogMessage
     * @see SemanticLogger#actionId(String)
     */
    com.garnolor.lib.logging.semanticlogger.core.api.task.LogMessageBuilder run(Runnable task);

    /**
     * Runs task defined by action id, logs action {@code start} method and {@code finish} or {@code failure} method when an exception is thrown
     *
     * @param task task to be run
     * @return if exception was thrown, nothing is thrown except for exceptions thrown by {@code task}, returns operations for LogMessageWithReturn
     * @see SemanticLogger#actionId(String)
     */
    <R> LogMessageBuilderWithReturn<R> run(Supplier<R> task);

    /**
     * Runs task defined by action id, logs action {@code start} method and {@code finish} or {@code failure} method when an exception is thrown
     *
     * @param task task to be run
     * @return if exception was thrown, nothing is thrown except for exceptions thrown by {@code task}, returns operations for LogMessage
     * @see SemanticLogger#actionId(String)
     */
    <R, E extends Throwable> LogMessageBuilderWithReturnAndThrows<R, E> runThrows(TaskWithException<R, E> task);
}
