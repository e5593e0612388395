/*
 * Logs an intercepted method as an action message whose task runs the original method. The builder
 * gets the id and, if requested, a group id. Its task first debug-logs the flagged arguments, then
 * calls the original method and, if configured, debug-logs the result. The mute-exception and
 * duration options are applied to the builder. proceed adds all params and then triggers the
 * message at the configured level, returning whatever that call returns.
 */
package com.garnolor.lib.logging.semanticlogger.annotation.aspect;

import com.garnolor.lib.logging.semanticlogger.annotation.Level;
import com.garnolor.lib.logging.semanticlogger.core.api.ActionLogMessageBuilderWithTask;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.task.LogMessageBuilderWithReturnAndThrows;

import java.util.List;
import java.util.function.BiConsumer;

import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionException;
import org.springframework.expression.spel.standard.SpelExpressionParser;

class ActionAnnotatedMethodHandler extends AbstractAnnotatedMethodHandler<LogMessageBuilderWithReturnAndThrows<Object, Throwable>> {
    /**
     * When null, no result debug message is written; otherwise it supplies the result expression
     * and parameter name.
     */
    private final ResultLog debugResult;
    private final boolean addGroupId;
    private final boolean muteException;
    private final boolean addDuration;

    ActionAnnotatedMethodHandler(OriginalMethod originalMethodCallback, Object annotatedMethodInstance,
                                 MethodSignature methodSignature, String id, SemanticLogger logger, Level level,
                                 List<MethodParam> methodParams,
                                 List<LoggerParam<LogMessageBuilderWithReturnAndThrows<Object, Throwable>>> loggerParams,
                                 ResultLog debugResult, boolean addGroupId, boolean muteException, boolean addDuration) {
        super(originalMethodCallback, annotatedMethodInstance, methodSignature, id, logger, level, methodParams,
              loggerParams);
        this.debugResult = debugResult;
        this.addGroupId = addGroupId;
        this.muteException = muteException;
        this.addDuration = addDuration;
    }

    @Override
    LogMessageBuilderWithReturnAndThrows<Object, Throwable> createRunTaskBuilder(SpelExpressionParser spelExpressionParser,
                                                                                 BiConsumer<String, ExpressionException> expressionExceptionHandler) {
        ActionLogMessageBuilderWithTask actionBuilder;
        if (addGroupId) {
            actionBuilder = getLogger().actionId(getId()).groupId();
        } else {
            actionBuilder = getLogger().actionId(getId());
        }

        // The lambda body runs only when the builder invokes the task, so argument and result
        // debugging happen around that call, not while the builder is being created.
        LogMessageBuilderWithReturnAndThrows<Object, Throwable> runTaskBuilder = actionBuilder.runThrows(() -> {
            debugAllParams();

            Object result = proceedOriginalMethod();
            if (debugResult != null) {
                debugResult(spelExpressionParser, expressionExceptionHandler, result,
                            debugResult.getExpression().orElse(null), debugResult.getParameterName());
            }
            return result;
        });
        if (muteException) {
            // Each option returns a builder, and that return value replaces the current one, so
            // the options stack.
            runTaskBuilder = runTaskBuilder.muteException();
        }
        if (addDuration) {
            runTaskBuilder = runTaskBuilder.duration();
        }
        return runTaskBuilder;
    }

    @Override
    Object proceed(LogMessageBuilderWithReturnAndThrows<Object, Throwable> logBuilder,
                   SpelExpressionParser spelExpressionParser, EvaluationContext evaluationContext,
                   BiConsumer<String, ExpressionException> expressionExceptionHandler,
                   List<LoggerParam<LogMessageBuilderWithReturnAndThrows<Object, Throwable>>> allLoggerParams) throws Throwable {

        // The boolean from addParamsToBuilder is ignored, so the message is still emitted when no
        // param could be added.
        addParamsToBuilder(logBuilder, allLoggerParams, spelExpressionParser, evaluationContext,
                           expressionExceptionHandler);

        // The level picks the builder method; INFO and any unlisted value fall through to info,
        // and a null level makes the switch throw NullPointerException.
        switch (getLevel()) {
            case TRACE:
                return logBuilder.trace();
            case DEBUG:
                return logBuilder.debug();
            case WARN:
                return logBuilder.warn();
            case ERROR:
                return logBuilder.error();
            case INFO:
            default:
                return logBuilder.info();
        }
    }
}
