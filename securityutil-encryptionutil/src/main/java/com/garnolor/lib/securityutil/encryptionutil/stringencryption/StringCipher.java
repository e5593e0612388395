/*
 * Defines the string encryption algorithms and builds StringCipherEngine instances for them. Each
 * constant pairs an identifier that is written into encoded strings, a default key alias and a
 * OneCipher. AbstractStringCipherEngine fixes the order of every call: build cipher parameters
 * from the key, initialise the wrapped engine, process the bytes, then wrap or unwrap the result.
 * AES_CBC yields an engine that puts a random IV of one block in front of the ciphertext and reads
 * it back on decryption. The other constants yield engines that give the engine only the key and
 * the random source, and pass the bytes through unchanged.
 */
package com.garnolor.lib.securityutil.encryptionutil.stringencryption;

import com.garnolor.lib.securityutil.encryptionutil.encryption.BufferedBlockCipherEngine;
import com.garnolor.lib.securityutil.encryptionutil.encryption.CipherEngine;
import com.garnolor.lib.securityutil.encryptionutil.encryption.OneCipher;

import java.security.SecureRandom;
import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;

/**
 * Encription and decription algoritms for encription of strings in properties.
 */
public enum StringCipher {
    AES("AES",
        "aes",
        OneCipher.SALTED_AES
    ),
    DES("DES",
        "des",
        OneCipher.SALTED_DES
    ),
    TDES("DESede",
        "desede",
        OneCipher.SALTED_TDES
    ),
    AES_CBC("AES_CBC",
        "aes_cbc",
        OneCipher.AES_CBC
    ) {
        // The cast relies on OneCipher.AES_CBC.createEngine returning a BufferedBlockCipherEngine.
        // Any other CipherEngine makes it throw ClassCastException here, before any data is
        // processed.
        @Override
        public StringCipherEngine createPropertyCipherEngine(boolean forEncryption, SecureRandom secureRandom) {
            return new AesCbcStringCipherEngine((BufferedBlockCipherEngine) getOneCipher().createEngine(forEncryption),
                secureRandom);
        }
    };

    /**
     * The output is the IV followed by the ciphertext, and the IV length is the engine's block
     * size. For AES that is 16 bytes, so 32 bytes of ciphertext are stored as 48.
     */
    private static class AesCbcStringCipherEngine extends AbstractStringCipherEngine {
        /**
         * Read once from the engine and used both for the IV length and for how many leading bytes
         * decryption treats as IV.
         */
        private final int cipherBlockSize;

        private AesCbcStringCipherEngine(BufferedBlockCipherEngine engine, SecureRandom secureRandom) {
            super(engine, secureRandom);
            this.cipherBlockSize =  engine.getBlockSize();
        }

        @Override
        public CipherParameters createEncryptCipherParameters(byte[] key, SecureRandom secureRandom) {
            // A fresh IV is drawn on every encrypt call, so encrypting the same string twice gives
            // different output.
            byte[] iv = new byte[cipherBlockSize];
            secureRandom.nextBytes(iv);
            return new ParametersWithIV(new KeyParameter(key), iv);
        }

        @Override
        public CipherParameters createDecryptCipherParameters(byte[] key, byte[] data) {
            // Takes the first block of the stored bytes as the IV. Input shorter than one block
            // makes arraycopy throw an IndexOutOfBoundsException.
            byte[] iv = new byte[cipherBlockSize];
            System.arraycopy(data, 0, iv, 0, cipherBlockSize);
            return new ParametersWithIV(new KeyParameter(key), iv);
        }

        @Override
        public byte[] encodeEncryptedData(byte[] data, CipherParameters cipherParameters) {
            ParametersWithIV parametersWithIV = (ParametersWithIV) cipherParameters;
            // Reads the IV back from the same parameters that initialised the engine, so the
            // prefix always matches the IV actually used.
            return ArrayUtils.addAll(parametersWithIV.getIV(), data);
        }

        @Override
        public byte[] decodeEncryptedData(byte[] dataWithCipherParameters) {
            // Drops the IV prefix: with a 16-byte block, 48 stored bytes yield 32 bytes of
            // ciphertext.
            byte[] data = new byte[dataWithCipherParameters.length - cipherBlockSize];
            System.arraycopy(dataWithCipherParameters, cipherBlockSize, data, 0, data.length);
            return data;
        }
    }

    /**
     * Used by AES, DES and TDES. The engine gets the key and, for encryption, the random source,
     * and the bytes it produces are stored as they come, with nothing added or removed.
     */
    private static class SaltedStringCipherEngine extends AbstractStringCipherEngine {
        private SaltedStringCipherEngine(CipherEngine engine, SecureRandom secureRandom) {
            super(engine, secureRandom);
        }

        @Override
        protected CipherParameters createEncryptCipherParameters(byte[] key, SecureRandom secureRandom) {
            return new ParametersWithRandom(new KeyParameter(key), secureRandom);
        }

        @Override
        protected CipherParameters createDecryptCipherParameters(byte[] key, byte[] data) {
            return new KeyParameter(key);
        }

        @Override
        protected byte[] encodeEncryptedData(byte[] data, CipherParameters cipherParameters) {
            return data;
        }

        @Override
        public byte[] decodeEncryptedData(byte[] dataWithCipherParameters) {
            return dataWithCipherParameters;
        }
    }

    /**
     * Matches case-sensitively against the identifier, not the constant name, so TDES is found by
     * "DESede". StringUtils.equals treats null as unequal to every identifier here, so null gives
     * an empty result.
     */
    public static Optional<StringCipher> getByCipherAlgorithm(String cipherAlgorithm) {
        for (StringCipher stringCipher : StringCipher.values()) {
            if (StringUtils.equals(cipherAlgorithm, stringCipher.getCipherAlgorithm())) {
                return Optional.of(stringCipher);
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the constant, not its identifier.
     */
    public static StringCipher getDefaultCipherAlgorithm() {
        return AES_CBC;
    }

    /**
     * Written into every encoded string by StringEncryptionEngine.encrypt and looked up again by
     * decrypt. Changing a value makes strings encoded under the old value undecodable.
     */
    private final String cipherAlgorithm;
    /**
     * Used when the caller gives no alias. StringEncryptionEngine leaves this alias out of the
     * encoded string and restores it from here on decrypt, so changing it changes which key
     * existing strings resolve to.
     */
    private final String defaultKeyAlias;
    private final OneCipher oneCipher;

    /**
     * Each call builds a new engine for the given direction, and StringEncryptionEngine caches the
     * result per constant.
     */
    public StringCipherEngine createPropertyCipherEngine(boolean forEncryption, SecureRandom secureRandom) {
        return new SaltedStringCipherEngine(getOneCipher().createEngine(forEncryption), secureRandom);
    }

    protected String getCipherAlgorithm() {
        return cipherAlgorithm;
    }

    protected OneCipher getOneCipher() {
        return oneCipher;
    }

    StringCipher(String cipherAlgorithm, String defaultKeyAlias, OneCipher oneCipher) {
        this.cipherAlgorithm = cipherAlgorithm;
        this.defaultKeyAlias = defaultKeyAlias;
        this.oneCipher = oneCipher;
    }

    public String getDefaultKeyAlias() {
        return defaultKeyAlias;
    }

    /**
     * Template for both engine kinds. Subclasses decide the cipher parameters and how extra data
     * such as an IV is packed around the ciphertext, while the call order stays fixed here.
     */
    private abstract static class AbstractStringCipherEngine implements StringCipherEngine {
        private final CipherEngine engine;
        private final SecureRandom secureRandom;

        protected abstract CipherParameters createEncryptCipherParameters(byte[] key, SecureRandom secureRandom);
        protected abstract CipherParameters createDecryptCipherParameters(byte[] key, byte[] data);
        protected abstract byte[] encodeEncryptedData(byte[] data, CipherParameters cipherParameters);
        protected abstract byte[] decodeEncryptedData(byte[] dataWithCipherParameters);

        @Override
        public final byte[] encrypt(byte[] data, byte[] key) throws InvalidCipherTextException {
            // Parameters are built before init because init consumes them, and encodeEncryptedData
            // later reads the same instance.
            CipherParameters cipherParameters = createEncryptCipherParameters(key, secureRandom);
            engine.init(cipherParameters);
            byte[] encryptedData =  engine.processData(data);
            return encodeEncryptedData(encryptedData, cipherParameters);
        }

        @Override
        public final byte[] decrypt(byte[] data, byte[] key) throws InvalidCipherTextException {
            // Receives the stored bytes with any prefix still attached, so the IV can be read
            // before decodeEncryptedData removes it.
            CipherParameters cipherParameters = createDecryptCipherParameters(key, data);
            // Initialising on every call resets the wrapped engine, which one engine instance
            // keeps across all its calls.
            engine.init(cipherParameters);
            return engine.processData(decodeEncryptedData(data));
        }

        public AbstractStringCipherEngine(CipherEngine engine, SecureRandom secureRandom) {
            this.engine = engine;
            this.secureRandom = secureRandom;
        }
    }

}
