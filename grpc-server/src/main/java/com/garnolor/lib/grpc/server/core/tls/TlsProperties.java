package com.garnolor.lib.grpc.server.core.tls;

import io.netty.handler.ssl.ClientAuth;

/**
 * Additional TLS configuration.
 */
public interface TlsProperties {

    /**
     * If true, the server uses TLS.
     */
    boolean isEnabled();

    /**
     * If true, and if there is no keypair configured, we generate self-signed certificate for the server to start.
     * Not recommended for production.
     */
    boolean isAllowGenerate();

    /**
     * The server TLS certificate chain in PEM format.
     */
    String getCertChain();

    /**
     * The server TLS private key in PEM format.
     */
    String getPrivateKey();

    /**
     * The file containing the trusted CA certificates in PEM format.
     */
    String getTrustCertCollection();

    /**
     * The client authentication in this server.
     */
    ClientAuth getMTls();

    /**
     * if true, we trust all server certificates when running as a client (serious security hole).
     */
    boolean isTrustAll();

    /**
     * Hostname to verify for Client TLS Authentication.
     */
    String getHostName();

    /**
     * The keypair key store.
     */
    String getKeyStore();

    /**
     * The keypair key store type.
     */
    String getKeyStoreType();

    /**
     * The keypair keystore password.
     */
    String getKeyStorePassword();

    /**
     * The keypair alias.
     */
    String getKeyAlias();

    /**
     * The keypair private key password (in case it differs from keystore password).
     */
    String getKeyPassword();
}
