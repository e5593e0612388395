package com.garnolor.lib.authentication.grpc.client.core;

import com.garnolor.lib.authentication.commonapi.Identity;

import io.grpc.CallOptions;

/**
 * Supplier of {@link Identity} to be used when making gRPC call.
 */
@FunctionalInterface
public interface IdentityProvider {
    /**
     * Set under this CallOptions key to make a call carry a specific identity; when unset, no
     * identity is used.
     */
    CallOptions.Key<IdentityProvider> IDENTITY_PROVIDER_KEY = CallOptions.Key.create("identityProvider");

    Identity getIdentity();

    /**
     * Wraps a fixed identity; every lookup returns that same instance.
     */
    static IdentityProvider of(final Identity identity) {
        return () -> identity;
    }
}
