/*
 * Exposes a service identity to GraphQL by returning the module, id and roles of the wrapped
 * authentication identity.
 */
package com.garnolor.lib.graphqlauth.core.dto

import com.garnolor.lib.authentication.commonapi.Identity as CommonIdentity
import com.garnolor.one.graphql.annotations.GraphQLField
import com.garnolor.one.graphql.annotations.GraphQLNonNull
import com.garnolor.one.graphql.annotations.GraphQLTypeName

@GraphQLTypeName("ServiceIdentity")
class ServiceIdentity(private val identity: CommonIdentity.ServiceIdentity) :
    Identity {
    @GraphQLField("module")
    @GraphQLNonNull
    fun getModule(): String = identity.module

    @GraphQLField("id")
    @GraphQLNonNull
    fun getId(): String = identity.id

    /**
     * Narrows the interface's nullable return to a non-null set, which fits the schema's non-null
     * roles field.
     */
    override fun getRoles(): Set<String> = identity.roles
}
