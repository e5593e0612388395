/*
 * Models the three outcomes of an authentication attempt as a closed hierarchy that is also a
 * java.security.Principal, so a result can be set as a request's user principal. Success carries
 * the verified identity. Fail carries the realm, scheme, reason and free-text description of a
 * rejection. NotAttempted carries the challenges a client could answer, and Challenge pairs a
 * realm with a scheme and has value equality.
 */
package com.garnolor.lib.authentication.server;

import com.garnolor.lib.authentication.commonapi.Identity;

import java.security.Principal;
import java.util.Collection;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Result of an authentication attempt: {@link Success}, {@link Fail} or {@link NotAttempted}.
 */
public abstract class AuthenticationResult implements Principal {

    /**
     * Private, so only the nested result types can extend this class and callers can branch on
     * exactly those subclasses.
     */
    private AuthenticationResult() {
    }

    @Override
    public String getName() {
        // Only Success overrides this; Fail and NotAttempted have a null name.
        return null;
    }

    @Getter
    @ToString
    @RequiredArgsConstructor
    public static final class Success extends AuthenticationResult {
        @NonNull
        private final Identity identity;

        @Override
        public String getName() {
            // The name is the identity's string form, so it depends on that Identity
            // implementation's toString.
            return identity.toString();
        }
    }

    @Getter
    @ToString
    @RequiredArgsConstructor
    public static final class Fail extends AuthenticationResult {
        /**
         * Realm and description may be null; only scheme and reason get Lombok's null check.
         */
        private final String realm;
        @NonNull
        private final AuthenticationScheme scheme;
        @NonNull
        private final Reason reason;
        private final String description;

        public enum Reason {
            MALFORMED_AUTHORIZATION_HEADER, MALFORMED_TOKEN, INVALID_TOKEN, INVALID_KEY, IDENTITY_NOT_VERIFIED, IDENTITY_NOT_EXTRACTED
        }
    }

    @ToString
    public static final class NotAttempted extends AuthenticationResult {
        @Getter
        private final Collection<Challenge> challenges;

        /**
         * Lombok rejects a null set, and the reference is stored as passed, without a copy.
         */
        public NotAttempted(@NonNull Set<Challenge> challenges) {
            this.challenges = challenges;
        }
    }

    @Getter
    @ToString
    @EqualsAndHashCode
    @RequiredArgsConstructor
    public static final class Challenge {
        private final String realm;
        @NonNull
        private final AuthenticationScheme scheme;
    }
}
