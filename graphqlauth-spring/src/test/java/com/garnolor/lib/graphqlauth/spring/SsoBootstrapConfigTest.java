/*
 * Checks that SSO properties reach the web front end's bootstrap config only when they are set. A
 * context runner loads the Jackson, identity service and GraphQL authentication configurations
 * together with the beans they need. Every ConfigurationContributor bean is then handed to a
 * ConfigComposer, and the composed config is rendered.
 */
package com.garnolor.lib.graphqlauth.spring;

import static org.assertj.core.api.Assertions.assertThat;

import com.garnolor.lib.plugin.webprovider.config.ConfigComposer;
import com.garnolor.lib.plugin.webprovider.config.ConfigurationContributor;
import com.garnolor.lib.plugin.webprovider.web.template.TemplateRenderer;
import com.garnolor.one.graphql.TypeReference;
import com.garnolor.one.graphql.TypeRegistry;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ApplicationContext;

class SsoBootstrapConfigTest {

    /**
     * Supplies the Query reference, the registry and the endpoint list under the qualifier
     * GraphQLAuthenticationConfig takes. Each run starts a fresh context from this setup.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
        .withConfiguration(AutoConfigurations.of(JacksonAutoConfiguration.class, UserIdentityServiceConfig.class, GraphQLAuthenticationConfig.class))
        .withBean(TypeReference.class, () -> new TypeReference("Query"))
        .withBean(TypeRegistry.class, TypeRegistry::new)
        .withBean(GraphQLAuthenticationConfig.GQL_ENDPOINT_AUTH_QUALIFIER, List.class, () -> List.of("/graphql"));

    /** Renders the inline script as plugin-webprovider's web app index does, with every contributor bean. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String bootstrapConfig(ApplicationContext context) {
        ConfigComposer composer = new ConfigComposer();
        // getBeansOfType maps bean names to beans. Its values are copied into a list for register,
        // and the raw Collection cast is what the warning suppression covers.
        composer.register(List.copyOf((java.util.Collection) context.getBeansOfType(ConfigurationContributor.class).values()));
        // In both cases checked below, the rendered index is exactly the config serialized as
        // JSON.
        return new TemplateRenderer<Map<String, Object>>("{{initScript}}", "{{bootstrapConfig}}")
            .render(composer.composeConfig().getConfig()).getIndex();
    }

    @Test
    void ssoPropertiesReachTheBootstrapConfigOnlyWhenSet() {
        // With only the base URL and client id set, the other URLs still appear as null, so the
        // sso object lists all its fields.
        runner.withPropertyValues("garnolor.one.webserver.sso.base-url=https://sso.example.com",
                "garnolor.one.webserver.sso.client-id=web")
            .run(context -> assertThat(bootstrapConfig(context)).isEqualTo("{\"sso\":{\"baseUrl\":\"https://sso.example.com\","
                + "\"authUrl\":null,\"tokenUrl\":null,\"logoutUrl\":null,\"clientId\":\"web\"}}"));
        // With no sso property at all, the config is an empty object with no sso key.
        runner.run(context -> assertThat(bootstrapConfig(context)).isEqualTo("{}"));
    }
}
