/*
 * Carries the started gRPC server to Spring event listeners, with the application context as the
 * event source.
 */
package com.garnolor.lib.grpc.server.spring;

import io.grpc.Server;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.support.AbstractApplicationContext;

/**
 * Published when the gRPC server has started.
 */
public class GRpcServerInitializedEvent extends ApplicationEvent {
    /**
     * transient keeps the Server out of Java serialization of this Serializable event.
     */
    private final transient Server server;

    public GRpcServerInitializedEvent(AbstractApplicationContext applicationContext, Server server) {
        super(applicationContext);
        this.server = server;
    }

    public Server getServer() {
        return server;
    }
}
