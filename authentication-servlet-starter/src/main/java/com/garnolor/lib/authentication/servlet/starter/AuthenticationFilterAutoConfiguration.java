package com.garnolor.lib.authentication.servlet.starter;

import com.garnolor.lib.authentication.api.TokenManager;
import com.garnolor.lib.authentication.server.AuthenticationChain;
import com.garnolor.lib.authentication.server.AuthenticationProvider;
import com.garnolor.lib.authentication.server.token.internal.InternalJwtAuthenticator;
import com.garnolor.lib.authentication.server.token.manager.TokenManagerBasicAuthenticator;
import com.garnolor.lib.authentication.server.token.manager.TokenManagerBearerAuthenticator;
import com.garnolor.lib.authentication.servlet.filter.HttpAuthenticationChainFilter;
import com.garnolor.lib.authentication.servlet.provider.HttpTokenAuthenticationProvider;
import com.garnolor.lib.authentication.servlet.starter.util.EndpointParseException;
import com.garnolor.lib.authentication.servlet.starter.util.RequestMatcherListParser;
import com.garnolor.lib.authentication.servlet.util.HttpRequestMatcher;
import com.garnolor.lib.authentication.servlet.util.RequestMatcherUtils;
import com.garnolor.lib.authentication.servlet.util.RoleChecker;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import lombok.Getter;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.ConstructorBinding;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.context.properties.bind.DefaultValue;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/**
 * Auto configuration for {@link HttpAuthenticationChainFilter} and similar beans.
 */
@Configuration
@ConditionalOnWebApplication
@AutoConfigureAfter(name = "com.garnolor.lib.authentication.keycloak.starter.KeycloakAuthenticationAutoConfiguration")
@EnableConfigurationProperties(AuthenticationFilterAutoConfiguration.AclProperties.class)
public class AuthenticationFilterAutoConfiguration {

    /**
     * Default order for {@link AuthenticationProvider} beans.
     */
    public static final int HTTP_AUTHENTICATION_PROVIDER_DEFAULT_ORDER = 0;

    /**
     * Fallback registrar, created only when the application defines no PublicHttpEndpointRegistrar
     * bean of its own.
     */
    @Bean
    @ConditionalOnMissingBean
    public PublicHttpEndpointRegistrar defaultPublicHttpEndpointRegistrar() {
        // The matcher returns false for every request, so by default no endpoint is public and the
        // restriction list below has no effect.
        return () -> request -> false;
    }

    /**
     * Create a filter registration bean if no other filter is present
     *
     * @param providers                                list of providers
     * @param registrar                                registrar of public endpoints
     * @param restrictedPublicEndpointsUrlPatters      is used to override public endpoints
     * @param aclProperties                            the acl properties
     * @return filters registration bean
     * @throws EndpointParseException if some endpoint pattern string is incorrect
     */
    @Bean
    @ConditionalOnMissingBean(value = HttpAuthenticationChainFilter.class, parameterizedContainer = FilterRegistrationBean.class)
    public FilterRegistrationBean<HttpAuthenticationChainFilter> authenticationChainFilter(
            final ObjectProvider<AuthenticationProvider<HttpServletRequest>> providers,
            final PublicHttpEndpointRegistrar registrar,
            @Value("${garnolor.authentication.http.public-endpoint-restriction-filter:#{null}}") final String restrictedPublicEndpointsUrlPatters,
            final AclProperties aclProperties) throws EndpointParseException {

        // restrict public endpoints if needed
        final HttpRequestMatcher publicEndpointsMatcher = registrar.getMatcher();
        final HttpRequestMatcher restrictedPublicEndpointsMatcher = RequestMatcherUtils.anyMatcherFromList(RequestMatcherListParser.parse(restrictedPublicEndpointsUrlPatters));

        // create role checker provider to enable checking the role in the filter
        final RoleChecker roleChecker = new RoleChecker(aclProperties.getEndpoints().entrySet().stream()
                .flatMap(entry -> entry.getValue().getEndpointFilter().stream().map(path -> new AbstractMap.SimpleEntry<>(path.toLowerCase(), entry.getValue().getAllowedRoles())))
                .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue)), aclProperties.isDefaultAllow());

        // create filter
        final HttpAuthenticationChainFilter httpAuthenticationChainFilter = new HttpAuthenticationChainFilter(new AuthenticationChain(providers.orderedStream().collect(Collectors.toUnmodifiableList())), r -> publicEndpointsMatcher.match(r) && !restrictedPublicEndpointsMatcher.match(r), roleChecker);

        // The chain filter is created with new rather than as a bean, and is registered here so
        // that its name and order can be set.
        final FilterRegistrationBean<HttpAuthenticationChainFilter> filterRegBean = new FilterRegistrationBean<>();
        filterRegBean.setName("HTTP authentication filter");
        // HIGHEST_PRECEDENCE is Integer.MIN_VALUE, so this filter runs after filters with an order
        // below MIN_VALUE + 100 and before those with a higher value.
        filterRegBean.setOrder(Ordered.HIGHEST_PRECEDENCE + 100);
        // No URL patterns are set, so Spring Boot maps the filter to every request and path
        // selection happens inside the filter and providers.
        filterRegBean.setFilter(httpAuthenticationChainFilter);
        return filterRegBean;
    }

    /**
     * Enabled when garnolor.authentication.http.basic.enable is missing or equals "true"; any
     * other value drops both basic beans.
     */
    @Configuration
    @ConditionalOnProperty(name = "garnolor.authentication.http.basic.enable", havingValue = "true", matchIfMissing = true)
    static class HttpBasicAuthenticationProviderAutoConfiguration {

        /**
         * Created only if a TokenManager bean exists and the application has not declared its own
         * TokenManagerBasicAuthenticator.
         */
        @Bean
        @ConditionalOnBean(TokenManager.class)
        @ConditionalOnMissingBean
        public TokenManagerBasicAuthenticator tokenManagerBasicAuthenticator(final TokenManager tokenManager) {
            return new TokenManagerBasicAuthenticator(tokenManager);
        }

        /**
         * Uses whichever TokenManagerBasicAuthenticator bean exists, from the method above or from
         * the application. All three providers share order 0, so this value does not decide which
         * of them runs first.
         */
        @Bean
        @ConditionalOnBean(TokenManagerBasicAuthenticator.class)
        @Order(HTTP_AUTHENTICATION_PROVIDER_DEFAULT_ORDER)
        public HttpTokenAuthenticationProvider httpBasicAuthenticationProvider(
                final TokenManagerBasicAuthenticator authenticator,
                @Value("${garnolor.authentication.http.basic.endpoint-filter:/**}") final String urlPatterns) throws EndpointParseException {
            return new HttpTokenAuthenticationProvider(authenticator, RequestMatcherUtils.anyMatcherFromList(RequestMatcherListParser.parse(urlPatterns)));
        }

    }

    /**
     * Same gating as the basic configuration, keyed on garnolor.authentication.http.bearer.enable.
     */
    @Configuration
    @ConditionalOnProperty(name = "garnolor.authentication.http.bearer.enable", havingValue = "true", matchIfMissing = true)
    static class HttpBearerAuthenticationProviderAutoConfiguration {

        /**
         * Created only with a TokenManager bean present and no application-defined
         * TokenManagerBearerAuthenticator.
         */
        @Bean
        @ConditionalOnBean(TokenManager.class)
        @ConditionalOnMissingBean
        public TokenManagerBearerAuthenticator tokenManagerBearerAuthenticator(final TokenManager tokenManager) {
            return new TokenManagerBearerAuthenticator(tokenManager);
        }

        @Bean
        @Order(HTTP_AUTHENTICATION_PROVIDER_DEFAULT_ORDER)
        @ConditionalOnBean(TokenManagerBearerAuthenticator.class)
        public HttpTokenAuthenticationProvider httpBearerAuthenticationProvider(
                final TokenManagerBearerAuthenticator authenticator,
                @Value("${garnolor.authentication.http.bearer.endpoint-filter:/**}") final String urlPatterns) throws EndpointParseException {
            // Pattern list from garnolor.authentication.http.bearer.endpoint-filter, parsed the
            // same way as for the basic provider.
            return new HttpTokenAuthenticationProvider(authenticator, RequestMatcherUtils.anyMatcherFromList(RequestMatcherListParser.parse(urlPatterns)));
        }

    }

    /**
     * Declared on the outer class, so no authenticator is created here. The provider appears only
     * when some InternalJwtAuthenticator bean exists and its enable property is missing or "true".
     */
    @Bean
    @Order(HTTP_AUTHENTICATION_PROVIDER_DEFAULT_ORDER)
    @ConditionalOnBean(InternalJwtAuthenticator.class)
    @ConditionalOnProperty(name = "garnolor.authentication.http.internal.jwt.enable", havingValue = "true", matchIfMissing = true)
    public HttpTokenAuthenticationProvider httpInternalJwtAuthenticationProvider(
            final InternalJwtAuthenticator<?> authenticator,
            @Value("${garnolor.authentication.http.internal.jwt.endpoint-filter:/**}") final String urlPatterns) throws EndpointParseException {
        // The wildcard parameter lets any parameterization of InternalJwtAuthenticator be
        // injected.
        return new HttpTokenAuthenticationProvider(authenticator, RequestMatcherUtils.anyMatcherFromList(RequestMatcherListParser.parse(urlPatterns)));
    }

    /**
     * ACL properties containing endpoints and their roles.
     */
    @Getter
    @ConfigurationProperties("garnolor.authentication.http.acl")
    @ConstructorBinding
    public static class AclProperties {

        /**
         * Access control list.
         */
        private final Map<String, Endpoint> endpoints;

        /**
         * Set whether to allow access when an endpoint is not contained in this access list
         */
        private final boolean defaultAllow;

        /**
         * Bound from garnolor.authentication.http.acl. The endpoints map keys only name the
         * entries; the paths checked come from each Endpoint's endpoint-filter set.
         */
        @Valid
        public AclProperties(final Map<String, Endpoint> endpoints, @DefaultValue("true") final boolean defaultAllow) {
            // With no ACL configured the map arrives as null and becomes an empty map, so the
            // role-checker stream never sees null. Otherwise the map is wrapped as a read-only
            // view.
            this.endpoints = endpoints == null ? Map.of() : Collections.unmodifiableMap(endpoints);
            // Defaults to true when the property is absent, and is passed to RoleChecker as its
            // second argument.
            this.defaultAllow = defaultAllow;
        }

        /**
         * An endpoint detail
         */
        @Getter
        @ConstructorBinding
        public static class Endpoint {

            /**
             * Endpoint filter.
             */
            private final Set<String> endpointFilter;

            /**
             * Roles allowed to access the endpoints.
             */
            private final Set<String> allowedRoles;

            /**
             * Both sets are required: a missing property fails binding with a NullPointerException
             * naming it. An empty set is accepted.
             */
            public Endpoint(final Set<String> endpointFilter, final Set<String> allowedRoles) {
                this.endpointFilter = Collections.unmodifiableSet(Objects.requireNonNull(endpointFilter, "Property 'endpoint-filter' cannot be null for 'garnolor.authentication.http.acl'"));
                this.allowedRoles = Collections.unmodifiableSet(Objects.requireNonNull(allowedRoles, "Property 'allowed-roles' cannot be null for 'garnolor.authentication.http.acl'"));
            }

        }

    }

}
