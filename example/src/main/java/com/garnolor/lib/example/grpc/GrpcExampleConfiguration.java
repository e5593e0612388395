/*
 * Supplies the gRPC server builder and a request matcher qualified as a public endpoint. The
 * builder listens only on the IPv4 loopback address, at the port the server properties report. The
 * matcher picks out calls to the standard health service.
 */
package com.garnolor.lib.example.grpc;

import com.garnolor.lib.authentication.grpc.server.core.GRpcRequest;
import com.garnolor.lib.authentication.grpc.server.core.RequestMatcher;
import com.garnolor.lib.grpc.server.spring.GRpcServerProperties;

import io.grpc.ServerBuilder;
import io.grpc.health.v1.HealthGrpc;
import io.grpc.netty.NettyServerBuilder;

import java.net.InetSocketAddress;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** The host's part of gRPC: the server bound to 127.0.0.1 and a public health service (logging-spring-filter adds its logging interceptor). */
@Configuration(proxyBeanMethods = false)
public class GrpcExampleConfiguration {

    @Bean
    ServerBuilder<?> nettyServerBuilder(GRpcServerProperties properties) {
        return NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", properties.getRunningPort()));
    }

    @Bean
    @Qualifier("publicEndpoint")
    RequestMatcher<GRpcRequest> publicGrpcHealth() {
        // The test compares only the service part of the called method's name. Every method of the
        // health service therefore matches, and a call to any other service does not.
        return request -> HealthGrpc.SERVICE_NAME.equals(request.getCall().getMethodDescriptor().getServiceName());
    }
}
