/*
 * Installs TLS during gRPC server configuration by asking the provider for an SslContext on each
 * configure call and setting it on the builder.
 */
package com.garnolor.lib.grpc.server.core.tls;

import com.garnolor.lib.grpc.server.core.GRpcServerConfigurator;

import io.grpc.ServerBuilder;
import io.grpc.netty.NettyServerBuilder;

import java.io.IOException;

/**
 * Applies the SSL context from the provider to Netty-based server builders; other builders are left untouched.
 */
public class SslContextConfigurator implements GRpcServerConfigurator {
    private final SslContextProvider sslContextProvider;

    public SslContextConfigurator(SslContextProvider sslContextProvider) {
        this.sslContextProvider = sslContextProvider;
    }

    @Override
    public void configure(ServerBuilder<?> serverBuilder) {
        // The provider is called only for Netty builders, so a failing provider cannot break setup
        // of other builder types.
        if (serverBuilder instanceof NettyServerBuilder) {
            try {
                ((NettyServerBuilder) serverBuilder).sslContext(sslContextProvider.getSslContext());
            } catch (IOException e) {
                // This override declares no checked exceptions, so the provider's IOException is
                // wrapped as unchecked.
                throw new IllegalStateException("Cannot configure SSL context", e);
            }
        }
    }
}
