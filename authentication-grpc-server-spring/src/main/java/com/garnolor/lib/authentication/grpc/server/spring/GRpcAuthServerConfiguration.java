/*
 * Wires gRPC request authentication into a Spring context. Each token provider (internal JWT,
 * bearer, basic) and the mTLS provider is registered as an AuthenticationProvider<GRpcRequest>
 * bean only when its authenticator bean exists and its property allows it. All such provider beans
 * are then collected in order into one AuthenticationChain. The interceptor combines that chain
 * with the RequestMatcher beans qualified "publicEndpoint". Bearer and basic authenticators are
 * built from a TokenManager only when the application defines none of its own.
 */
package com.garnolor.lib.authentication.grpc.server.spring;

import com.garnolor.lib.authentication.api.TokenManager;
import com.garnolor.lib.authentication.grpc.server.core.GRpcAuthenticationInterceptor;
import com.garnolor.lib.authentication.grpc.server.core.GRpcRequest;
import com.garnolor.lib.authentication.grpc.server.core.RequestMatcher;
import com.garnolor.lib.authentication.grpc.server.core.mtls.GRpcMTlsAuthenticationProvider;
import com.garnolor.lib.authentication.grpc.server.core.token.GRpcTokenAuthenticationProvider;
import com.garnolor.lib.authentication.server.AuthenticationChain;
import com.garnolor.lib.authentication.server.AuthenticationProvider;
import com.garnolor.lib.authentication.server.IdentityExtractor;
import com.garnolor.lib.authentication.server.mtls.MTlsAuthenticator;
import com.garnolor.lib.authentication.server.mtls.SimpleMTlsAuthenticator;
import com.garnolor.lib.authentication.server.token.internal.InternalJwtAuthenticator;
import com.garnolor.lib.authentication.server.token.manager.TokenManagerBasicAuthenticator;
import com.garnolor.lib.authentication.server.token.manager.TokenManagerBearerAuthenticator;

import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

/**
 * The ordering hint names the Keycloak auto-configuration so that beans it may register are
 * visible to the ConditionalOnBean checks below.
 */
@Configuration
@AutoConfigureAfter(name = "com.garnolor.lib.authentication.keycloak.starter.KeycloakAuthenticationAutoConfiguration")
public class GRpcAuthServerConfiguration {

    /**
     * Order shared by all three token providers; the mTLS provider uses -100 so it sorts ahead of
     * them.
     */
    public static final int GRPC_AUTHENTICATION_PROVIDER_DEFAULT_ORDER = 0;

    /**
     * Enabled unless the property is set to something other than "true", because matchIfMissing
     * treats an absent property as enabled.
     */
    @Bean
    @Order(GRPC_AUTHENTICATION_PROVIDER_DEFAULT_ORDER)
    @ConditionalOnBean(InternalJwtAuthenticator.class)
    @ConditionalOnProperty(value = "garnolor.authentication.grpc.internal.jwt.enable", havingValue = "true", matchIfMissing = true)
    public AuthenticationProvider<GRpcRequest> gRpcInternalJwtAuthenticationProvider(InternalJwtAuthenticator<?> authenticator) {
        return new GRpcTokenAuthenticationProvider(authenticator);
    }

    /**
     * The property gates both beans in this class together, and an absent property counts as
     * enabled.
     */
    @Configuration
    @ConditionalOnProperty(name = "garnolor.authentication.grpc.bearer.enable", havingValue = "true", matchIfMissing = true)
    static class GRpcBearerAuthenticationProviderAutoConfiguration {

        /**
         * ConditionalOnMissingBean lets an application supply its own
         * TokenManagerBearerAuthenticator; the provider below then wraps that bean instead of this
         * one.
         */
        @Bean
        @ConditionalOnBean(TokenManager.class)
        @ConditionalOnMissingBean
        public TokenManagerBearerAuthenticator tokenManagerBearerAuthenticator(TokenManager tokenManager) {
            return new TokenManagerBearerAuthenticator(tokenManager);
        }

        @Bean
        @Order(GRPC_AUTHENTICATION_PROVIDER_DEFAULT_ORDER)
        @ConditionalOnBean(TokenManagerBearerAuthenticator.class)
        public AuthenticationProvider<GRpcRequest> gRpcBearerAuthenticationProvider(TokenManagerBearerAuthenticator authenticator) {
            return new GRpcTokenAuthenticationProvider(authenticator);
        }
    }

    @Configuration
    @ConditionalOnProperty(name = "garnolor.authentication.grpc.basic.enable", havingValue = "true", matchIfMissing = true)
    static class GRpcBasicAuthenticationProviderAutoConfiguration {

        /**
         * Same pattern as bearer: a user-defined TokenManagerBasicAuthenticator replaces this
         * default, and the provider below wraps whichever exists.
         */
        @Bean
        @ConditionalOnBean(TokenManager.class)
        @ConditionalOnMissingBean
        public TokenManagerBasicAuthenticator tokenManagerBasicAuthenticator(TokenManager tokenManager) {
            return new TokenManagerBasicAuthenticator(tokenManager);
        }

        @Bean
        @Order(GRPC_AUTHENTICATION_PROVIDER_DEFAULT_ORDER)
        @ConditionalOnBean(TokenManagerBasicAuthenticator.class)
        public AuthenticationProvider<GRpcRequest> gRpcBasicAuthenticationProvider(TokenManagerBasicAuthenticator authenticator) {
            return new GRpcTokenAuthenticationProvider(authenticator);
        }
    }

    /**
     * Created only when an IdentityExtractor<X509Certificate> bean exists, and only if no other
     * MTlsAuthenticator is defined; the second constructor argument is passed as null.
     */
    @Bean
    @ConditionalOnBean(value = X509Certificate.class, parameterizedContainer = IdentityExtractor.class)
    @ConditionalOnMissingBean
    public MTlsAuthenticator defaultMTlsAuthenticator(IdentityExtractor<X509Certificate> x509CertificateIdentityExtractor) {
        return new SimpleMTlsAuthenticator(x509CertificateIdentityExtractor, null);
    }

    /**
     * Unlike the token providers, this one needs the property set explicitly to "true". With Order
     * -100 it comes first in the chain.
     */
    @Bean
    @Order(-100)
    @ConditionalOnBean(MTlsAuthenticator.class)
    @ConditionalOnProperty(value = "garnolor.authentication.grpc.mtls.enable", havingValue = "true")
    public AuthenticationProvider<GRpcRequest> gRpcMTlsAuthenticationProvider(MTlsAuthenticator mTlsAuthenticator) {
        return new GRpcMTlsAuthenticationProvider(mTlsAuthenticator);
    }

    @Bean
    @ConditionalOnMissingBean
    public AuthenticationChain<GRpcRequest> authenticationChain(ObjectProvider<AuthenticationProvider<GRpcRequest>> authenticationProviders) {
        // orderedStream sorts providers by @Order, lowest first, and LinkedHashSet keeps that
        // order. For example, mTLS (-100) precedes bearer and basic (0). If no providers are
        // registered, the chain receives an empty set.
        return new AuthenticationChain<>(authenticationProviders.orderedStream().collect(Collectors.toCollection(LinkedHashSet::new)));
    }

    /**
     * Conditioned on any AuthenticationChain<GRpcRequest> bean, so an application that replaces
     * the default chain still gets the interceptor built around its own chain.
     */
    @Bean
    @ConditionalOnBean(value = GRpcRequest.class, parameterizedContainer = AuthenticationChain.class)
    @ConditionalOnMissingBean
    public GRpcAuthenticationInterceptor authenticationInterceptor(
        AuthenticationChain<GRpcRequest> authenticationChain,
        @Qualifier("publicEndpoint") ObjectProvider<RequestMatcher<GRpcRequest>> publicEndpoints
    ) {
        // Only RequestMatcher beans qualified "publicEndpoint" are collected, kept in @Order
        // order; when none exist, the interceptor receives an empty set.
        return new GRpcAuthenticationInterceptor(authenticationChain, publicEndpoints.orderedStream().collect(Collectors.toCollection(LinkedHashSet::new)));
    }
}
