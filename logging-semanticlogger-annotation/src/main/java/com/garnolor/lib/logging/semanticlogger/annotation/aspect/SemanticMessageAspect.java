/*
 * Intercepts methods marked with one of five semantic logging annotations (Action, MessageBefore,
 * EventBefore, EventAfter, MessageAfter) and hands each call to the matching proceed method of a
 * shared handler. Each annotation has its own pointcut and around advice, and all five follow one
 * pattern. The pointcut picks the method, the advice asks the helper for the annotation instance
 * on it, and the handler then runs the method and does the logging. When the helper finds no
 * annotation, the advice just proceeds, so the method's result or exception passes through
 * unchanged.
 */
package com.garnolor.lib.logging.semanticlogger.annotation.aspect;

import com.garnolor.lib.logging.semanticlogger.annotation.Action;
import com.garnolor.lib.logging.semanticlogger.annotation.EventAfter;
import com.garnolor.lib.logging.semanticlogger.annotation.EventBefore;
import com.garnolor.lib.logging.semanticlogger.annotation.MessageAfter;
import com.garnolor.lib.logging.semanticlogger.annotation.MessageBefore;

import java.util.Optional;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class SemanticMessageAspect {

    private final SemanticMessageAspectHandler annotationHandler;
    private final AnnotationHelper annotationHelper;

    /**
     * Both collaborators are built here rather than injected, so every advice of one aspect
     * instance shares the same handler and helper.
     */
    public SemanticMessageAspect() {
        this.annotationHandler = new SemanticMessageAspectHandler();
        this.annotationHelper = new AnnotationHelper();
    }

    /**
     * Matches methods that carry Action directly, or that carry an annotation which is itself
     * annotated with Action, through up to four meta-annotation levels. For example, a method
     * marked with A, where A is annotated with B and B with Action, matches the third clause. A
     * chain of five levels matches no clause.
     */
    @Pointcut("execution(@com.garnolor.lib.logging.semanticlogger.annotation.Action * *.*(..)) " +
            " || execution(@(@com.garnolor.lib.logging.semanticlogger.annotation.Action *) * *(..)) " +
            "|| execution(@(@(@com.garnolor.lib.logging.semanticlogger.annotation.Action *)*) * *(..)) " +
            "|| execution(@(@(@(@com.garnolor.lib.logging.semanticlogger.annotation.Action *)*)*) * *(..)) " +
            "|| execution(@(@(@(@(@com.garnolor.lib.logging.semanticlogger.annotation.Action *)*)*)*) * *(..))")
    public void actionPointcut() {}

    @Around(value = "actionPointcut()", argNames = "joinPoint")
    public Object actionAspect(ProceedingJoinPoint joinPoint) throws Throwable {
        // The pointcut only decides which methods are woven. The annotation instance, with its
        // attribute values, is looked up separately from the join point so that the handler can
        // use those values.
        Optional<Action> actionLogAnnotation = annotationHelper.getMethodAnnotation(joinPoint, Action.class);
        if (actionLogAnnotation.isPresent()) {
            return annotationHandler.proceedAction(joinPoint, actionLogAnnotation.get());
        } else {
            // Reached when the pointcut matched but the helper returns an empty Optional. The
            // method then runs with no logging, and its return value is passed back as it is.
            return joinPoint.proceed();
        }
    }

    /**
     * Has the same five-clause shape and four-level meta-annotation limit as the Action pointcut,
     * applied to MessageBefore.
     */
    @Pointcut("execution(@com.garnolor.lib.logging.semanticlogger.annotation.MessageBefore * *.*(..)) " +
            " || execution(@(@com.garnolor.lib.logging.semanticlogger.annotation.MessageBefore *) * *(..)) " +
            "|| execution(@(@(@com.garnolor.lib.logging.semanticlogger.annotation.MessageBefore *)*) * *(..)) " +
            "|| execution(@(@(@(@com.garnolor.lib.logging.semanticlogger.annotation.MessageBefore *)*)*) * *(..)) " +
            "|| execution(@(@(@(@(@com.garnolor.lib.logging.semanticlogger.annotation.MessageBefore *)*)*)*) * *(..))")
    public void messageBeforePointcut() {}

    /**
     * A method that carries more than one of these annotations is matched by several pointcuts, so
     * more than one of these advices wraps the same call.
     */
    @Around(value = "messageBeforePointcut()", argNames = "joinPoint")
    public Object messageBeforeAspect(ProceedingJoinPoint joinPoint) throws Throwable {
        Optional<MessageBefore> messageBeforeLogAnnotation = annotationHelper.getMethodAnnotation(joinPoint, MessageBefore.class);
        if (messageBeforeLogAnnotation.isPresent()) {
            // The handler receives the join point, so it decides when the method runs relative to
            // its logging and what is returned.
            return annotationHandler.proceedMessageBefore(joinPoint, messageBeforeLogAnnotation.get());
        } else {
            return joinPoint.proceed();
        }
    }

    /**
     * Same matching depth as the other pointcuts, for EventBefore.
     */
    @Pointcut("execution(@com.garnolor.lib.logging.semanticlogger.annotation.EventBefore * *.*(..)) " +
            " || execution(@(@com.garnolor.lib.logging.semanticlogger.annotation.EventBefore *) * *(..)) " +
            "|| execution(@(@(@com.garnolor.lib.logging.semanticlogger.annotation.EventBefore *)*) * *(..)) " +
            "|| execution(@(@(@(@com.garnolor.lib.logging.semanticlogger.annotation.EventBefore *)*)*) * *(..)) " +
            "|| execution(@(@(@(@(@com.garnolor.lib.logging.semanticlogger.annotation.EventBefore *)*)*)*) * *(..))")
    public void eventBeforePointcut() {}

    @Around(value = "eventBeforePointcut()", argNames = "joinPoint")
    public Object eventBeforeAspect(ProceedingJoinPoint joinPoint) throws Throwable {
        Optional<EventBefore> eventBeforeLogAnnotation = annotationHelper.getMethodAnnotation(joinPoint, EventBefore.class);
        if (eventBeforeLogAnnotation.isPresent()) {
            // The value returned by the handler becomes the intercepted method's return value.
            return annotationHandler.proceedEventBefore(joinPoint, eventBeforeLogAnnotation.get());
        } else {
            return joinPoint.proceed();
        }
    }

    /**
     * Same matching depth as the other pointcuts, for EventAfter.
     */
    @Pointcut("execution(@com.garnolor.lib.logging.semanticlogger.annotation.EventAfter * *.*(..)) " +
            " || execution(@(@com.garnolor.lib.logging.semanticlogger.annotation.EventAfter *) * *(..)) " +
            "|| execution(@(@(@com.garnolor.lib.logging.semanticlogger.annotation.EventAfter *)*) * *(..)) " +
            "|| execution(@(@(@(@com.garnolor.lib.logging.semanticlogger.annotation.EventAfter *)*)*) * *(..)) " +
            "|| execution(@(@(@(@(@com.garnolor.lib.logging.semanticlogger.annotation.EventAfter *)*)*)*) * *(..))")
    public void eventAfterPointcut() {}

    @Around(value = "eventAfterPointcut()", argNames = "joinPoint")
    public Object eventAfterAspect(ProceedingJoinPoint joinPoint) throws Throwable {
        Optional<EventAfter> eventAfterLogAnnotation = annotationHelper.getMethodAnnotation(joinPoint, EventAfter.class);
        if (eventAfterLogAnnotation.isPresent()) {
            // Any Throwable from the handler or the method propagates unchanged, because this
            // advice declares it and does not catch it.
            return annotationHandler.proceedEventAfter(joinPoint, eventAfterLogAnnotation.get());
        } else {
            return joinPoint.proceed();
        }
    }

    /**
     * Same matching depth as the other pointcuts, for MessageAfter.
     */
    @Pointcut("execution(@com.garnolor.lib.logging.semanticlogger.annotation.MessageAfter * *.*(..)) " +
            " || execution(@(@com.garnolor.lib.logging.semanticlogger.annotation.MessageAfter *) * *(..)) " +
            "|| execution(@(@(@com.garnolor.lib.logging.semanticlogger.annotation.MessageAfter *)*) * *(..)) " +
            "|| execution(@(@(@(@com.garnolor.lib.logging.semanticlogger.annotation.MessageAfter *)*)*) * *(..)) " +
            "|| execution(@(@(@(@(@com.garnolor.lib.logging.semanticlogger.annotation.MessageAfter *)*)*)*) * *(..))")
    public void messageAfterPointcut() {}

    @Around(value = "messageAfterPointcut()", argNames = "joinPoint")
    public Object messageAfterAspect(ProceedingJoinPoint joinPoint) throws Throwable {
        Optional<MessageAfter> messageAfterLogAnnotation = annotationHelper.getMethodAnnotation(joinPoint, MessageAfter.class);
        if (messageAfterLogAnnotation.isPresent()) {
            // As in the other advices, the branch taken depends only on whether the helper
            // resolved a MessageAfter, not on which pointcut clause matched.
            return annotationHandler.proceedMessageAfter(joinPoint, messageAfterLogAnnotation.get());
        } else {
            return joinPoint.proceed();
        }
    }
}
