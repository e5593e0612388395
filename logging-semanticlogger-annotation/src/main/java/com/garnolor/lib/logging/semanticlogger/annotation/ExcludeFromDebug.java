/*
 * Runtime-retained marker with no attributes, placed on a parameter or on another annotation,
 * which flags the parameter as excluded from DEBUG logging.
 */
package com.garnolor.lib.logging.semanticlogger.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * excludes parameter from {@code DEBUG} log level
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({
    ElementType.PARAMETER, ElementType.ANNOTATION_TYPE
})
public @interface ExcludeFromDebug {

}
