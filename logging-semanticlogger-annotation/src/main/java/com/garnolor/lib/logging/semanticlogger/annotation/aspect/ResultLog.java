/*
 * Pairs a result parameter name with an optional expression. An empty expression is stored as
 * null, so getExpression is empty for both null and empty input.
 */
package com.garnolor.lib.logging.semanticlogger.annotation.aspect;

import java.util.Optional;

class ResultLog {

  private final String parameterName;
  private final String expression;

  public ResultLog(String parameterName, String expression) {
    this.parameterName = parameterName;
    this.expression = (expression == null || expression.isEmpty()) ? null : expression;
  }

  Optional<String> getExpression() {
    return Optional.ofNullable(expression);
  }

  String getParameterName() {
    return parameterName;
  }

}
