/*
 * Implements the resolver contract with the string-encryption library. Detection is a static
 * CipherEncoder check, and resolution decrypts through a StringEncryptionEngine built once from
 * the given KeyProvider.
 */
package com.garnolor.lib.securityutil.spring.encryption.resolvers;

import com.garnolor.lib.securityutil.encryptionutil.stringencryption.CipherEncoder;
import com.garnolor.lib.securityutil.encryptionutil.stringencryption.KeyProvider;
import com.garnolor.lib.securityutil.encryptionutil.stringencryption.StringEncryptionEngine;

import java.security.SecureRandom;

/**
 * {@link EncryptionAwarePropertyResolver} backed by a {@link StringEncryptionEngine}.
 */
public class PropertyEncryptionEnginePropertyResolver implements EncryptionAwarePropertyResolver {

    private final StringEncryptionEngine encryptionEngine;

    public PropertyEncryptionEnginePropertyResolver(KeyProvider keyProvider) {
        this.encryptionEngine = new StringEncryptionEngine(keyProvider, new SecureRandom());
    }

    @Override
    public boolean isEncrypted(String value) {
        // Detection uses neither the engine nor the key provider.
        return CipherEncoder.isEncrypted(value);
    }

    @Override
    public String resolvePropertyValue(String value) {
        return encryptionEngine.decrypt(value);
    }
}
