package com.garnolor.lib.grpc.server.core;

import io.grpc.ServerBuilder;
import lombok.RequiredArgsConstructor;

import java.util.concurrent.Executor;

/**
 * Basic implementation of {@link GRpcServerConfigurator} that only setup executor.
 *
 */
@RequiredArgsConstructor
public class GrpcExecutorConfigurer implements GRpcServerConfigurator {
  private final Executor executor;

  @Override
  public void configure(ServerBuilder<?> builder) {
    // The server does not take ownership of this executor, so whoever created it must shut it
    // down.
    builder.executor(executor);
  }
}
