/*
 * Maps each supported algorithm to a factory that builds a new CipherEngine for one direction. The
 * three salted constants wrap a bare block engine in SaltedBlockCipherEngine, which adds padding
 * but no chaining mode. AES_CBC builds a BufferedBlockCipherEngine over padded CBC AES.
 */
package com.garnolor.lib.securityutil.encryptionutil.encryption;

import java.util.function.Function;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;

/**
 * Currently supported symmetric encryption algorithms.
 *
 */
public enum OneCipher {

    /**
     * Salted AES (ECB mode)
     */
    SALTED_AES(forEncryption -> new SaltedBlockCipherEngine(AESEngine::new, forEncryption)),
    /**
     * Salted DES (ECB mode)
     */
    SALTED_DES(forEncryption -> new SaltedBlockCipherEngine(DESEngine::new, forEncryption)),
    /**
     * Salted TDES (ECB mode)
     */
    SALTED_TDES(forEncryption -> new SaltedBlockCipherEngine(DESedeEngine::new, forEncryption)),

    /**
     * AES with Cipher block chaining mode.
     */
    AES_CBC(forEncryption -> new BufferedBlockCipherEngine(() -> new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine())), forEncryption));

    private final Function<Boolean, CipherEngine> engineFactory;

    OneCipher(Function<Boolean, CipherEngine> engineFactory) {
        this.engineFactory = engineFactory;
    }

    /**
     * Each call returns a new engine, and the caller must still call init with key parameters
     * before processData.
     */
    public CipherEngine createEngine(boolean forEncryption) {
        return engineFactory.apply(forEncryption);
    }
}
