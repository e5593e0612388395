/*
 * Builds the value-returning builder on a group-id-aware throwing delegate, so each run adds
 * `groupId` to the MDC before logging and removes it afterwards.
 */
package com.garnolor.lib.logging.semanticlogger.core.slf4j.task;

import com.garnolor.lib.logging.semanticlogger.core.common.message.LogMessage;
import com.garnolor.lib.logging.semanticlogger.core.slf4j.MdcAccessor;

import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;

public class Slf4JLogMessageBuilderWithReturnAndGroupId<R> extends Slf4JLogMessageBuilderWithReturn<R> {

    public Slf4JLogMessageBuilderWithReturnAndGroupId(Logger logger, Supplier<R> task, LogMessage startMessage, LogMessage finishMessage, LogMessage failureMessage, UUID groupId, MdcAccessor mdcAccessor) {
        // Passes through the package-private parent constructor; `task::get` adapts the supplier
        // to `TaskWithException`.
        super(new Slf4JLogMessageBuilderWithReturnAndThrowsAndGroupId<>(logger, task::get, startMessage, finishMessage,
                failureMessage, groupId, mdcAccessor));
    }
}
