/*
 * Wires the host side of a plugin web front end and a GraphQL endpoint into Spring. The plugin
 * manager reads plugins from the plugin folder and gets every PluginStateListener bean attached
 * before it is handed out. The starter is built on that same manager and event publisher. A
 * catch-all GET controller hands requests to the front end's RequestHandler. The GraphQL servlet
 * on /graphql builds its schema from the shared TypeRegistry, rooted at the Query type, and takes
 * each request's context from the injected context builder.
 */
package com.garnolor.lib.example.web;

import com.garnolor.lib.graphqlauth.core.ContextImpl;
import com.garnolor.lib.graphqlauth.spring.GraphQLAuthenticationConfig;
import com.garnolor.lib.path.StandardFolders;
import com.garnolor.lib.plugin.webprovider.PluginManager;
import com.garnolor.lib.plugin.webprovider.PluginStarter;
import com.garnolor.lib.plugin.webprovider.web.RequestHandler;
import com.garnolor.lib.plugin.webprovider.web.response.headers.ContentSecurityPolicyConfiguration;
import com.garnolor.one.graphql.TypeReference;
import com.garnolor.one.graphql.TypeRegistry;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import graphql.kickstart.servlet.GraphQLConfiguration;
import graphql.kickstart.servlet.GraphQLHttpServlet;
import org.pf4j.PluginStateListener;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** The host's part of the plugin web front end (plugin-webprovider) and of GraphQL identity (graphqlauth, graphqlauth-spring): what the maker's web server does. */
@Configuration(proxyBeanMethods = false)
@ComponentScan("com.garnolor.lib.plugin.webprovider")
public class WebExampleConfiguration {

    @Bean
    PluginManager pluginManager(StandardFolders folders, ApplicationEventPublisher publisher, List<PluginStateListener> listeners) {
        PluginManager pluginManager = new PluginManager(folders.getPlugin(), publisher);
        // Listeners are attached inside the bean method, so they are in place before any other
        // bean receives the manager.
        listeners.forEach(pluginManager::addPluginStateListener);
        return pluginManager;
    }

    @Bean
    PluginStarter pluginStarter(PluginManager pluginManager, ApplicationEventPublisher publisher) {
        // The starter is given the manager bean above and the same application event publisher.
        return new PluginStarter(pluginManager, publisher);
    }

    @Bean
    ContentSecurityPolicyConfiguration contentSecurityPolicyConfiguration(@Value("${garnolor.one.webserver.sso.base-url:}") String ssoBaseUrl) {
        // The empty default after the colon lets startup succeed without the property. Whatever
        // the property resolves to becomes the single entry of the list.
        return new ContentSecurityPolicyConfiguration(List.of(ssoBaseUrl));
    }

    @Bean
    TypeReference query() {
        // Names the root Query type that the servlet bean builds its schema from.
        return new TypeReference("Query");
    }

    @Bean
    TypeRegistry typeRegistry() {
        // A single registry bean means that types registered into it by other beans land in the
        // schema the servlet builds.
        return new TypeRegistry();
    }

    /**
     * The bean name is the qualifier GraphQLAuthenticationConfig looks up for its endpoint paths.
     * The path matches the servlet mapping below.
     */
    @Bean(GraphQLAuthenticationConfig.GQL_ENDPOINT_AUTH_QUALIFIER)
    List<String> gqlEndpoints() {
        return List.of("/graphql");
    }

    /** Taking graphqlauth-spring's context builder builds the schema after graphqlauth-spring has registered its types. */
    @Bean
    ServletRegistrationBean<GraphQLHttpServlet> graphQLServlet(TypeRegistry registry, TypeReference query, ContextImpl.ContextBuilder contextBuilder) {
        // The schema is built once, while this bean is created, and the servlet keeps it for the
        // rest of the context's life.
        return new ServletRegistrationBean<>(GraphQLHttpServlet.with(
            GraphQLConfiguration.with(registry.buildSchema(query)).with(contextBuilder).build()), "/graphql");
    }

    /** Every GET no other controller takes goes to the plugin web front end. */
    @RestController
    static class WebFrontEndController {

        private final RequestHandler requestHandler;

        WebFrontEndController(RequestHandler requestHandler) {
            this.requestHandler = requestHandler;
        }

        @GetMapping("/**")
        ResponseEntity<?> handle(HttpServletRequest request) {
            // Status, headers and body all come from the ResponseEntity the handler returns.
            return requestHandler.handle(request);
        }
    }
}
