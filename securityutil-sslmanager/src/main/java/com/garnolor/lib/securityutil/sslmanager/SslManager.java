/*
 * Holds the TLS protocol name and optional key and trust managers, and lazily builds one
 * SSLContext from them on first request. Lombok generates the builder, the getters and a null
 * check on protocol. The same trust managers also supply the X509 trust manager.
 */
package com.garnolor.lib.securityutil.sslmanager;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Getter
public class SslManager {
    public static String DEFAULT_PROTOCOL = "TLSv1.2";

    private final boolean enabled;
    @NonNull
    private final String protocol;
    private final KeyManager[] keyManagers;
    private final TrustManager[] trustManagers;

    /**
     * No getter is generated here, so the field, which stays null until first use, is read only
     * through the lazy method below.
     */
    @Getter(AccessLevel.NONE)
    private SSLContext defaultSslContext;

    @Builder
    public SslManager(boolean enabled, @NonNull String protocol, KeyManager[] keyManagers, TrustManager[] trustManagers) {
        this.enabled = enabled;
        this.protocol = protocol;
        this.keyManagers = keyManagers;
        this.trustManagers = trustManagers;
    }

    /**
     * Being synchronized makes concurrent first calls create and initialise a single context, and
     * every later call returns that cached instance. Null manager arrays make init use the
     * provider's default managers, and the null SecureRandom selects the default source.
     */
    public synchronized SSLContext getDefaultSSLContext() throws NoSuchAlgorithmException,
            KeyManagementException {
        if (defaultSslContext == null) {
            defaultSslContext = SSLContext.getInstance(protocol);
            defaultSslContext.init(keyManagers, trustManagers, null);
        }
        return defaultSslContext;
    }

    /**
     * Scans in array order and returns the first X509TrustManager, or null when the array is null
     * or holds none.
     */
    public X509TrustManager getX509mTrustManager() {
        if (trustManagers == null) {
            return null;
        }
        for (TrustManager tm : trustManagers) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager)tm;
            }
        }
        return null;
    }
}
