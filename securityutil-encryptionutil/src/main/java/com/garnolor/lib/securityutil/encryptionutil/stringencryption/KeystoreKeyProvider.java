/*
 * Reads secret keys from a keystore file through KeystoreReader and returns their encoded bytes by
 * alias. The reader is built once in the constructor from a supplier that opens the file, and a
 * failure while opening becomes SecureException. Lookups lowercase the alias, use an empty key
 * password, and return no key for an alias equal to a StringCipher default alias.
 */
package com.garnolor.lib.securityutil.encryptionutil.stringencryption;

import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.garnolor.lib.securityutil.encryptionutil.encryption.SecureException;
import com.garnolor.lib.securityutil.pki.KeystoreReader;
import com.garnolor.lib.securityutil.pki.PkiException;

import java.io.File;
import java.io.FileInputStream;
import java.security.Key;
import java.util.Arrays;
import java.util.Optional;

/**
 * Key provider that provides keys stored in keystore.
 *
 */
public class KeystoreKeyProvider implements KeyProvider {

    private static final SemanticLogger log = SemanticLoggerFactory.getLogger(KeystoreKeyProvider.class);

    private final KeystoreReader keystoreReader;

    public KeystoreKeyProvider(File keystoreFile, char[] keystorePassword) {
        // Passes every SupportedKeyStore value as a candidate keystore type.
        this(keystoreFile, keystorePassword, Arrays.asList(KeystoreReader.SupportedKeyStore.values()));
    }

    KeystoreKeyProvider(File keystoreFile, char[] keystorePassword, Iterable<KeystoreReader.KeystoreType> keystoreTypes) {
        try {
            this.keystoreReader = new KeystoreReader(
                    () -> new FileInputStream(keystoreFile),
                    keystorePassword,
                    keystoreTypes
            );
        } catch (PkiException e) {
            throw new SecureException("Unable to open key store.", e);
        }
    }

    @Override
    public Optional<byte[]> provideKey(String alias) {
        // Computed before the lookup so the mapping below can reject a key stored under a default
        // alias, such as the aliases DefaultKeyProvider serves.
        boolean isDefaultAlias = Arrays.stream(StringCipher.values())
                .map(StringCipher::getDefaultKeyAlias)
                .anyMatch(cipherAlias -> cipherAlias.equals(alias));

        try {
            return keystoreReader.getKey(alias.toLowerCase(), new char[0])
                    .map(key -> {
                        // keys stored under a default cipher alias are ignored
                        if (isDefaultAlias) {
                            log.messageId("read_default_alias_from_keystore")
                                    .param("keyAlias", alias)
                                    .warn();
                            // Returning null from Optional.map gives an empty Optional, so a
                            // caller such as ChainedKeyProvider moves on to its next provider.
                            return null;
                        }
                        return key;
                    })
                    .map(Key::getEncoded);
        } catch (Exception e) {
            // Any failure from the lookup, including a null alias reaching toLowerCase, is
            // rethrown as SecureException.
            throw new SecureException("Unable to load key.", e);
        }
    }
}
