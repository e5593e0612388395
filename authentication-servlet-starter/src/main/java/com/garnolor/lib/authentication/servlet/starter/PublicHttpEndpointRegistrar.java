package com.garnolor.lib.authentication.servlet.starter;

import com.garnolor.lib.authentication.servlet.util.HttpRequestMatcher;

/**
 * Registrar for public HTTP endpoints.
 */
@FunctionalInterface
public interface PublicHttpEndpointRegistrar {

    /**
     * Get endpoint matcher that matches all public endpoints, i.e. those that do not require authentication.
     *
     * @return public endpoints
     */
    HttpRequestMatcher getMatcher();

}
