/*
 * Imports the interceptor holder and the default channel factory, enables binding of the client
 * properties, and exposes the lookup helper over the running context.
 */
package com.garnolor.lib.grpc.client.spring;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.AbstractApplicationContext;

@Configuration
@Import({ClientInterceptorsHolder.class, ChannelProviderFactoryImpl.class})
@EnableConfigurationProperties(GRpcClientProperties.class)
public class GRpcClientConfiguration {

  // The context is injected as AbstractApplicationContext so the register can reach its bean
  // factory for qualifier lookups.
  @Bean
  public GRpcClientChannelRegister gRpcClientChannelRegister(AbstractApplicationContext context) {
    return new GRpcClientChannelRegister(context);
  }

}
