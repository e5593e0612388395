/*
 * Matches a request when at least one wrapped matcher does; it stops at the first match, and with
 * no matchers it never matches.
 */
package com.garnolor.lib.authentication.servlet.util;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

public class AnyHttpRequestMatcher implements HttpRequestMatcher {

    private final HttpRequestMatcher[] matchers;

    public AnyHttpRequestMatcher(HttpRequestMatcher... matchers) {
        this.matchers = matchers;
    }

    @Override
    public boolean match(HttpServletRequest request) {
        return Arrays.stream(matchers).anyMatch(matcher -> matcher.match(request));
    }
}
