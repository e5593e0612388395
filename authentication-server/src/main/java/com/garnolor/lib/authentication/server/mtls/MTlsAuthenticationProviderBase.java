package com.garnolor.lib.authentication.server.mtls;

import com.garnolor.lib.authentication.server.AuthenticationProvider;
import com.garnolor.lib.authentication.server.AuthenticationResult;

import java.security.cert.X509Certificate;
import java.util.Optional;
import java.util.Set;

/**
 * Base implementation of mTLS based authentication. It obtains the peer's certificate from the underlying framework and delegates to the {@link MTlsAuthenticator}.
 *
 * @param <R> type of request to be authenticated
 */
public abstract class MTlsAuthenticationProviderBase<R> implements AuthenticationProvider<R> {

    private final MTlsAuthenticator mtlsAuthenticator;
    private final AuthenticationResult.NotAttempted notAttemptedResult;

    public MTlsAuthenticationProviderBase(MTlsAuthenticator mtlsAuthenticator) {
        this.mtlsAuthenticator = mtlsAuthenticator;

        // Built once from the realm and scheme at construction, and the same instance is returned
        // on every call without a certificate.
        this.notAttemptedResult = new AuthenticationResult.NotAttempted(
            Set.of(new AuthenticationResult.Challenge(mtlsAuthenticator.getRealm(), mtlsAuthenticator.getScheme()))
        );
    }

    @Override
    public AuthenticationResult authenticate(R request) {
        Optional<X509Certificate> peerCertificate = getPeerCertificate(request);
        // Without a peer certificate the result is not attempted, so the chain moves on and still
        // offers the mTLS challenge.
        if (peerCertificate.isEmpty()) {
            return notAttemptedResult;
        }

        return mtlsAuthenticator.authenticate(peerCertificate.get());
    }

    /**
     * Must return an empty Optional, never null.
     */
    protected abstract Optional<X509Certificate> getPeerCertificate(R request);
}
