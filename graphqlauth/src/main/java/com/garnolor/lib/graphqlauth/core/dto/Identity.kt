/*
 * Declares the GraphQL Identity interface, implemented by user and service identities;
 * IdentityTypeResolver selects the concrete schema type.
 */
package com.garnolor.lib.graphqlauth.core.dto

import com.garnolor.lib.graphqlauth.core.IdentityTypeResolver
import com.garnolor.one.graphql.annotations.GraphQLField
import com.garnolor.one.graphql.annotations.GraphQLInterface
import com.garnolor.one.graphql.annotations.GraphQLNonNull
import com.garnolor.one.graphql.annotations.GraphQLTypeName

@GraphQLInterface(typeResolver = IdentityTypeResolver::class)
@GraphQLTypeName("Identity")
interface Identity {
    /**
     * Nullable in Kotlin but non-null in the schema; both shown implementations return a non-null
     * set.
     */
    @GraphQLField("roles")
    @GraphQLNonNull
    fun getRoles(): Set<String>?
}
