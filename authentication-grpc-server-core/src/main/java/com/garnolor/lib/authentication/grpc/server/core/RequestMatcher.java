package com.garnolor.lib.authentication.grpc.server.core;

/**
 * A base interface of request matchers used in a gRpc server, e.g. to recognize public endpoints.
 */
public interface RequestMatcher<R> {
    /**
     * Called on the first check of a call and again on every later re-check.
     */
    boolean match(R request);
}
