package com.garnolor.lib.authentication.server.mtls;

import com.garnolor.lib.authentication.server.AuthenticationResult;
import com.garnolor.lib.authentication.server.AuthenticationScheme;

import java.security.cert.X509Certificate;

/**
 * mTLS based authentication methods.
 */
public interface MTlsAuthenticator {

    /**
     * Authenticate the mTLS identity.
     *
     * @param peerCertificate peer TLS certificate
     * @return {@link AuthenticationResult.Success}, {@link AuthenticationResult.NotAttempted},
     * or a failure
     */
    AuthenticationResult authenticate(X509Certificate peerCertificate);

    /**
     * @return authentication realm
     */
    String getRealm();

    /**
     * @return authentication scheme
     */
    AuthenticationScheme getScheme();

}
