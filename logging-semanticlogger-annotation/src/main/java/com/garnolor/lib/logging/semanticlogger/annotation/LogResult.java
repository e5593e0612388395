package com.garnolor.lib.logging.semanticlogger.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * indicates whether result method should be logged
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface LogResult {

    boolean value() default false;

    /**
     * name for the result
     * @return name for the parameter
     */
    String name() default "result";

    /**
     * overruled result can be logged as transformed result
     * @return expression for the result that will be added to the log
     */
    String expression() default "";
}
