/*
 * Memoizes another EncryptionAwarePropertyResolver. Results are stored per input string in two
 * in-memory caches, one for the encryption check and one for resolved values. Repeated calls with
 * the same string reuse the stored result instead of asking the delegate again.
 */
package com.garnolor.lib.securityutil.spring.encryption.resolvers;

import lombok.NonNull;

import org.springframework.cache.concurrent.ConcurrentMapCache;

public class CachingEncryptionAwarePropertyResolver implements EncryptionAwarePropertyResolver {

    @NonNull
    private final EncryptionAwarePropertyResolver delegate;

    private final ConcurrentMapCache isEncryptedCache = new ConcurrentMapCache(CachingEncryptionAwarePropertyResolver.class.getName());
    /**
     * No entries are ever removed here, so every decrypted value stays cached for the lifetime of
     * this resolver.
     */
    private final ConcurrentMapCache valueCache = new ConcurrentMapCache(CachingEncryptionAwarePropertyResolver.class.getName());

    @Override
    public boolean isEncrypted(String value) {
        return isEncryptedCache.get(value, () -> delegate.isEncrypted(value));
    }

    @Override
    public String resolvePropertyValue(String value) {
        return valueCache.get(value, () -> delegate.resolvePropertyValue(value));
    }

    public CachingEncryptionAwarePropertyResolver(@NonNull EncryptionAwarePropertyResolver delegate) {
        this.delegate = delegate;
    }
}
