/*
 * Connects Spring's lifecycle to the gRPC starter. After the application has started, it starts
 * the server and announces the running server as a GRpcServerInitializedEvent on the same context.
 */
package com.garnolor.lib.grpc.server.spring;

import com.garnolor.lib.grpc.server.core.GRpcServerStarter;

import java.io.IOException;

import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.core.annotation.Order;

class GRpcServerStarterEventListener {
    public static final int AFTER_PLUGINS_LISTENER_ORDER = 15;
    private final AbstractApplicationContext applicationContext;
    private final GRpcServerStarter serverStarter;

    /**
     * Among ApplicationStartedEvent listeners, lower order values run first, so this one runs
     * after those ordered below 15. An IOException from start propagates out of the listener.
     */
    @Order(AFTER_PLUGINS_LISTENER_ORDER)
    @EventListener(ApplicationStartedEvent.class)
    public void onApplicationEvent(ApplicationStartedEvent event) throws IOException {
        // The callback receives the started server, so listeners to the published event get the
        // live server instance.
        serverStarter.start((server) -> applicationContext.publishEvent(new GRpcServerInitializedEvent(applicationContext, server)));
    }

    public GRpcServerStarterEventListener(AbstractApplicationContext applicationContext, GRpcServerStarter serverStarter) {
        this.applicationContext = applicationContext;
        this.serverStarter = serverStarter;
    }
}
