/*
 * Finds an annotation of a requested type on an element, either declared directly or as a
 * meta-annotation on any annotation reachable from it. The walk is depth-first over declared
 * annotations and records each match with its hop count, and the match with the smallest count is
 * returned. One set of already expanded annotation types is shared by the whole walk, so each type
 * is expanded once and self-annotating types cannot loop forever.
 */
package com.garnolor.lib.logging.semanticlogger.annotation.aspect;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;

@SuppressWarnings("squid:S1192")
class AnnotationHelper {

  /**
   * Pairs a matched annotation with its hop count from the starting element.
   */
  private static class AnnotationWithDepth<T extends Annotation> {
    @Getter
    private final T annotation;
    @Getter
    private final int depth;

    private AnnotationWithDepth(T annotation, int depth) {
      this.annotation = annotation;
      this.depth = depth;
    }
  }

  <T extends Annotation> Optional<T> getMethodAnnotation(JoinPoint joinPoint, Class<T> targetAnnotation) {
    // The cast needs a method join point; other signature types throw ClassCastException.
    return getAnnotation(((MethodSignature) joinPoint.getSignature()).getMethod(), targetAnnotation);
  }

  <T extends Annotation> Optional<T> getAnnotation(AnnotatedElement annotatedElement, Class<T> targetAnnotation) {
    return findAllAnnotations(annotatedElement, new HashSet<>(), targetAnnotation);
  }

  private <T extends Annotation> Optional<T> findAllAnnotations(AnnotatedElement annotatedElement, Set<Class<? extends Annotation>> foundAnnotations, Class<T> targetAnnotation) {
    List<AnnotationWithDepth<T>> allAnnotations = findAllAnnotations(annotatedElement, foundAnnotations, targetAnnotation, 0);
    return allAnnotations.stream()
        .min(Comparator.comparingInt(AnnotationWithDepth::getDepth))
        .map(AnnotationWithDepth::getAnnotation);
  }

  private <T extends Annotation> List<AnnotationWithDepth<T>> findAllAnnotations(AnnotatedElement annotatedElement, Set<Class<? extends Annotation>> foundAnnotations, Class<T> targetAnnotation, int depth) {
    List<AnnotationWithDepth<T>> annotationWithDepths = new ArrayList<>();
    for (Annotation declaredAnnotation : annotatedElement.getDeclaredAnnotations()) {
      if (declaredAnnotation.annotationType().equals(targetAnnotation)) {
        @SuppressWarnings("unchecked")
        var resultAnnotation = (T) declaredAnnotation;
        annotationWithDepths.add(new AnnotationWithDepth<>(resultAnnotation, depth));
      }
    }

    for (Annotation declaredAnnotation : annotatedElement.getDeclaredAnnotations()) {
      if (!foundAnnotations.contains(declaredAnnotation.annotationType())) {
        foundAnnotations.add(declaredAnnotation.annotationType());
        // Recursing adds one hop, so a direct match at depth 0 beats one found on an annotation
        // type at depth 1.
        annotationWithDepths.addAll(findAllAnnotations(declaredAnnotation.annotationType(), foundAnnotations, targetAnnotation, depth + 1));
      }
    }
    return annotationWithDepths;
  }
}
