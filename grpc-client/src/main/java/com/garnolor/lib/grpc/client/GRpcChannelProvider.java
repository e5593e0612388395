/*
 * Contract for handing out a gRPC channel and releasing it.
 */
package com.garnolor.lib.grpc.client;

import io.grpc.ManagedChannel;

public interface GRpcChannelProvider {

    ManagedChannel provideChannel() throws GRpcClientException;

    void close();
}
