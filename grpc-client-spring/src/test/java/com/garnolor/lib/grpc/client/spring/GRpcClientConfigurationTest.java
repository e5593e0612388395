/*
 * Tests the gRPC client auto-configuration in contexts built by ApplicationContextRunner. One test
 * shows that a channel provider defined by a bean method does not satisfy the qualified-channel
 * condition. The other sets shared and per-connection properties. It checks that each connection
 * with gRPC left enabled gets its own channel bean, registered under its name. Host, port, TLS and
 * trust-all are each taken from the most specific setting.
 */
package com.garnolor.lib.grpc.client.spring;

import com.garnolor.lib.grpc.client.ChannelConfiguration;
import com.garnolor.lib.grpc.client.GRpcChannelProvider;
import com.garnolor.lib.grpc.client.GRpcChannelProviderImpl;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static org.assertj.core.api.Assertions.assertThat;

class GRpcClientConfigurationTest {

    /**
     * Does nothing but turn on auto-configuration, so the client configuration loads as it would
     * in an application.
     */
    @Configuration
    @EnableAutoConfiguration
    static class App {
    }

    @Configuration
    static class OwnChannel {
        @Bean
        GRpcChannelProvider ownGrpcChannel() {
            // A Mockito mock, so no real channel is ever opened.
            return Mockito.mock(GRpcChannelProvider.class);
        }

        /**
         * The condition asks for a channel qualified "own". The test shows that the bean method
         * ownGrpcChannel does not count toward it.
         */
        @Bean
        @ConditionalOnConfigServiceChannelWithQualifier("own")
        String needsQualifiedChannel() {
            return "own";
        }
    }

    @Test
    void channelConditionSkipsChannelsDefinedByBeanMethods() {
        new ApplicationContextRunner().withUserConfiguration(App.class, OwnChannel.class)
                .run(context -> assertThat(context).hasNotFailed().hasBean("ownGrpcChannel").doesNotHaveBean("needsQualifiedChannel"));
    }

    @Test
    void oneChannelBeanPerConnectionWithResolvedProperties() {
        // Connection a takes its grpc host and the shared port 7000. Its own tls setting beats the
        // shared grpc TLS setting, and it keeps trust-all from the shared tls setting. Connection
        // b keeps its plain host, overrides the port to 7001, keeps the shared grpc TLS and turns
        // trust-all off. Connection c disables gRPC.
        new ApplicationContextRunner().withUserConfiguration(App.class).withPropertyValues(
                "garnolor.client.tls.trust-all=true",
                "garnolor.client.grpc.port=7000",
                "garnolor.client.grpc.tls.enabled=true",
                "garnolor.client.connection.a.host=plain-a",
                "garnolor.client.connection.a.grpc.host=grpc-a",
                "garnolor.client.connection.a.tls.enabled=false",
                "garnolor.client.connection.b.host=host-b",
                "garnolor.client.connection.b.grpc.port=7001",
                "garnolor.client.connection.b.grpc.tls.trust-all=false",
                "garnolor.client.connection.c.host=host-c",
                "garnolor.client.connection.c.grpc.enabled=false")
                .run(context -> {
                    // Each bean name is the connection name followed by GrpcChannel. Connection c
                    // has no bean because its gRPC is disabled.
                    assertThat(context.getBeansOfType(GRpcChannelProvider.class)).containsOnlyKeys("aGrpcChannel", "bGrpcChannel");
                    GRpcClientChannelRegister register = context.getBean(GRpcClientChannelRegister.class);
                    // The register returns the very bean the context holds.
                    assertThat(register.getChannelByQualifier("a")).isSameAs(context.getBean("aGrpcChannel"));

                    // The cast relies on the configured provider being a GRpcChannelProviderImpl.
                    ChannelConfiguration a = ((GRpcChannelProviderImpl) register.getChannelByQualifier("a")).getChannelConfiguration();
                    assertThat(a.getHost()).isEqualTo("grpc-a");
                    assertThat(a.getPort()).isEqualTo(7000);
                    assertThat(a.isTls()).isFalse();
                    assertThat(a.isTrustAll()).isTrue();

                    ChannelConfiguration b = ((GRpcChannelProviderImpl) register.getChannelByQualifier("b")).getChannelConfiguration();
                    assertThat(b.getHost()).isEqualTo("host-b");
                    assertThat(b.getPort()).isEqualTo(7001);
                    assertThat(b.isTls()).isTrue();
                    assertThat(b.isTrustAll()).isFalse();
                });
    }
}
