package com.garnolor.lib.securityutil.spring.encryptionstarter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.lib.securityutil.encryptionutil.secret.Secret;
import com.garnolor.lib.securityutil.encryptionutil.secret.SecretEncryptor;
import com.garnolor.lib.securityutil.encryptionutil.stringencryption.DefaultKey;
import com.garnolor.lib.securityutil.encryptionutil.stringencryption.DefaultKeyProvider;
import com.garnolor.lib.securityutil.encryptionutil.stringencryption.StringCipher;
import com.garnolor.lib.securityutil.encryptionutil.stringencryption.StringEncryptionEngine;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.PropertyPlaceholderAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

class KeyProvidersSpringBootAutoConfigurationTest {

    private final ApplicationContextRunner runner = new ApplicationContextRunner().withConfiguration(
            AutoConfigurations.of(PropertyPlaceholderAutoConfiguration.class, KeyProvidersSpringBootAutoConfiguration.class));

    @Configuration
    static class PasswordHolder {
        @Value("${demo.password}")
        String password;
    }

    @Test
    void cryptedPropertyIsSeenPlain() {
        // Encrypted with DefaultKey; the test expects the context to decrypt it when no keystore
        // property is set.
        String crypted = new StringEncryptionEngine(new DefaultKeyProvider(DefaultKey.key()), new SecureRandom())
                .encrypt("s3cret", StringCipher.AES_CBC);
        runner.withPropertyValues("demo.password=" + crypted).withUserConfiguration(PasswordHolder.class).run(context -> {
            // Plaintext must reach both @Value injection and a direct Environment lookup.
            assertEquals("s3cret", context.getBean(PasswordHolder.class).password);
            assertEquals("s3cret", context.getEnvironment().getProperty("demo.password"));
            // Decryption must not rely on an extra placeholder configurer: exactly one may exist.
            assertThat(context).hasSingleBean(PropertySourcesPlaceholderConfigurer.class);
        });
    }

    @Test
    void secretEncryptorRoundTripsInTheInternalContext() {
        runner.run(context -> {
            SecretEncryptor encryptor = context.getBean(SecretEncryptor.class);
            Secret secret = encryptor.encrypt("s3cret");
            // The encrypted form must carry this prefix; the value is shown when the check fails.
            assertTrue(secret.getSecret().startsWith("crypted:AES_CBC:I:"), secret.getSecret());
            assertTrue(encryptor.isEncrypted(secret.getSecret()));
            // An already encrypted string must come back as the equal Secret, not be encrypted a
            // second time.
            assertEquals(secret, encryptor.encryptIfNotEncrypted(secret.getSecret()));
            assertEquals("s3cret", encryptor.decrypt(secret));
            // A recrypted secret must still decrypt to the same plaintext.
            assertEquals("s3cret", encryptor.decrypt(encryptor.recrypt(secret)));
        });
    }

    @Test
    void keystoreWithoutPasswordFailsAtStart(@TempDir Path dir) throws Exception {
        // An empty file is enough: startup must fail on the missing password property and name it
        // in the message.
        Path keystore = Files.createFile(dir.resolve("internal.p12"));
        runner.withPropertyValues("internal.encryption.keystore=" + keystore).run(context ->
                assertThat(context).getFailure().hasRootCauseInstanceOf(IllegalStateException.class)
                        .hasMessageContaining("internal.encryption.keystore.password"));
    }
}
