/*
 * Reads a key pair out of a JKS or PKCS12 key store that sits on the file system or, with a
 * classpath: prefix, on the class path. The store password opens the store, and a separate key
 * password recovers the private key. The public half comes from the certificate stored under the
 * same alias.
 */
package com.garnolor.lib.authentication.keycloak;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import lombok.experimental.UtilityClass;

/**
 * Loads the client's key pair for signed-JWT client authentication from a key store
 * (a file path, or a {@code classpath:} resource).
 */
@UtilityClass
public class KeyStoreUtils {

    /**
     * The constant name is passed unchanged as the KeyStore type, so each constant must match a
     * type name the JDK knows.
     */
    public enum KeystoreFormat {
        JKS, PKCS12
    }

    public static KeyPair loadKeyPairFromKeystore(String file, String password, String keyPassword, String alias, KeystoreFormat format)
            throws IOException, KeyStoreException, NoSuchProviderException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException {
        KeyStore keyStore = KeyStore.getInstance(format.name());
        // For "classpath:keys/c.p12" the prefix is cut off and "keys/c.p12" is resolved by the
        // class loader relative to the class-path root.
        try (InputStream stream = file.startsWith("classpath:")
                ? KeyStoreUtils.class.getClassLoader().getResourceAsStream(file.substring("classpath:".length()))
                : new FileInputStream(file)) {
            // The class-loader lookup returns null for a missing resource instead of throwing, so
            // this check reports it as an IOException, as a missing file would be.
            if (stream == null) {
                throw new IOException("Key store not found: " + file);
            }
            keyStore.load(stream, password.toCharArray());
        }
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, keyPassword.toCharArray());
        // getKey returns null when the store has no entry for the alias, and that case is reported
        // as a KeyStoreException naming the alias and the store.
        if (privateKey == null) {
            throw new KeyStoreException("No key with alias '" + alias + "' in " + file);
        }
        return new KeyPair(keyStore.getCertificate(alias).getPublicKey(), privateKey);
    }
}
