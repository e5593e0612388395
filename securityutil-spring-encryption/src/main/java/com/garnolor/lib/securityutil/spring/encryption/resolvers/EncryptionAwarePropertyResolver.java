/*
 * Contract for telling whether a property value is encrypted and turning it into its usable value.
 */
package com.garnolor.lib.securityutil.spring.encryption.resolvers;

public interface EncryptionAwarePropertyResolver {
    boolean isEncrypted(String value);
    String resolvePropertyValue(String value);
}
