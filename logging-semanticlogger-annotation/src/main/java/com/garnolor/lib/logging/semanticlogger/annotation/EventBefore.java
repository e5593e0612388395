package com.garnolor.lib.logging.semanticlogger.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({
    // ANNOTATION_TYPE allows use as a meta-annotation on a composite annotation.
    ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.ANNOTATION_TYPE
})
public @interface EventBefore {

    String eventId() default "";

    Level level() default Level.INFO;

    boolean logAllParams() default false;

    boolean debugAllParams() default false;

    DebugResult debugResult() default @DebugResult;

    Param[] params() default {};

    // unlike EventAfter.Param this has no result() member, and the annotation has no logResult.
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface Param {

        /**
         * name under which it is logged
         * @return name
         */
        String name() default "";

        /**
         * expression used for value (SPEL)
         * where root object is the annotated method object
         * @return expression for the parameter value
         */
        String expression() default "";

        /**
         * @return value, mutual exclusion with @Log(expression=)
         */
        String value() default "";

        /**
         * define which parameter is used
         * mutual exclusion with {@code expression}
         * @return name of method parameter
         */
        String methodParameter() default "";

        /**
         * SAME_AS_MESSAGE follows level() of this annotation unless a fixed level is set.
         */
        ParamLevel level() default ParamLevel.SAME_AS_MESSAGE;
    }
}
