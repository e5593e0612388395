package com.garnolor.lib.logging.semanticlogger.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * composite annotation for action method where all parameters and result are logged to DEBUG
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({
    // no ANNOTATION_TYPE here, so unlike Action this cannot be stacked onto another annotation.
    ElementType.METHOD, ElementType.CONSTRUCTOR
})
@Action(debugAllParams = true, debugResult = @DebugResult(true))
public @interface ActionWithDebug {

}
