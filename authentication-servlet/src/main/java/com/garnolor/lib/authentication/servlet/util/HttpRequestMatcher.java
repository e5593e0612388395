package com.garnolor.lib.authentication.servlet.util;

import javax.servlet.http.HttpServletRequest;

/**
 *
 * Matches HTTP requests, e.g. to select public endpoints or the requests a provider applies to.
 */
@FunctionalInterface
public interface HttpRequestMatcher {

    /**
     * @param request request that should be matched
     * @return true if the request matches, false otherwise
     */
    boolean match(HttpServletRequest request);

}
