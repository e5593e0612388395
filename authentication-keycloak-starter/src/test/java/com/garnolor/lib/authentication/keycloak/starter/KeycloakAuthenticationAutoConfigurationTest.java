/*
 * Runs KeycloakAuthenticationAutoConfiguration with a server URL, a realm and id-and-secret
 * settings for both the admin and token clients, then checks which beans appear. The tests cover
 * the default pair of TokenManager and AdminClient. They then switch to signed-JWT and secret-JWT
 * clients with a host-supplied OkHttpClient under the keycloak qualifier. Finally they use the
 * enable flags to drop the admin client, or both beans.
 */
package com.garnolor.lib.authentication.keycloak.starter;

import static org.assertj.core.api.Assertions.assertThat;

import com.garnolor.lib.authentication.api.AdminClient;
import com.garnolor.lib.authentication.api.TokenManager;
import com.garnolor.lib.authentication.keycloak.starter.KeycloakAuthenticationAutoConfiguration.OkHttpClientProvider;

import okhttp3.OkHttpClient;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

class KeycloakAuthenticationAutoConfigurationTest {

    /**
     * One shared instance, so a test can check by identity that the provider hands out the host's
     * client.
     */
    private static final OkHttpClient KEYCLOAK_CLIENT = new OkHttpClient();

    /**
     * Baseline properties shared by every test; no client type is set here.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(KeycloakAuthenticationAutoConfiguration.class))
            .withPropertyValues("garnolor.authentication.keycloak.server-url=http://127.0.0.1:8180",
                    "garnolor.authentication.keycloak.realm=garnolor",
                    "garnolor.authentication.keycloak.admin.client-id=garnolor-admin",
                    "garnolor.authentication.keycloak.admin.secret=garnolor-admin-secret",
                    "garnolor.authentication.keycloak.token.client-id=garnolor-admin",
                    "garnolor.authentication.keycloak.token.secret=garnolor-admin-secret");

    @Test
    void createsTokenManagerAndAdminClient() {
        runner.run(context -> {
            // The realm from the properties is passed through to the token manager.
            assertThat(context).hasSingleBean(TokenManager.class).hasSingleBean(AdminClient.class);
            assertThat(context.getBean(TokenManager.class).getRealm()).isEqualTo("garnolor");
        });
    }

    @Test
    void signedAndSecretJwtClientsAndKeycloakHttpClient() {
        // The admin client switches to a JWT signed with a key from a classpath PKCS12 store, and
        // the token client to a secret-signed JWT.
        runner.withUserConfiguration(KeycloakHttpClient.class)
                .withPropertyValues("garnolor.authentication.keycloak.admin.type=SIGNED_JWT",
                        "garnolor.authentication.keycloak.admin.key-store.file=classpath:client.p12",
                        "garnolor.authentication.keycloak.admin.key-store.password=changeit",
                        "garnolor.authentication.keycloak.admin.key-store.key-alias=garnolor-signed-jwt",
                        "garnolor.authentication.keycloak.admin.key-store.format=PKCS12",
                        "garnolor.authentication.keycloak.token.type=SECRET_JWT",
                        "garnolor.authentication.keycloak.token.secret=0123456789abcdef0123456789abcdef")
                .run(context -> {
                    // hasNotFailed comes first, so a binding or key store error is reported
                    // instead of a misleading missing-bean failure.
                    assertThat(context).hasNotFailed().hasSingleBean(TokenManager.class).hasSingleBean(AdminClient.class);
                    // The provider must hand out the keycloak-qualified bean itself rather than a
                    // client of its own.
                    assertThat(context.getBean(OkHttpClientProvider.class).getClient()).isSameAs(KEYCLOAK_CLIENT);
                });
    }

    @Test
    void adminClientCanBeDisabled() {
        // With the admin client disabled, the token manager remains.
        runner.withPropertyValues("garnolor.authentication.keycloak.admin.enable=false")
                .run(context -> assertThat(context).hasSingleBean(TokenManager.class).doesNotHaveBean(AdminClient.class));
        // With both disabled, neither the token manager nor the common properties bean is created.
        runner.withPropertyValues("garnolor.authentication.keycloak.admin.enable=false", "garnolor.authentication.keycloak.token.enable=false")
                .run(context -> assertThat(context).doesNotHaveBean(TokenManager.class).doesNotHaveBean(KeycloakCommonProperties.class));
    }

    /**
     * Without bean method proxying the container calls the method itself; it returns the shared
     * static client either way.
     */
    @Configuration(proxyBeanMethods = false)
    static class KeycloakHttpClient {
        @Bean
        @org.springframework.beans.factory.annotation.Qualifier("keycloak")
        OkHttpClient keycloakOkHttpClient() {
            return KEYCLOAK_CLIENT;
        }
    }
}
