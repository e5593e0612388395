/*
 * Declares the HTTP context filter and the gRPC interceptor as beans; the interceptor bean carries
 * the highest precedence order.
 */
package com.garnolor.lib.logging.spring.filter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

@Configuration
public class LoggingContextFilterConfiguration {

    @Bean
    LoggingContextFilter callContextFilter() {
        return new LoggingContextFilter();
    }

    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    GrpcLoggingInterceptor grpcLoggingInterceptor() {
        return new GrpcLoggingInterceptor();
    }
}
