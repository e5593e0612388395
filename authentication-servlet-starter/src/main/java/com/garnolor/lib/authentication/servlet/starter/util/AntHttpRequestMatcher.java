package com.garnolor.lib.authentication.servlet.starter.util;

import com.garnolor.lib.authentication.servlet.util.HttpRequestMatcher;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpMethod;
import org.springframework.util.AntPathMatcher;

/**
 * Implementation of {@link HttpRequestMatcher} using Ant matching syntax (same as in Spring Security).
 * <p>
 * Does not support regex matching.
 */
public class AntHttpRequestMatcher implements HttpRequestMatcher {
    private static final String SLASH = "/";

    /**
     * One matcher per instance, because case sensitivity is set on the matcher itself.
     */
    private final AntPathMatcher matcher = new AntPathMatcher();

    private final String pattern;

    private final HttpMethod httpMethod;

    /**
     * Creates a new instance with case-sensitive pattern matching and matching all HTTP methods.
     *
     * @param pattern the Ant-style pattern for the URL.
     */
    public AntHttpRequestMatcher(String pattern) {
        this(pattern, null);
    }

    /**
     * Creates a new instance using case-sensitive matching for the pattern.
     *
     * @param pattern the Ant-style pattern for the URL.
     * @param method  the HTTP method to match for. This is the case-sensitive name of one of the standard
     *                enumeration values defined in {@link HttpMethod} (GET, POST, etc.). Can be either {@code null} or
     *                an empty String, both of which represent a null matcher (matching any method, including a null
     *                method in the request, for example from a {@link HttpServletRequest}).
     */
    public AntHttpRequestMatcher(String pattern, String method) {
        this(pattern, method, true);
    }

    /**
     * Creates a new instance with pattern matching optionally case-sensitive.
     *
     * @param pattern       the Ant-style pattern for the URL.
     * @param method        the HTTP method to match for. This is the case-sensitive name of one of the standard
     *                      enumeration values defined in {@link HttpMethod} (GET, POST, etc.). Can be either {@code null} or
     *                      an empty String, both of which represent a null matcher (matching any method, including a null
     *                      method in the request, for example from a {@link HttpServletRequest}).
     * @param caseSensitive true if case-sensitive pattern matching is required, false otherwise.
     */
    public AntHttpRequestMatcher(String pattern, String method, boolean caseSensitive) {
        this.matcher.setCaseSensitive(caseSensitive);
        // The trailing slash is dropped from the pattern and from the request path alike, so
        // "/api/" and "/api" match each other. A lone "/" is kept.
        this.pattern = removeTrailingSlash(pattern);
        this.httpMethod = parseHttpMethod(method);
    }

    @Override
    public boolean match(final HttpServletRequest request) {
        // A request method that does not parse gives null, so it never matches a matcher bound to
        // a method.
        if ((this.httpMethod != null) && !Objects.equals(this.httpMethod, parseHttpMethod(request.getMethod()))) {
            return false;
        }
        return matcher.match(pattern, getRequestPath(request));
    }

    private HttpMethod parseHttpMethod(final String value) {
        if (value == null) {
            return null;
        }
        // Names are case-sensitive. Anything other than an exact constant name, including "",
        // gives null, which means any method.
        try {
            return HttpMethod.valueOf(value);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private String getRequestPath(HttpServletRequest request) {
        // Path inside the application, without context path or query string: the servlet path plus
        // the path info when present, for example "/api" + "/users/1".
        String path = request.getPathInfo() != null ? request.getServletPath() + request.getPathInfo() : request.getServletPath();
        return removeTrailingSlash(path);
    }

    private String removeTrailingSlash(String path) {
        return path != null && !path.equals(SLASH) && path.endsWith(SLASH) ? path.substring(0, path.length() - 1) : path;
    }

}
