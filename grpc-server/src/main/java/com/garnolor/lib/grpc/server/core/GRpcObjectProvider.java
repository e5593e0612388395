package com.garnolor.lib.grpc.server.core;

import io.grpc.BindableService;
import io.grpc.ServerInterceptor;

import java.util.List;

/**
 * Provider of gRPC services, interceptors and configurators. Used by {@link GRpcServerStarter} to get these components.
 * @param <T> Provider is type specific.
 */
@FunctionalInterface
public interface GRpcObjectProvider<T> {

  /**
   * @return List of provided objects.
   */
  List<T> provide();

  /**
   * Each subinterface fixes the element type, so a service provider cannot be passed where an
   * interceptor or configurator provider is expected.
   */
  interface GRpcServiceProvider extends GRpcObjectProvider<BindableService> {

  }

  interface GRpcInterceptorProvider extends GRpcObjectProvider<ServerInterceptor> {

  }

  interface GRpcConfiguratorProvider extends GRpcObjectProvider<GRpcServerConfigurator> {

  }
}
