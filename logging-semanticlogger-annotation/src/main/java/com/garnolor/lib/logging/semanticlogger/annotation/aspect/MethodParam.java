/*
 * Carries one method argument with its logging settings. Lombok's all-args constructor takes the
 * fields in declaration order, so reordering them changes its signature.
 */
package com.garnolor.lib.logging.semanticlogger.annotation.aspect;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
class MethodParam {

  @Getter
  private final String methodParameterName;
  @Getter
  private final int methodParameterIndex;
  @Getter
  private final Object methodParameterValue;
  @Getter
  private final boolean debug;
  @Getter
  private final boolean log;
  @Getter
  private final int logParameterOrder;

  private final String logParameterName;
  private final String logExpression;

  String getLogParameterName() {
    // A null or empty log name falls back to the method parameter name, so an empty name with
    // userId gives userId.
    return (logParameterName == null || logParameterName.isEmpty()) ? methodParameterName : logParameterName;
  }

  Optional<String> getLogExpression() {
    return Optional.ofNullable(logExpression);
  }
}
