package com.garnolor.lib.logging.semanticlogger.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * indicates that the parameter should not be logged per default
 * order, expression, name settings will be ignored (nothing will be logged)
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({
    // combines ExcludeFromLog and ExcludeFromDebug; ANNOTATION_TYPE lets it be composed again into
    // further annotations.
    ElementType.PARAMETER, ElementType.ANNOTATION_TYPE
})
@ExcludeFromLog
@ExcludeFromDebug
public @interface ExcludeParam {

}
