/*
 * Supplies the Netty SslContext that SslContextConfigurator installs; loading may throw
 * IOException.
 */
package com.garnolor.lib.grpc.server.core.tls;

import io.netty.handler.ssl.SslContext;

import java.io.IOException;

public interface SslContextProvider {
    SslContext getSslContext() throws IOException;
}
