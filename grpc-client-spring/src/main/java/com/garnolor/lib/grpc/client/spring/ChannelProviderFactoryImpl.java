/*
 * Turns the client properties plus a host and port into a channel bean definition, registers it in
 * the bean factory, and fetches the resulting provider from the context. Disposal finds the bean
 * that holds the given provider and removes it.
 */
package com.garnolor.lib.grpc.client.spring;

import com.garnolor.lib.grpc.client.GRpcChannelProvider;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;

/**
 * Registered only when no other ChannelProviderFactory bean is defined, so an application can
 * supply its own factory.
 */
@Component
@ConditionalOnMissingBean(ChannelProviderFactory.class)
@AllArgsConstructor
public class ChannelProviderFactoryImpl implements ChannelProviderFactory {

  @NonNull
  private final ResourceLoader contextResourceLoader;

  @NonNull
  private final DefaultListableBeanFactory defaultListableBeanFactory;

  @NonNull
  private final ApplicationContext applicationContext;

  @Override
  public GRpcChannelProvider create(String channelName, String hostname, Integer port) {
    // Create the channel using the configured client properties plus the given hostname and port
    GRpcClientProperties grpcProperties = applicationContext.getBean(GRpcClientProperties.class);
    // The client properties bean is looked up on every call, so a channel picks up the property
    // values that are current when it is created.
    GRpcClientProperties.GRpcConnectionProperties channelProperties = grpcProperties.createGRpcConnectionProperties(channelName, hostname, port);

    String channelProviderBeanName = GRpcClientChannelBeanRegistrar.registerGRpcChannel(channelProperties, contextResourceLoader, defaultListableBeanFactory);
    // The definition carries only an instance supplier, so this lookup is what builds the
    // singleton provider on first request.
    return applicationContext.getBean(channelProviderBeanName, GRpcChannelProvider.class);
  }

  @Override
  public void dispose(GRpcChannelProvider channelProvider) {
    GRpcClientChannelBeanRegistrar.disposeChannelProvider(channelProvider, defaultListableBeanFactory);
  }
}
