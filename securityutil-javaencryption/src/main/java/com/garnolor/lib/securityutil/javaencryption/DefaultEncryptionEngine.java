package com.garnolor.lib.securityutil.javaencryption;

import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.garnolor.lib.securityutil.encryptionutil.stringencryption.ChainedKeyProvider;
import com.garnolor.lib.securityutil.encryptionutil.stringencryption.CipherEncoder;
import com.garnolor.lib.securityutil.encryptionutil.stringencryption.DefaultKey;
import com.garnolor.lib.securityutil.encryptionutil.stringencryption.DefaultKeyProvider;
import com.garnolor.lib.securityutil.encryptionutil.stringencryption.KeyProvider;
import com.garnolor.lib.securityutil.encryptionutil.stringencryption.KeyproviderContext;
import com.garnolor.lib.securityutil.encryptionutil.stringencryption.KeystoreKeyProvider;
import com.garnolor.lib.securityutil.encryptionutil.stringencryption.StringCipher;
import com.garnolor.lib.securityutil.encryptionutil.stringencryption.StringEncryptionEngine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * High level object hiding all encryption details.
 */
public class DefaultEncryptionEngine {
    /**
     * The instance field is read and written only under the class lock, through getEngine and
     * resetEngine.
     */
    private static final SemanticLogger log = SemanticLoggerFactory.getLogger(DefaultEncryptionEngine.class);
    private static DefaultEncryptionEngine instance;

    static final String PROPERTIES_KEYSTORE_PROP = "properties.encryption.keystore";
    static final String PROPERTIES_KEYSTORE_PASS_PROP = "properties.encryption.keystore.password";
    static final String PROPERTIES_KEYSTORE_PASS_FILE_PROP = "properties.encryption.keystore.passwordFile";
    static final String PROPERTIES_KEYSTORE_KEYALIAS_PROP = "properties.encryption.keyAlias";

    static final String INTERNAL_KEYSTORE_PROP = "internal.encryption.keystore";
    static final String INTERNAL_KEYSTORE_PASS_PROP = "internal.encryption.keystore.password";
    static final String INTERNAL_KEYSTORE_PASS_FILE_PROP = "internal.encryption.keystore.passwordFile";
    static final String INTERNAL_KEYSTORE_KEYALIAS_PROP = "internal.encryption.keyAlias";

    private final Map<KeyproviderContext, KeyProvider> keyProviders;

    /**
     * Key providers are built once, from the system properties as they are when the engine is
     * constructed.
     */
    private DefaultEncryptionEngine(){
        this.keyProviders = createKeyProviders();
    }

    /**
     * Main access to the DefaultEncryptionEngine.
     * @return the instance of DefaultEncryptionEngine
     */
    public static synchronized DefaultEncryptionEngine getEngine(){
        // If construction throws (missing keystore or password), instance stays null and the next
        // call retries with the current properties.
        if(instance == null){
            instance = new DefaultEncryptionEngine();
        }
        return instance;
    }

    /**
     * Changes in keystore settings will take effect after this call.
     */
    static synchronized void resetEngine(){
        // The next getEngine rebuilds the providers. Engines already handed out keep the providers
        // they were built with.
        instance = null;
    }

    /**
     * Encrypts a string using provided cipher.
     * Uses keystore settings.
     * @param data string to encrypt
     * @param cipherName name of the cipher to use for encryption
     * @return encrypted string
     */
    public String encryptProperty(String data, String cipherName){
        // Null when the property is unset. encryptString then lets the cipher choose its default
        // alias.
        String keyalias = System.getProperty(PROPERTIES_KEYSTORE_KEYALIAS_PROP);
        return encryptString(data, cipherName, keyalias, KeyproviderContext.PROPERTY);
    }

    /**
     * Encrypts a string using provided cipher.
     * Uses keystore settings.
     * @param data string to encrypt
     * @param cipherName name of the cipher to use for encryption
     * @return encrypted string
     */
    public String encryptInternalString(String data, String cipherName) {
        String keyalias = System.getProperty(INTERNAL_KEYSTORE_KEYALIAS_PROP);
        return encryptString(data, cipherName, keyalias, KeyproviderContext.INTERNAL);
    }

    /**
     * Encrypt a string using provided cipher and explicitly set keyaliasname and purpose.
     * @param data string to encrypt
     * @param cipherName name of the encryption cipher
     * @param keyalias key alias to use
     * @param purpose key purpose
     * @return encrypted string
     */
    public String encryptString(String data, String cipherName, String keyalias, KeyproviderContext purpose){
        // A new StringEncryptionEngine is built on every call. Only the providers map is shared
        // between calls.
        StringEncryptionEngine encryptionEngine = new StringEncryptionEngine(keyProviders, new SecureRandom());

        // An unknown cipher name fails here with IllegalStateException, before any key lookup.
        StringCipher cipher = StringCipher.getByCipherAlgorithm(cipherName)
                .orElseThrow(() -> new IllegalStateException("Unsupported cipher " + cipherName));

        // With the default alias, the chained provider ignores keystore entries, so the built-in
        // key is used even when a keystore is configured.
        if(keyalias == null){
            return encryptionEngine.encrypt(data, cipher, purpose);
        } else {
            return encryptionEngine.encrypt(data, cipher, keyalias, purpose);
        }
    }

    /**
     * Decrypt encrypted field.
     * Uses keystore settings.
     * @param data string to decrypt. If this string is not an encrypted data it is returned unchanged. The decryption
     *             does not require explicit specification of cipher, it is included in the encrypted content.
     * @return decrypted string
     */
    public String decryptString(String data) {
        // Null and non-encrypted values come back unchanged, so callers may pass any configuration
        // value through.
        if((data != null) && isEncrypted(data)){
            StringEncryptionEngine encryptionEngine = new StringEncryptionEngine(keyProviders, new SecureRandom());
            return encryptionEngine.decrypt(data);
        }

        return data;
    }

    /**
     * Check if the string is in the encrypted string format.
     * @param data text to check
     * @return true if the text has encrypted format
     */
    public boolean isEncrypted(String data){
        return CipherEncoder.isEncrypted(data);
    }

    /**
     * Check if the cipher is supported for encryption - cipherName can be used as a cipher identifier
     * for encryption.
     * @param cipherName name of a cipher to check
     * @return true if the cipher is supported
     */
    public boolean isSupported(String cipherName){
        return StringCipher.getByCipherAlgorithm(cipherName).isPresent();
    }

    /**
     * The default cipher supported by lib-securityutil.
     * @return name of the default cipher
     */
    public String getDefaultCipher() {
        return StringCipher.AES.name();
    }

    private Map<KeyproviderContext, KeyProvider> createKeyProviders(){

        // Both contexts always get an entry. Each one falls back to the built-in key when no
        // keystore is configured for it.
        Map<KeyproviderContext, KeyProvider> keyProviders = new EnumMap<>(KeyproviderContext.class);
        KeyProvider propertiesKeyProvider = createKeyProvider(
                PROPERTIES_KEYSTORE_PROP,
                PROPERTIES_KEYSTORE_PASS_PROP,
                PROPERTIES_KEYSTORE_PASS_FILE_PROP);
        keyProviders.put(KeyproviderContext.PROPERTY, propertiesKeyProvider);
        KeyProvider internalKeyProvider = createKeyProvider(
                INTERNAL_KEYSTORE_PROP,
                INTERNAL_KEYSTORE_PASS_PROP,
                INTERNAL_KEYSTORE_PASS_FILE_PROP);
        keyProviders.put(KeyproviderContext.INTERNAL, internalKeyProvider);

        return keyProviders;
    }

    private KeyProvider createKeyProvider(String keystorePathProp, String keystorePassProp, String keystorePassFileProp) {
        // A value that cannot be turned into a File counts as unset: it is logged, and the
        // built-in key is used.
        File keystoreFile = getSystemProperty(keystorePathProp, File.class);
        String keystorePassword = System.getProperty(keystorePassProp);
        File keystorePasswordFile = getSystemProperty(keystorePassFileProp, File.class);

        // Without a keystore, the password properties for this context are never read.
        if(keystoreFile == null){
            log.messageId("createDefaultKeyProvider").param("reason", String.format("the '%s' property not specified", keystorePathProp)).info();
            return new DefaultKeyProvider(DefaultKey.key());
        }

        log
                .messageId("createKeyProvider")
                .param("providers", "default,keystore")
                .param("keystore", keystoreFile)
                .info();

        return createKeyProvider(keystoreFile, keystorePassword, keystorePasswordFile);
    }

    /**
     * The type needs a constructor taking one String. Any failure is logged and yields null rather
     * than an exception.
     */
    private <T> T getSystemProperty(String propertyName, Class<T> type) {
        String propertyValue = System.getProperty(propertyName);
        if(propertyValue != null) {
            try {
                return type.getDeclaredConstructor(String.class).newInstance(propertyValue);
            } catch (Exception e) {
                log.messageId("getSystemProperty")
                        .param("reason", String.format("Cannot create instance of type '%s' for property '%s'", type.getName(), propertyName))
                        .throwable(e)
                        .warn();
            }
        }

        return null;
    }

    private KeyProvider createKeyProvider(File keystoreFile, String keystorePassword, File keystorePasswordFile) {
        // A configured but missing keystore is fatal rather than a silent switch to the built-in
        // key.
        if(!keystoreFile.exists()) {
            throw new IllegalStateException(String.format("The '%s' property is defined with value '%s' but the file does not exists", PROPERTIES_KEYSTORE_PROP, keystoreFile.getAbsolutePath()));
        }

        // Keystore first, built-in key second: keystore entries win for their own aliases, and
        // other aliases fall through.
        return new ChainedKeyProvider(new KeystoreKeyProvider(keystoreFile, getKeystorePassword(keystorePassword, keystorePasswordFile)), new DefaultKeyProvider(DefaultKey.key()));
    }

    private char[] getKeystorePassword(String keystorePassword, File keystorePasswordFile) {
        // An inline password takes precedence over the password file when both are set.
        if(keystorePassword != null) {
            return keystorePassword.toCharArray();
        } else if(keystorePasswordFile != null) {
            if(!keystorePasswordFile.exists()) {
                throw new IllegalStateException(String.format("The '%s' property is defined with value '%s' but the file does not exists", PROPERTIES_KEYSTORE_PASS_FILE_PROP, keystorePasswordFile.getAbsolutePath()));
            }

            try {
                return readPasswordFromFile(keystorePasswordFile).toCharArray();
            } catch (IOException e) {
                throw new IllegalStateException(String.format("Cannot read the '%s' specified in '%s' property", keystorePasswordFile.getAbsolutePath(), PROPERTIES_KEYSTORE_PASS_FILE_PROP), e);
            }
        } else {
            throw new IllegalStateException(String.format("Neither the '%s' nor the '%s' properties are specified to provide password for keystore", PROPERTIES_KEYSTORE_PASS_PROP, PROPERTIES_KEYSTORE_PASS_FILE_PROP));
        }
    }

    private String readPasswordFromFile(File keystorePasswordFile) throws IOException {
        // readAllLines strips line terminators, so a file holding "changeit\n" yields "changeit".
        // Only the first line is used. An empty file is an error, while a blank first line gives
        // an empty password.
        List<String> lines = Files.readAllLines(keystorePasswordFile.toPath());
        if(lines.isEmpty()) {
            throw new IllegalStateException(String.format("There is no content in the '%s' specified in '%s' property", keystorePasswordFile.getAbsolutePath(), PROPERTIES_KEYSTORE_PASS_FILE_PROP));
        }
        return lines.get(0);
    }
}
