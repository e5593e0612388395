package com.garnolor.lib.logging.semanticlogger.core.api;

/**
 * Only actionId returns a builder that can run tasks and log start, finish and failure around
 * them. eventId and messageId give plain builders for one log line. The returned action builder
 * can be kept and reused across several steps of the same action, as the example shows.
 */
public interface SemanticLogger {
    /**
     * Creates logger for predefined {@code actionId}
     * <pre>{@code
     * SemanticLogger LOGGER = SemanticLoggerFactory.getLogger(getClass());
     * LOGGER.actionId("some-unique-id")
     *      .run(<someFancyTask>)
     *      .info();
     * }</pre>
     * <pre>{@code
     * SemanticLogger LOGGER = SemanticLoggerFactory.getLogger(getClass());
     * ActionLogMessageBuilder actionLogger = LOGGER.actionId("some-unique-id");
     * actionLogger.start().param("keyyy", "valueee").info();
     *
     * for (...) {
     *      for (...) {
     *          for (...) {
     *              ActionLogMessageBuilderWithTask actionLoggerWithGroupId = actionLogger.groupId();
     *              actionLoggerWithGroupId
     *                      .run(<someFancyTask>)
     *                      .param("key", value)
     *                      .debug();
     *          }
     *      }
     * }
     *
     * actionLogger.finish().info();
     *
     * }</pre>
     *
     * @param actionId action id
     * @return action logger
     */
    ActionLogMessageBuilder actionId(String actionId);

    /**
     * Creates logger for predefined {@code eventId}
     * <pre>{@code
     * SemanticLoggerFactory.getLogger(getClass())
     *      .eventId("some-unique-id")
     *      .warn()
     * }</pre>
     *
     * @param eventId event id
     * @return log message builder
     */
    LogMessageBuilder eventId(String eventId);

    /**
     * Creates logger for predefined {@code messageId}
     *
     * @param messageId msg id
     * @return log message builder
     */
    LogMessageBuilder messageId(String messageId);
}
