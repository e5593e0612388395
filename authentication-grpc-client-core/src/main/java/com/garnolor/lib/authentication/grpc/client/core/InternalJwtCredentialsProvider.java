/*
 * Gives each gRPC call internal-JWT credentials, using a token made by an InternalJwtGenerator. If
 * the call options hold an IdentityProvider that returns a user identity, the token carries that
 * user's id, username and roles. Otherwise a token without user data is made. Methods that are not
 * unary get the generator's streaming variant in both cases.
 */
package com.garnolor.lib.authentication.grpc.client.core;

import com.garnolor.lib.authentication.commonapi.Identity;
import com.garnolor.lib.authentication.internal.jwt.InternalJwtGenerator;

import io.grpc.CallCredentials;
import io.grpc.CallOptions;
import io.grpc.MethodDescriptor;

import java.util.Optional;

public class InternalJwtCredentialsProvider implements CallCredentialsProvider {
    private final InternalJwtGenerator internalJwtGenerator;

    @Override
    public <ReqT, RespT> CallCredentials getCallCredentials(MethodDescriptor<ReqT, RespT> method, CallOptions callOpts) {
        final String token = getUserIdentity(callOpts)
                .map(ident -> generateForIdentity(ident, method))
                .orElseGet(() -> generate(method));

        return AuthorizationCallCredentials.internalJwt(token);
    }

    /**
     * Empty when no IdentityProvider is set under IDENTITY_PROVIDER_KEY, when it returns null, or
     * when its identity is some Identity other than a UserIdentity.
     */
    private Optional<Identity.UserIdentity> getUserIdentity(final CallOptions callOpts) {
        return Optional.ofNullable(callOpts.getOption(IdentityProvider.IDENTITY_PROVIDER_KEY))
                .map(IdentityProvider::getIdentity)
                .filter(Identity.UserIdentity.class::isInstance)
                .map(Identity.UserIdentity.class::cast);
    }

    private String generateForIdentity(final Identity.UserIdentity ident, final MethodDescriptor<?, ?> method) {
        if (isStreaming(method)) {
            return internalJwtGenerator.generateForStreaming(
                    ident.getId(),
                    ident.getUsername(),
                    ident.getRoles());
        } else {
            return internalJwtGenerator.generate(
                    ident.getId(),
                    ident.getUsername(),
                    ident.getRoles());
        }
    }

    private String generate(final MethodDescriptor<?, ?> method) {
        if (isStreaming(method)) {
            return internalJwtGenerator.generateForStreaming();
        } else {
            return internalJwtGenerator.generate();
        }
    }

    private boolean isStreaming(final MethodDescriptor<?, ?> method) {
        // Any method type other than UNARY counts as streaming, including UNKNOWN.
        return MethodDescriptor.MethodType.UNARY != method.getType();
    }

    public InternalJwtCredentialsProvider(final InternalJwtGenerator internalJwtGenerator) {
        this.internalJwtGenerator = internalJwtGenerator;
    }
}
