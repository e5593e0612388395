package com.garnolor.lib.authentication.server.mtls;

import com.garnolor.lib.authentication.commonapi.Identity;
import com.garnolor.lib.authentication.server.IdentityExtractor;

import java.security.cert.X509Certificate;

/**
 * Specialization of {@link IdentityExtractor} for X.509 certificates.
 */
@FunctionalInterface
public interface X509CertificateIdentityExtractor extends IdentityExtractor<X509Certificate> {
    /**
     * Extract identity using a X.509 certificate.
     *
     * @param peerCertificate certificate to extract identity from
     * @return identity of the authenticated peer
     */
    @Override
    Identity extractIdentity(X509Certificate peerCertificate) throws IdentityExtractionFailedException;
}
