package com.garnolor.lib.grpc.server.core;

import io.grpc.ServerBuilder;
import lombok.RequiredArgsConstructor;

/**
 * Default implementation of {@link GRpcServerConfigurator} that apply base configuration according to {@link GRpcServerProperties}.
 */
@RequiredArgsConstructor
public class BasicServerConfigurer implements GRpcServerConfigurator {
  private final GRpcServerProperties properties;

  @Override
  public void configure(ServerBuilder<?> builder) {
    // A negative size becomes 0, for example -1 gives 0, since the builder rejects negatives. If
    // unset, the builder default is kept.
    properties
      .getMaxMessageSizeBytes()
      .ifPresent(size -> builder.maxInboundMessageSize(Math.max(0, size)));
  }
}
