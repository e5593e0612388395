/*
 * Creates a named gRPC channel provider for a host and port, and disposes of it later.
 */
package com.garnolor.lib.grpc.client.spring;

import com.garnolor.lib.grpc.client.GRpcChannelProvider;

public interface ChannelProviderFactory {

  GRpcChannelProvider create(String channelName, String hostname, Integer port);

  void dispose(GRpcChannelProvider channelProvider);

}
