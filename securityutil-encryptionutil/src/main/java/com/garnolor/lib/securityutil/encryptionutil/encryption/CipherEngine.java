package com.garnolor.lib.securityutil.encryptionutil.encryption;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;

/**
 * CipherEngine provides encryption or decryption of data. The CipherEngine can operate in two modes -- either encrypt
 * or decrypt the data. Therefore, the same CipherEngine cannot be used to encrypt and decrypt data at the same time.
 *
 */
public interface CipherEngine {

    /**
     * Set the initialization parameters.
     *
     * @param cipherParameters initialization parameters
     */
    void init(CipherParameters cipherParameters);

    /**
     * Encrypt (or decrypt) data based on the mode set in the constructor.
     *
     * @param data for encryption or decryption
     * @return encrypted or decrypted data
     * @throws InvalidCipherTextException if something went wrong during encryption (mostly while decrypting invalid data)
     */
    byte[] processData(byte[] data) throws InvalidCipherTextException;
}
