/*
 * Small admin client built in two steps: Builder collects the server URL and either a fixed bearer
 * token or one nested token-manager builder, and build() creates one RESTEasy client that the
 * admin proxies and the token manager share. realm() proxies the realms resource with a request
 * filter that sets the Authorization header on every call. Because of that filter, a managed token
 * is read, and renewed when due, per request rather than once. The nested builders are self-typed
 * so their fluent setters return the concrete subtype, and and() leads back to the parent. close()
 * closes the shared HTTP client.
 */
package com.garnolor.lib.authclient.keycloak.internal;

import java.security.KeyPair;

import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.keycloak.OAuth2Constants;
import org.keycloak.admin.client.resource.RealmResource;
import org.keycloak.admin.client.resource.RealmsResource;

/**
 * Keycloak admin client: gives the admin resources of a realm, authorized by a fixed token or by the token
 * of a {@link TokenManager}.
 */
public class Keycloak implements AutoCloseable {
    private final ResteasyClient client;
    private final String serverUrl;
    private final String authorizationToken;
    private final TokenManager tokenManager;

    private Keycloak(Builder builder) {
        // Pool of 10 connections, shared by the admin proxies and by the TokenManager's token
        // requests.
        this.client = new ResteasyClientBuilder().connectionPoolSize(10).build();
        this.serverUrl = builder.serverUrl;
        this.authorizationToken = builder.authorizationToken;
        TokenManagerBuilder<?> tmb = builder.tokenManagerBuilder;
        // A token manager exists only when one of the with...TokenManager methods was called. The
        // auth provider is made here because the signed-JWT provider needs the server URL for its
        // audience.
        this.tokenManager = tmb == null ? null : new TokenManager(client, serverUrl, tmb.realm, tmb.grantType,
            tmb.username, tmb.password, tmb.authProvider(serverUrl));
    }

    public static Builder builder() {
        return new Builder();
    }

    public RealmResource realm(String realmName) {
        // Evaluated on each request, so a managed token is fetched or renewed as needed; a fixed
        // authorizationToken takes precedence over the manager.
        ClientRequestFilter bearer = ctx -> ctx.getHeaders().putSingle(HttpHeaders.AUTHORIZATION, "Bearer "
            + (authorizationToken != null ? authorizationToken : tokenManager.getAccessToken().getToken()));
        return client.target(serverUrl).register(bearer).proxy(RealmsResource.class).realm(realmName);
    }

    @Override
    public void close() {
        client.close();
    }

    public static class Builder {
        private String serverUrl;
        private String authorizationToken;
        /**
         * Holds only the last nested builder chosen; calling either with... method again replaces
         * it.
         */
        private TokenManagerBuilder<?> tokenManagerBuilder;

        public Builder serverUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public Builder authorizationToken(String authorizationToken) {
            this.authorizationToken = authorizationToken;
            return this;
        }

        public ClientIdAndSecretBuilder withClientIdAndSecretCredentialsTokenManager() {
            ClientIdAndSecretBuilder b = new ClientIdAndSecretBuilder(this);
            this.tokenManagerBuilder = b;
            return b;
        }

        public SignedJwtBuilder withSignedJWTTokenManager() {
            SignedJwtBuilder b = new SignedJwtBuilder(this);
            this.tokenManagerBuilder = b;
            return b;
        }

        public Keycloak build() {
            return new Keycloak(this);
        }
    }

    /**
     * B is the concrete subclass, so each (B) this cast holds as long as every subclass binds B to
     * itself, as both shown subclasses do.
     */
    @SuppressWarnings("unchecked")
    public abstract static class TokenManagerBuilder<B extends TokenManagerBuilder<B>> {
        private final Builder parent;
        private String realm;
        protected String clientId;
        private String username;
        private String password;
        /**
         * TokenManager adds username and password to the form only for this grant type.
         */
        private String grantType = OAuth2Constants.PASSWORD;

        TokenManagerBuilder(Builder parent) {
            this.parent = parent;
        }

        public B realm(String realm) {
            this.realm = realm;
            return (B) this;
        }

        public B clientId(String clientId) {
            this.clientId = clientId;
            return (B) this;
        }

        public B username(String username) {
            this.username = username;
            return (B) this;
        }

        public B password(String password) {
            this.password = password;
            return (B) this;
        }

        public B grantType(String grantType) {
            this.grantType = grantType;
            return (B) this;
        }

        /**
         * Returns the outer builder so the chain can go on to build().
         */
        public Builder and() {
            return parent;
        }

        /**
         * Called once by the Keycloak constructor, with the outer builder's server URL.
         */
        abstract TokenServiceAuthProvider authProvider(String serverUrl);
    }

    public static class ClientIdAndSecretBuilder extends TokenManagerBuilder<ClientIdAndSecretBuilder> {
        private String secret;

        ClientIdAndSecretBuilder(Builder parent) {
            super(parent);
        }

        public ClientIdAndSecretBuilder secret(String secret) {
            this.secret = secret;
            return this;
        }

        @Override
        TokenServiceAuthProvider authProvider(String serverUrl) {
            // Reads the protected clientId set through the base builder.
            return new ClientIdAndSecretAuthProvider(clientId, secret);
        }
    }

    public static class SignedJwtBuilder extends TokenManagerBuilder<SignedJwtBuilder> {
        private KeyPair keyPair;

        SignedJwtBuilder(Builder parent) {
            super(parent);
        }

        public SignedJwtBuilder keyPair(KeyPair keyPair) {
            this.keyPair = keyPair;
            return this;
        }

        @Override
        TokenServiceAuthProvider authProvider(String serverUrl) {
            // realm is private to the base class but readable here, since both are nested in the
            // same outer class.
            return new SignedJwtAuthProvider(serverUrl, super.realm, clientId, keyPair);
        }
    }
}
