package com.garnolor.lib.logging.semanticlogger.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * indicates that parameter of {@code Action} should be logged
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Log {
    /**
     * name of the parameter
     * @return name of the parameter that will be added to the log
     */
    String name() default "";

    /**
     * overruled value can be logged as transformed value
     * e.g. {@code execution.hashCode()}
     *
     * @return expression for the parameter value that will be added to the log
     */
    String expression() default "";

    /**
     * if value of param specified by this annotation should be put as n-th in sequence
     * 0 = default, any negative number = first, a number beyond the parameter count = last
     * with equal number parameters are sorted in original order
     *
     * @return position of the parameter in the log
     */
    int order() default 0;
}
