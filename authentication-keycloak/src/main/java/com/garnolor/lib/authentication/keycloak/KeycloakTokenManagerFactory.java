/*
 * Builds Keycloak-backed token managers from one of three client-authentication setups: basic
 * client id and secret, a JWT signed with a key pair, or a JWT signed with the client secret. Each
 * Lombok-generated builder routes into a private static build method that normalizes the server
 * URL, wraps the credentials in a ClientAuthenticationStrategy and stores everything in an
 * immutable instance. Optional settings may stay null here; createTokenManager fills them with
 * Defaults and wires one token client into both the validator and the resulting
 * KeycloakTokenManager.
 */
package com.garnolor.lib.authentication.keycloak;

import com.garnolor.lib.authentication.api.TokenManager;
import com.garnolor.lib.authentication.api.TokenManagerFactory;
import com.garnolor.lib.authentication.keycloak.client.BasicAuthenticationStrategy;
import com.garnolor.lib.authentication.keycloak.client.ClientAuthenticationStrategy;
import com.garnolor.lib.authentication.keycloak.client.ClientSecretSignedJWTAuthenticationStrategy;
import com.garnolor.lib.authentication.keycloak.client.KeycloakTokenClient;
import com.garnolor.lib.authentication.keycloak.client.SignedJWTAuthenticationStrategy;
import com.garnolor.lib.authentication.keycloak.parser.TokenParser;
import com.garnolor.lib.authentication.keycloak.validator.TokenValidator;

import java.security.KeyPair;
import java.time.Duration;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;

import okhttp3.OkHttpClient;

/**
 * Factory which can create {@link KeycloakTokenManager}.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class KeycloakTokenManagerFactory implements TokenManagerFactory {

    /**
     * Always stored with a trailing slash, so "base" is kept as "base/"; null and blank values
     * cannot reach this point because the build methods reject null and normalization leaves blank
     * unchanged.
     */
    private final String serverUrl;
    private final String realm;
    /**
     * Chosen by whichever builder was used and shared by every manager this factory creates.
     */
    private final ClientAuthenticationStrategy authenticationStrategy;
    /**
     * This field and the four after it may be null; defaults are applied only when a manager is
     * created, not at build time.
     */
    private final String expectedAlgorithm;
    private final String issuer;
    private final String audience;
    private final Duration keyCacheTtl;
    private final Duration keyCacheMinTimeBetweenRequest;
    private final OkHttpClient okHttpClient;

    /**
     * Lombok exposes this as withBasicAuthBuilder(); a null serverUrl, realm, clientId or secret
     * makes build() throw NullPointerException.
     */
    @Builder(builderClassName = "KeycloakAuthManagerFactoryWithBasicAuthBuilder",
            builderMethodName = "withBasicAuthBuilder")
    private static KeycloakTokenManagerFactory build(
            @NonNull String serverUrl,
            @NonNull String realm,
            @NonNull String clientId,
            @NonNull String secret,
            String expectedAlgorithm,
            String issuer,
            String audience,
            Duration keyCacheTtl,
            Duration keyCacheMinTimeBetweenRequest,
            OkHttpClient okHttpClient
    ) {
        return new KeycloakTokenManagerFactory(
                UrlUtils.normalizeBaseUrl(serverUrl),
                realm,
                new BasicAuthenticationStrategy(clientId, secret),
                expectedAlgorithm,
                issuer,
                audience,
                keyCacheTtl,
                keyCacheMinTimeBetweenRequest,
                okHttpClient
        );
    }

    /**
     * Builder for withSignedJwtAuthBuilder(); the client signs its own assertion with keyPair, so
     * no secret is needed.
     */
    @Builder(builderClassName = "KeycloakAuthManagerFactoryWithSignedJwtAuthBuilder",
            builderMethodName = "withSignedJwtAuthBuilder")
    private static KeycloakTokenManagerFactory build(
            @NonNull String serverUrl,
            @NonNull String realm,
            @NonNull String clientId,
            @NonNull KeyPair keyPair,
            String expectedAlgorithm,
            String issuer,
            String audience,
            Duration keyCacheTtl,
            Duration keyCacheMinTimeBetweenRequest,
            Duration tokenExpiration,
            OkHttpClient okHttpClient
    ) {
        // Normalized once so the strategy and the factory see the same base URL.
        var normalizedServerUrl = UrlUtils.normalizeBaseUrl(serverUrl);
        // A null tokenExpiration falls back to Defaults.JWT_EXPIRATION here, at build time, unlike
        // the validator settings.
        var authenticationStrategy = new SignedJWTAuthenticationStrategy(
                normalizedServerUrl,
                realm,
                clientId,
                keyPair,
                tokenExpiration != null ? tokenExpiration : Defaults.JWT_EXPIRATION
        );
        return new KeycloakTokenManagerFactory(
                normalizedServerUrl,
                realm,
                authenticationStrategy,
                expectedAlgorithm,
                issuer,
                audience,
                keyCacheTtl,
                keyCacheMinTimeBetweenRequest,
                okHttpClient
        );
    }

    /**
     * Builder for withSecretJwtAuthBuilder(); takes the same required values as the basic builder,
     * but the secret signs a JWT instead of being sent as basic credentials.
     */
    @Builder(builderClassName = "KeycloakAuthManagerFactoryWithSecretJwtAuthBuilder",
            builderMethodName = "withSecretJwtAuthBuilder")
    private static KeycloakTokenManagerFactory build(
            @NonNull String serverUrl,
            @NonNull String realm,
            @NonNull String clientId,
            @NonNull String secret,
            Duration tokenExpiration,
            String expectedAlgorithm,
            String issuer,
            String audience,
            Duration keyCacheTtl,
            Duration keyCacheMinTimeBetweenRequest,
            OkHttpClient okHttpClient
    ) {
        var normalizedServerUrl = UrlUtils.normalizeBaseUrl(serverUrl);
        var authenticationStrategy = new ClientSecretSignedJWTAuthenticationStrategy(
                normalizedServerUrl,
                realm,
                clientId,
                secret,
                tokenExpiration != null ? tokenExpiration : Defaults.JWT_EXPIRATION
        );
        return new KeycloakTokenManagerFactory(
                normalizedServerUrl,
                realm,
                authenticationStrategy,
                expectedAlgorithm,
                issuer,
                audience,
                keyCacheTtl,
                keyCacheMinTimeBetweenRequest,
                okHttpClient
        );
    }

    /**
     * Each call builds a fresh client, validator and parser, so managers share no key cache;
     * without a configured OkHttpClient each manager also gets its own new one.
     */
    public TokenManager createTokenManager() {
        KeycloakTokenClient client = new KeycloakTokenClient(
                okHttpClient != null ? okHttpClient : new OkHttpClient(),
                authenticationStrategy,
                serverUrl,
                realm
        );
        // Uses the same client as the manager, so key fetches go through the same server URL,
        // realm and authentication strategy; issuer and audience are passed through even when
        // null.
        TokenValidator validator = new TokenValidator(
                client,
                expectedAlgorithm != null ? expectedAlgorithm : Defaults.EXPECTED_ALGORITHM,
                issuer,
                audience,
                keyCacheTtl != null ? keyCacheTtl : Defaults.KEY_CACHE_TTL,
                keyCacheMinTimeBetweenRequest != null ? keyCacheMinTimeBetweenRequest : Defaults.KEY_CACHE_MIN_TIME_BETWEEN_REQUEST
        );
        TokenParser tokenParser = new TokenParser();
        return new KeycloakTokenManager(client, validator, tokenParser);
    }
}
