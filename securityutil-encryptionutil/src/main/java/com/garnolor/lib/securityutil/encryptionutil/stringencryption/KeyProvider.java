/*
 * Looks up key bytes by alias; an empty Optional means this provider has no key.
 */
package com.garnolor.lib.securityutil.encryptionutil.stringencryption;

import java.util.Optional;

/**
 * Strategy for providing keys.
 *
 */
@FunctionalInterface
public interface KeyProvider {

    Optional<byte[]> provideKey(String keyAlias);
}
