package com.garnolor.lib.securityutil.javaencryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultEncryptionEngineTest {

    @AfterEach
    void reset() {
        // Clearing the properties and the singleton keeps this keystore out of later tests.
        System.clearProperty(DefaultEncryptionEngine.INTERNAL_KEYSTORE_PROP);
        System.clearProperty(DefaultEncryptionEngine.INTERNAL_KEYSTORE_PASS_FILE_PROP);
        DefaultEncryptionEngine.resetEngine();
    }

    @Test
    void propertyAndInternalStringsRoundTripWithKeystoreFromSystemProperties(@TempDir Path dir) throws Exception {
        KeyStore store = KeyStore.getInstance("JCEKS");
        // The keystore is empty, so every alias in the INTERNAL context falls through to the
        // built-in key.
        store.load(null, null);
        Path keystore = dir.resolve("internal.jceks");
        try (OutputStream out = Files.newOutputStream(keystore)) {
            store.store(out, "changeit".toCharArray());
        }
        // The trailing newline checks that the password read from the file excludes the line
        // terminator.
        Path passwordFile = Files.write(dir.resolve("password"), "changeit\n".getBytes());
        System.setProperty(DefaultEncryptionEngine.INTERNAL_KEYSTORE_PROP, keystore.toString());
        System.setProperty(DefaultEncryptionEngine.INTERNAL_KEYSTORE_PASS_FILE_PROP, passwordFile.toString());
        // Needed because getEngine would otherwise return an engine built before these properties
        // were set.
        DefaultEncryptionEngine.resetEngine();
        DefaultEncryptionEngine engine = DefaultEncryptionEngine.getEngine();

        String property = engine.encryptProperty("s3cret", engine.getDefaultCipher());
        assertTrue(property.startsWith("crypted:AES:"), property);
        // Only the INTERNAL context adds the "I:" marker. PROPERTY has no keystore configured
        // here.
        assertFalse(property.startsWith("crypted:AES:I:"), property);
        String internal = engine.encryptInternalString("s3cret", "AES_CBC");
        assertTrue(internal.startsWith("crypted:AES_CBC:I:"), internal);
        assertEquals("s3cret", engine.decryptString(property));
        assertEquals("s3cret", engine.decryptString(internal));
        assertEquals("plain", engine.decryptString("plain"));
    }
}
