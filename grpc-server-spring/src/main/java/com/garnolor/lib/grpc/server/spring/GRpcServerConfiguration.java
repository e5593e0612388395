/*
 * Wires a gRPC server into a Spring context. It binds the server and TLS settings, then builds the
 * default beans the core starter needs: a server builder, a health manager, a thread pool,
 * providers that collect interceptors, configurators and services, and TLS beans when TLS is on.
 * Most defaults back off when the application defines its own bean of that type. The collected
 * pieces go into GRpcServerStarter, which a listener starts once the application has started and
 * which is closed with the context. One monitoring property switches both the thread-pool monitor
 * and the monitoring interceptor.
 */
package com.garnolor.lib.grpc.server.spring;

import com.garnolor.lib.grpc.monitoring.server.GrpcServerMonitoringInterceptor;
import com.garnolor.lib.grpc.monitoring.server.MonitoringUtils;
import com.garnolor.lib.grpc.server.core.BasicServerConfigurer;
import com.garnolor.lib.grpc.server.core.GRpcExceptionHandler;
import com.garnolor.lib.grpc.server.core.GRpcInterceptorOrder;
import com.garnolor.lib.grpc.server.core.GRpcObjectProvider;
import com.garnolor.lib.grpc.server.core.GRpcServerConfigurator;
import com.garnolor.lib.grpc.server.core.GRpcServerStarter;
import com.garnolor.lib.grpc.server.core.GrpcExecutorConfigurer;
import com.garnolor.lib.grpc.server.core.tls.DefaultSslContextProvider;
import com.garnolor.lib.grpc.server.core.tls.SslContextConfigurator;
import com.garnolor.lib.grpc.server.core.tls.SslContextProvider;

import io.grpc.BindableService;
import io.grpc.ServerBuilder;
import io.grpc.ServerInterceptor;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.services.HealthStatusManager;

import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.core.annotation.Order;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * Contains all the auto configuration beans needed to create the grpc server.
 * <p>
 * The basic beans which can be configured {@link ConditionalOnMissingBean} are:
 * <ul>
 *     <li>{@link ServerBuilder} - default is automatically created, in-process when the garnolor.server.grpc.inProcessServerName property is set, netty otherwise
 *     <li>{@link HealthStatusManager} - grpc health service
 *     <li>{@link BasicServerConfigurer} - configured from {@link GRpcServerProperties}
 *     <li>{@link SslContextProvider} - only with {@link IsTlsEnabled}
 *     <li>{@link GrpcExecutorConfigurer} - default pool is used for grpc server threads
 * </ul>
 * {@link GrpcServerMonitoringInterceptor} for monitoring grpc metrics is registered unless
 * garnolor.server.grpc.monitoring.enabled is false.
 * <p>
 * The {@link GRpcExceptionHandler} has order 100.
 * <p>
 * You can also define any bean that extends {@link GRpcServerConfigurator}, {@link BindableService} or {@link ServerInterceptor},
 * all will be autowired and configured in {@link GRpcServerStarter}
 * by default server is launched on the {@link org.springframework.boot.context.event.ApplicationStartedEvent}
 */
@Configuration
@EnableConfigurationProperties({GRpcServerProperties.class, TlsProperties.class})
public class GRpcServerConfiguration {

    // Three conditions read this key. A missing key counts as enabled, and only the value false
    // selects the no-op monitor. Any other value matches neither ExecutorMonitoring bean, so there
    // is nothing to inject into grpcExecutor.
    public static final String GARNOLOR_SERVER_GRPC_MONITORING_ENABLED = "garnolor.server.grpc.monitoring.enabled";

    // Conditions run while bean definitions are still being registered, so the bound TlsProperties
    // bean can't be injected here. The settings are bound straight from the Environment instead.
    public static class IsTlsEnabled implements Condition {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            // isEnabled resolves grpc.tls first, then tls, then the built-in false. The orElse
            // also gives false when nothing under the prefix binds at all.
            return Binder.get(context.getEnvironment())
                    .bind(TlsProperties.PREFIX, TlsProperties.class)
                    .map(TlsProperties::isEnabled)
                    .orElse(false);
        }
    }

    // A dedicated type, so grpcExecutor can receive whichever one of the two conditional monitor
    // beans exists without clashing with any other Consumer bean.
    @FunctionalInterface
    interface ExecutorMonitoring extends Consumer<ThreadPoolExecutor> {}

    // Needs both TLS enabled and no provider already defined. The provider works from the resolved
    // TlsProperties.
    @ConditionalOnMissingBean
    @Conditional(IsTlsEnabled.class)
    @Bean
    public SslContextProvider defaultSslContextProvider(TlsProperties tlsProperties) {
        return new DefaultSslContextProvider(new SpringResourceAccessor(), tlsProperties);
    }

    // Registered only if an SslContextProvider definition, default or custom, already exists when
    // this condition is evaluated. The default provider is declared above this method for that
    // reason.
    @ConditionalOnBean(SslContextProvider.class)
    @Bean
    public SslContextConfigurator defaultSslContextConfigurator(SslContextProvider contextProvider) {
        return new SslContextConfigurator(contextProvider);
    }

    @ConditionalOnMissingBean
    @Bean
    public HealthStatusManager healthStatusManager() {
        return new HealthStatusManager();
    }

    @ConditionalOnMissingBean
    @Bean
    public BasicServerConfigurer basicServerConfigurator(GRpcServerProperties gRpcProperties) {
        return new BasicServerConfigurer(gRpcProperties);
    }

    // The whole nested class is skipped when a GrpcExecutorConfigurer bean exists. A custom
    // configurer therefore also removes the grpc-executor pool and its monitor.
    @Configuration
    @ConditionalOnMissingBean(GrpcExecutorConfigurer.class)
    public static class GrpcExecutorConfiguration {
        @Bean
        @ConditionalOnProperty(value = GARNOLOR_SERVER_GRPC_MONITORING_ENABLED, havingValue = "true", matchIfMissing = true)
        public ExecutorMonitoring threadPoolMonitor() {
            return MonitoringUtils::monitor;
        }

        @Bean
        @ConditionalOnProperty(value = GARNOLOR_SERVER_GRPC_MONITORING_ENABLED, havingValue = "false")
        public ExecutorMonitoring noopThreadPoolMonitor() {
            return (ex) -> {};
        }

        /**
         * Extra threads above core are created only once the bounded queue is full, and a
         * keep-alive of 0 ends them as soon as they are idle. For example, with core 4, max 8 and
         * capacity 100, the pool runs 4 threads until 100 tasks are queued, then grows to 8. Past
         * that, the default abort policy rejects new tasks. The queue capacity must be positive,
         * and core must not exceed max.
         */
        @Bean(value = "grpc-executor", destroyMethod = "shutdown")
        public ThreadPoolExecutor grpcExecutor(GRpcServerProperties gRpcProperties, ExecutorMonitoring executorMonitoring) {
            final GRpcServerProperties.ExecutorProperties props = gRpcProperties.getExecutor();

            final CustomizableThreadFactory threadFactory = new CustomizableThreadFactory("grpc-executor-");
            final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(props.getQueueCapacity());
            // Tune the number and behaviour of threads as needed.
            final ThreadPoolExecutor executorService = new ThreadPoolExecutor(
                    props.getPoolSizeCore(),
                    props.getPoolSizeMax(),
                    0L, TimeUnit.MILLISECONDS,
                    workQueue,
                    threadFactory
            );
            // The monitor receives the pool before any task is submitted, so it observes the pool
            // from creation.
            executorMonitoring.accept(executorService);
            // Shut down the ExecutorService when the Spring Application Context is closed
            return executorService;
        }

        @Bean
        public GrpcExecutorConfigurer grpcExecutorConfigurer(@Qualifier("grpc-executor") final Executor executor) {
            return new GrpcExecutorConfigurer(executor);
        }
    }


    // Matches whenever the property is set to anything but false. Because it is declared before
    // nettyServerBuilder, that builder's missing-bean condition then sees a ServerBuilder and
    // backs off.
    @ConditionalOnProperty("garnolor.server.grpc.inProcessServerName")
    @Bean
    public ServerBuilder<?> inProcessServerBuilder(GRpcServerProperties gRpcProperties) {
        return InProcessServerBuilder.forName(gRpcProperties.getInProcessServerName());
    }

    /**
     * By default, app is not started in the debug mode
     */
    @Order(GRpcInterceptorOrder.EXCEPTION_HANDLER)
    @ConditionalOnMissingBean
    @Bean
    public GRpcExceptionHandler grpcExceptionHandler(
            @Value("${service.debug:#{false}}") Boolean debug
    ) {
        return new GRpcExceptionHandler(debug);
    }

    @ConditionalOnMissingBean
    @Bean
    public ServerBuilder<?> nettyServerBuilder(GRpcServerProperties gRpcProperties) {
        // getRunningPort resolves the port once and caches it. A configured 0 therefore yields the
        // same random free port for the builder and for any later caller.
        return NettyServerBuilder.forPort(gRpcProperties.getRunningPort());
    }

    @ConditionalOnMissingBean
    @Bean
    public GRpcObjectProvider.GRpcInterceptorProvider grpcInterceptorProvider(ObjectProvider<ServerInterceptor> interceptors) {
        // Each call queries the context again and sorts by Ordered or @Order, so the list reflects
        // the beans present at call time. A new LinkedList is built per call, so callers may
        // modify it.
        return () -> interceptors.orderedStream()
                .collect(Collectors.toCollection(LinkedList::new));
    }

    @ConditionalOnMissingBean
    @Bean
    public GRpcObjectProvider.GRpcConfiguratorProvider grpcConfiguratorProvider(ObjectProvider<GRpcServerConfigurator> configurators) {
        return () -> configurators.orderedStream()
                .collect(Collectors.toCollection(LinkedList::new));
    }

    @ConditionalOnMissingBean
    @Bean
    public GRpcObjectProvider.GRpcServiceProvider grpcServiceProvider(ObjectProvider<BindableService> services) {
        return () -> services.orderedStream()
                .collect(Collectors.toCollection(LinkedList::new));
    }

    @ConditionalOnBean(ServerBuilder.class)
    @ConditionalOnMissingBean
    @Bean(destroyMethod = "close")
    public GRpcServerStarter gRpcNettyServerStarter(
            ServerBuilder<?> serverBuilder,
            HealthStatusManager healthStatusManager,
            GRpcObjectProvider.GRpcServiceProvider services,
            GRpcObjectProvider.GRpcInterceptorProvider interceptors,
            GRpcObjectProvider.GRpcConfiguratorProvider configurators
    ) {
        // The constructor takes configurators before interceptors, the reverse of this method's
        // parameter order.
        return new GRpcServerStarter(serverBuilder, healthStatusManager, services, configurators, interceptors);
    }

    @ConditionalOnProperty(value = GARNOLOR_SERVER_GRPC_MONITORING_ENABLED, havingValue = "true", matchIfMissing = true)
    @Bean
    public GrpcServerMonitoringInterceptor grpcServerMonitoringInterceptor() {
        return new GrpcServerMonitoringInterceptor();
    }

    // Has no condition of its own, so it needs a GRpcServerStarter bean to exist.
    @Bean
    public GRpcServerStarterEventListener createServerStarterListener(AbstractApplicationContext applicationContext,
            GRpcServerStarter serverStarter) {
        return new GRpcServerStarterEventListener(applicationContext, serverStarter);
    }

}
