package com.garnolor.lib.securityutil.encryptionutil.stringencryption;

import org.bouncycastle.crypto.InvalidCipherTextException;

/**
 * Implementations receive the raw key bytes. One instance per cipher is cached and reused for
 * every call of a StringEncryptionEngine.
 */
public interface StringCipherEngine {

    /**
     * Encrypt data with symmetric key {@code secretKey}
     *
     * @param data data to be encrypted
     * @param secretKey symmetric secret key
     *
     * @return An array which contains encrypted data.
     */
    byte[] encrypt(byte[] data, byte[] secretKey) throws InvalidCipherTextException;

    /**
     * Decrypt encrypted data with symmetric key {@code secretKey}
     *
     * @param encryptedData encrypted data
     * @param secretKey symmetric secret key
     *
     * @return An array which contains decrypted data.
     */
    byte[] decrypt(byte[] encryptedData, byte[] secretKey) throws InvalidCipherTextException;
}
