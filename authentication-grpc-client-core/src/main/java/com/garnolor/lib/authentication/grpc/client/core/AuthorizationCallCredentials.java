/*
 * gRPC call credentials that attach one fixed Authorization header value to each call they are
 * used on. The only public factory prefixes the token with the Internal-jwt scheme. Any runtime
 * error while building or applying the header fails the call as UNAUTHENTICATED instead of
 * escaping.
 */
package com.garnolor.lib.authentication.grpc.client.core;

import io.grpc.CallCredentials;
import io.grpc.Metadata;
import io.grpc.Status;

import java.util.concurrent.Executor;

/**
 * Call credentials that put an {@code Authorization} header on the call.
 */
public class AuthorizationCallCredentials extends CallCredentials {
    private static final Metadata.Key<String> AUTHORIZATION_KEY = Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER);

    private final String value;

    private AuthorizationCallCredentials(final String value) {
        this.value = value;
    }

    /**
     * Example: token abc gives the header value Internal-jwt abc, and that value stays fixed for
     * this object's lifetime.
     */
    public static CallCredentials internalJwt(final String token) {
        return new AuthorizationCallCredentials("Internal-jwt " + token);
    }

    @Override
    public void applyRequestMetadata(final RequestInfo requestInfo, final Executor appExecutor, final MetadataApplier applier) {
        try {
            final Metadata headers = new Metadata();
            headers.put(AUTHORIZATION_KEY, value);
            applier.apply(headers);
        } catch (RuntimeException e) {
            applier.fail(Status.UNAUTHENTICATED.withCause(new AuthenticationFailedException("Unable to set authorization header", e)));
        }
    }
}
