package com.garnolor.lib.securityutil.encryptionutil.secret;

/**
 * Null input to the default methods gives null rather than an exception.
 */
public interface SecretEncryptor {

    /**
     * Creates new encrypted object from plain string
     */
    Secret encrypt(String secret);

    /**
     * Creates new encrypted object from plain string or from previously encrypted string representation.
     *
     * @see SecretEncryptor#encrypt(String)
     * @see SecretEncryptor#isEncrypted(String)
     */
    default Secret encryptIfNotEncrypted(String secret) {
        if (secret == null) {
            return null;
        } else if (isEncrypted(secret)) {
            return Secret.fromString(secret);
        } else {
            return encrypt(secret);
        }
    }

    boolean isEncrypted(String encryptedSecretString);

    /**
     * Decrypts secret
     */
    String decrypt(Secret encryptedSecret);

    /**
     * Re-crypts encrypted secret - decrypts and encrypts again.
     * <p>
     * Implemented as {@code encrypt(decrypt(encryptedSecret))}.
     */
    default Secret recrypt(Secret encryptedSecret) {
        if (encryptedSecret == null) {
            return null;
        } else {
            // Decrypt runs first; a decryption failure leaves no new secret.
            return encrypt(decrypt(encryptedSecret));
        }
    }
}
