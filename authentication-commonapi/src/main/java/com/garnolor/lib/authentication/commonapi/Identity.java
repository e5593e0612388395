/*
 * Models authenticated callers as a hierarchy with final fields. Every identity carries a non-null
 * role set and an optional source object. User identities add an id and a username, service
 * identities add a module and an id, and an impersonated user identity also holds the service
 * identity acting for the user. All constructors are private, so code outside this class creates
 * instances through the Lombok builders, which run the non-null checks on build. Equality covers
 * the roles and each subclass's fields but not the source object.
 */
package com.garnolor.lib.authentication.commonapi;

import java.util.Set;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Entity representing an authenticated entity can be used to make requests and contains its roles.
 */
@Getter
@EqualsAndHashCode
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public abstract class Identity {

    @NonNull
    private final Set<String> roles;
    /**
     * Kept out of equals and hashCode, so the same user built from two different sources compares
     * equal; it may be null.
     */
    @EqualsAndHashCode.Exclude
    private final Object identitySource; //Source of the identity, where this class was created


    /**
     * Generalised identity for users
     */
    @Getter
    @EqualsAndHashCode(callSuper = true)
    public abstract static class UserIdentity extends Identity {

        private final String id; //Id of the represented user
        private final String username; //Username of the represented user


        /**
         * Private, yet the nested subclasses below can call it because they share the enclosing
         * class; a null id or username throws NullPointerException.
         */
        private UserIdentity(
                @NonNull String id,
                @NonNull String username,
                @NonNull Set<String> roles,
                Object identitySource
        ) {
            // The arguments follow the field order, roles then identitySource, which is the
            // parameter order Lombok gives the base constructor.
            super(roles, identitySource);

            this.id = id;
            this.username = username;
        }

    }


    /**
     * Simple user identity with user id and roles
     */
    @Getter
    @EqualsAndHashCode(callSuper = true)
    public final static class SimpleUserIdentity extends UserIdentity {

        /**
         * Because the constructor is private, code outside this class creates this type through
         * the generated builder(); build() passes the values here, so a missing required value
         * fails at build time.
         */
        @Builder
        private SimpleUserIdentity(
                @NonNull String id,
                @NonNull String username,
                @NonNull Set<String> roles,
                Object identitySource
        ) {
            super(id, username, roles, identitySource);
        }


        /**
         * Leaves out the username: id 42 with role admin gives SimpleUserIdentity(id=42,
         * roles=[admin]), with roles in the set's iteration order.
         */
        @Override
        public String toString() {
            return "SimpleUserIdentity("
                    + "id=" + getId() + ", "
                    + "roles=[" + String.join(", ", getRoles()) + "])";
        }


        /**
         * Same layout as toString, with the username inserted after the id.
         */
        public String toStringFull() {
            return "SimpleUserIdentity("
                    + "id=" + getId() + ", "
                    + "username=" + getUsername() + ", "
                    + "roles=[" + String.join(", ", getRoles()) + "])";
        }

    }


    /**
     * User identity impersonated by a service identity
     */
    @Getter
    @EqualsAndHashCode(callSuper = true)
    public final static class ImpersonatedUserIdentity extends UserIdentity {

        private final ServiceIdentity serviceIdentity;


        /**
         * serviceIdentity is null-checked here because the superclass constructors do not receive
         * it.
         */
        @Builder
        private ImpersonatedUserIdentity(
                @NonNull String id,
                @NonNull String username,
                @NonNull Set<String> roles,
                Object identitySource,
                @NonNull ServiceIdentity serviceIdentity
        ) {
            super(id, username, roles, identitySource);

            this.serviceIdentity = serviceIdentity;
        }

        /**
         * Embeds the service identity's own toString, so the output also shows the acting
         * service's module and id.
         */
        @Override
        public String toString() {
            return "ImpersonatedUserIdentity("
                    + "id=" + getId() + ", "
                    + "roles=[" + String.join(", ", getRoles()) + "], "
                    + "serviceIdentity=" + serviceIdentity + ")";
        }


        public String toStringFull() {
            return "ImpersonatedUserIdentity("
                    + "id=" + getId() + ", "
                    + "username=" + getUsername() + ", "
                    + "roles=[" + String.join(", ", getRoles()) + "], "
                    + "serviceIdentity=" + serviceIdentity + ")";
        }
    }


    /**
     * Service identity
     */
    @Getter
    @EqualsAndHashCode(callSuper = true)
    public static final class ServiceIdentity extends Identity {

        private final String module;
        private final String id;

        @Builder
        private ServiceIdentity(
                @NonNull String id,
                @NonNull String module,
                @NonNull Set<String> roles,
                Object identitySource
        ) {
            super(roles, identitySource);

            this.module = module;
            this.id = id;
        }

        @Override
        public String toString() {
            return "ServiceIdentity("
                    + "module=" + module + ", "
                    + "id=" + getId() + ", "
                    + "roles=[" + String.join(", ", getRoles()) + "])";
        }

        /**
         * Produces the same text as toString, since a service identity has no username to add.
         */
        public String toStringFull() {
            return "ServiceIdentity("
                    + "module=" + module + ", "
                    + "id=" + getId() + ", "
                    + "roles=[" + String.join(", ", getRoles()) + "])";
        }
    }

}
