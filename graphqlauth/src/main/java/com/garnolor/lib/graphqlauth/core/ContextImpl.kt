/*
 * Builds the per-request GraphQL context for servlet requests, and the only thing it carries is
 * the caller's identity. ContextBuilder reads the request's user principal as an
 * AuthenticationResult, or uses NotAttempted with an empty set when there is none, and passes it
 * to the private constructor. The init block then keeps the identity only for a Success result.
 * The subject and the data loader registry are always empty.
 */
package com.garnolor.lib.graphqlauth.core

import com.garnolor.lib.authentication.commonapi.Identity
import com.garnolor.lib.authentication.server.AuthenticationResult
import graphql.kickstart.execution.context.GraphQLContext
import graphql.kickstart.servlet.context.GraphQLServletContextBuilder
import org.dataloader.DataLoaderRegistry
import java.util.Optional
import javax.security.auth.Subject
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.websocket.Session
import javax.websocket.server.HandshakeRequest

class ContextImpl private constructor(authenticationResult: AuthenticationResult) : GraphQLContext {
  /**
   * Null for every result except Success, so readers such as the _currentUser query must check it
   * before use.
   */
  val identity: Identity?

  override fun getSubject(): Optional<Subject> {
    return Optional.empty()
  }

  override fun getDataLoaderRegistry(): Optional<DataLoaderRegistry> {
    return Optional.empty()
  }

  class ContextBuilder : GraphQLServletContextBuilder {

    override fun build(httpServletRequest: HttpServletRequest, httpServletResponse: HttpServletResponse?): GraphQLContext {
      // The nullable cast turns a missing principal into null, but it throws ClassCastException
      // for a principal of any other type.
      var userPrincipal = httpServletRequest.userPrincipal as AuthenticationResult?
      if (userPrincipal == null) userPrincipal = AuthenticationResult.NotAttempted(emptySet())
      return ContextImpl(userPrincipal)
    }

    override fun build(session: Session?, handshakeRequest: HandshakeRequest?): GraphQLContext {
      throw UnsupportedOperationException("Not yet implemented")
    }

    override fun build(): GraphQLContext {
      return build(AuthenticationResult.NotAttempted(emptySet()))
    }

    fun build(authenticationResult: AuthenticationResult): GraphQLContext {
      return ContextImpl(authenticationResult)
    }
  }

  init {
    identity = when (authenticationResult) {
      is AuthenticationResult.Success -> authenticationResult.identity
      else -> null
    }
  }
}
