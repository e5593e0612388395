/*
 * Base for handlers that wrap one intercepted method call in a semantic log message. A caller
 * invokes proceed with a SpEL parser and an expression-error handler. It builds a SpEL context
 * over the instance and arguments, asks the subclass for a log builder, and merges the annotation
 * params with the arguments marked for logging in their requested order. It then passes everything
 * to the subclass proceed, which runs the original method through proceedOriginalMethod and can
 * use the helpers that debug-log shortened arguments and results.
 */
package com.garnolor.lib.logging.semanticlogger.annotation.aspect;

import static java.util.Comparator.comparingInt;

import com.garnolor.lib.logging.semanticlogger.annotation.Level;
import com.garnolor.lib.logging.semanticlogger.core.api.LogMessageBuilder;
import com.garnolor.lib.logging.semanticlogger.core.api.LogMessageParameterExtension;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import lombok.AccessLevel;
import lombok.Getter;

import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionException;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * T is the builder type every logger param writes into, so loggerParams and the subclass builder
 * must agree on it.
 */
abstract class AbstractAnnotatedMethodHandler<T extends LogMessageParameterExtension<?>>  {
    /**
     * Variable under which debugResult exposes the annotated instance, so a result expression
     * reads it as #that while the result itself is the root.
     */
    static final String THAT_VARIABLE_NAME = "that";
    /**
     * Appended to the id to form the result debug message id, e.g. id doSomething gives
     * doSomething_result.
     */
    static final String RESULT_PARAM_SUFFIX = "_result";
    /**
     * Cut-off for shortenString: longer text keeps its first 20 characters plus three dots, so 25
     * characters become 23.
     */
    static final int DEBUG_PARAM_MAX_LENGTH = 20;

    @Getter(AccessLevel.PACKAGE)
    private final OriginalMethod originalMethodCallback;
    @Getter(AccessLevel.PACKAGE)
    private final Object annotatedMethodInstance;
    @Getter(AccessLevel.PACKAGE)
    private final MethodSignature methodSignature;
    @Getter(AccessLevel.PACKAGE)
    private final String id;
    @Getter(AccessLevel.PACKAGE)
    private final SemanticLogger logger;
    @Getter(AccessLevel.PACKAGE)
    private final Level level;
    @Getter(AccessLevel.PACKAGE)
    final List<MethodParam> methodParams;
    @Getter(AccessLevel.PACKAGE)
    private final List<? extends LoggerParam<T>> loggerParams;

    AbstractAnnotatedMethodHandler(OriginalMethod originalMethodCallback, Object annotatedMethodInstance, MethodSignature methodSignature, String id, SemanticLogger logger, Level level, List<MethodParam> methodParams, List<? extends LoggerParam<T>> loggerParams) {
        this.originalMethodCallback = originalMethodCallback;
        this.annotatedMethodInstance = annotatedMethodInstance;
        this.methodSignature = methodSignature;
        this.logger = logger;
        this.level = level;
        this.methodParams = methodParams;
        this.loggerParams = loggerParams;

        // A null or empty id falls back to the method signature text, with every space turned into
        // an underscore.
        if (id != null && !id.isEmpty()) {
            this.id = id;
        } else {
            this.id = methodSignature.toString().replace(" ", "_");
        }
    }

    final Object proceed(SpelExpressionParser spelExpressionParser, BiConsumer<String, ExpressionException> expressionExceptionHandler) throws Throwable {
        EvaluationContext expressionEvaluationContext = createEvaluationContext();

        T logBuilder = createRunTaskBuilder(spelExpressionParser, expressionExceptionHandler);

        // A copy, so inserting method params never changes the list held in loggerParams.
        LinkedList<LoggerParam<T>> allLoggerParams = new LinkedList<>(getLoggerParams());
        // Sorting makes the repeated inserts below end in the requested order. With order 0 for
        // both, a higher index comes first: args 0 and 1 are inserted at index 0 as 1, then 0,
        // ending as 0, 1 ahead of the annotation params. Positive orders are inserted ascending,
        // each at its own index.
        getMethodParams().stream().sorted(this::compareMethodParams).filter(MethodParam::isLog).forEach(methodParam -> {
            LoggerMethodParam<T> loggerMethodParam = new LoggerMethodParam<>(methodParam.getLogParameterName(),
                                                                             methodParam.getLogExpression()
                                                                                 .orElse(null),
                                                                             methodParam.getMethodParameterValue());
            // Negative order goes to the front, an order below the current size is used as an
            // index, and anything larger is appended; on an empty list even order 0 is appended.
            if (methodParam.getLogParameterOrder() < 0) {
                allLoggerParams.addFirst(loggerMethodParam);
            } else if (methodParam.getLogParameterOrder() < allLoggerParams.size()) {
                allLoggerParams.add(methodParam.getLogParameterOrder(), loggerMethodParam);
            } else {
                allLoggerParams.addLast(loggerMethodParam);
            }
        });

        return proceed(logBuilder, spelExpressionParser, expressionEvaluationContext, expressionExceptionHandler,
                       allLoggerParams);
    }

    boolean addParamsToBuilder(T logBuilder, List<LoggerParam<T>> allLoggerParams,
                               SpelExpressionParser spelExpressionParser, EvaluationContext defaultEvaluationContext,
                               BiConsumer<String, ExpressionException> expressionExceptionHandler) {
        return addParamsToBuilder(logBuilder, allLoggerParams, spelExpressionParser, defaultEvaluationContext,
                                  expressionExceptionHandler, it -> true);
    }

    /**
     * A param that throws ExpressionException is reported under its name and skipped, so the other
     * params are still added. The method returns true only if at least one param was added.
     */
    boolean addParamsToBuilder(T logBuilder, List<LoggerParam<T>> allLoggerParams,
                               SpelExpressionParser spelExpressionParser, EvaluationContext defaultEvaluationContext,
                               BiConsumer<String, ExpressionException> expressionExceptionHandler,
                               Predicate<LoggerParam<T>> filter) {
        boolean added = false;
        for (LoggerParam<T> loggerParam : allLoggerParams) {
            if (filter.test(loggerParam)) {
                try {
                    loggerParam.addParamToBuilder(logBuilder, defaultEvaluationContext, spelExpressionParser);
                    added = true;
                } catch (ExpressionException e) {
                    expressionExceptionHandler.accept(loggerParam.getName(), e);
                }
            }
        }
        return added;
    }

    Object proceedOriginalMethod() throws Throwable {
        return originalMethodCallback.proceed();
    }

    abstract T createRunTaskBuilder(SpelExpressionParser spelExpressionParser,
                                    BiConsumer<String, ExpressionException> expressionExceptionHandler);

    abstract Object proceed(T logBuilder, SpelExpressionParser spelExpressionParser,
                            EvaluationContext evaluationContext, BiConsumer<String, ExpressionException> expressionExceptionHandler,
                            List<LoggerParam<T>> allLoggerParams) throws Throwable;

    /**
     * The root object is the annotated instance, so expressions reach its members directly; each
     * argument becomes a variable under its parameter name, and with duplicate names the later one
     * wins.
     */
    private EvaluationContext createEvaluationContext() {
        EvaluationContext context = new StandardEvaluationContext(getAnnotatedMethodInstance());
        getMethodParams().forEach(
            methodParam -> context.setVariable(methodParam.getMethodParameterName(),
                                               methodParam.getMethodParameterValue()));
        return context;
    }

    /**
     * Writes one DEBUG message, whose id is the id plus _params, with every argument flagged for
     * debug, each value shortened; if no argument is flagged, nothing is logged.
     */
    void debugAllParams() {
        LogMessageBuilder paramDebugLogger = logger.messageId(id + "_params");
        boolean debug = false;
        for (MethodParam methodParam : getMethodParams()) {
            if (methodParam.isDebug()) {
                paramDebugLogger.param(methodParam.getMethodParameterName(),
                                       shortenString(methodParam.getMethodParameterValue()));
                debug = true;
            }
        }
        if (debug) {
            paramDebugLogger.debug();
        }
    }

    /**
     * A null expression logs the shortened result as it is; otherwise the expression runs with the
     * result as root and the instance as #that. A parse or evaluation failure goes to the handler
     * under the result name, and no debug message is written.
     */
    void debugResult(SpelExpressionParser spelExpressionParser, BiConsumer<String, ExpressionException> expressionExceptionHandler,
                     Object result, String expression, String name) {
        try {
            String resultParamValue;
            if (expression == null) {
                resultParamValue = shortenString(result);
            } else {
                StandardEvaluationContext evaluationContext = new StandardEvaluationContext(result);
                evaluationContext.setVariable(THAT_VARIABLE_NAME, getAnnotatedMethodInstance());

                resultParamValue = shortenString(
                    spelExpressionParser.parseExpression(expression).getValue(evaluationContext));
            }

            getLogger().messageId(getId() + RESULT_PARAM_SUFFIX)
                .param(name, resultParamValue)
                .debug();
        } catch (ExpressionException e) {
            expressionExceptionHandler.accept(name, e);
        }
    }

    /**
     * String.valueOf turns null into the text null, so null values are logged instead of failing.
     */
    String shortenString(Object value) {
        String stringValue = String.valueOf(value);
        if (stringValue.length() > DEBUG_PARAM_MAX_LENGTH) {
            return stringValue.substring(0, DEBUG_PARAM_MAX_LENGTH) + "...";
        } else {
            return stringValue;
        }
    }

    /**
     * When both orders are zero or negative, the higher order and then the higher index come
     * first; otherwise the lower order comes first and, for equal orders, the higher index.
     */
    private int compareMethodParams(MethodParam o1, MethodParam o2) {
        Comparator<MethodParam> orderComparator = comparingInt(MethodParam::getLogParameterOrder);
        Comparator<MethodParam> indexComparator = comparingInt(MethodParam::getMethodParameterIndex);
        if (o1.getLogParameterOrder() <= 0 && o2.getLogParameterOrder() <= 0) {
            orderComparator = orderComparator.reversed();
            indexComparator = indexComparator.reversed();
        } else {
            indexComparator = indexComparator.reversed();
        }
        return orderComparator.thenComparing(indexComparator).compare(o1, o2);
    }

    /**
     * Runs the intercepted method; any Throwable it throws is passed on unchanged by
     * proceedOriginalMethod.
     */
    @FunctionalInterface
    interface OriginalMethod {
        Object proceed() throws Throwable;
    }
}
