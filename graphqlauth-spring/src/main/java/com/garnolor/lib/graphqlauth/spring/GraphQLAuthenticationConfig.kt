/*
 * Wires GraphQL authentication into a Spring application. When Spring constructs this
 * configuration, it registers user identity types and queries into the shared type registry using
 * the three injected collaborators. It then exposes three beans: a context builder, a servlet
 * filter registration that guards the configured GraphQL URL patterns, and an SSO contributor
 * built from properties bound under garnolor.one.webserver.sso.
 */
package com.garnolor.lib.graphqlauth.spring

import com.garnolor.lib.graphqlauth.core.ContextImpl
import com.garnolor.lib.graphqlauth.core.GqlAuthFilter
import com.garnolor.lib.graphqlauth.core.UserIdentityGraphQLRegistrar
import com.garnolor.lib.graphqlauth.core.UserIdentityService
import com.garnolor.lib.graphqlauth.webprovider.SSOProperties
import com.garnolor.lib.graphqlauth.webprovider.SsoPropertiesConfigurationContributor
import com.garnolor.one.graphql.TypeReference
import com.garnolor.one.graphql.TypeRegistry
import com.fasterxml.jackson.databind.ObjectMapper
import javax.servlet.Filter
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.context.properties.ConstructorBinding
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.boot.web.servlet.FilterRegistrationBean
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.core.Ordered
import org.springframework.core.annotation.Order

@Configuration
@EnableConfigurationProperties(GraphQLAuthenticationConfig.SpringSsoProperties::class)
class GraphQLAuthenticationConfig(
    private val typeReference: TypeReference,
    private val typeRegistry: TypeRegistry,
    private val userIdentityService: UserIdentityService
) {
    /**
     * Runs while the configuration bean is being constructed, so the types and queries are
     * registered as soon as Spring creates it. A new registrar is used for this single pass.
     */
    init {
        UserIdentityGraphQLRegistrar().apply {
            registerTypes(typeRegistry)
            registerQueries(typeReference, userIdentityService)
        }
    }

    @Bean
    fun contextBuilder(): ContextImpl.ContextBuilder? = ContextImpl.ContextBuilder()

    /**
     * Filter for incoming requests to the graphql endpoints
     */
    @Bean
    @Order(Ordered.LOWEST_PRECEDENCE)
    fun gqlAuthFilter(
        @Qualifier(GQL_ENDPOINT_AUTH_QUALIFIER) urls: List<String>,
        mapper: ObjectMapper,
        @Value("\${garnolor.one.webserver.gql.allowed-roles:}") allowedRoles: List<String>,
        @Value("\${garnolor.one.webserver.gql.default-allow:false}") defaultAllow: Boolean
    ): FilterRegistrationBean<Filter> {
        return FilterRegistrationBean<Filter>().apply {
            // Only requests whose paths match these patterns pass through the auth filter.
            urlPatterns = urls
            // The filter's position in the servlet chain comes from this value, so it runs after
            // any filter with a lower order value and before those with a higher one.
            setOrder(Ordered.HIGHEST_PRECEDENCE + 200)
            setName("GQL auth filter Filter")
            // Allowed roles and the default-allow flag come from the webserver.gql properties.
            // defaultAllow is false when its property is absent.
            filter = GqlAuthFilter(
                mapper, allowedRoles = allowedRoles, defaultAllow = defaultAllow)
        }
    }

    @Bean
    fun createSsoContributor(ssoProperties: GraphQLAuthenticationConfig.SpringSsoProperties): SsoPropertiesConfigurationContributor {
        // Hands the bound SSO properties to the contributor, which is the bean other code
        // receives.
        return SsoPropertiesConfigurationContributor(ssoProperties)
    }

    /**
     * Values are bound through the constructor, and any property left unset stays null.
     */
    @ConstructorBinding
    @ConfigurationProperties("garnolor.one.webserver.sso")
    open class SpringSsoProperties(
        baseUrl: String? = null,
        authUrl: String? = null,
        tokenUrl: String? = null,
        logoutUrl: String? = null,
        clientId: String? = null
    ) : SSOProperties(
        baseUrl,
        authUrl,
        tokenUrl,
        logoutUrl,
        clientId
    )

    companion object {
        /**
         * gqlAuthFilter takes its URL patterns from the List<String> bean registered under this
         * qualifier.
         */
        const val GQL_ENDPOINT_AUTH_QUALIFIER = "gqlEndpoints"
    }
}
