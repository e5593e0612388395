/*
 * Adds one method argument to the log message at once, either as its String.valueOf text or, when
 * an expression is set, as the result of evaluating that expression against the argument, with the
 * default context's root object as #that. A null argument without an expression logs as null.
 */
package com.garnolor.lib.logging.semanticlogger.annotation.aspect;

import com.garnolor.lib.logging.semanticlogger.annotation.ParamLevel;
import com.garnolor.lib.logging.semanticlogger.core.api.LogMessageParameterExtension;

import org.springframework.expression.EvaluationContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

class LoggerMethodParam<T extends LogMessageParameterExtension<?>> extends LoggerParam<T> {

  private final Object value;

  LoggerMethodParam(String name, String expression, Object value) {
    super(name, expression);
    this.value = value;
  }

  /**
   * Lets a parameter carry its own level instead of following the message level.
   */
  LoggerMethodParam(String name, String expression, Object value, ParamLevel level) {
    super(name, expression, level);
    this.value = value;
  }

  @Override
  void addParamToBuilder(T paramAndResultBuilderTappable, EvaluationContext defaultExpressionEvaluationContext, SpelExpressionParser spelExpressionParser) {
    if (getExpression().isPresent()) {
      // A fresh context makes the argument, not the default root, the expression's root.
      StandardEvaluationContext evaluationContext = new StandardEvaluationContext(value);
      evaluationContext.setVariable("that", defaultExpressionEvaluationContext.getRootObject().getValue());
      paramAndResultBuilderTappable.param(getName(), spelExpressionParser.parseExpression(getExpression().orElse("'missing value or expression'"))
          .getValue(evaluationContext));
    } else {
      paramAndResultBuilderTappable.param(getName(), String.valueOf(value));
    }
  }
}
