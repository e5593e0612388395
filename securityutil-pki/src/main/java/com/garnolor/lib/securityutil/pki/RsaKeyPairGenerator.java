/*
 * Generates RSA key pairs with the default JCA provider, using 2048-bit keys and a new
 * SecureRandom unless the caller supplies them; both shorter overloads delegate to the
 * three-argument method.
 */
package com.garnolor.lib.securityutil.pki;

import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class RsaKeyPairGenerator {
    public static final int DEFAULT_KEY_SIZE = 2048;

    public static KeyPair generateKeyPair() {
        return generateKeyPair(DEFAULT_KEY_SIZE, new SecureRandom());
    }

    public static KeyPair generateKeyPair(int keySize) {
        return generateKeyPair(keySize, new SecureRandom());
    }

    public static KeyPair generateKeyPair(int keySize, SecureRandom secureRandom) {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            // A key size the provider rejects throws InvalidParameterException here, which is
            // rethrown as PkiException, as is a missing RSA algorithm.
            gen.initialize(keySize, secureRandom);
            return gen.generateKeyPair();
        } catch (InvalidParameterException | NoSuchAlgorithmException e) {
            throw new PkiException("Cannot generate key pair", e);
        }
    }
}
