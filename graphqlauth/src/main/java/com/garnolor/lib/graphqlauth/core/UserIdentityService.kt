package com.garnolor.lib.graphqlauth.core

import com.garnolor.lib.graphqlauth.core.dto.Identity

/**
 * Contract for turning an authentication identity into the identity DTO exposed through GraphQL.
 */
interface UserIdentityService {
  fun getUser(identity: com.garnolor.lib.authentication.commonapi.Identity): Identity
}
