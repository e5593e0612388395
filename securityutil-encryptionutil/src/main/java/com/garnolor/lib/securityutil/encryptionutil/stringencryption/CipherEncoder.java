package com.garnolor.lib.securityutil.encryptionutil.stringencryption;

import java.text.MessageFormat;
import java.util.Arrays;

import lombok.Data;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * Helper encoder, which keeps all information required to decrypt the String.
 *
 */
public final class CipherEncoder {

    private static final String ENCRYPTED_PREFIX = "crypted:";

    /**
     * Encode the encrypted value. Resulting string is in following format:
     * "crypted:[cipherAlgorithm]([keyAlias]):[base64 encoded cipherText]", where the key alias part is present
     * only if a key alias is set.
     * If a non-default key provider context is used, the format is the following:
     * "crypted:[cipherAlgorithm]([keyAlias]):[contextAbbreviation]:[base64 encoded cipherText]"
     *
     * @param encryptedProperty cipher properties and cipher text
     * @return encoded string
     */
    static String encode(EncryptedProperty encryptedProperty) {
        if (encryptedProperty.getValue() == null) {
            return null;
        }
        String keyAlias = encryptedProperty.getKeyAlias() == null ? "" : "(" + encryptedProperty.getKeyAlias() + ")";
        // The default context is left out, so such strings have only two colon-separated parts
        // after the prefix.
        String keyProviderContext = encryptedProperty.getKeyProviderContext() == null || KeyproviderContext.getDefaultContext() == encryptedProperty.getKeyProviderContext() ? "" : encryptedProperty.getKeyProviderContext().getContextAbbreviation() + ":";
        // For example, algorithm "AES_CBC" with no alias and bytes "ABC" gives
        // "crypted:AES_CBC:QUJD".
        return ENCRYPTED_PREFIX + encryptedProperty.getCipherAlgorithm() + keyAlias + ":"
                + keyProviderContext
                + Base64.encodeBase64String(encryptedProperty.getValue());
    }

    /**
     * Expects the string of format as is produced by {@link #encode(EncryptedProperty)}
     *
     * @param value the encoded value of crypted string
     * @return encrypted properties
     */
    static EncryptedProperty decode(String value) {
        if (!isEncrypted(value)) {
            throw new IllegalArgumentException(MessageFormat.format("''{0}'' is not properly encrypted string.", value));
        }
        String sWithoutPrefix = value.substring(ENCRYPTED_PREFIX.length());
        // The limit of -1 keeps trailing empty parts, so "crypted:AES:" still splits into two
        // parts.
        String[] parts = sWithoutPrefix.split(":", -1);

        String cipherAlias = parts[0];
        String keyAlias = null;
        // "AES(myKey)" splits into cipher "AES" and key alias "myKey".
        if (cipherAlias.contains("(") && cipherAlias.endsWith(")")) {
            String[] cipherAliasParts = StringUtils.split(StringUtils.removeEnd(cipherAlias, ")"), "(", 2);
            cipherAlias = cipherAliasParts[0];
            keyAlias = cipherAliasParts[1];
        }

        KeyproviderContext keyProviderContext;
        String cryptedPart;
        // Two parts mean the default context; with three, the middle part is the context
        // abbreviation.
        if (parts.length == 2) {
            keyProviderContext = KeyproviderContext.getDefaultContext();
            cryptedPart = parts[1];
        } else {
            keyProviderContext = KeyproviderContext.fromAbbreviation(parts[1]);
            cryptedPart = parts[2];
        }

        byte[] encryptedString = Base64.decodeBase64(cryptedPart);
        return new EncryptedProperty(cipherAlias, keyAlias, keyProviderContext, encryptedString);
    }

    public static boolean isEncrypted(String value) {
        if (value == null) {
            return false;
        }
        if (!value.startsWith(ENCRYPTED_PREFIX)) {
            return false;
        }
        String sWithoutPrefix = value.substring(ENCRYPTED_PREFIX.length());
        String[] parts = sWithoutPrefix.split(":", -1);
        if (parts.length < 2 || parts.length > 3) {
            return false;
        }
        // Only the last part is checked. An empty part passes, so "crypted:AES:" counts as
        // encrypted and decodes to an empty array.
        return Base64.isBase64(parts[parts.length - 1]);
    }

    private CipherEncoder() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    @Data
    static final class EncryptedProperty {

        private final String cipherAlgorithm;
        private final String keyAlias;
        private final KeyproviderContext keyProviderContext;
        private final byte[] value;
    }
}
