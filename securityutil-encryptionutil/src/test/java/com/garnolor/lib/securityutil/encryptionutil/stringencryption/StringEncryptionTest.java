package com.garnolor.lib.securityutil.encryptionutil.stringencryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.lib.securityutil.encryptionutil.keygen.Keygen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StringEncryptionTest {

    /**
     * Engine with only the built-in key. It is reused below to show that a value sealed with a
     * keystore key cannot be opened without that keystore.
     */
    private final KeyProvider builtIn = new DefaultKeyProvider(DefaultKey.key());
    private final StringEncryptionEngine engine = new StringEncryptionEngine(builtIn, new SecureRandom());

    @Test
    void everyCipherRoundTripsInTheCryptedFormat() {
        for (StringCipher cipher : StringCipher.values()) {
            String encrypted = engine.encrypt("s3cret", cipher);
            // The output starts with "crypted:" and the cipher's algorithm name, so the cipher
            // needed to decrypt travels with the value.
            assertTrue(encrypted.startsWith("crypted:" + cipher.getCipherAlgorithm() + ":"), encrypted);
            assertTrue(engine.isEncrypted(encrypted));
            assertEquals("s3cret", engine.decrypt(encrypted));
        }
        // The INTERNAL context adds an "I:" segment after the algorithm. Property values carry no
        // marker.
        String internal = engine.encrypt("s3cret", StringCipher.TDES, KeyproviderContext.INTERNAL);
        assertTrue(internal.startsWith("crypted:DESede:I:"), internal);
        assertEquals("s3cret", engine.decrypt(internal));
        String property = engine.encrypt("s3cret", StringCipher.AES);
        // An explicit "P:" marker decrypts the same as no marker, so an unmarked value is read as
        // property context.
        assertEquals("s3cret", engine.decrypt(property.replace("crypted:AES:", "crypted:AES:P:")));
        assertFalse(engine.isEncrypted("s3cret"));
        // A matching prefix alone does not make a string count as encrypted.
        assertFalse(engine.isEncrypted("crypted:AES:I:x:AAAA"));
    }

    @Test
    void oneEngineEncryptsWithDifferentKeysOnTwoThreadsAtOnce() throws Exception {
        // Two independent random 32-byte keys. The provider returns empty for any other alias.
        Map<String, byte[]> keys = Map.of("first", new byte[32], "second", new byte[32]);
        keys.values().forEach(new SecureRandom()::nextBytes);
        StringEncryptionEngine shared = new StringEncryptionEngine(alias -> Optional.ofNullable(keys.get(alias)), new SecureRandom());
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            List<Future<?>> runs = new ArrayList<>();
            for (String alias : keys.keySet()) {
                // Each thread uses its own alias. If the engine kept the chosen key in shared
                // state, one thread would encrypt or decrypt with the other's key and the round
                // trip would fail.
                runs.add(pool.submit(() -> {
                    for (int i = 0; i < 2000; i++) {
                        String value = alias + i;
                        assertEquals(value, shared.decrypt(shared.encrypt(value, StringCipher.AES, alias, KeyproviderContext.getDefaultContext())));
                    }
                }));
            }
            for (Future<?> run : runs) {
                // get() rethrows assertion failures from the worker threads. Without it, a failing
                // worker would go unnoticed.
                run.get();
            }
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void keystoreKeyWinsForItsAliasAndMissingKeyIsAnError(@TempDir Path dir) throws Exception {
        byte[] own = new byte[32];
        new SecureRandom().nextBytes(own);
        KeyStore store = KeyStore.getInstance("JCEKS");
        store.load(null, null);
        // The same key bytes are also stored under "aes", one of the default aliases, to show that
        // the keystore entry is ignored there.
        store.setKeyEntry("mykey", new SecretKeySpec(own, "AES"), new char[0], null);
        store.setKeyEntry("aes", new SecretKeySpec(own, "AES"), new char[0], null);
        File file = dir.resolve("keys.jceks").toFile();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
        KeyProvider chain = new ChainedKeyProvider(new KeystoreKeyProvider(file, "changeit".toCharArray()), builtIn);
        // "MyKey" finds the entry stored as "mykey", so alias lookup here ignores case.
        assertArrayEquals(own, chain.provideKey("MyKey").get());
        // keys under a default alias are ignored: the built-in one is used
        assertArrayEquals(builtIn.provideKey("aes").get(), chain.provideKey("aes").get());

        StringEncryptionEngine keystoreEngine = new StringEncryptionEngine(chain, new SecureRandom());
        String encrypted = keystoreEngine.encrypt("s3cret", StringCipher.AES_CBC, "mykey", KeyproviderContext.PROPERTY);
        // A non-default alias is written in parentheses after the cipher name.
        assertTrue(encrypted.startsWith("crypted:AES_CBC(mykey):"), encrypted);
        assertEquals("s3cret", keystoreEngine.decrypt(encrypted));
        // The built-in-only engine has no "mykey" and does not fall back to its own key. It throws
        // SecurityException instead.
        assertThrows(SecurityException.class, () -> engine.decrypt(encrypted));
    }

    @Test
    void eciesRoundTripsAndOneTimeKeyIsGoneAfterOneRead() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keys = generator.generateKeyPair();
        EccEncrypt ecc = new EccEncrypt();
        byte[] sealed = ecc.encryptAsym((ECPublicKey) keys.getPublic(), "s3cret".getBytes(StandardCharsets.UTF_8));
        assertEquals("s3cret", new String(ecc.decryptAsym((ECPrivateKey) keys.getPrivate(), sealed), StandardCharsets.UTF_8));

        OneTimeKeyProvider oneTime = new OneTimeKeyProvider();
        oneTime.storeKey(Keygen.generateOneTimeKey());
        // The one-time provider answers only its own KEY alias.
        assertFalse(oneTime.provideKey("aes").isPresent());
        StringEncryptionEngine oneTimeEngine = new StringEncryptionEngine(oneTime, new SecureRandom());
        String encrypted = oneTimeEngine.encrypt("s3cret", StringCipher.AES_CBC, OneTimeKeyProvider.KEY, KeyproviderContext.PROPERTY);
        // Encrypting consumed the one-time key, so decrypting the same value finds no key.
        assertThrows(SecurityException.class, () -> oneTimeEngine.decrypt(encrypted));
    }
}
