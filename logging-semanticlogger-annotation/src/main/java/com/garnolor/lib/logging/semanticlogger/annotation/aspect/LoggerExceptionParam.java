/*
 * Registers a parameter that is logged only for exceptions of a given class, choosing among three
 * sources for its value. A fixed value string is used as is. Otherwise the exception's message is
 * taken when no expression is set, or else the expression is evaluated with the thrown exception
 * as root and the default context's root object as #that. The builder receives the class, the name
 * and either the string or a function applied to the caught exception.
 */
package com.garnolor.lib.logging.semanticlogger.annotation.aspect;

import com.garnolor.lib.logging.semanticlogger.core.api.task.LogMessageBuilderWithReturnAndThrows;
import com.garnolor.lib.logging.semanticlogger.core.api.task.LogMessageParameterIfExceptionExtension;

import java.util.Optional;
import java.util.function.Function;

import org.springframework.expression.EvaluationContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

class LoggerExceptionParam<T extends LogMessageParameterIfExceptionExtension<LogMessageBuilderWithReturnAndThrows<Object, Throwable>, Throwable>> extends LoggerParam<T> {

  private static final String EXCEPTION_VARIABLE_NAME = "_ex";

  private final Class<? extends Throwable> exceptionClass;
  private final String value;

  LoggerExceptionParam(String name, String expression, Class<? extends Throwable> exceptionClass, String value) {
    super(name, expression);
    this.exceptionClass = exceptionClass;
    this.value = value;
  }

  private Optional<String> getValue() {
    return Optional.ofNullable(value);
  }

  @Override
  void addParamToBuilder(T paramAndResultBuilderTappable, EvaluationContext defaultExpressionEvaluationContext, SpelExpressionParser spelExpressionParser) {
    // A null class widens the match to Throwable; the unchecked cast only adapts the generic type
    // to the builder's signature.
    @SuppressWarnings("unchecked")
    Class<Throwable> exceptionClassCasted = exceptionClass == null ? Throwable.class : (Class<Throwable>) exceptionClass;
    createParamHandlerWithExceptionClass(paramAndResultBuilderTappable, defaultExpressionEvaluationContext, spelExpressionParser, exceptionClassCasted);
  }

  private void createParamHandlerWithExceptionClass(T paramAndResultBuilderTappable,
                                                    EvaluationContext defaultExpressionEvaluationContext,
                                                    SpelExpressionParser spelExpressionParser,
                                                    Class<Throwable> exceptionClassCasted) {
    Optional<String> currentValue = getValue();
    // Only null counts as absent here, so an empty value string is logged as an empty string and
    // the expression is ignored.
    if (currentValue.isPresent()) {
      paramAndResultBuilderTappable.paramIfException(exceptionClassCasted, getName(), currentValue.get());
    } else {
      final Function<Throwable, Object> throwableObjectFunction;
      if (getExpression().map(String::isEmpty).orElse(true)) {
        // getMessage may return null, which is then the logged value.
        throwableObjectFunction = Throwable::getMessage;
      } else {
        throwableObjectFunction = exception -> {
          StandardEvaluationContext evaluationContext = new StandardEvaluationContext(exception);
          // The expression string is parsed again each time the function runs.
          evaluationContext.setVariable("that", defaultExpressionEvaluationContext.getRootObject().getValue());
          return spelExpressionParser.parseExpression(getExpression().get())
              .getValue(evaluationContext);
        };
      }
      paramAndResultBuilderTappable.paramIfException(exceptionClassCasted, getName(), throwableObjectFunction);
    }
  }
}
