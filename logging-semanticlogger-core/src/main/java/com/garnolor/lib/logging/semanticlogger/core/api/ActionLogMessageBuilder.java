/*
 * Contract for action logging: mark start, failure or finish, or pin a group id before running
 * tasks.
 */
package com.garnolor.lib.logging.semanticlogger.core.api;

import java.util.UUID;

public interface ActionLogMessageBuilder extends ActionLogMessageBuilderWithTask {
    LogMessageBuilder start();

    LogMessageBuilder failure();

    LogMessageBuilder finish();

    ActionLogMessageBuilderWithTask groupId();

    ActionLogMessageBuilderWithTask groupId(UUID groupId);
}
