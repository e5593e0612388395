package com.garnolor.lib.grpc.server.core;

import io.grpc.ServerBuilder;

/**
 * Configuration step applied to the gRPC server builder before the server is built and started.
 *
 */
public interface GRpcServerConfigurator {

  /**
   * This changes the given builder in place, because nothing is returned.
   */
  void configure(ServerBuilder<?> builder);
}
