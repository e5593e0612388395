/*
 * Writes one message or event log entry around an intercepted non-action method, either before or
 * after calling it. The handler receives its logger, level, argument list and logger params
 * ready-made, gets its builder from the supplied messageId or eventId function, and decides when
 * the params are evaluated relative to the original call. Params are grouped by their effective
 * level, so a single call can emit the builder at several levels.
 */
package com.garnolor.lib.logging.semanticlogger.annotation.aspect;

import com.garnolor.lib.logging.semanticlogger.annotation.Level;
import com.garnolor.lib.logging.semanticlogger.core.api.LogMessageBuilder;
import com.garnolor.lib.logging.semanticlogger.core.api.LogMessageParameterExtension;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionException;
import org.springframework.expression.spel.standard.SpelExpressionParser;

/**
 * Instances are built per invocation by SemanticMessageAspectHandler.proceedSimple.
 */
class SimpleAnnotatedMethodHandler extends AbstractAnnotatedMethodHandler<LogMessageBuilder> {

    private final BiFunction<SemanticLogger, String, LogMessageBuilder> createBuilder;
    private final boolean isBefore;
    private final ResultLog debugResult;

    SimpleAnnotatedMethodHandler(BiFunction<SemanticLogger, String, LogMessageBuilder> createBuilder,
                                 boolean isBefore,
                                 OriginalMethod originalMethodCallback,
                                 Object annotatedMethodInstance,
                                 MethodSignature methodSignature,
                                 String id,
                                 SemanticLogger logger,
                                 Level level,
                                 List<MethodParam> methodParams,
                                 List<? extends LoggerParam<LogMessageBuilder>> logParams, ResultLog debugResult) {
        // An empty or null id is replaced by a generated one. For example, a signature string
        // "String Foo.bar(int)" in after mode gives "after_String_Foo.bar(int)".
        super(originalMethodCallback, annotatedMethodInstance, methodSignature, id != null && !id.isEmpty() ? id :
                (isBefore ? "before_" : "after_") + methodSignature.toString().replace(" ", "_"), logger, level, methodParams, logParams);
        this.createBuilder = createBuilder;
        this.isBefore = isBefore;
        this.debugResult = debugResult;
    }

    @Override
    LogMessageBuilder createRunTaskBuilder(SpelExpressionParser spelExpressionParser,
                                           BiConsumer<String, ExpressionException> expressionExceptionHandler) {
        // The builder depends only on the logger and id; the SpEL parser and exception handler
        // play no part here.
        return createBuilder.apply(getLogger(), getId());
    }

    @Override
    Object proceed(LogMessageBuilder logBuilder,
                   SpelExpressionParser spelExpressionParser,
                   EvaluationContext defaultEvaluationContext,
                   BiConsumer<String, ExpressionException> expressionExceptionHandler,
                   List<LoggerParam<LogMessageBuilder>> allLoggerParams) throws Throwable {
        Object result;
        // Before mode logs first and filters out result params, since no result exists yet. If the
        // original method then throws, the log entry has already been written.
        if (isBefore) {
            proceedLog(logBuilder, spelExpressionParser, defaultEvaluationContext, expressionExceptionHandler, allLoggerParams, p -> !(p instanceof LoggerSimpleResultParam));
            debugAllParams();
            result = proceedOriginalMethod();
        } else {
            // After mode logs only when the original call returns. An exception from the method
            // skips both the log entry and the result debugging below.
            debugAllParams();
            result = proceedOriginalMethod();
            // Setting the result variable before evaluation lets param expressions refer to it as
            // #result.
            defaultEvaluationContext.setVariable("result", result);
            proceedLog(logBuilder, spelExpressionParser, defaultEvaluationContext, expressionExceptionHandler, allLoggerParams, p -> true);
        }
        // Result debugging runs in both modes, after the original method has returned.
        if (debugResult != null) {
            debugResult(spelExpressionParser, expressionExceptionHandler, result, debugResult.getExpression().orElse(null), debugResult.getParameterName());
        }
        return result;
    }

    private void proceedLog(LogMessageBuilder logBuilder,
                            SpelExpressionParser spelExpressionParser,
                            EvaluationContext defaultEvaluationContext,
                            BiConsumer<String, ExpressionException> expressionExceptionHandler,
                            List<LoggerParam<LogMessageBuilder>> allLoggerParams,
                            Predicate<LoggerParam<LogMessageBuilder>> filter) {
        // For each level from Level.getLowerThan, only the params whose effective level (resolved
        // against the message level) equals that level are added to the shared builder.
        for (Level level : Level.getLowerThan(getLevel())) {
            boolean added = addParamsToBuilder(logBuilder, allLoggerParams, spelExpressionParser, defaultEvaluationContext, expressionExceptionHandler, filter.and(p -> p.getLevel(getLevel()) == level));
            // The builder is emitted at a level when params were added for it, and always at the
            // message level itself. For example, with message level INFO and one TRACE param,
            // TRACE is emitted if getLowerThan returns it, and INFO is emitted as well.
            if (added || level == getLevel()) {
                switch (level) {
                    case TRACE:
                        logBuilder.trace();
                        break;
                    case DEBUG:
                        logBuilder.debug();
                        break;
                    case WARN:
                        logBuilder.warn();
                        break;
                    case ERROR:
                        logBuilder.error();
                        break;
                    // Every level without its own case, INFO included, is written with info().
                    default:
                        logBuilder.info();
                        break;
                }
            }
        }
    }
}
