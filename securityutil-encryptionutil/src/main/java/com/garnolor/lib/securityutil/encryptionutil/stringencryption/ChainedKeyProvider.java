package com.garnolor.lib.securityutil.encryptionutil.stringencryption;

import java.util.Optional;

import lombok.NonNull;

/**
 * Chain key providers. Key is returned by first {@link KeyProvider} that returns key for given alias.
 *
 */
public class ChainedKeyProvider implements KeyProvider {

    @NonNull
    private final KeyProvider[] keyProviders;

    public ChainedKeyProvider(@NonNull KeyProvider... keyProviders) {
        this.keyProviders = keyProviders;
    }

    @Override
    public Optional<byte[]> provideKey(String alias) {
        // Providers are asked in array order. The first present key wins, and later providers are
        // not called. An empty array always gives empty.
        for (KeyProvider keyProvider : keyProviders) {
            Optional<byte[]> maybeKey = keyProvider.provideKey(alias);
            if (maybeKey.isPresent()) {
                return maybeKey;
            }
        }
        return Optional.empty();
    }
}
