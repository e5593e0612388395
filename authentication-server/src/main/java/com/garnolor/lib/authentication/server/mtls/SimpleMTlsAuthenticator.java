/*
 * Turns a peer X.509 certificate into an authentication result by handing it to an identity
 * extractor. An extracted identity yields Success. A thrown extraction failure or a null identity
 * yields a Fail with reason IDENTITY_NOT_VERIFIED, tagged with this authenticator's realm and the
 * MTLS scheme.
 */
package com.garnolor.lib.authentication.server.mtls;

import com.garnolor.lib.authentication.commonapi.Identity;
import com.garnolor.lib.authentication.server.AuthenticationResult;
import com.garnolor.lib.authentication.server.AuthenticationScheme;
import com.garnolor.lib.authentication.server.IdentityExtractor;

import java.security.cert.X509Certificate;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Implementation of mTLS based authentication via X.509 certificates.
 * <p>It extracts the peer's identity using the provided {@link IdentityExtractor}.
 */
@AllArgsConstructor
public class SimpleMTlsAuthenticator implements MTlsAuthenticator {

    private final IdentityExtractor<X509Certificate> identityExtractor;
    @Getter
    private final String realm;
    /**
     * This final field has an initializer, so Lombok leaves it out of the generated constructor,
     * which takes only the extractor and the realm.
     */
    @Getter
    private final AuthenticationScheme scheme = AuthenticationScheme.MTLS;

    @Override
    public AuthenticationResult authenticate(X509Certificate peerCertificate) {
        Identity identity;
        try {
            identity = identityExtractor.extractIdentity(peerCertificate);
        } catch (IdentityExtractor.IdentityExtractionFailedException e) {
            return new AuthenticationResult.Fail(realm, scheme, AuthenticationResult.Fail.Reason.IDENTITY_NOT_VERIFIED,
                    "Identity was not verified or user not found.");
        }

        // An extractor may report no match by returning null instead of throwing, and both cases
        // give the same failure.
        if (identity == null) {
            return new AuthenticationResult.Fail(realm, scheme, AuthenticationResult.Fail.Reason.IDENTITY_NOT_VERIFIED,
                    "Identity was not verified or user not found.");
        }

        return new AuthenticationResult.Success(identity);
    }
}
