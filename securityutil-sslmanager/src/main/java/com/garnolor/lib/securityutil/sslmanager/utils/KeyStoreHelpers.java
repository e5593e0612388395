/*
 * Turns a store path, password and type into JSSE key or trust managers. Each getter converts the
 * password to a char array and skips all file access, returning null, when the path is null.
 * Otherwise it loads the store through loadKeyStore and initialises a factory of the platform
 * default algorithm.
 */
package com.garnolor.lib.securityutil.sslmanager.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public final class KeyStoreHelpers {

    /**
     * Loads key store from parameters.
     */
    public static KeyStore loadKeyStore(String keyStoreLocation, char[] keyPassphrase, String keyStoreType) throws GeneralSecurityException, IOException {
        // An unknown type fails here with a KeyStoreException, before any file is opened.
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Try-with-resources closes the stream even when load throws, for example on a wrong
        // password or a corrupt file.
        try (InputStream keyStoreStream = Files.newInputStream(Paths.get(keyStoreLocation))) {
            keyStore.load(keyStoreStream, keyPassphrase);
        }
        return keyStore;
    }

    /**
     * Returns array of {@link KeyManager} loaded from `keyStore`.
     */
    public static KeyManager[] getKeyManagers(String keyStore, String keyStorePassword, String keyStoreType) throws GeneralSecurityException, IOException {
        // A null password stays null, but an empty string becomes a zero-length array, which is
        // passed on as a real password.
        char[] keyPassphrase = null;
        if (keyStorePassword != null) {
            keyPassphrase = keyStorePassword.toCharArray();
        }

        if (keyStore != null) {
            KeyStore keyStoreLoad = loadKeyStore(keyStore, keyPassphrase, keyStoreType);
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The store passphrase is also used to recover private keys, so keys protected by a
            // different password make init fail.
            keyManagerFactory.init(keyStoreLoad, keyPassphrase);
            return keyManagerFactory.getKeyManagers();
        } else {
            return null;
        }
    }

    /**
     * Returns array of {@link TrustManager} loaded from `trustStore`.
     */
    public static TrustManager[] getTrustManagers(String trustStore, String trustStorePassword, String trustStoreType) throws GeneralSecurityException, IOException {
        char[] trustPassphrase = null;
        if (trustStorePassword != null) {
            trustPassphrase = trustStorePassword.toCharArray();
        }

        if (trustStore != null) {
            KeyStore trustKeyStore = loadKeyStore(trustStore, trustPassphrase, trustStoreType);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Trust stores need no key recovery, so the passphrase is used only while loading.
            trustManagerFactory.init(trustKeyStore);
            return trustManagerFactory.getTrustManagers();
        } else {
            return null;
        }
    }

    /**
     * Throwing here also blocks reflective instantiation, not just ordinary construction.
     */
    private KeyStoreHelpers() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
