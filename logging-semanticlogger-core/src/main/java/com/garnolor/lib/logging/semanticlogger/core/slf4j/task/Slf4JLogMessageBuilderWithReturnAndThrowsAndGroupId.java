/*
 * Wraps the base run so the group id is in the MDC while the start, finish and failure messages
 * are logged and the task runs, then removes it. The id is added before the base `log` and removed
 * in a finally, so both happen whether the task returns or throws.
 */
package com.garnolor.lib.logging.semanticlogger.core.slf4j.task;

import com.garnolor.lib.logging.semanticlogger.core.api.task.TaskWithException;
import com.garnolor.lib.logging.semanticlogger.core.common.message.LogMessage;
import com.garnolor.lib.logging.semanticlogger.core.slf4j.MdcAccessor;
import com.garnolor.lib.logging.semanticlogger.core.slf4j.Slf4jMessage;

import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.slf4j.Logger;

public class Slf4JLogMessageBuilderWithReturnAndThrowsAndGroupId<R, E extends Throwable> extends
                                                                                           Slf4JLogMessageBuilderWithReturnAndThrows<R, E> {

    private final UUID groupId;
    private final MdcAccessor mdcAccessor;

    public Slf4JLogMessageBuilderWithReturnAndThrowsAndGroupId(Logger logger,
                                                               TaskWithException<R, E> task,
                                                               LogMessage startMessage,
                                                               LogMessage finishMessage,
                                                               LogMessage failureMessage,
                                                               UUID groupId,
                                                               MdcAccessor mdcAccessor) {
        super(logger, task, startMessage, finishMessage, failureMessage);
        this.groupId = groupId;
        this.mdcAccessor = mdcAccessor;
    }

    @Override
    protected R log(BiConsumer<Logger, Supplier<Slf4jMessage>> startMessageConsumer,
                  BiConsumer<Logger, Supplier<Slf4jMessage>> finishMessageConsumer) throws E {
        // `groupId` must be non-null; otherwise `toString` throws before anything is logged or
        // run.
        mdcAccessor.addGroupIdToMDC(groupId.toString());
        try {
            return super.log(startMessageConsumer, finishMessageConsumer);
        } finally {
            // The finally pairs every add with exactly one removal, including when the task or
            // logging throws.
            mdcAccessor.removeLastGroupIdFromMDC();
        }
    }
}
