package com.garnolor.lib.example.auth;

import com.garnolor.lib.authentication.server.token.internal.InternalJwtAuthenticator;
import com.garnolor.lib.authentication.server.token.internal.KeyWithAlgorithm;
import com.garnolor.lib.authentication.server.util.JWKParser;
import com.garnolor.lib.authentication.servlet.starter.PublicHttpEndpointRegistrar;
import com.garnolor.lib.authentication.servlet.util.HttpRequestMatcher;
import com.garnolor.lib.authentication.servlet.starter.util.EndpointParseException;
import com.garnolor.lib.authentication.servlet.starter.util.RequestMatcherListParser;
import com.garnolor.lib.authentication.servlet.util.RequestMatcherUtils;
import com.nimbusds.jose.jwk.JWK;

import io.grpc.BindableService;
import io.grpc.protobuf.services.ProtoReflectionService;

import java.text.ParseException;
import java.util.Base64;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** The host's part of authentication: the internal-JWT keys it trusts and its public HTTP path, a gRPC service behind authentication. */
@Configuration(proxyBeanMethods = false)
public class AuthExampleConfiguration {

    /** The public path, and the web front end's pages (the web app signs in through SSO itself). */
    @Bean
    PublicHttpEndpointRegistrar publicHttpEndpointRegistrar() throws EndpointParseException {
        HttpRequestMatcher matcher = RequestMatcherUtils.anyMatcherFromList(
                RequestMatcherListParser.parse("/auth/public;/:GET;/app.css:GET;/docs/**:GET;/plugins/**:GET"));
        return () -> matcher;
    }

    /** A gRPC service that needs credentials (the health service is public). */
    @Bean
    BindableService grpcReflectionService() {
        return ProtoReflectionService.newInstance();
    }

    /** Trusts internal JWTs signed by this host's own generator key (its public half); they may impersonate users. */
    @Bean
    @ConditionalOnProperty("garnolor.authentication.internal.jwt.generator.key")
    InternalJwtAuthenticator<Void> internalJwtAuthenticator(@Value("${garnolor.authentication.internal.jwt.generator.key}") String key) throws ParseException {
        JWK jwk = JWK.parse(new String(Base64.getDecoder().decode(key)));
        KeyWithAlgorithm publicKey = JWKParser.toPublicKey(jwk.toPublicJWK().toJSONString());
        return new InternalJwtAuthenticator<>("example", "impersonator") {
            protected KeyWithAlgorithm getKey(String keyId, Void context) {
                return jwk.getKeyID().equals(keyId) ? publicKey : null;
            }

            protected String getId(String keyId, Void context) {
                return keyId;
            }

            protected String getModule(String keyId, Void context) {
                return "example";
            }

            protected Set<String> getServiceRoles(String keyId, Void context) {
                return Set.of("impersonator");
            }
        };
    }
}
