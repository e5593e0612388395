/*
 * Looks up channel providers from the context, either by Qualifier value, which is the connection
 * name, or by bean name such as ordersGrpcChannel.
 */
package com.garnolor.lib.grpc.client.spring;

import com.garnolor.lib.grpc.client.GRpcChannelProvider;

import org.springframework.beans.factory.annotation.BeanFactoryAnnotationUtils;
import org.springframework.context.support.AbstractApplicationContext;

public class GRpcClientChannelRegister {

  private final AbstractApplicationContext context;

  public GRpcChannelProvider getChannelByQualifier(String name) {
    // Throws when no provider bean has this qualifier; a provider bean whose name equals the value
    // also matches.
    return BeanFactoryAnnotationUtils.qualifiedBeanOfType(context.getBeanFactory(), GRpcChannelProvider.class, name);
  }

  public GRpcChannelProvider getChannelByBeanName(String name) {
    return context.getBean(name, GRpcChannelProvider.class);
  }

  public GRpcClientChannelRegister(AbstractApplicationContext context) {
    this.context = context;
  }

}
