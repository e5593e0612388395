/*
 * Builds, for Spring Boot, the key providers, the cipher choice and the key alias used for string
 * encryption, reading each from environment properties. There are two parallel setups: one
 * decrypts encrypted configuration properties and the other serves internal application
 * encryption. Each setup produces a key provider that is just the built-in default key when no
 * keystore is configured. Otherwise it is a chain with a keystore provider listed before the
 * default one. The internal cipher and alias beans, together with the shared engine, drive the
 * secret encryptor. The placeholder configurer is ordered ahead of Spring Boot's own placeholder
 * auto-configuration.
 */
package com.garnolor.lib.securityutil.spring.encryptionstarter;

import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.garnolor.lib.securityutil.encryptionutil.secret.Secret;
import com.garnolor.lib.securityutil.encryptionutil.secret.SecretEncryptor;
import com.garnolor.lib.securityutil.encryptionutil.stringencryption.ChainedKeyProvider;
import com.garnolor.lib.securityutil.encryptionutil.stringencryption.DefaultKey;
import com.garnolor.lib.securityutil.encryptionutil.stringencryption.DefaultKeyProvider;
import com.garnolor.lib.securityutil.encryptionutil.stringencryption.KeyProvider;
import com.garnolor.lib.securityutil.encryptionutil.stringencryption.KeyproviderContext;
import com.garnolor.lib.securityutil.encryptionutil.stringencryption.KeystoreKeyProvider;
import com.garnolor.lib.securityutil.encryptionutil.stringencryption.StringCipher;
import com.garnolor.lib.securityutil.encryptionutil.stringencryption.StringEncryptionEngine;
import com.garnolor.lib.securityutil.spring.encryption.EncryptionAwarePropertySourcesPlaceholderConfigurer;
import com.garnolor.lib.securityutil.spring.encryption.resolvers.CachingEncryptionAwarePropertyResolver;
import com.garnolor.lib.securityutil.spring.encryption.resolvers.PropertyEncryptionEnginePropertyResolver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.context.PropertyPlaceholderAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Provides different types of {@link KeyProvider}s.
 * See constants {@link #PROPERTIES_KEYSTORE_PROP}, {@link #PROPERTIES_KEYSTORE_PASS_PROP}, {@link #PROPERTIES_KEYSTORE_PASS_FILE_PROP}
 * to see config properties which control the produced result.
 */
@Configuration
@AutoConfigureBefore(PropertyPlaceholderAutoConfiguration.class)
public class KeyProvidersSpringBootAutoConfiguration {

    private static final SemanticLogger log = SemanticLoggerFactory.getLogger(KeyProvidersSpringBootAutoConfiguration.class);

    /**
     * Used only as a log parameter, to tell which of the two setups a log entry describes.
     */
    enum EncryptionType {PROPERTIES, INTERNAL}

    /**
     * The properties setup has no cipher or alias properties; only the internal setup below does.
     */
    static final String PROPERTIES_KEYSTORE_PROP = "properties.encryption.keystore";
    static final String PROPERTIES_KEYSTORE_PASS_PROP = "properties.encryption.keystore.password";
    static final String PROPERTIES_KEYSTORE_PASS_FILE_PROP = "properties.encryption.keystore.passwordFile";

    static final String INTERNAL_CIPHERNAME_PROP = "internal.encryption.cipherName";
    static final String INTERNAL_KEYSTORE_PROP = "internal.encryption.keystore";
    static final String INTERNAL_KEYSTORE_PASS_PROP = "internal.encryption.keystore.password";
    static final String INTERNAL_KEYSTORE_PASS_FILE_PROP = "internal.encryption.keystore.passwordFile";
    static final String INTERNAL_KEYSTORE_KEYALIAS_PROP = "internal.encryption.keystore.keyAlias";
    /**
     * Used when the internal cipher name property is absent.
     */
    private static final StringCipher DEFAULT_CIPHER = StringCipher.AES_CBC;

    /**
     * Decrypts the host's {@code crypted:} properties with the properties key provider.
     */
    @Bean
    public static EncryptionAwarePropertySourcesPlaceholderConfigurer encryptionAwarePropertySourcesPlaceholderConfigurer(ConfigurableEnvironment env) {
        // A static factory method lets Spring create this post-processor without first
        // instantiating the configuration class. The provider therefore comes from a fresh,
        // unproxied instance, not from the propertiesKeyProvider bean. It reads the same
        // properties but is a separate object.
        return new EncryptionAwarePropertySourcesPlaceholderConfigurer(new CachingEncryptionAwarePropertyResolver(
                new PropertyEncryptionEnginePropertyResolver(new KeyProvidersSpringBootAutoConfiguration().propertiesKeyProvider(env))));
    }

    @Bean
    @InternalEncryptionCipher
    public StringCipher internalEncryptionCipher(ConfigurableEnvironment env) {
        String cipherName = env.getProperty(INTERNAL_CIPHERNAME_PROP);
        // Absent property gives AES_CBC. A name that matches no StringCipher fails bean creation
        // with an IllegalArgumentException listing every allowed value.
        if (cipherName == null) {
            return DEFAULT_CIPHER;
        } else {
            return StringCipher.getByCipherAlgorithm(cipherName).orElseThrow(() ->
                    new IllegalArgumentException(String.format("The '%s' property has invalid value '%s' of allowed '%s'",
                            INTERNAL_CIPHERNAME_PROP, cipherName, Arrays.toString(StringCipher.values())))
            );
        }
    }

    @Bean
    @InternalEncryptionKeyAlias
    public String internalEncryptionKeyAlias(ConfigurableEnvironment env, @InternalEncryptionCipher StringCipher cipher) {
        String keyAlias = env.getProperty(INTERNAL_KEYSTORE_KEYALIAS_PROP);
        // With no alias property, the alias follows the chosen cipher, so changing only the cipher
        // name also changes the alias used for encryption.
        return keyAlias == null ? cipher.getDefaultKeyAlias() : keyAlias;
    }

    /**
     * Differs from internalKeyProvider only in the property names passed; both go through
     * keyProvider.
     */
    @Bean
    @PropertiesEncryptionKeyProvider
    public KeyProvider propertiesKeyProvider(ConfigurableEnvironment env) {
        return keyProvider(
                env,
                EncryptionType.PROPERTIES,
                PROPERTIES_KEYSTORE_PROP,
                PROPERTIES_KEYSTORE_PASS_PROP,
                PROPERTIES_KEYSTORE_PASS_FILE_PROP
        );
    }

    @Bean
    @InternalEncryptionKeyProvider
    public KeyProvider internalKeyProvider(ConfigurableEnvironment env) {
        return keyProvider(
                env,
                EncryptionType.INTERNAL,
                INTERNAL_KEYSTORE_PROP,
                INTERNAL_KEYSTORE_PASS_PROP,
                INTERNAL_KEYSTORE_PASS_FILE_PROP
        );
    }

    /**
     * Encryption engine using the internal and the properties key providers for their respective contexts.
     */
    @Bean
    public StringEncryptionEngine defaultEncryptionEngine(
            @InternalEncryptionKeyProvider KeyProvider internalKeyProvider,
            @PropertiesEncryptionKeyProvider KeyProvider propertiesKeyProvider
    ) {
        // Each context gets its own provider; the secret encryptor below always encrypts with the
        // INTERNAL context.
        EnumMap<KeyproviderContext, KeyProvider> providers = new EnumMap<>(KeyproviderContext.class);
        providers.put(KeyproviderContext.INTERNAL, internalKeyProvider);
        providers.put(KeyproviderContext.PROPERTY, propertiesKeyProvider);

        return new StringEncryptionEngine(providers, new SecureRandom());
    }

    @Bean
    public SecretEncryptor secretEncryptor(
            StringEncryptionEngine engine,
            @InternalEncryptionCipher StringCipher cipher,
            @InternalEncryptionKeyAlias String alias
    ) {
        // Null input gives null from decrypt and encrypt and false from isEncrypted, so the engine
        // never sees null. The decrypt method passes only the stored string, without the
        // configured cipher or alias.
        return new SecretEncryptor() {
            @Override
            public String decrypt(Secret secret) {
                if(secret == null) {
                    return null;
                }
                return engine.decrypt(secret.getSecret());
            }

            @Override
            public Secret encrypt(String string) {
                if (string == null) {
                    return null;
                }
                // Every encryption uses the configured internal cipher and alias, so values
                // encrypted before a change to those properties keep whatever the engine wrote
                // into them.
                String encrypted = engine.encrypt(string, cipher, alias, KeyproviderContext.INTERNAL);
                return Secret.fromString(encrypted);
            }

            @Override
            public boolean isEncrypted(String string) {
                return string != null && engine.isEncrypted(string);
            }
        };
    }

    /**
     * Only the keystore property chooses the branch. For example, a password set with no keystore
     * still yields the default-key provider, and the password is ignored. Password properties are
     * validated only once a keystore file is given.
     */
    KeyProvider keyProvider(
            ConfigurableEnvironment env,
            EncryptionType type,
            String keystoreProp,
            String keystorePassProp,
            String keystorePassFileProp
    ) {
        File keystoreFile = env.getProperty(keystoreProp, File.class);
        String keystorePassword = env.getProperty(keystorePassProp);
        File keystorePasswordFile = env.getProperty(keystorePassFileProp, File.class);
        // No keystore configured: only the built-in default key is available for this setup.
        if (keystoreFile == null) {
            log.messageId("createDefaultKeyProvider")
                    .param("encryption", type)
                    .param("reason", String.format("the '%s' property not specified", keystoreProp))
                    .info();

            return new DefaultKeyProvider(DefaultKey.key());
        }

        log.messageId("createChainedKeyProvider")
                .param("encryption", type)
                .param("providers", "default,keystore")
                .param("keystore", keystoreFile)
                .info();

        return createChainedKeyProvider(keystoreFile, keystorePassword, keystorePasswordFile, keystoreProp, keystorePassProp, keystorePassFileProp);
    }

    private ChainedKeyProvider createChainedKeyProvider(File keystoreFile, String keystorePassword, File keystorePasswordFile, String keystoreProp, String keystorePassProp, String keystorePassFileProp) {
        // Fails bean creation with the absolute path, so a relative path in the property shows
        // where it was resolved.
        if (!keystoreFile.exists()) {
            throw new IllegalStateException(
                    String.format("The '%s' property is defined with value '%s' but the file does not exists",
                            keystoreProp,
                            keystoreFile.getAbsolutePath()
                    )
            );
        }
        // The keystore provider is listed first and the default provider second. The password is
        // resolved here, eagerly, so any password problem surfaces when the bean is created.
        return new ChainedKeyProvider(
                new KeystoreKeyProvider(
                        keystoreFile,
                        getKeystorePassword(
                                keystorePassword,
                                keystorePasswordFile,
                                keystorePassProp,
                                keystorePassFileProp
                        )
                ),
                new DefaultKeyProvider(DefaultKey.key())
        );
    }

    private char[] getKeystorePassword(String keystorePassword, File keystorePasswordFile, String keystorePassProp, String keystorePassFileProp) {
        // An inline password takes precedence: when it is set, the password file property is never
        // examined, even if it names a missing file.
        if (keystorePassword != null) {
            return keystorePassword.toCharArray();
        }
        // Neither source set is an error here, unlike a missing keystore, which silently falls
        // back to the default key.
        if (keystorePasswordFile == null) {
            throw new IllegalStateException(
                    String.format("Neither the '%s' nor the '%s' properties are specified to provide password for keystore",
                            keystorePassProp,
                            keystorePassFileProp
                    )
            );
        } else if (!keystorePasswordFile.exists()) {
            throw new IllegalStateException(
                    String.format("The '%s' property is defined with value '%s' but the file does not exists",
                            keystorePassFileProp,
                            keystorePasswordFile.getAbsolutePath()
                    )
            );
        } else {
            // Only an IOException is wrapped with the file and property names. The
            // IllegalStateException for an empty file propagates as thrown.
            try {
                return readPasswordFromFile(keystorePasswordFile, keystorePassFileProp).toCharArray();
            } catch (IOException e) {
                throw new IllegalStateException(
                        String.format("Cannot read the '%s' specified in '%s' property",
                                keystorePasswordFile.getAbsolutePath(),
                                keystorePassFileProp
                        ),
                        e
                );
            }
        }
    }

    private String readPasswordFromFile(File keystorePasswordFile, String keystorePassFileProp) throws IOException {
        // Files.readAllLines decodes as UTF-8 and strips line terminators, so a trailing newline
        // in the file does not become part of the password.
        List<String> lines = Files.readAllLines(keystorePasswordFile.toPath());
        // A zero-byte file has no lines and is rejected instead of being read as a password.
        if (lines.isEmpty()) {
            throw new IllegalStateException(
                    String.format("There is no content in the '%s' specified in '%s' property",
                            keystorePasswordFile.getAbsolutePath(),
                            keystorePassFileProp
                    )
            );
        }
        // Only the first line counts; any further lines in the file are ignored.
        return lines.get(0);
    }

}
