/*
 * Registers Spring beans that build a Keycloak AdminClient and a TokenManager from properties
 * under garnolor.authentication.keycloak. The outer configuration is active when at least one of
 * the two is enabled and not already defined by the application, and each nested section then
 * checks its own enable flag and missing-bean condition. Each section picks one of three
 * authentication variants by its type property (BASIC by default, SIGNED_JWT or SECRET_JWT). The
 * chosen variant binds its own client properties bean and hands it to a factory builder, together
 * with the shared server URL and realm. Every builder gets its HTTP client from the
 * OkHttpClientProvider bean, and both signed-JWT variants load their key pair through getKeyPair.
 */
package com.garnolor.lib.authentication.keycloak.starter;

import com.garnolor.lib.authentication.api.AdminClient;
import com.garnolor.lib.authentication.api.TokenManager;
import com.garnolor.lib.authentication.keycloak.KeyStoreUtils;
import com.garnolor.lib.authentication.keycloak.KeycloakAdminClientFactory;
import com.garnolor.lib.authentication.keycloak.KeycloakTokenManagerFactory;
import com.garnolor.lib.http.spring.HttpClientAutoConfiguration;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import okhttp3.OkHttpClient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.AnyNestedCondition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ConfigurationCondition;
import org.springframework.context.annotation.Import;

/**
 * Auto-configuration for Garnolor authentication with Keycloak.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties
@Conditional(KeycloakAuthenticationAutoConfiguration.OnKeycloakAdminClientOrTokenManager.class)
@Import(HttpClientAutoConfiguration.class)
public class KeycloakAuthenticationAutoConfiguration {

    /**
     * Used only to warn when the fallback HTTP client is built.
     */
    private static final SemanticLogger log = SemanticLoggerFactory.getLogger(KeycloakAuthenticationAutoConfiguration.class);
    /**
     * Root prefix; the admin and token sections append ".admin" and ".token" to it, so each reads
     * its own sub-tree.
     */
    static final String KEYCLOAK_PROPERTY_PREFIX = "garnolor.authentication.keycloak";

    /**
     * Wraps the OkHttpClient bean qualified "keycloak" when one exists, or builds a default client
     * and logs a warning. The returned provider always hands out the same instance, so every
     * Keycloak builder below shares one client. The method is skipped entirely when the
     * application defines its own OkHttpClientProvider.
     */
    @Bean
    @ConditionalOnMissingBean(OkHttpClientProvider.class)
    public OkHttpClientProvider okHttpClientProvider(@Autowired(required = false) @Qualifier("keycloak") OkHttpClient okHttpClient) {
        if (okHttpClient != null) {
            return () -> okHttpClient;
        } else {
            log.eventId("Using deprecated, unsecured configuration for HttpClient for Keycloak - define garnolor.http.client.clients.keycloak.* properties!")
                    .warn();
            // Created outside the lambda so that repeated getClient calls return this one client
            // rather than a new one each time.
            OkHttpClient client = new OkHttpClient();
            return () -> client;
        }
    }

    /**
     * Supplies the server URL and realm that every admin and token builder below reads, bound from
     * the root prefix.
     */
    @Bean
    @ConfigurationProperties(prefix = KEYCLOAK_PROPERTY_PREFIX)
    public KeycloakCommonProperties commonKeycloakProperties() {
        return new KeycloakCommonProperties();
    }

    /**
     * Active unless an AdminClient bean already exists or admin.enable is set to something other
     * than "true". A missing enable property counts as enabled.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnMissingBean(AdminClient.class)
    @ConditionalOnProperty(prefix = AdminClientFactoryAutoConfiguration.ADMIN_PROPERTY_PREFIX, value = "enable", havingValue = "true", matchIfMissing = true)
    static class AdminClientFactoryAutoConfiguration {

        /**
         * Resolves to garnolor.authentication.keycloak.admin; both the enable and type switches
         * and the variant client properties are read from here.
         */
        static final String ADMIN_PROPERTY_PREFIX = KEYCLOAK_PROPERTY_PREFIX + ".admin";

        /**
         * Default variant, chosen when admin.type is BASIC or absent. The three variants test
         * distinct values, so at most one registers beans. A type value outside BASIC, SIGNED_JWT
         * and SECRET_JWT matches none of them, and no AdminClient is created.
         */
        @Configuration(proxyBeanMethods = false)
        @ConditionalOnProperty(prefix = ADMIN_PROPERTY_PREFIX, value = "type", havingValue = "BASIC", matchIfMissing = true)
        static class BasicClientAdminClientAutoConfiguration {

            @Bean
            @ConfigurationProperties(ADMIN_PROPERTY_PREFIX)
            public KeycloakBasicClientProperties adminClientClientProperties() {
                return new KeycloakBasicClientProperties();
            }

            /**
             * Authenticates with client ID and secret from the admin prefix, and takes server URL
             * and realm from the common properties.
             */
            @Bean
            public AdminClient createKeycloakAdminClientWithBasicAuthentication(OkHttpClientProvider clientProvider,
                                                                                    KeycloakCommonProperties commonProperties,
                                                                                    @Qualifier("adminClientClientProperties") KeycloakBasicClientProperties clientProperties) {
                return KeycloakAdminClientFactory.withBasicAuthBuilder()
                        .serverUrl(commonProperties.getServerUrl())
                        .realm(commonProperties.getRealm())
                        .clientId(clientProperties.getClientId())
                        .secret(clientProperties.getSecret())
                        .okHttpClient(clientProvider.getClient())
                        .build()
                        .createAdminClient();
            }
        }

        /**
         * Selected only when admin.type is exactly SIGNED_JWT; there is no matchIfMissing, so this
         * variant must be requested explicitly.
         */
        @Configuration(proxyBeanMethods = false)
        @ConditionalOnProperty(prefix = ADMIN_PROPERTY_PREFIX, value = "type", havingValue = "SIGNED_JWT")
        static class SignedJwtAdminClientAutoConfiguration {

            @Bean
            @ConfigurationProperties(ADMIN_PROPERTY_PREFIX)
            public KeycloakSignedJwtClientProperties adminClientClientProperties() {
                return new KeycloakSignedJwtClientProperties();
            }

            /**
             * The key pair is loaded before the builder runs, so a missing or unreadable keystore,
             * a wrong password or an absent alias fails this bean's creation with the checked
             * exception. The bound token expiration is passed through unchanged.
             */
            @Bean
            public AdminClient createKeycloakManagerWithSignedJwtAuthentication(OkHttpClientProvider clientProvider,
                                                                                    KeycloakCommonProperties commonProperties,
                                                                                    @Qualifier("adminClientClientProperties") KeycloakSignedJwtClientProperties clientProperties) throws Exception {
                KeyPair keyPair = getKeyPair(clientProperties.getKeyStore(), clientProperties.getClientId());
                return KeycloakAdminClientFactory.withSignedJwtAuthBuilder()
                        .okHttpClient(clientProvider.getClient())
                        .serverUrl(commonProperties.getServerUrl())
                        .realm(commonProperties.getRealm())
                        .clientId(clientProperties.getClientId())
                        .keyPair(keyPair)
                        .tokenExpiration(clientProperties.getTokenExpiration())
                        .build()
                        .createAdminClient();
            }
        }

        /**
         * Selected only when admin.type is exactly SECRET_JWT.
         */
        @Configuration(proxyBeanMethods = false)
        @ConditionalOnProperty(prefix = ADMIN_PROPERTY_PREFIX, value = "type", havingValue = "SECRET_JWT")
        static class SecretJwtAdminClientAutoConfiguration {

            @Bean
            @ConfigurationProperties(ADMIN_PROPERTY_PREFIX)
            public KeycloakSecretJwtClientProperties adminClientClientProperties() {
                return new KeycloakSecretJwtClientProperties();
            }

            /**
             * Same as the signed-JWT admin variant, except that the shared secret replaces the key
             * pair.
             */
            @Bean
            public AdminClient createKeycloakManagerWithSecretJwtAuthentication(OkHttpClientProvider clientProvider,
                                                                                    KeycloakCommonProperties commonProperties,
                                                                                    @Qualifier("adminClientClientProperties") KeycloakSecretJwtClientProperties clientProperties) {
                return KeycloakAdminClientFactory.withSecretJwtAuthBuilder()
                        .okHttpClient(clientProvider.getClient())
                        .serverUrl(commonProperties.getServerUrl())
                        .realm(commonProperties.getRealm())
                        .clientId(clientProperties.getClientId())
                        .secret(clientProperties.getSecret())
                        .tokenExpiration(clientProperties.getTokenExpiration())
                        .build()
                        .createAdminClient();
            }
        }
    }

    /**
     * Mirrors the admin section: active unless a TokenManager bean exists or token.enable is set
     * to something other than "true", with a missing flag meaning enabled.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnMissingBean(TokenManager.class)
    @ConditionalOnProperty(prefix = TokenManagerAutoConfiguration.TOKEN_PROPERTY_PREFIX, value = "enable", havingValue = "true", matchIfMissing = true)
    static class TokenManagerAutoConfiguration {

        /**
         * Resolves to garnolor.authentication.keycloak.token; one property block here fills both
         * the token-manager settings and the variant's client properties.
         */
        static final String TOKEN_PROPERTY_PREFIX = KEYCLOAK_PROPERTY_PREFIX + ".token";

        /**
         * Issuer, audience and key cache settings shared by all three token variants. It is
         * registered regardless of token.type, since it sits outside the variant classes.
         */
        @Bean
        @ConfigurationProperties(TOKEN_PROPERTY_PREFIX)
        public KeycloakTokenManagerProperties tokenManagerProperties() {
            return new KeycloakTokenManagerProperties();
        }

        /**
         * Default token variant, used when token.type is BASIC or absent. As in the admin section,
         * an unrecognized type leaves no TokenManager bean.
         */
        @Configuration(proxyBeanMethods = false)
        @ConditionalOnProperty(prefix = TOKEN_PROPERTY_PREFIX, value = "type", havingValue = "BASIC", matchIfMissing = true)
        static class BasicClientTokenManagerAutoConfiguration {

            /**
             * Binds from the same token prefix as tokenManagerProperties, so keys such as client
             * ID and secret sit beside issuer and audience in one block.
             */
            @Bean
            @ConfigurationProperties(TOKEN_PROPERTY_PREFIX)
            public KeycloakBasicClientProperties tokenManagerClientProperties() {
                return new KeycloakBasicClientProperties();
            }

            /**
             * Combines four sources: the shared HTTP client, the common URL and realm, the basic
             * client credentials, and the token validation and key cache settings.
             */
            @Bean
            public TokenManager createKeycloakTokenManagerWithBasicAuthentication(OkHttpClientProvider clientProvider,
                                                                                      KeycloakCommonProperties commonProperties,
                                                                                      @Qualifier("tokenManagerClientProperties") KeycloakBasicClientProperties clientProperties,
                                                                                      KeycloakTokenManagerProperties tokenManagerProperties) {
                return KeycloakTokenManagerFactory.withBasicAuthBuilder()
                        .okHttpClient(clientProvider.getClient())
                        .serverUrl(commonProperties.getServerUrl())
                        .realm(commonProperties.getRealm())
                        .clientId(clientProperties.getClientId())
                        .secret(clientProperties.getSecret())
                        .issuer(tokenManagerProperties.getIssuer())
                        .audience(tokenManagerProperties.getAudience())
                        .keyCacheTtl(tokenManagerProperties.getKeyCacheTtl())
                        .keyCacheMinTimeBetweenRequest(tokenManagerProperties.getKeyCacheMinTimeBetweenRequest())
                        .build()
                        .createTokenManager();
            }
        }

        /**
         * Selected only when token.type is exactly SIGNED_JWT.
         */
        @Configuration(proxyBeanMethods = false)
        @ConditionalOnProperty(prefix = TOKEN_PROPERTY_PREFIX, value = "type", havingValue = "SIGNED_JWT")
        static class SignedJwtClientTokenManagerAutoConfiguration {

            @Bean
            @ConfigurationProperties(TOKEN_PROPERTY_PREFIX)
            public KeycloakSignedJwtClientProperties tokenManagerClientProperties() {
                return new KeycloakSignedJwtClientProperties();
            }

            /**
             * As in the signed-JWT admin variant, keystore failures surface here before any
             * builder call. The resolved key pair, expiration and validation settings are then
             * passed to the token manager factory.
             */
            @Bean
            public TokenManager createKeycloakTokenManagerWithSignedJwtAuthentication(OkHttpClientProvider clientProvider,
                                                                                      KeycloakCommonProperties commonProperties,
                                                                                      @Qualifier("tokenManagerClientProperties") KeycloakSignedJwtClientProperties clientProperties,
                                                                                      KeycloakTokenManagerProperties tokenManagerProperties) throws Exception {
                KeyPair keyPair = getKeyPair(clientProperties.getKeyStore(), clientProperties.getClientId());
                return KeycloakTokenManagerFactory.withSignedJwtAuthBuilder()
                        .okHttpClient(clientProvider.getClient())
                        .serverUrl(commonProperties.getServerUrl())
                        .realm(commonProperties.getRealm())
                        .clientId(clientProperties.getClientId())
                        .keyPair(keyPair)
                        .tokenExpiration(clientProperties.getTokenExpiration())
                        .issuer(tokenManagerProperties.getIssuer())
                        .audience(tokenManagerProperties.getAudience())
                        .keyCacheTtl(tokenManagerProperties.getKeyCacheTtl())
                        .keyCacheMinTimeBetweenRequest(tokenManagerProperties.getKeyCacheMinTimeBetweenRequest())
                        .build()
                        .createTokenManager();
            }
        }

        /**
         * Selected only when token.type is exactly SECRET_JWT.
         */
        @Configuration(proxyBeanMethods = false)
        @ConditionalOnProperty(prefix = TOKEN_PROPERTY_PREFIX, value = "type", havingValue = "SECRET_JWT")
        static class SecretJwtClientTokenManagerAutoConfiguration {

            @Bean
            @ConfigurationProperties(TOKEN_PROPERTY_PREFIX)
            public KeycloakSecretJwtClientProperties tokenManagerClientProperties() {
                return new KeycloakSecretJwtClientProperties();
            }

            /**
             * Same as the signed-JWT token variant, except that the shared secret replaces the key
             * pair.
             */
            @Bean
            public TokenManager createKeycloakTokenManagerWithSecretJwtAuthentication(OkHttpClientProvider clientProvider,
                                                                                      KeycloakCommonProperties commonProperties,
                                                                                      @Qualifier("tokenManagerClientProperties") KeycloakSecretJwtClientProperties clientProperties,
                                                                                      KeycloakTokenManagerProperties tokenManagerProperties) {
                return KeycloakTokenManagerFactory.withSecretJwtAuthBuilder()
                        .okHttpClient(clientProvider.getClient())
                        .serverUrl(commonProperties.getServerUrl())
                        .realm(commonProperties.getRealm())
                        .clientId(clientProperties.getClientId())
                        .secret(clientProperties.getSecret())
                        .tokenExpiration(clientProperties.getTokenExpiration())
                        .issuer(tokenManagerProperties.getIssuer())
                        .audience(tokenManagerProperties.getAudience())
                        .keyCacheTtl(tokenManagerProperties.getKeyCacheTtl())
                        .keyCacheMinTimeBetweenRequest(tokenManagerProperties.getKeyCacheMinTimeBetweenRequest())
                        .build()
                        .createTokenManager();
            }
        }
    }

    /**
     * Fills unset keystore fields with defaults: the key password falls back to the store
     * password, the alias to the client ID, and the format to JKS. For example, with file and
     * password set, no key password and no alias, and client ID "svc", it loads the entry aliased
     * "svc" from a JKS store and opens the key with the store password.
     */
    private static KeyPair getKeyPair(KeycloakSignedJwtClientProperties.KeyStoreProperties keyStore, String clientId) throws IOException, KeyStoreException, NoSuchProviderException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException {
        return KeyStoreUtils.loadKeyPairFromKeystore(
                keyStore.getFile(),
                keyStore.getPassword(),
                keyStore.getKeyPassword() != null ? keyStore.getKeyPassword() : keyStore.getPassword(),
                keyStore.getKeyAlias() != null ? keyStore.getKeyAlias() : clientId,
                keyStore.getFormat() != null ? keyStore.getFormat() : KeyStoreUtils.KeystoreFormat.JKS);
    }

    /**
     * Functional interface providing {@link OkHttpClient}.
     */
    @FunctionalInterface
    public interface OkHttpClientProvider {
        /**
         * Each admin or token builder calls this once; the bean registered above returns the same
         * instance on every call.
         */
        OkHttpClient getClient();
    }

    /**
     * Matches when either the Keycloak AdminClient or the Keycloak TokenManager is enabled and no custom bean of that type is defined.
     */
    static class OnKeycloakAdminClientOrTokenManager extends AnyNestedCondition {

        public OnKeycloakAdminClientOrTokenManager() {
            super(ConfigurationCondition.ConfigurationPhase.REGISTER_BEAN);
        }

        /**
         * Repeats the conditions of AdminClientFactoryAutoConfiguration. The class is only a
         * carrier for these annotations, and AnyNestedCondition matches when all conditions on at
         * least one nested class match.
         */
        @ConditionalOnMissingBean(AdminClient.class)
        @ConditionalOnProperty(prefix = AdminClientFactoryAutoConfiguration.ADMIN_PROPERTY_PREFIX, value = "enable", havingValue = "true", matchIfMissing = true)
        static class OnKeycloakAdminClient {

        }

        /**
         * Repeats the conditions of TokenManagerAutoConfiguration, so the outer configuration also
         * loads when only the token manager is wanted.
         */
        @ConditionalOnMissingBean(TokenManager.class)
        @ConditionalOnProperty(prefix = TokenManagerAutoConfiguration.TOKEN_PROPERTY_PREFIX, value = "enable", havingValue = "true", matchIfMissing = true)
        static class OnKeycloakTokenManager {

        }

    }
}
