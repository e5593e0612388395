/*
 * Maps each supported authentication scheme to the transport it runs over and to the name that
 * identifies it, and looks a scheme up by that name.
 */
package com.garnolor.lib.authentication.server;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Enumeration of authentication schemes supported by {@link AuthenticationProvider}s.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public enum AuthenticationScheme {
    BASIC(Transport.HTTP, "Basic"),
    BEARER(Transport.HTTP, "Bearer"),
    INTERNAL_JWT(Transport.HTTP, "Internal-jwt"),
    MTLS(Transport.TLS, "mtls");

    @Getter
    private final Transport transport;
    @Getter
    private final String name;

    /**
     * Matching ignores case, so "bearer" and "BEARER" both give BEARER; an unknown name or a null
     * name gives null.
     */
    public static AuthenticationScheme forName(String name) {
        for (AuthenticationScheme authenticationScheme : AuthenticationScheme.values()) {
            if (authenticationScheme.getName().equalsIgnoreCase(name)) {
                return authenticationScheme;
            }
        }
        return null;
    }

    public enum Transport {
        HTTP, TLS
    }
}
