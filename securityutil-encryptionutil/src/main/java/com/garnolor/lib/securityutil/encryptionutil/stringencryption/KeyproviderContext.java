package com.garnolor.lib.securityutil.encryptionutil.stringencryption;

import java.util.Arrays;

/**
 * Context of {@link KeyProvider}, distinguishing property encryption from internal encryption.
 */
public enum KeyproviderContext {

    /**
     * Used in the case of the property file encryption.
     */
    PROPERTY("P"),

    /**
     * Used in the case of the internal encryption.
     */
    INTERNAL("I");

    /**
     * Abbreviation of {@link KeyproviderContext} value
     */
    private final String contextAbbreviation;

    /**
     * Abbreviations must stay unique because fromAbbreviation returns the first match.
     */
    KeyproviderContext(String contextAbbreviation) {
        this.contextAbbreviation = contextAbbreviation;
    }

    public static KeyproviderContext getDefaultContext() {
        return PROPERTY;
    }

    /**
     * Exact, case-sensitive match; an unknown or null abbreviation throws IllegalStateException.
     */
    public static KeyproviderContext fromAbbreviation(String contextAbbreviation) {
        return Arrays.stream(KeyproviderContext.values())
                .filter(item -> item.getContextAbbreviation().equals(contextAbbreviation))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Keystore context not found for: " + contextAbbreviation));
    }

    public String getContextAbbreviation() {
        return contextAbbreviation;
    }
}
