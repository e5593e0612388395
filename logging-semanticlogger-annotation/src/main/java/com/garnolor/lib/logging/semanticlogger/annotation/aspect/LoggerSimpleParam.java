/*
 * Adds a parameter whose value is either a fixed string or an expression evaluated directly
 * against the shared default context, so the expression sees that context's root and variables.
 */
package com.garnolor.lib.logging.semanticlogger.annotation.aspect;

import com.garnolor.lib.logging.semanticlogger.annotation.ParamLevel;
import com.garnolor.lib.logging.semanticlogger.core.api.LogMessageParameterExtension;

import java.util.Optional;

import org.springframework.expression.EvaluationContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;

class LoggerSimpleParam<T extends LogMessageParameterExtension<?>> extends LoggerParam<T> {

  /**
   * Simple param value. Preferred.
   */
  private final String value;

  LoggerSimpleParam(String name, String expression, String value) {
    super(name, expression);
    this.value = value;
  }

  LoggerSimpleParam(String name, String expression, String value, ParamLevel level) {
    super(name, expression, level);
    this.value = value;
  }

  private Optional<String> getValue() {
    return Optional.ofNullable(value);
  }

  @Override
  void addParamToBuilder(T paramAndResultBuilderTappable,
                         EvaluationContext defaultExpressionEvaluationContext,
                         SpelExpressionParser spelExpressionParser) {
    // The fixed value wins over the expression; an empty value string is still present and is
    // logged as is.
    Optional<String> currentValue = getValue();
    if (currentValue.isPresent()) {
      paramAndResultBuilderTappable.param(getName(), currentValue.get());
    } else {
      // With neither set, the quoted fallback is a SpEL string literal and evaluates to the text
      // missing value or expression.
      paramAndResultBuilderTappable.param(getName(), spelExpressionParser
          .parseExpression(getExpression().orElse("'missing value or expression'"))
          .getValue(defaultExpressionEvaluationContext));
    }
  }
}
