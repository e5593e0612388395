/*
 * Extends Spring's property-sources resolver so that placeholder resolution also decrypts. The
 * parent first resolves the placeholders in the text, then the complete result is passed through
 * the EncryptionAwarePropertyResolver.
 */
package com.garnolor.lib.securityutil.spring.encryption;

import com.garnolor.lib.securityutil.spring.encryption.resolvers.EncryptionAwarePropertyResolver;

import lombok.NonNull;

import org.springframework.core.env.PropertySources;
import org.springframework.core.env.PropertySourcesPropertyResolver;

/**
 * Encryption aware property resolver.
 */
public class EncryptionAwarePropertySourcesPropertyResolver extends PropertySourcesPropertyResolver {

    private final EncryptionAwarePropertyResolver resolver;

    public EncryptionAwarePropertySourcesPropertyResolver(@NonNull PropertySources propertySources, @NonNull EncryptionAwarePropertyResolver resolver) {
        super(propertySources);
        this.resolver = resolver;
    }

    @Override
    public String resolvePlaceholders(String text) {
        return resolve(super.resolvePlaceholders(text));
    }

    @Override
    public String resolveRequiredPlaceholders(String text) {
        return resolve(super.resolveRequiredPlaceholders(text));
    }

    /**
     * The whole placeholder-resolved string is tested, not its parts. Plain getProperty calls are
     * inherited unchanged and skip this step.
     */
    private String resolve(String value) {
        return this.resolver.isEncrypted(value) ? this.resolver.resolvePropertyValue(value) : value;
    }
}
