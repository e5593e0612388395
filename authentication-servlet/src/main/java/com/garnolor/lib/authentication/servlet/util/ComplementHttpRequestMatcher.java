/*
 * Matches a request only when none of the wrapped matchers match it; with no matchers it matches
 * every request, and it stops at the first match.
 */
package com.garnolor.lib.authentication.servlet.util;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

public class ComplementHttpRequestMatcher implements HttpRequestMatcher {

    private final HttpRequestMatcher[] matchers;

    public ComplementHttpRequestMatcher(HttpRequestMatcher... matchers) {
        this.matchers = matchers;
    }

    @Override
    public boolean match(HttpServletRequest request) {
        return Arrays.stream(matchers).noneMatch(matcher -> matcher.match(request));
    }
}
