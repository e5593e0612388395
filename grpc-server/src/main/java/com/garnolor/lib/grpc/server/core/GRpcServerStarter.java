package com.garnolor.lib.grpc.server.core;

import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;

import io.grpc.BindableService;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.ServerInterceptor;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.services.HealthStatusManager;

import java.io.IOException;
import java.util.LinkedList;
import java.util.function.Consumer;

/**
 * This is a gRPC master program facade.
 * It uses a {@link GRpcObjectProvider} instances as sources of needed instances
 * and is able to fully handle server's lifecycle (start, stop).
 *
 */
public class GRpcServerStarter implements AutoCloseable {
  /**
   * Every registration step and the server start are logged under event ids.
   */
  private static final SemanticLogger log = SemanticLoggerFactory.getLogger(GRpcServerStarter.class);

  protected Server server;

  protected final Runnable init;
  protected final Runnable onClose;

  /**
   * Constructor takes a server builder and  needed component providers.
   *
   * @param serverBuilder Server builder
   * @param services      List of services to be included by server.
   * @param configurators List of configurators used by server during start.
   * @param interceptors  List of interceptors invoked by server.
   */
  public GRpcServerStarter(ServerBuilder<?> serverBuilder,
                           GRpcObjectProvider<BindableService> services,
                           GRpcObjectProvider<GRpcServerConfigurator> configurators,
                           GRpcObjectProvider<ServerInterceptor> interceptors) {
    this(serverBuilder, null, services, configurators, interceptors);
  }

  /**
   * Constructor takes a server builder and  needed component providers.
   *
   * @param healthStatusManager The health status manager for gRPC
   * @param serverBuilder       Server builder
   * @param services            List of services to be included by server.
   * @param configurators       List of configurators used by server during start.
   * @param interceptors        List of interceptors invoked by server.
   */
  public GRpcServerStarter(ServerBuilder<?> serverBuilder,
                           HealthStatusManager healthStatusManager,
                           GRpcObjectProvider<BindableService> services,
                           GRpcObjectProvider<GRpcServerConfigurator> configurators,
                           GRpcObjectProvider<ServerInterceptor> interceptors) {
    // All builder work is deferred to start; the constructor only captures the arguments.
    init = () -> {
      if (healthStatusManager != null) {
        final var healthService = healthStatusManager.getHealthService();
        serverBuilder.addService(healthService);
        log.eventId("grpc-server-healthservice-registered").param("className", healthService.getClass().getName()).info();
      }

      configurators.provide().forEach(
        it -> {
          it.configure(serverBuilder);
          log.eventId("grpc-server-configurator-applied").param("className", it.getClass().getName()).info();
        }
      );

      // gRPC runs interceptors in reverse order of registration, so they are added reversed:
      // provided [A, B] are added B, A, and A runs first.
      final var descendingIterator = new LinkedList<>(interceptors.provide()).descendingIterator();
      descendingIterator.forEachRemaining(it -> {
        serverBuilder.intercept(it);
        log.eventId("grpc-server-interceptor-registered").param("className", it.getClass().getName()).info();
      });

      services.provide().forEach(it -> {
        serverBuilder.addService(it);
        if (healthStatusManager != null) {
          // Each service is marked SERVING before the server starts, under its descriptor name,
          // for example "test.Echo".
          healthStatusManager.setStatus(it.bindService().getServiceDescriptor().getName(), HealthCheckResponse.ServingStatus.SERVING);
        }
        log.eventId("grpc-server-service-registered").param("className", it.getClass().getName()).info();
      });

      // This is the only place the server is assigned; start and stop check for null.
      this.server = serverBuilder.build();
    };
    this.onClose = () -> {
      if (healthStatusManager != null) {
        // Health statuses are cleared for every service the server holds, before shutdown begins.
        server.getServices().forEach(def -> healthStatusManager.clearStatus(def.getServiceDescriptor().getName()));
      }
    };
  }

  /**
   * Starts gRPC server and initialize core environment, that call all necessary configuration steps:
   * <li>All {@link GRpcServerConfigurator}'s methods.</li>
   * <li>All {@link GRpcObjectProvider.GRpcInterceptorProvider} interceptors</li>
   * <li>All {@link GRpcObjectProvider.GRpcServiceProvider} services</li>
   *
   * @param onGRpcServerInitialized Callback that is invoked when server is started.
   * @throws IOException Throws when server start failure.
   */
  public void start(Consumer<Server> onGRpcServerInitialized) throws IOException {
    init.run();

    // Reached when the init passed to the Runnable constructor never sets server.
    if (server == null) {
      log.messageId("grpc-server-not-initialized").error();
    } else {
      server.start();
      // The callback runs after start, so the server's port is already bound.
      onGRpcServerInitialized.accept(server);
      log.eventId("grpc-server-started").param("port", server.getPort()).info();
      startDaemonAwaitThread();
    }
  }

  public void start() throws IOException {
    start(c -> {
    });
  }

  private void startDaemonAwaitThread() {
    Thread awaitThread = new Thread(() -> {
      try {
        server.awaitTermination();
      } catch (InterruptedException e) {
        log.messageId("gRPC server stopped.")
          .param("exception", e.getMessage())
          .error();
        Thread.currentThread().interrupt();
      }
    });
    // Non-daemon, so the JVM stays alive until the server terminates.
    awaitThread.setDaemon(false);
    awaitThread.start();
  }

  public void stop() {
    // Stop before a successful start logs an error and does not throw.
    if (server == null) {
      log.messageId("grpc-server-not-initialized").error();
    } else {
      log.actionId("grpc-server-shutdown")
        .run(() -> {
          onClose.run();
          // shutdown stops new calls without waiting for calls in progress.
          this.server.shutdown();
        })
        .info();
    }

  }

  @Override
  public void close() {
    stop();
  }

  /**
   * Constructor that allows to initialize without adding gRPC services etc.
   */
  public GRpcServerStarter(Runnable init, Runnable onClose) {
    this.init = init;
    this.onClose = onClose;
  }
}
