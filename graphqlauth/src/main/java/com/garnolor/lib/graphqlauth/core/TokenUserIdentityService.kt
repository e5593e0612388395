/*
 * Converts an authentication identity into the GraphQL identity DTO. For a user identity, it
 * builds a User from the identity's id and username plus the email, given_name and family_name
 * claims of a decoded token. A service identity is wrapped unchanged. Any other identity type
 * throws a RuntimeException.
 */
package com.garnolor.lib.graphqlauth.core

import com.garnolor.lib.authentication.api.DecodedToken
import com.garnolor.lib.authentication.api.User
import com.garnolor.lib.authentication.commonapi.Identity
import com.garnolor.lib.graphqlauth.core.dto.ServiceIdentity
import com.garnolor.lib.graphqlauth.core.dto.UserIdentity
import com.garnolor.lib.graphqlauth.exception.GQLException

class TokenUserIdentityService : UserIdentityService {
  override fun getUser(identity: Identity): com.garnolor.lib.graphqlauth.core.dto.Identity {
    return if (identity is Identity.UserIdentity) {
      try {
        val detailedUser = User.builder()
            .email(getClaim(identity, "email"))
            .username(identity.username)
            .id(identity.id)
            .firstName(getClaim(identity, "given_name"))
            .lastName(getClaim(identity, "family_name")).build()

        UserIdentity(identity, detailedUser)
      } catch (e: GQLException) {
        throw RuntimeException("Fetching of user with id '" + identity.id + "' from user provider failed.", e)
      }
    } else if (identity is Identity.ServiceIdentity) {
      ServiceIdentity(identity)
    } else {
      throw RuntimeException("Unknown identity type.")
    }
  }

  /**
   * Returns "N/A" in three cases: the identity source is not a DecodedToken, its claims map is
   * null, or the claim is absent. Non-string claim values come back through toString.
   */
  private fun getClaim(user: Identity.UserIdentity, claimName: String): String {
    val identitySource = user.identitySource
    if (identitySource is DecodedToken) {
      val claims: Map<String, Any>? = identitySource.otherClaims
      if (claims != null && claims[claimName] != null)
        return claims[claimName].toString()
    }
    return "N/A"
  }

}
