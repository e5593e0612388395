/*
 * Exposes a user identity to GraphQL. Id, roles and username always come from the wrapped
 * authentication identity, while name and email come from an optional detailed user record.
 */
package com.garnolor.lib.graphqlauth.core.dto

import com.garnolor.lib.authentication.api.User
import com.garnolor.lib.authentication.commonapi.Identity as CommonIdentity
import com.garnolor.one.graphql.annotations.GraphQLField
import com.garnolor.one.graphql.annotations.GraphQLNonNull
import com.garnolor.one.graphql.annotations.GraphQLTypeName

@GraphQLTypeName("UserIdentity")
class UserIdentity(
    private val identity: CommonIdentity.UserIdentity,
    private val detailedUser: User? = null
) : Identity {
    @GraphQLField("id")
    @GraphQLNonNull
    fun getId(): String = identity.id

    override fun getRoles(): Set<String> = identity.roles

    @GraphQLField("username")
    @GraphQLNonNull
    fun getUsername(): String = identity.username

    /**
     * The three profile fields return null whenever no detailed user was passed, since the
     * constructor defaults it to null.
     */
    @GraphQLField("firstName")
    fun getFirstName(): String? = detailedUser?.firstName

    @GraphQLField("lastName")
    fun getLastName(): String? = detailedUser?.lastName

    @GraphQLField("email")
    fun getEmail(): String? = detailedUser?.email
}
