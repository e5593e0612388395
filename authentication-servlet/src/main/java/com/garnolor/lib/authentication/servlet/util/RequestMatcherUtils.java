package com.garnolor.lib.authentication.servlet.util;

import java.util.List;

/**
 * Utility methods for {@link HttpRequestMatcher}.
 */
public final class RequestMatcherUtils {

    /**
     * Combines a list of matchers into a single matcher.
     *
     * @param matchers list of matchers
     * @return matcher that matches a request when any matcher on the list matches it;
     *         a matcher that never matches for a null or empty list
     */
    public static HttpRequestMatcher anyMatcherFromList(List<HttpRequestMatcher> matchers) {
        // Null and empty lists both yield a matcher that rejects every request.
        if (matchers == null || matchers.isEmpty()) {
            return (request) -> false;
        }
        // A single matcher is returned as is, without a wrapper.
        if (matchers.size() == 1) {
            return matchers.get(0);
        }
        // The list is copied into a new array, so later changes to the list are not seen.
        return new AnyHttpRequestMatcher(matchers.toArray(new HttpRequestMatcher[0]));
    }

    private RequestMatcherUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
