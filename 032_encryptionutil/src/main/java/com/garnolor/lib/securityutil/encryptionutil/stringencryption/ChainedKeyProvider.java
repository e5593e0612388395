package com.garnolor.lib.securityutil.encryptionutil.stringencryption;

import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Chain key providers. Key is returned by first {@link KeyProvider} that returns key for given alias.
 *
 */
@RequiredArgsConstructor
public class ChainedKeyProvider implements KeyProvider {

    @NonNull
    private final KeyProvider[] keyProviders;

    @Override
    public Optional<byte[]> provideKey(String alias) {
        for (KeyProvider keyProvider : keyProviders) {
            Optional<byte[]> maybeKey = keyProvider.provideKey(alias);
            if (maybeKey.isPresent()) {
                return maybeKey;
            }
        }
        return Optional.empty();
    }
}
