package com.garnolor.lib.logging.semanticlogger.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * indicates that the Logger as a static parameter be used instead of the current class
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({
    // the default loggerClass is Action.class, so leaving it unset cannot be told apart from
    // setting Action.class.
    ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.ANNOTATION_TYPE
})
@ExcludeFromLog
@ExcludeFromDebug
public @interface WithLogger {

    /**
     * logger with name = class name
     * @return logger class
     */
    Class<?> loggerClass() default Action.class;

    /**
     * overrule the class name as the logger name
     * otherwise ignored
     * @return name of the logger
     */
    String loggerName() default "";
}
