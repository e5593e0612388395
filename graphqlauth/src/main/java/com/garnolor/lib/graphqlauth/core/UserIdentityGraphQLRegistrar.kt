/*
 * Connects identities to the GraphQL schema. registerTypes adds the Identity interface, with a
 * resolver that picks the concrete type, plus the ServiceIdentity and UserIdentity object types.
 * registerQueries adds a _currentUser field that looks up the caller through the given
 * UserIdentityService.
 */
package com.garnolor.lib.graphqlauth.core

import com.garnolor.lib.graphqlauth.core.dto.Identity
import com.garnolor.lib.graphqlauth.core.dto.ServiceIdentity
import com.garnolor.lib.graphqlauth.core.dto.UserIdentity
import com.garnolor.one.graphql.TypeReference
import com.garnolor.one.graphql.TypeRegistry
import com.garnolor.one.graphql.annotations.GraphQLDescription
import com.garnolor.one.graphql.annotations.GraphQLField
import graphql.schema.DataFetchingEnvironment

class UserIdentityGraphQLRegistrar {

    fun registerQueries(query: TypeReference, userIdentityService: UserIdentityService) {
        query.extendByObject(UserIdentityQuery(userIdentityService))
    }

    fun registerTypes(registry: TypeRegistry) {
        registry.registerInterface(Identity::class.java, IdentityTypeResolver(registry))
        registry.registerObjectType(ServiceIdentity::class.java)
        registry.registerObjectType(UserIdentity::class.java)
    }

    private class UserIdentityQuery(private val userIdentityService: UserIdentityService) {

        @GraphQLField("_currentUser")
        @GraphQLDescription("Information about currently logged user.")
        fun getIdentity(env: DataFetchingEnvironment): Identity {
            // The cast throws unless the context was produced by ContextImpl.ContextBuilder.
            val contextImpl = (env.getContext() as ContextImpl)
            if (contextImpl.identity != null) {
                return userIdentityService.getUser(contextImpl.identity)
            } else {
                // Reached whenever authentication did not succeed, because ContextImpl keeps an
                // identity only for a Success result.
                throw IllegalStateException("User is not present.")
            }
        }
    }
}
