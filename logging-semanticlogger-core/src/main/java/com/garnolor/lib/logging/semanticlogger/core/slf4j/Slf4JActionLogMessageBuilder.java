/*
 * Builds action log entries for one action id on one SLF4J logger. start, failure and finish each
 * return a message builder for a single ActionMessage in that phase. The run variants hand a task
 * plus a start, a finish and a failure message to a task builder. The groupId methods switch to a
 * builder whose tasks also carry a group id.
 */
package com.garnolor.lib.logging.semanticlogger.core.slf4j;

import com.garnolor.lib.logging.semanticlogger.core.api.ActionLogMessageBuilder;
import com.garnolor.lib.logging.semanticlogger.core.api.ActionLogMessageBuilderWithTask;
import com.garnolor.lib.logging.semanticlogger.core.api.task.TaskWithException;
import com.garnolor.lib.logging.semanticlogger.core.common.message.ActionMessage;
import com.garnolor.lib.logging.semanticlogger.core.slf4j.task.Slf4JLogMessageBuilder;
import com.garnolor.lib.logging.semanticlogger.core.slf4j.task.Slf4JLogMessageBuilderWithReturn;
import com.garnolor.lib.logging.semanticlogger.core.slf4j.task.Slf4JLogMessageBuilderWithReturnAndThrows;

import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;

public class Slf4JActionLogMessageBuilder implements ActionLogMessageBuilder {

    private static final String ACTION_START = "START";
    private static final String ACTION_FINISH = "FINISH";
    private static final String ACTION_FAILURE = "FAILURE";

    /**
     * Action id copied into every ActionMessage this builder creates.
     */
    private final String actionId;
    private final Logger delegate;

    public Slf4JActionLogMessageBuilder(String actionId, Logger delegate) {
        this.actionId = actionId;
        this.delegate = delegate;
    }

    @Override
    public Slf4jLogMessageBuilder start() {
        // Pairs the phase label START with the action id; failure and finish differ only in the
        // label.
        ActionMessage message = new ActionMessage(actionId, ACTION_START);
        return new Slf4jLogMessageBuilder(delegate, message);
    }

    @Override
    public Slf4jLogMessageBuilder failure() {
        ActionMessage message = new ActionMessage(actionId, ACTION_FAILURE);
        return new Slf4jLogMessageBuilder(delegate, message);
    }

    @Override
    public Slf4jLogMessageBuilder finish() {
        ActionMessage message = new ActionMessage(actionId, ACTION_FINISH);
        return new Slf4jLogMessageBuilder(delegate, message);
    }

    /**
     * Draws a random group id through the two-argument constructor of the task builder.
     */
    @Override
    public ActionLogMessageBuilderWithTask groupId() {
        return new Slf4JActionLogMessageBuilderWithTask(actionId, delegate);
    }

    /**
     * Uses the caller's group id as given.
     */
    @Override
    public ActionLogMessageBuilderWithTask groupId(UUID groupId) {
        return new Slf4JActionLogMessageBuilderWithTask(actionId, groupId, delegate);
    }

    /**
     * Makes a new set of three messages on each call, so each returned builder owns its own and
     * calls share no state.
     */
    @Override
    public Slf4JLogMessageBuilder run(Runnable task) {
        ActionMessage startMessage = new ActionMessage(actionId, ACTION_START);
        ActionMessage finishMessage = new ActionMessage(actionId, ACTION_FINISH);
        ActionMessage failureMessage = new ActionMessage(actionId, ACTION_FAILURE);

        return new Slf4JLogMessageBuilder(delegate, task, startMessage, finishMessage, failureMessage);
    }

    /**
     * Same as run(Runnable), but for a task that returns a value of type R.
     */
    @Override
    public <R> Slf4JLogMessageBuilderWithReturn<R> run(Supplier<R> task) {
        ActionMessage startMessage = new ActionMessage(actionId, ACTION_START);
        ActionMessage finishMessage = new ActionMessage(actionId, ACTION_FINISH);
        ActionMessage failureMessage = new ActionMessage(actionId, ACTION_FAILURE);

        return new Slf4JLogMessageBuilderWithReturn<>(delegate, task, startMessage, finishMessage, failureMessage);
    }

    /**
     * For tasks that may throw the checked type E; the same three phase messages are passed along.
     */
    @Override
    public <R, E extends Throwable> Slf4JLogMessageBuilderWithReturnAndThrows<R, E> runThrows(TaskWithException<R, E> task) {
        ActionMessage startMessage = new ActionMessage(actionId, ACTION_START);
        ActionMessage finishMessage = new ActionMessage(actionId, ACTION_FINISH);
        ActionMessage failureMessage = new ActionMessage(actionId, ACTION_FAILURE);

        return new Slf4JLogMessageBuilderWithReturnAndThrows<>(delegate, task, startMessage, finishMessage, failureMessage);
    }
}
