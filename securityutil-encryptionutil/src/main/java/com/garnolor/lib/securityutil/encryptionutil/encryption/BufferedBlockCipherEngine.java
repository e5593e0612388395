/*
 * Adapts a Bouncy Castle BufferedBlockCipher to CipherEngine, keeping one cipher per thread and
 * creating it from the factory on first use. Because init configures only the calling thread's
 * cipher, each thread must call init before processData. The direction is fixed for the engine's
 * whole life.
 */
package com.garnolor.lib.securityutil.encryptionutil.encryption;

import java.util.function.Supplier;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;

/**
 * Implementation of {@link CipherEngine} that uses {@link BufferedBlockCipher} for encryption.
 *
 */
public class BufferedBlockCipherEngine implements CipherEngine {

    private final ThreadLocal<BufferedBlockCipher> threadCipher;
    private final boolean forEncryption;

    public BufferedBlockCipherEngine(Supplier<BufferedBlockCipher> cipherFactory, boolean forEncryption) {
        this.forEncryption = forEncryption;
        // ThreadLocal.withInitial calls the factory on each thread's first get, so the factory
        // must return a new cipher on every call.
        this.threadCipher = ThreadLocal.withInitial(cipherFactory);
    }

    @Override
    public void init(CipherParameters cipherParameters) {
        BufferedBlockCipher cipher = threadCipher.get();
        cipher.init(forEncryption, cipherParameters);
    }

    @Override
    public byte[] processData(byte[] data) throws InvalidCipherTextException {
        BufferedBlockCipher cipher = threadCipher.get();
        // getOutputSize is only an upper bound, and decryption strips padding, so the result is
        // trimmed to what processBytes and doFinal actually wrote. For example, 32 ciphertext
        // bytes that carry 12 bytes of padding give 20 bytes.
        int size = cipher.getOutputSize(data.length);
        byte[] outBuf = new byte[size];
        int length1 = cipher.processBytes(data, 0, data.length, outBuf, 0);
        int length2 = cipher.doFinal(outBuf, length1);
        int actualLength = length1 + length2;
        byte[] result = new byte[actualLength];
        System.arraycopy(outBuf, 0, result, 0, actualLength);
        return result;
    }

    boolean isForEncryption() {
        return forEncryption;
    }

    public int getBlockSize() {
        BufferedBlockCipher cipher = threadCipher.get();
        return cipher.getBlockSize();
    }

    public BufferedBlockCipherEngine(ThreadLocal<BufferedBlockCipher> threadCipher, boolean forEncryption) {
        this.threadCipher = threadCipher;
        this.forEncryption = forEncryption;
    }
}
