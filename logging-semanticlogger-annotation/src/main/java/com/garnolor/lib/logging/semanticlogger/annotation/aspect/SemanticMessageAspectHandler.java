/*
 * Turns the logging annotations found on an intercepted method into handler objects and runs the
 * method through them. Each entry point first builds one MethodParam per argument, with log and
 * debug flags taken from the annotation switches and from per-parameter annotations. It then
 * converts the annotation's declared params into LoggerParam objects, adds result logging only for
 * non-void methods, and hands everything to an ActionAnnotatedMethodHandler or a
 * SimpleAnnotatedMethodHandler. The private proceed collects SpEL evaluation failures by parameter
 * name during the call and logs each one as a warning afterwards, whether the method returned or
 * threw.
 */
package com.garnolor.lib.logging.semanticlogger.annotation.aspect;

import com.garnolor.lib.logging.semanticlogger.annotation.Action;
import com.garnolor.lib.logging.semanticlogger.annotation.DebugResult;
import com.garnolor.lib.logging.semanticlogger.annotation.EventAfter;
import com.garnolor.lib.logging.semanticlogger.annotation.EventBefore;
import com.garnolor.lib.logging.semanticlogger.annotation.ExcludeFromDebug;
import com.garnolor.lib.logging.semanticlogger.annotation.ExcludeFromLog;
import com.garnolor.lib.logging.semanticlogger.annotation.Level;
import com.garnolor.lib.logging.semanticlogger.annotation.Log;
import com.garnolor.lib.logging.semanticlogger.annotation.LogResult;
import com.garnolor.lib.logging.semanticlogger.annotation.MessageAfter;
import com.garnolor.lib.logging.semanticlogger.annotation.MessageBefore;
import com.garnolor.lib.logging.semanticlogger.annotation.ParamLevel;
import com.garnolor.lib.logging.semanticlogger.annotation.WithLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.LogMessageBuilder;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.garnolor.lib.logging.semanticlogger.core.api.task.LogMessageBuilderWithReturnAndThrows;

import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.Getter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.expression.ExpressionException;
import org.springframework.expression.spel.standard.SpelExpressionParser;

/**
 * Holds a single SpEL parser and AnnotationHelper, and every call reuses both.
 */
class SemanticMessageAspectHandler {

    /**
     * Default logger parameter names: an unnamed non-result param at index i becomes "param" + i,
     * for example "param2", and an unnamed result param becomes "result".
     */
    private static final String LOGGER_PARAM_PREFIX = "param";
    private static final String LOGGER_RESULT_PARAM_PREFIX = "result";

    private final SpelExpressionParser spelExpressionParser = new SpelExpressionParser();
    private final AnnotationHelper annotationHelper = new AnnotationHelper();

    /**
     * Unlike the simple variants, every Action param is routed through createActionLogParams, so
     * exception-only params (ifException or ifExceptionClass) are possible here.
     */
    Object proceedAction(ProceedingJoinPoint joinPoint, Action semanticActionAnnotation) throws Throwable {
        var methodParameters = processMethodParameters(joinPoint, semanticActionAnnotation.debugAllParams(), semanticActionAnnotation.logAllParams());
        var loggerParams = new ArrayList<LoggerParam<LogMessageBuilderWithReturnAndThrows<Object, Throwable>>>();
        for (int i = 0; i < semanticActionAnnotation.params().length; i++) {
            var paramAnnotation = semanticActionAnnotation.params()[i];
            String paramName;
            if (paramAnnotation.name().isEmpty()) {
                // The ternary binds looser than +, so this picks "result" or "param" + i. The
                // index counts all params, including result params, so unnamed names can skip
                // numbers.
                paramName = paramAnnotation.result() ? LOGGER_RESULT_PARAM_PREFIX : LOGGER_PARAM_PREFIX + i;
            } else {
                paramName = paramAnnotation.name();
            }
            // Takes the first argument whose reflected name equals methodParameter, or null when
            // none matches. Reflected names are arg0, arg1 and so on unless the code was compiled
            // with -parameters.
            Object value = methodParameters.stream()
                    .filter(methodParam -> methodParam.getMethodParameterName().equals(paramAnnotation.methodParameter()))
                    .map(MethodParam::getMethodParameterValue)
                    .findFirst()
                    .orElse(null);

            createActionLogParams(new ParamAnnotation(paramAnnotation), paramName, loggerParams::add, value);
        }
        var logResultAnnotation = semanticActionAnnotation.logResult();
        ResultLog debugResult;
        // Only a primitive void return skips result handling, so both debugResult and logResult
        // are ignored for such methods. A boxed Void return still counts as non-void.
        if (isVoid(joinPoint)) {
            debugResult = null;
        } else {
            debugResult = createDebugResult(semanticActionAnnotation.debugResult());
            if (logResultAnnotation.value()) {
                var loggerParam = new LoggerActionResultParam<LogMessageBuilderWithReturnAndThrows<Object, Throwable>>(logResultAnnotation.name(),
                        logResultAnnotation.expression());
                loggerParams.add(loggerParam);
            }
        }
        return proceed(new ActionAnnotatedMethodHandler(joinPoint::proceed,
                joinPoint.getThis(),
                (MethodSignature) joinPoint.getSignature(),
                semanticActionAnnotation.actionId(),
                createLogger(joinPoint),
                semanticActionAnnotation.level(),
                methodParameters,
                loggerParams,
                debugResult,
                semanticActionAnnotation.addGroupId(),
                semanticActionAnnotation.muteException(),
                semanticActionAnnotation.duration()
        ));
    }

    /**
     * Before variants pass null for LogResult, and their ParamAnnotation never marks a param as
     * result, because no return value exists yet when they log.
     */
    Object proceedMessageBefore(ProceedingJoinPoint joinPoint, MessageBefore logAnnotation) throws Throwable {
        return proceedSimple(SemanticLogger::messageId,
                true,
                joinPoint,
                logAnnotation.messageId(),
                Stream.of(logAnnotation.params()).map(ParamAnnotation::new).toArray(ParamAnnotation[]::new),
                logAnnotation.debugAllParams(),
                logAnnotation.logAllParams(),
                logAnnotation.level(),
                null,
                logAnnotation.debugResult());
    }

    Object proceedMessageAfter(ProceedingJoinPoint joinPoint, MessageAfter logAnnotation) throws Throwable {
        return proceedSimple(SemanticLogger::messageId,
                false,
                joinPoint,
                logAnnotation.messageId(),
                Stream.of(logAnnotation.params()).map(ParamAnnotation::new).toArray(ParamAnnotation[]::new),
                logAnnotation.debugAllParams(),
                logAnnotation.logAllParams(),
                logAnnotation.level(),
                logAnnotation.logResult(),
                logAnnotation.debugResult());
    }

    Object proceedEventBefore(ProceedingJoinPoint joinPoint, EventBefore logAnnotation) throws Throwable {
        return proceedSimple(SemanticLogger::eventId,
                true,
                joinPoint,
                logAnnotation.eventId(),
                Stream.of(logAnnotation.params()).map(ParamAnnotation::new).toArray(ParamAnnotation[]::new),
                logAnnotation.debugAllParams(),
                logAnnotation.logAllParams(),
                logAnnotation.level(),
                null,
                logAnnotation.debugResult());
    }

    Object proceedEventAfter(ProceedingJoinPoint joinPoint, EventAfter logAnnotation) throws Throwable {
        return proceedSimple(SemanticLogger::eventId,
                false,
                joinPoint,
                logAnnotation.eventId(),
                Stream.of(logAnnotation.params()).map(ParamAnnotation::new).toArray(ParamAnnotation[]::new),
                logAnnotation.debugAllParams(),
                logAnnotation.logAllParams(),
                logAnnotation.level(), logAnnotation.logResult(),
                logAnnotation.debugResult());
    }

    /**
     * Shared path for message and event annotations. createBuilder chooses between messageId and
     * eventId, and isBefore decides whether the log is written before or after the original call.
     */
    Object proceedSimple(BiFunction<SemanticLogger, String, LogMessageBuilder> createBuilder,
                         boolean isBefore, ProceedingJoinPoint joinPoint,
                         String id,
                         ParamAnnotation[] params,
                         boolean debugAllParams,
                         boolean logAllParams,
                         Level level,
                         LogResult logResult,
                         DebugResult debugResult
    ) throws Throwable {
        var methodParameters = processMethodParameters(joinPoint, debugAllParams, logAllParams);
        var logParams = new ArrayList<LoggerParam<LogMessageBuilder>>();
        // Each param becomes exactly one of three kinds, tested in this order: a result param, a
        // param bound to a method argument, or a constant value with an optional expression.
        for (int i = 0; i < params.length; i++) {
            var paramAnnotation = params[i];
            if (paramAnnotation.isResult()) {
                // Result params keep their own counter-free name "result", so two unnamed result
                // params would share that name.
                String paramName = paramAnnotation.getName().isEmpty() ? LOGGER_RESULT_PARAM_PREFIX : paramAnnotation.getName();
                logParams.add(new LoggerSimpleResultParam(paramName, trimToNull(paramAnnotation.getExpression()), paramAnnotation.getLevel()));
            } else if (paramAnnotation.getMethodParameterName() != null && !paramAnnotation.getMethodParameterName().isEmpty()) {
                String paramName = paramAnnotation.getName().isEmpty() ? LOGGER_PARAM_PREFIX + i : paramAnnotation.getName();
                // Same first-match lookup as in proceedAction, and it yields null when no argument
                // has that reflected name.
                Object methodParamValue = methodParameters.stream()
                        .filter(methodParam -> methodParam.getMethodParameterName().equals(paramAnnotation.getMethodParameterName()))
                        .map(MethodParam::getMethodParameterValue).findFirst().orElse(null);
                logParams.add(new LoggerMethodParam(paramName, trimToNull(paramAnnotation.getExpression()), methodParamValue, paramAnnotation.getLevel()));
            } else {
                String paramName = paramAnnotation.getName().isEmpty() ? LOGGER_PARAM_PREFIX + i : paramAnnotation.getName();
                logParams.add(new LoggerSimpleParam(paramName, trimToNull(paramAnnotation.getExpression()),
                        trimToNull(paramAnnotation.getValue()), paramAnnotation.getLevel()));
            }
        }
        ResultLog resultLog;
        if (isVoid(joinPoint)) {
            resultLog = null;
        } else {
            resultLog = createDebugResult(debugResult);
            // The logResult entry is added after all declared params, so it is the last
            // LoggerSimpleResultParam in the list.
            if (logResult != null && logResult.value()) {
                logParams.add(new LoggerSimpleResultParam(logResult.name(), trimToNull(logResult.expression())));
            }
        }

        return proceed(new SimpleAnnotatedMethodHandler(createBuilder,
                isBefore,
                joinPoint::proceed,
                joinPoint.getThis(),
                (MethodSignature) joinPoint.getSignature(),
                id,
                createLogger(joinPoint),
                level,
                methodParameters,
                logParams,
                resultLog));
    }

    /**
     * Returns null both when the annotation is absent and when its value switch is false, and
     * handlers treat null as no result debugging.
     */
    private ResultLog createDebugResult(DebugResult debugResult) {
        return debugResult != null && debugResult.value() ? new ResultLog(debugResult.paramName(), debugResult.expression()) : null;
    }

    private boolean isVoid(JoinPoint joinPoint) {
        return ((MethodSignature) joinPoint.getSignature()).getReturnType() == void.class;
    }

    /**
     * Must be called only with ParamAnnotation built from Action.Param. The other constructors
     * leave ifExceptionClass null, and the length checks below would then throw
     * NullPointerException.
     */
    private void createActionLogParams(ParamAnnotation paramAnnotation,
                                       String paramName,
                                       Consumer<LoggerParam<LogMessageBuilderWithReturnAndThrows<Object, Throwable>>> consumer,
                                       Object methodParamValue) {
        var expression = trimToNull(paramAnnotation.getExpression());
        var value = trimToNull(paramAnnotation.getValue());
        if (paramAnnotation.isResult()) {
            consumer.accept(new LoggerActionResultParam<>(paramName, expression));
        } else if (paramAnnotation.isIfException() || paramAnnotation.getIfExceptionClass().length > 0) {
            // With only the flag set, one param is added with a null class. Otherwise one param is
            // added per listed class under the same name, so for example two classes give two
            // entries named "error".
            if (paramAnnotation.getIfExceptionClass().length == 0) {
                consumer.accept(new LoggerExceptionParam<>(paramName, expression, null, value));
            } else {
                for (Class<? extends Throwable> exceptionClass : paramAnnotation.getIfExceptionClass()) {
                    consumer.accept(new LoggerExceptionParam<>(paramName, expression, exceptionClass, value));
                }
            }
        } else {
            // A method-parameter binding wins over a constant value. Here the expression is
            // trimmed again instead of reusing the local, which gives the same result.
            if (paramAnnotation.getMethodParameterName() != null && !paramAnnotation.getMethodParameterName().isEmpty()) {
                consumer.accept(new LoggerMethodParam<>(paramName, trimToNull(paramAnnotation.getExpression()), methodParamValue));
            } else {
                consumer.accept(new LoggerSimpleParam<>(paramName, expression, value));
            }
        }
    }

    private Object proceed(AbstractAnnotatedMethodHandler<?> method) throws Throwable {
        // Keyed by parameter name, so when several params sharing a name fail, only the last
        // exception is reported.
        Map<String, ExpressionException> paramEvalExceptions = new HashMap<>();
        try {
            return method.proceed(spelExpressionParser, paramEvalExceptions::put);
        } finally {
            // Running in finally means evaluation warnings are still emitted when the original
            // method throws, using the handler's own logger.
            if (!paramEvalExceptions.isEmpty()) {
                paramEvalExceptions.forEach((name, ex) -> {
                            method.getLogger().messageId("semantic_annotation_param_exception")
                                    .param("parameter_name", name)
                                    .param("message", ex.getMessage())
                                    .warn();
                        }

                );
            }
        }
    }

    /**
     * Builds a list in argument order, with one entry per declared parameter, so the index stays
     * aligned with joinPoint.getArgs().
     */
    private List<MethodParam> processMethodParameters(ProceedingJoinPoint joinPoint, boolean debugAllParameters, boolean logAllParameters) {
        return IntStream.range(0, ((MethodSignature) joinPoint.getSignature()).getMethod().getParameterCount()).mapToObj(
                i -> {
                    Parameter parameter = ((MethodSignature) joinPoint.getSignature()).getMethod().getParameters()[i];
                    var parameterLogAnnotation = annotationHelper.getAnnotation(parameter, Log.class);
                    Object value = joinPoint.getArgs()[i];
                    boolean excludeParameterFromLog = annotationHelper.getAnnotation(parameter, ExcludeFromLog.class).isPresent();
                    boolean excludeParameterFromDebug = annotationHelper.getAnnotation(parameter, ExcludeFromDebug.class).isPresent();
                    // Logging requires @Log on the parameter or the logAll switch, and
                    // @ExcludeFromLog vetoes both. For example, logAll with @ExcludeFromLog gives
                    // false.
                    boolean logParameter = (parameterLogAnnotation.isPresent() || logAllParameters) && !excludeParameterFromLog;
                    // @Log has no effect on debugging, which depends only on the debugAll switch
                    // minus @ExcludeFromDebug.
                    boolean debugParameter = debugAllParameters && !excludeParameterFromDebug;
                    int order = 0;
                    String logParameterName = null;
                    String logExpression = null;
                    // Without @Log, the order is 0 and the name and expression stay null, so any
                    // later code sorting by order sees these parameters as 0.
                    if (parameterLogAnnotation.isPresent()) {
                        order = parameterLogAnnotation.get().order();
                        logParameterName = trimToNull(parameterLogAnnotation.get().name());
                        logExpression = trimToNull(parameterLogAnnotation.get().expression());
                    }
                    return new MethodParam(parameter.getName(), i, value, debugParameter, logParameter, order, logParameterName, logExpression);
                }
        ).collect(Collectors.toList());
    }

    /**
     * Only the empty string becomes null. Whitespace is not trimmed, so " " is passed through
     * unchanged.
     */
    private String trimToNull(String name) {
        return name.isEmpty() ? null : name;
    }

    private SemanticLogger createLogger(JoinPoint joinPoint) {
        Optional<WithLogger> loggerAnnotation = annotationHelper.getMethodAnnotation(joinPoint, WithLogger.class);
        Class<?> defaultClass = joinPoint.getSignature().getDeclaringType();
        // A loggerClass equal to Action.class is treated as unset, so it falls through to the name
        // check.
        if (loggerAnnotation.isPresent() && loggerAnnotation.get().loggerClass() != Action.class) {
            return SemanticLoggerFactory.getLogger(loggerAnnotation.get().loggerClass());
        }
        if (loggerAnnotation.isPresent() && !loggerAnnotation.get().loggerName().isEmpty()) {
            return SemanticLoggerFactory.getLogger(loggerAnnotation.get().loggerName());
        }
        return SemanticLoggerFactory.getLogger(defaultClass);
    }

    /**
     * Normalises the five nested Param annotation types into one shape, so the loops above can
     * treat them the same way.
     */
    @Getter
    private static class ParamAnnotation {

        private final String name;
        private final String expression;
        private final String value;
        private final boolean result;
        private final boolean ifException;
        private final Class<? extends Throwable>[] ifExceptionClass;
        private final ParamLevel level;
        private final String methodParameterName;

        /**
         * Action params carry no level of their own and are fixed to SAME_AS_MESSAGE. They are the
         * only ones that carry exception settings.
         */
        private ParamAnnotation(Action.Param param) {
            this(param.name(), param.expression(), param.value(), param.result(), param.ifException(), param.ifExceptionClass(), ParamLevel.SAME_AS_MESSAGE, param.methodParameter());
        }

        private ParamAnnotation(MessageBefore.Param param) {
            // Before params can never be result params, and their exception class array is null,
            // not empty.
            this(param.name(), param.expression(), param.value(), false, false, null, param.level(), param.methodParameter());
        }

        private ParamAnnotation(MessageAfter.Param param) {
            this(param.name(), param.expression(), param.value(), param.result(), false, null, param.level(), param.methodParameter());
        }

        private ParamAnnotation(EventBefore.Param param) {
            this(param.name(), param.expression(), param.value(), false, false, null, param.level(), param.methodParameter());
        }

        private ParamAnnotation(EventAfter.Param param) {
            this(param.name(), param.expression(), param.value(), param.result(),  false, null, param.level(), param.methodParameter());
        }

        private ParamAnnotation(
                String name, String expression, String value, boolean result,
                boolean ifException, Class<? extends Throwable>[] ifExceptionClass,
                ParamLevel level, String methodParameterName) {
            this.name = name;
            this.expression = expression;
            this.value = value;
            this.result = result;
            this.ifException = ifException;
            this.ifExceptionClass = ifExceptionClass;
            this.level = level;
            this.methodParameterName = methodParameterName;
        }
    }
}
