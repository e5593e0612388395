/*
 * Turns strings into encoded encrypted text and back. Encryption picks a StringCipher and resolves
 * a key by alias through the KeyProvider registered for a context. It then encrypts the UTF-8
 * bytes and hands the algorithm identifier, alias, context and bytes to CipherEncoder. Decryption
 * decodes those fields and repeats the lookups to rebuild the matching engine and key. Engines are
 * created lazily, one per StringCipher in each direction, and reused across calls.
 */
package com.garnolor.lib.securityutil.encryptionutil.stringencryption;

import com.garnolor.lib.securityutil.encryptionutil.encryption.SecureException;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.EnumMap;
import java.util.Map;

/**
 * This class is responsible for encryption of strings and decryption of their encoded representation.
 */

public class StringEncryptionEngine {
    /**
     * Fallback for any context absent from keyProviders, which means every context when the map is
     * empty.
     */
    private final KeyProvider defaultKeyProvider = new DefaultKeyProvider(DefaultKey.key());

    private final Map<KeyproviderContext, KeyProvider> keyProviders;
    private final SecureRandom secureRandom;
    /**
     * Kept in separate caches because each engine is built for encryption or for decryption only.
     * Access to each map is synchronised on the map itself.
     */
    private final Map<StringCipher, StringCipherEngine> encryptEngines = new EnumMap<>(StringCipher.class);
    private final Map<StringCipher, StringCipherEngine> decryptEngines = new EnumMap<>(StringCipher.class);

    /**
     * Construct {@link StringEncryptionEngine} instance.
     *
     * @param keyProvider The key provider used for resolving the symmetric keys.
     * @param secureRandom the random generator used to generate salt.
     */
    public StringEncryptionEngine(KeyProvider keyProvider, SecureRandom secureRandom) {
        // Registers the provider under the default context, which is the one the two-argument
        // encrypt uses.
        keyProviders = new EnumMap<>(KeyproviderContext.class);
        keyProviders.put(KeyproviderContext.getDefaultContext(), keyProvider);
        this.secureRandom = secureRandom;
    }

    /**
     * Construct {@link StringEncryptionEngine} instance.
     *
     * @param keyProvider The key provider used for resolving the symmetric keys.
     * @param keyproviderContext the key provider context identify key provider.
     * @param secureRandom the random generator used to generate salt.
     *
     */
    public StringEncryptionEngine(KeyProvider keyProvider,
                                  KeyproviderContext keyproviderContext,
                                  SecureRandom secureRandom) {
        keyProviders = new EnumMap<>(KeyproviderContext.class);
        keyProviders.put(keyproviderContext, keyProvider);
        this.secureRandom = secureRandom;
    }

    /**
     * Construct {@link StringEncryptionEngine} instance.
     *
     * @param keyProviders The set of key provider identified by keyproviderContext. Key provided markt by context is used
     *                     for resolving the symmetric keys.
     * @param secureRandom the random generator used to generate salt.
     *
     */
    public StringEncryptionEngine(Map<KeyproviderContext, KeyProvider> keyProviders, SecureRandom secureRandom) {
        // The map is stored as passed, so later changes made through the caller's reference are
        // seen by resolveKey.
        this.keyProviders = keyProviders;
        this.secureRandom = secureRandom;
    }

    public String encrypt(String data, StringCipher cipher, KeyproviderContext keyProviderContext) {
        return encrypt(data, cipher, cipher.getDefaultKeyAlias(), keyProviderContext);
    }

    public String encrypt(String data, StringCipher cipher) {
        return encrypt(data, cipher, cipher.getDefaultKeyAlias(), KeyproviderContext.getDefaultContext());
    }


    public String encrypt(String property, StringCipher cipher, String secretKeyAlias, KeyproviderContext keyProviderContext) {
        // Null input yields null rather than an exception, before any engine or key is touched.
        if (property == null) {
            return null;
        }

        StringCipherEngine engine;
        synchronized (encryptEngines) {
            // The first use of a cipher builds its engine under the lock, and later calls reuse
            // it.
            engine = encryptEngines.computeIfAbsent(cipher, this::createEncryptEngine);
        }

        // Called outside the try, so a missing key surfaces as a SecurityException rather than
        // being wrapped in a SecureException.
        byte[] key = resolveKey(secretKeyAlias, keyProviderContext);

        try {
            byte[] encryptData = engine.encrypt(property.getBytes(StandardCharsets.UTF_8), key);

            // Storing null for the default alias lets decrypt substitute
            // cipher.getDefaultKeyAlias(). For example, AES with alias "aes" stores null, while
            // alias "k1" stores "k1".
            CipherEncoder.EncryptedProperty encryptedProperty = new CipherEncoder.EncryptedProperty(
                cipher.getCipherAlgorithm(),
                secretKeyAlias.equals(cipher.getDefaultKeyAlias()) ? null : secretKeyAlias, //default alias is null
                keyProviderContext,
                encryptData
            );

            return CipherEncoder.encode(encryptedProperty);
        } catch (Exception e) {
            // Any failure from the engine or the encoder, checked or not, is wrapped here.
            throw new SecureException("Unable to encrypt string.", e);
        }
    }

    public boolean isEncrypted(String string) {
        return CipherEncoder.isEncrypted(string);
    }

    public String decrypt(String property) {
        CipherEncoder.EncryptedProperty encryptedProperty = CipherEncoder.decode(property);

        // An identifier matching no StringCipher fails with a SecureException whose message
        // carries the whole encoded input.
        StringCipher cipher = StringCipher
                .getByCipherAlgorithm(encryptedProperty.getCipherAlgorithm())
                .orElseThrow(() -> new SecureException("Unsupported encryption engine: " + property));

        StringCipherEngine engine;
        synchronized (decryptEngines) {
            engine = decryptEngines.computeIfAbsent(cipher, this::createDecryptEngine);
        }

        // Mirrors encrypt: a null stored alias means the cipher's default alias.
        String keyAlias = encryptedProperty.getKeyAlias() == null ? cipher.getDefaultKeyAlias() : encryptedProperty.getKeyAlias();
        byte[] key = resolveKey(keyAlias, encryptedProperty.getKeyProviderContext());
        try {
            // The bytes are read as UTF-8, matching how encrypt produced them.
            return new String(engine.decrypt(encryptedProperty.getValue(), key), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new SecureException("Unable to decrypt string.", e);
        }
    }

    private byte[] resolveKey(String alias, KeyproviderContext keyProviderContext) {
        // An instance built with a provider only for context X still resolves keys for a string
        // recorded with context Y, but through defaultKeyProvider. An empty result becomes a
        // SecurityException naming both context and alias.
        KeyProvider resolvedKeyProvider = keyProviders.getOrDefault(keyProviderContext, defaultKeyProvider);
        return resolvedKeyProvider
                .provideKey(alias)
                .orElseThrow(() ->
                        new SecurityException(
                                String.format(
                                        "Unable to find key for keyprovider context '%s' and key alias '%s'.",
                                        keyProviderContext,
                                        alias
                                )
                        )
                );
    }
    /**
     * Method references for computeIfAbsent. Both pass this instance's SecureRandom, so every
     * cached engine shares it.
     */
    private StringCipherEngine createEncryptEngine(StringCipher cipher) {
        return cipher.createPropertyCipherEngine(true, secureRandom);
    }

    private StringCipherEngine createDecryptEngine(StringCipher cipher) {
        return cipher.createPropertyCipherEngine(false, secureRandom);
    }
}
