/*
 * Adds a parameter computed from the method result through a supplier, so the value is read from
 * the default context's result variable only when the builder invokes the supplier. The result
 * variable must therefore be set on that context before then. Without an expression the result is
 * logged with String.valueOf. With one, the result becomes the root and the default root object
 * becomes #that.
 */
package com.garnolor.lib.logging.semanticlogger.annotation.aspect;

import com.garnolor.lib.logging.semanticlogger.annotation.ParamLevel;
import com.garnolor.lib.logging.semanticlogger.core.api.LogMessageParameterExtension;

import java.util.function.Supplier;

import org.springframework.expression.EvaluationContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

class LoggerSimpleResultParam<T extends LogMessageParameterExtension<?>> extends LoggerParam<T> {

  LoggerSimpleResultParam(String name, String expression) {
    super(name, expression);
  }

  LoggerSimpleResultParam(String name, String expression, ParamLevel level) {
    super(name, expression, level);
  }

  @Override
  void addParamToBuilder(T paramAndResultBuilderTappable, EvaluationContext defaultExpressionEvaluationContext, SpelExpressionParser spelExpressionParser) {
    Supplier<Object> resultFunction = () -> {
      Object result = defaultExpressionEvaluationContext.lookupVariable("result");
      if (getExpression().isEmpty()) {
        return String.valueOf(result);
      }
      Object that = defaultExpressionEvaluationContext.getRootObject().getValue();
      StandardEvaluationContext evaluationContext = new StandardEvaluationContext(result);
      evaluationContext.setVariable("that", that);
      // The expression is parsed again on every call.
      return spelExpressionParser.parseExpression(getExpression().get())
          .getValue(evaluationContext);
    };
    paramAndResultBuilderTappable.param(getName(), resultFunction);
  }
}
