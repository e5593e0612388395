package com.garnolor.lib.authentication.servlet.filter;

import com.garnolor.lib.authentication.server.AuthenticationResult;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wraps {@link HttpServletRequest} to replace its {@link #getUserPrincipal()}
 * with given {@link AuthenticationResult}, which implements {@link java.security.Principal}.
 */
public class AuthenticationResultAwareRequestWrapper extends HttpServletRequestWrapper {
    private final AuthenticationResult result;

    public AuthenticationResultAwareRequestWrapper(HttpServletRequest request, AuthenticationResult result) {
        super(request);
        this.result = result;
    }

    /**
     * Only the principal is replaced; every other request method delegates to the wrapped request.
     * A null result makes getUserPrincipal return null.
     */
    @Override
    public Principal getUserPrincipal() {
        return result;
    }
}
