/*
 * Authenticates each HTTP request through the authentication chain and then branches on the kind
 * of result. A Success, or any result on a public endpoint, is forwarded with the result exposed
 * as the user principal, after a role check for authenticated non-public requests. A Fail or
 * NotAttempted result on a non-public endpoint ends in 401 with WWW-Authenticate headers when the
 * scheme's transport is HTTP, and in 403 otherwise. A request attribute named after the filter
 * keeps nested dispatches of the same request from being processed twice, and error dispatches are
 * passed through untouched.
 */
package com.garnolor.lib.authentication.servlet.filter;

import com.garnolor.lib.authentication.commonapi.Identity;
import com.garnolor.lib.authentication.server.AuthenticationChain;
import com.garnolor.lib.authentication.server.AuthenticationResult;
import com.garnolor.lib.authentication.server.AuthenticationScheme;
import com.garnolor.lib.authentication.servlet.util.HttpRequestMatcher;
import com.garnolor.lib.logging.context.LoggingContext;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.NonNull;

/**
 * Filter that authenticates HTTP requests with an {@link AuthenticationChain},
 * lets public endpoints through without authentication and checks the roles
 * of authenticated identities with the given role checker.
 * Each request is processed by this filter at most once.
 */
public class HttpAuthenticationChainFilter implements Filter {

    /**
     * The container sets this attribute on error dispatches, so its presence is how skipDispatch
     * recognises one.
     */
    public static final String ERROR_REQUEST_URI_ATTRIBUTE = "javax.servlet.error.request_uri";

    private final AuthenticationChain<HttpServletRequest> authenticationChain;
    private final HttpRequestMatcher publicEndpointsMatcher;

    /**
     * Receives the servlet path and the identity's roles; a false answer turns the request into a
     * 403.
     */
    private final BiPredicate<String, Set<String>> roleChecker;

    /**
     * Stays null until init receives a non-null config, and then the guard attribute name falls
     * back to the class name.
     */
    private String filterName;

    public HttpAuthenticationChainFilter(@NonNull AuthenticationChain<HttpServletRequest> authenticationChain,
                                         @NonNull HttpRequestMatcher publicEndpointsMatcher,
                                         @NonNull BiPredicate<String, Set<String>> roleChecker) {
        this.authenticationChain = authenticationChain;
        this.publicEndpointsMatcher = publicEndpointsMatcher;
        this.roleChecker = roleChecker;
    }

    // constructor without public endpoints - no endpoint is treated as public
    public HttpAuthenticationChainFilter(@NonNull AuthenticationChain<HttpServletRequest> authenticationChain,
                                         BiPredicate<String, Set<String>> roleChecker) {
        // The matcher never matches, so every request must authenticate successfully or be
        // rejected.
        this(authenticationChain, (request) -> false, roleChecker);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        // Checking before the casts gives a ServletException instead of a ClassCastException for
        // non-HTTP traffic.
        throwIfNotHttp(request, response);
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        String alreadyFilteredAttributeName = getAlreadyFilteredAttributeName();
        // The attribute is only present while an outer call of a filter with the same name is
        // still handling this request, for example during a forward, so that call has already done
        // the authentication.
        if (skipDispatch(httpRequest) || request.getAttribute(alreadyFilteredAttributeName) != null) {
            filterChain.doFilter(request, response);
        } else {
            // The flag is removed in the finally block, so it marks the request only for the
            // duration of this call, even when processing throws.
            request.setAttribute(alreadyFilteredAttributeName, Boolean.TRUE);
            try {
                doFilterInternal(httpRequest, httpResponse, filterChain);
            } finally {
                request.removeAttribute(alreadyFilteredAttributeName);
            }
        }
    }

    private void throwIfNotHttp(ServletRequest request, ServletResponse response) throws ServletException {
        if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
            throw new ServletException("This filter supports only HTTP requests");
        }
    }

    @Override
    public void init(FilterConfig filterConfig) {
        if (filterConfig != null) {
            this.filterName = filterConfig.getFilterName();
        }
    }

    @Override
    public void destroy() {

    }

    private void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                  FilterChain filterChain) throws IOException, ServletException {
        AuthenticationResult result = null;
        try {
            // The status exception is handled before the public endpoint check, so a public
            // endpoint also gets the error; for example, the token provider's 400 for a malformed
            // Authorization header.
            result = authenticationChain.authenticate(request);
        } catch (final AuthenticationStatusException e) {
            response.sendError(e.getStatus());
            return;
        }
        final boolean isPublicEndpoint = isPublicEndpoint(request);
        // On a public endpoint, a Fail or NotAttempted result is still passed on and becomes the
        // principal of the wrapped request.
        if (result instanceof AuthenticationResult.Success || isPublicEndpoint) {

            boolean isAllowed = true;
            // if is success and not public endpoint, check roles for permissions
            if (result instanceof AuthenticationResult.Success && !isPublicEndpoint) {
                // The check uses the servlet path. With RoleChecker, a path of "/admin", a map of
                // {"/admin": {"ADMIN"}} and roles {"USER"} give false, so the request gets a 403.
                isAllowed = roleChecker.test(
                        request.getServletPath(),
                        ((AuthenticationResult.Success) result).getIdentity().getRoles()
                );
            }

            if (result instanceof AuthenticationResult.Success && isAllowed) {
                Identity identity = ((AuthenticationResult.Success) result).getIdentity();
                // The user is recorded for logging only when access is granted; on a public
                // endpoint the role check is skipped, so a Success there is always recorded.
                LoggingContext.getCurrentContext().setAuthenticatedUser(identity.toString());
            }

            if (isAllowed) {
                // Downstream code reads the authentication result through getUserPrincipal on the
                // wrapper.
                filterChain.doFilter(new AuthenticationResultAwareRequestWrapper(request, result), response);
            } else {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
            }
        } else if (result instanceof AuthenticationResult.Fail) {
            AuthenticationResult.Fail fail = (AuthenticationResult.Fail) result;
            // Only schemes with HTTP transport can be challenged with a WWW-Authenticate header,
            // so any other scheme gets a plain 403.
            if (fail.getScheme().getTransport() == AuthenticationScheme.Transport.HTTP) {
                addWwwAuthenticateHeader(fail, response);
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            } else {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
            }
        } else { // not attempted - challenge with the HTTP schemes, if any
            // Any result that is neither Success nor Fail is cast to NotAttempted here.
            List<AuthenticationResult.Challenge> challenges = ((AuthenticationResult.NotAttempted) result).getChallenges().stream()
                    .filter(ch -> ch.getScheme().getTransport() == AuthenticationScheme.Transport.HTTP)
                    .collect(Collectors.toList());
            if (!challenges.isEmpty()) {
                // addHeader adds one separate WWW-Authenticate header for each HTTP challenge
                // rather than replacing earlier ones.
                challenges.forEach(ch -> addWwwAuthenticateHeader(ch, response));
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            } else {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
            }
        }
    }

    private void addWwwAuthenticateHeader(String header, HttpServletResponse response) {
        response.addHeader("WWW-Authenticate", header);
    }

    private void addWwwAuthenticateHeader(AuthenticationResult.Fail result, HttpServletResponse response) {
        // For a scheme named "Bearer", a reason whose toString is "invalid_token" and a realm of
        // "api", this builds: Bearer error="invalid_token", realm="api".
        StringBuilder header = new StringBuilder(result.getScheme().getName())
                .append(" error=\"").append(result.getReason().toString()).append("\"");
        if (result.getRealm() != null) {
            header.append(", realm=\"").append(result.getRealm()).append("\"");
        }
        if (result.getDescription() != null) {
            header.append(", error_description=\"").append(result.getDescription()).append("\"");
        }
        addWwwAuthenticateHeader(header.toString(), response);
    }

    private void addWwwAuthenticateHeader(AuthenticationResult.Challenge result, HttpServletResponse response) {
        // This gives, for example, Bearer realm="api", or just the scheme name when there is no
        // realm.
        StringBuilder header = new StringBuilder(result.getScheme().getName());
        if (result.getRealm() != null) {
            header.append(" realm=\"").append(result.getRealm()).append("\"");
        }
        addWwwAuthenticateHeader(header.toString(), response);
    }

    private boolean isPublicEndpoint(HttpServletRequest request) {
        return publicEndpointsMatcher.match(request);
    }

    /**
     * Protected so that subclasses can pass through other kinds of dispatch as well.
     */
    protected boolean skipDispatch(HttpServletRequest request) {
        // Check to see if this request is an ERROR dispatch
        return request.getAttribute(ERROR_REQUEST_URI_ATTRIBUTE) != null;
    }

    private String getAlreadyFilteredAttributeName() {
        // The name is per filter instance, so two instances registered under different names each
        // run once on the same request.
        String name = filterName != null ? filterName : this.getClass().getName();
        return name + ".FILTERED";
    }

}
