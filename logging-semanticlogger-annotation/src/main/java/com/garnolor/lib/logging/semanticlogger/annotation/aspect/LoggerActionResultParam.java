/*
 * Registers a result parameter whose value is computed from the method's return value by a
 * function handed to the builder. Without an expression the result is converted with
 * String.valueOf, so a null result logs as null. With one, the expression is parsed on each call
 * and evaluated with the result as root and the default context's root object available as #that.
 */
package com.garnolor.lib.logging.semanticlogger.annotation.aspect;

import com.garnolor.lib.logging.semanticlogger.core.api.task.LogMessageBuilderWithReturnAndThrows;
import com.garnolor.lib.logging.semanticlogger.core.api.task.LogMessageResultParameterExtension;

import java.util.function.Function;

import org.springframework.expression.EvaluationContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

class LoggerActionResultParam<T extends LogMessageResultParameterExtension<LogMessageBuilderWithReturnAndThrows<Object, Throwable>, Object>> extends LoggerParam<T> {

  LoggerActionResultParam(String name, String expression) {
    super(name, expression);
  }

  @Override
  @SuppressWarnings("unchecked")
  void addParamToBuilder(T paramAndResultBuilderTappable,
                         EvaluationContext defaultExpressionEvaluationContext,
                         SpelExpressionParser spelExpressionParser) {
    Function<Object, Object> resultFunction = result -> {
      // Never sees an empty string, because LoggerParam turns an empty expression into null.
      if (getExpression().isEmpty()) {
        return String.valueOf(result);
      }
      StandardEvaluationContext evaluationContext = new StandardEvaluationContext(result);
      evaluationContext.setVariable("that", defaultExpressionEvaluationContext.getRootObject().getValue());
      return spelExpressionParser.parseExpression(getExpression().get())
          .getValue(evaluationContext);
    };
    paramAndResultBuilderTappable.resultParam(getName(), resultFunction);
  }
}
