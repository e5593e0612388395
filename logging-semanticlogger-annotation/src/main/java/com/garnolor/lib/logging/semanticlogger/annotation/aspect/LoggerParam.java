package com.garnolor.lib.logging.semanticlogger.annotation.aspect;

import com.garnolor.lib.logging.semanticlogger.annotation.Level;
import com.garnolor.lib.logging.semanticlogger.annotation.ParamLevel;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.Getter;

import org.springframework.expression.EvaluationContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;

/**
 * Pojo to carry method parameter for logging in AOP.
 */
abstract class LoggerParam<T> {

  private final ParamLevel level;

  @Getter(AccessLevel.PROTECTED)
  private final String name;
  private final String expression;

  LoggerParam(String name, String expression) {
    // By default a parameter is logged at the same level as its message.
    this(name, expression, ParamLevel.SAME_AS_MESSAGE);
  }

  LoggerParam(String name, String expression, ParamLevel level) {
    this.name = name;
    // An empty expression is stored as null, so getExpression() is empty for both null and "".
    this.expression = (expression == null || expression.isEmpty()) ? null : expression;
    this.level = level;
  }

  /**
   * Add param to builder of log message. No parameters are logged, until they are added to builder.
   * Can be either simple object or lambda.
   *
   * @param paramAndResultBuilderTappable A desired builder to modify e.g. add param.
   * @param defaultExpressionEvaluationContext Spring expression context for evaluation.
   * @param spelExpressionParser Spring expression parser.
   */
  abstract void addParamToBuilder(T paramAndResultBuilderTappable,
                                  EvaluationContext defaultExpressionEvaluationContext,
                                  SpelExpressionParser spelExpressionParser);

  /**
   * Spring expression to evaluate.
   */
  Optional<String> getExpression() {
    return Optional.ofNullable(expression);
  }

  /**
   * SAME_AS_MESSAGE inherits the given message level. Any other ParamLevel is mapped by constant
   * name, and Level.valueOf throws IllegalArgumentException if no Level has that name.
   */
  Level getLevel(Level messageLevel) {
    if (level == ParamLevel.SAME_AS_MESSAGE) {
      return messageLevel;
    }
    return Level.valueOf(level.name());
  }

  protected ParamLevel getLevel() {
    return level;
  }
}
