/*
 * Builds admin clients for one Keycloak server and realm. Each of three builders picks a client
 * authentication strategy: client id and secret, a JWT signed with a key pair, or a JWT signed
 * with the client secret. The chosen strategy, the normalized server URL and an optional HTTP
 * client are stored, and createAdminClient combines them into a management client wrapped by
 * KeycloakAdminClient.
 */
package com.garnolor.lib.authentication.keycloak;

import com.garnolor.lib.authentication.api.AdminClient;
import com.garnolor.lib.authentication.api.AdminClientFactory;
import com.garnolor.lib.authentication.keycloak.client.BasicAuthenticationStrategy;
import com.garnolor.lib.authentication.keycloak.client.ClientAuthenticationStrategy;
import com.garnolor.lib.authentication.keycloak.client.ClientSecretSignedJWTAuthenticationStrategy;
import com.garnolor.lib.authentication.keycloak.client.KeycloakManagementClient;
import com.garnolor.lib.authentication.keycloak.client.SignedJWTAuthenticationStrategy;

import java.security.KeyPair;
import java.time.Duration;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import okhttp3.OkHttpClient;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class KeycloakAdminClientFactory implements AdminClientFactory {

    private final String serverUrl;
    private final String realm;
    /**
     * Shared by every admin client this factory creates, so all of them authenticate as the same
     * client.
     */
    private final ClientAuthenticationStrategy authenticationStrategy;
    /**
     * May be null, which createAdminClient replaces with a default client.
     */
    private final OkHttpClient okHttpClient;

    /**
     * Lombok generates a builder from this method, reached through withBasicAuthBuilder().
     * Parameters marked NonNull are checked when build runs, so a missing one fails there rather
     * than on first use.
     */
    @Builder(builderMethodName = "withBasicAuthBuilder", builderClassName = "KeycloakAuthManagerFactoryWithBasicAuthBuilder")
    private static KeycloakAdminClientFactory build(@NonNull String serverUrl, @NonNull String realm, @NonNull String clientId, @NonNull String secret, OkHttpClient okHttpClient) {
        return new KeycloakAdminClientFactory(UrlUtils.normalizeBaseUrl(serverUrl),
                realm,
                new BasicAuthenticationStrategy(clientId, secret),
                okHttpClient);
    }

    /**
     * The server URL is normalized once and used both for the factory and inside the strategy. A
     * null tokenExpiration falls back to the 15-second default.
     */
    @Builder(builderMethodName = "withSignedJwtAuthBuilder", builderClassName = "KeycloakAuthManagerFactoryWithSignedJwtAuthBuilder")
    private static KeycloakAdminClientFactory build(@NonNull String serverUrl, @NonNull String realm, @NonNull String clientId, @NonNull KeyPair keyPair, Duration tokenExpiration, OkHttpClient okHttpClient) {
        String normalizedServerUrl = UrlUtils.normalizeBaseUrl(serverUrl);
        SignedJWTAuthenticationStrategy authenticationStrategy = new SignedJWTAuthenticationStrategy(
                normalizedServerUrl,
                realm,
                clientId,
                keyPair,
                tokenExpiration != null ? tokenExpiration : Defaults.JWT_EXPIRATION
        );
        return new KeycloakAdminClientFactory(normalizedServerUrl, realm, authenticationStrategy, okHttpClient);
    }

    /**
     * This path has the same parameters as the basic-auth builder plus tokenExpiration. The secret
     * signs a JWT here instead of being sent directly.
     */
    @Builder(builderMethodName = "withSecretJwtAuthBuilder", builderClassName = "KeycloakAuthManagerFactoryWithSecretJwtAuthBuilder")
    private static KeycloakAdminClientFactory build(@NonNull String serverUrl, @NonNull String realm, @NonNull String clientId, @NonNull String secret, Duration tokenExpiration, OkHttpClient okHttpClient) {
        String normalizedServerUrl = UrlUtils.normalizeBaseUrl(serverUrl);
        ClientSecretSignedJWTAuthenticationStrategy authenticationStrategy = new ClientSecretSignedJWTAuthenticationStrategy(
                normalizedServerUrl,
                realm,
                clientId,
                secret,
                tokenExpiration != null ? tokenExpiration : Defaults.JWT_EXPIRATION
        );
        return new KeycloakAdminClientFactory(normalizedServerUrl, realm, authenticationStrategy, okHttpClient);
    }

    /**
     * Creates new KeycloakAdminClient with the configured server URL, realm and authentication strategy.
     * A default OkHttpClient is used when none was configured.
     *
     * @return KeycloakAdminClient instance.
     */
    @Override
    public AdminClient createAdminClient() {
        // Without a configured HTTP client, each call builds a new OkHttpClient, so the admin
        // clients then share no connection pool.
        KeycloakManagementClient client = new KeycloakManagementClient(okHttpClient != null ? okHttpClient : new OkHttpClient(), authenticationStrategy, serverUrl, realm);
        return new KeycloakAdminClient(client);
    }

}
