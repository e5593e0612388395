/*
 * Matches only when a GRpcChannelProvider bean definition carries a Qualifier whose value equals
 * the annotation's value. The condition scans the bean names of that type, reads each definition's
 * Qualifier metadata and compares strings. Definitions without a Qualifier never match.
 */
package com.garnolor.lib.grpc.client.spring;

import com.garnolor.lib.grpc.client.GRpcChannelProvider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * It's intended to be used in Configuration classes to ensure that the channel defined by value
 * with {@link Qualifier} exists
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Conditional(ConditionalOnConfigServiceChannelWithQualifier.OnHasConfigServiceQualifier.class)
public @interface ConditionalOnConfigServiceChannelWithQualifier {

  String value();

  class OnHasConfigServiceQualifier implements Condition {

    @Override
    public boolean matches(ConditionContext context,
        AnnotatedTypeMetadata metadata) {

      Map<String, Object> attrs = metadata.getAnnotationAttributes(
          ConditionalOnConfigServiceChannelWithQualifier.class.getName());
      // With no annotation attributes there is no channel name to compare against, so the
      // condition fails.
      if (attrs == null) {
        return false;
      }
      String requiredChannelName = (String) attrs.get("value");
      if (requiredChannelName == null) {
        return false;
      }

      // Only definitions registered by the time the condition is evaluated are seen, so channels
      // added later through the factory cannot make it match.
      for (String beanName : context.getBeanFactory().getBeanNamesForType(GRpcChannelProvider.class)) {
        // channels registered from properties carry the qualifier; @Bean methods and plain singletons are skipped
        BeanDefinition definition = context.getBeanFactory().containsBeanDefinition(beanName)
            ? context.getBeanFactory().getBeanDefinition(beanName) : null;
        if (definition instanceof AbstractBeanDefinition
            && ((AbstractBeanDefinition) definition).hasQualifier(Qualifier.class.getName())) {
          AbstractBeanDefinition beanDefinition = (AbstractBeanDefinition) definition;
          // The registrar stores the connection name under value, so a connection named orders,
          // registered as ordersGrpcChannel, matches the value orders.
          String grpcChannelName = (String) beanDefinition.getQualifier(Qualifier.class.getName()).getAttribute("value");
          if (requiredChannelName.equals(grpcChannelName)) {
            return true;
          }
        }
      }
      return false;
    }
  }
}
