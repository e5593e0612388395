/*
 * Variant of the action builder that also gives every task builder a group id and an MdcAccessor.
 * The group id is fixed when this builder is made, either given or random, so every task started
 * through the same instance shares it. The task builders for Supplier and TaskWithException are
 * group-id-aware subtypes returned under their base types.
 */
package com.garnolor.lib.logging.semanticlogger.core.slf4j;

import com.garnolor.lib.logging.semanticlogger.core.api.ActionLogMessageBuilderWithTask;
import com.garnolor.lib.logging.semanticlogger.core.api.task.TaskWithException;
import com.garnolor.lib.logging.semanticlogger.core.common.message.ActionMessage;
import com.garnolor.lib.logging.semanticlogger.core.slf4j.task.Slf4JLogMessageBuilder;
import com.garnolor.lib.logging.semanticlogger.core.slf4j.task.Slf4JLogMessageBuilderWithReturn;
import com.garnolor.lib.logging.semanticlogger.core.slf4j.task.Slf4JLogMessageBuilderWithReturnAndGroupId;
import com.garnolor.lib.logging.semanticlogger.core.slf4j.task.Slf4JLogMessageBuilderWithReturnAndThrows;
import com.garnolor.lib.logging.semanticlogger.core.slf4j.task.Slf4JLogMessageBuilderWithReturnAndThrowsAndGroupId;

import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;

public class Slf4JActionLogMessageBuilderWithTask implements ActionLogMessageBuilderWithTask {

    private static final String ACTION_START = "START";
    private static final String ACTION_FINISH = "FINISH";
    private static final String ACTION_FAILURE = "FAILURE";

    private final String actionId;
    /**
     * Shared by all task builders made from this instance and never regenerated after
     * construction.
     */
    private final UUID groupId;
    private final Logger delegate;
    /**
     * One accessor per builder, bound to SLF4J's MDC and handed to each task builder it creates.
     */
    private final MdcAccessor mdcAccessor = MdcAccessor.create();

    public Slf4JActionLogMessageBuilderWithTask(String actionId, Logger delegate) {
        // UUID.randomUUID gives a fresh random id to each builder made without an explicit group
        // id.
        this(actionId, UUID.randomUUID(), delegate);
    }

    public Slf4JActionLogMessageBuilderWithTask(String actionId, UUID groupId, Logger delegate) {
        this.actionId = actionId;
        this.delegate = delegate;
        this.groupId = groupId;
    }

    @Override
    public Slf4JLogMessageBuilder run(Runnable task) {
        ActionMessage startMessage = new ActionMessage(actionId, ACTION_START);
        ActionMessage finishMessage = new ActionMessage(actionId, ACTION_FINISH);
        ActionMessage failureMessage = new ActionMessage(actionId, ACTION_FAILURE);

        // Unlike the plain action builder, the Runnable path keeps the same builder class and adds
        // the group id and accessor as extra arguments.
        return new Slf4JLogMessageBuilder(delegate, task, startMessage, finishMessage, failureMessage, groupId, mdcAccessor);
    }

    @Override
    public <R> Slf4JLogMessageBuilderWithReturn<R> run(Supplier<R> task) {
        ActionMessage startMessage = new ActionMessage(actionId, ACTION_START);
        ActionMessage finishMessage = new ActionMessage(actionId, ACTION_FINISH);
        ActionMessage failureMessage = new ActionMessage(actionId, ACTION_FAILURE);

        // Returned under the base type Slf4JLogMessageBuilderWithReturn, so callers see the same
        // API as without a group id.
        return new Slf4JLogMessageBuilderWithReturnAndGroupId<>(delegate,
                task,
                startMessage,
                finishMessage,
                failureMessage,
                groupId,
                mdcAccessor
        );
    }

    @Override
    public <R, E extends Throwable> Slf4JLogMessageBuilderWithReturnAndThrows<R, E> runThrows(TaskWithException<R, E> task) {
        ActionMessage startMessage = new ActionMessage(actionId, ACTION_START);
        ActionMessage finishMessage = new ActionMessage(actionId, ACTION_FINISH);
        ActionMessage failureMessage = new ActionMessage(actionId, ACTION_FAILURE);

        return new Slf4JLogMessageBuilderWithReturnAndThrowsAndGroupId<>(delegate,
                task, startMessage,
                finishMessage,
                failureMessage,
                groupId,
                mdcAccessor
        );
    }
}
