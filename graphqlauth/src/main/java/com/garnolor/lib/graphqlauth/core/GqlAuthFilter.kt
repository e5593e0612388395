/*
 * Servlet filter that decides, from the authentication result and a role list, whether a request
 * reaches the rest of the chain. It expects the request to be an
 * AuthenticationResultAwareRequestWrapper whose principal is an AuthenticationResult. A failed or
 * missing authentication, or a user without an allowed role, gets a JSON error body in the GraphQL
 * errors/data shape, and the chain is not called. Only accepted requests continue down the chain.
 */
package com.garnolor.lib.graphqlauth.core

import com.garnolor.lib.authentication.server.AuthenticationResult
import com.garnolor.lib.authentication.servlet.filter.AuthenticationResultAwareRequestWrapper
import com.fasterxml.jackson.databind.ObjectMapper
import java.time.LocalDateTime
import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletResponse

class GqlAuthFilter (

  private val mapper: ObjectMapper,
  private val allowedRoles: List<String>,
  private val defaultAllow: Boolean

) : Filter {

  override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
    // Both casts throw ClassCastException if the request was not wrapped, or if its principal is
    // not an AuthenticationResult.
    val authResult = (request as AuthenticationResultAwareRequestWrapper)
    .userPrincipal as AuthenticationResult
    // Any result type other than these three gets a bare 500 with no body.
    when (authResult) {
      is AuthenticationResult.Fail, is AuthenticationResult.NotAttempted -> {
        (response as HttpServletResponse)
        .status = HttpServletResponse.SC_OK
        response.contentType = "application/json"
        mapper.writeValue(response.writer, mapOf("errors"
          to setOf(mapOf("message"
        to (if (authResult is AuthenticationResult.Fail) authResult.description
        else "Authentication was not attempted.")/* TODO: move to localization */, "extensions"
        to mapOf("reason" to (if (authResult is AuthenticationResult.Fail) authResult.reason.name
        else "NotAttempted") , "code" to "UNAUTHORIZED", "time" to LocalDateTime.now())))
          , "data"
        to null))
      }
      is AuthenticationResult.Success -> {
        // Everyone authenticated passes only when the list is empty and defaultAllow is set. If
        // the list is empty and defaultAllow is false, no role can match, so every user is denied.
        if (allowedRoles.isEmpty() && defaultAllow) { // by default, all alowed
          chain.doFilter(request, response)

        } else {
          val identity = authResult.identity
          var userRolesList = identity.roles.toList() // list of user roles
          userRolesList = userRolesList.filterNotNull() // without null values
          // For example, allowedRoles ["admin"] and roles ["user", "admin"] pass, while roles
          // ["user"] alone are denied with NoAllowedRole.
          if (userRolesList.any{ i -> allowedRoles.contains(i) }) { // if at least one allowed role is in userRolesList
            chain.doFilter(request,response)
          } else {

            (response as HttpServletResponse)
            .status = HttpServletResponse.SC_OK
            response.contentType = "application/json"
            mapper.writeValue(response.writer, mapOf("errors"
              to setOf(mapOf("message"
              to "User has no allowed role assigned."/* TODO: move to localization */, "extensions"
              to mapOf("reason" to "NoAllowedRole" , "code" to "ACCESS DENIED", "time" to LocalDateTime.now())))
                , "data"
              to null))
          }
        }
      }
      else -> {
        (response as HttpServletResponse)
        .status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR
      }
    }
  }
}
