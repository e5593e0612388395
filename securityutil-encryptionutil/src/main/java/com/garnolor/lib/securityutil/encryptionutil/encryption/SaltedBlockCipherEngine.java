/*
 * Wraps a padded block cipher with random salt: encryption puts 20 new random bytes in front of
 * the plaintext, and decryption drops the first 20 bytes of the recovered plaintext. Each thread
 * keeps its own cipher from the parent class, but the random source set by init is one field
 * shared by all threads.
 */
package com.garnolor.lib.securityutil.encryptionutil.encryption;

import java.security.SecureRandom;
import java.util.function.Supplier;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ParametersWithRandom;

/**
 * Block cipher with additional salt. The salt is added to the beginning of the plain text before encryption
 * and removed from the decrypted data before returning it.
 *
 */
public class SaltedBlockCipherEngine extends BufferedBlockCipherEngine {

    private static final int SALT_LENGTH = 20;
    /**
     * Null until init receives ParametersWithRandom; addSalt needs it, so encryption cannot work
     * without it.
     */
    private SecureRandom secureRandom;

    public SaltedBlockCipherEngine(Supplier<BlockCipher> blockCipher, boolean forEncryption) {
        super(() -> new PaddedBufferedBlockCipher(blockCipher.get()), forEncryption);
    }

    @Override
    public void init(CipherParameters cipherParameters) {
        if (cipherParameters instanceof ParametersWithRandom) {
            ParametersWithRandom parametersWithRandom = (ParametersWithRandom) cipherParameters;
            super.init(parametersWithRandom.getParameters());
            this.secureRandom = parametersWithRandom.getRandom();
        } else {
            // A plain init is accepted for decryption, or after an earlier init has already
            // supplied a random source, which is then reused.
            if (this.secureRandom == null && isForEncryption()) {
                throw new SecureException("Unable to initialize salted block cipher. No SecureRandom provided in CipherParameters.");
            }
            super.init(cipherParameters);
        }
    }

    @Override
    public byte[] processData(byte[] data) throws InvalidCipherTextException {
        if (isForEncryption()) {
            // With AES, for example, 5 plaintext bytes become 25 salted bytes, which are padded to
            // two 16-byte blocks, giving 32 bytes of ciphertext.
            return super.processData(addSalt(data));
        } else {
            return removeSalt(super.processData(data));
        }
    }

    private byte[] addSalt(byte[] bytes) {
        byte[] salt = new byte[SALT_LENGTH];
        secureRandom.nextBytes(salt);

        byte[] saltAndBytes = new byte[bytes.length + salt.length];
        System.arraycopy(salt, 0, saltAndBytes, 0, salt.length);
        System.arraycopy(bytes, 0, saltAndBytes, salt.length, bytes.length);
        return saltAndBytes;
    }

    private byte[] removeSalt(byte[] saltAndDecryptedStringBytes) {
        // Assumes the input came from this engine's encryption, so its first 20 bytes are salt.
        byte[] decryptedStringBytes = new byte[saltAndDecryptedStringBytes.length - SALT_LENGTH];
        System.arraycopy(saltAndDecryptedStringBytes, SALT_LENGTH, decryptedStringBytes, 0, decryptedStringBytes.length);
        return decryptedStringBytes;
    }
}
