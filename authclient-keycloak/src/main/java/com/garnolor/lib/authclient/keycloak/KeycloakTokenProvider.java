/*
 * Obtains Keycloak tokens for a client: its own token, a user's token through the password grant,
 * or an impersonated user's token through token exchange. It also fetches the realm's public
 * signing keys. Each provider creates one pooled HTTP client and shares it with every TokenManager
 * and TokenExchangeManager it builds, so close shuts it down for all of them. The client
 * authenticates through a TokenServiceAuthProvider that the public constructor chooses: a client
 * secret, or a signed JWT from a key pair.
 */
package com.garnolor.lib.authclient.keycloak;

import com.garnolor.lib.authclient.core.ITokenProvider;
import com.garnolor.lib.authclient.core.model.IAuthToken;
import com.garnolor.lib.authclient.core.model.JWK;
import com.garnolor.lib.authclient.keycloak.internal.ClientIdAndSecretAuthProvider;
import com.garnolor.lib.authclient.keycloak.internal.SignedJwtAuthProvider;
import com.garnolor.lib.authclient.keycloak.internal.TokenManager;
import com.garnolor.lib.authclient.keycloak.internal.TokenServiceAuthProvider;

import java.security.KeyPair;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.keycloak.jose.jwk.JSONWebKeySet;

public class KeycloakTokenProvider implements ITokenProvider {
    private final ResteasyClient client;
    private final TokenManager tokenManager;
    private final TokenServiceAuthProvider authProvider;
    private final String serverUrl;
    private final String realm;
    private final CertsService certsService;

    private KeycloakTokenProvider(String serverUrl, String realm, String username, String password, TokenServiceAuthProvider authProvider) {
        this.serverUrl = serverUrl;
        this.realm = realm;
        this.authProvider = authProvider;
        // All managers built from this provider share this pool of 10 connections, including the
        // per-user managers created by authenticate.
        this.client = (new ResteasyClientBuilder()).connectionPoolSize(10).build();
        // The grant type depends on username alone. A null username makes the client act as a
        // service account, and any non-null username selects the password grant, even when
        // password is null.
        String accessTokenGrantType = username == null ? "client_credentials" : "password";
        this.tokenManager = new TokenManager(this.client, serverUrl, realm, accessTokenGrantType, username, password,
            this.authProvider);
        this.certsService = client.target(serverUrl).proxy(CertsService.class);
    }

    public KeycloakTokenProvider(String serverUrl, String realm, String clientId, String secret, String username, String password) {
        this(serverUrl, realm, username, password, new ClientIdAndSecretAuthProvider(clientId, secret));
    }

    public KeycloakTokenProvider(String serverUrl, String realm, String clientId, KeyPair keyPair, String username, String password) {
        this(serverUrl, realm, username, password, new SignedJwtAuthProvider(serverUrl, realm, clientId, keyPair));
    }

    /**
     * Gets the access token of the client. Without a username the client represents a service account
     * (client_credentials).
     *
     * @return a KeycloakToken for the client
     */
    @Override
    public IAuthToken getToken() {
        // Fetching the token first makes credential or network failures surface from getToken and
        // not on first use. Each call returns a new KeycloakToken over the same manager.
        this.tokenManager.getAccessToken(); //ensure authentication
        return new KeycloakToken(this.tokenManager);
    }

    private TokenExchangeManager createManagerForSubject(String reqSubject, boolean offline) {
        // This calls getToken, so every impersonation first ensures the client's own token and
        // then passes it as the subject token for the exchange.
        return new TokenExchangeManager(this.serverUrl, this.realm, reqSubject, getToken(), offline, this.client,
            this.authProvider);
    }

    /**
     * Impersonates the specified user by exchanging the client's token for a token of the requested subject.
     *
     * @param reqSubject user id (JWT sub) of the impersonated user.
     * @return an ExchangedKeycloakToken for the specified user.
     */
    @Override
    public IAuthToken impersonate(String reqSubject) {
        TokenExchangeManager manager = createManagerForSubject(reqSubject, false);
        // The exchange runs at once so that a refused impersonation fails here. The offline flag
        // is false on this path.
        manager.getExchangeToken();
        return new ExchangedKeycloakToken(manager);
    }

    @Override
    public IAuthToken authenticate(String username, String password) {
        // Each call builds a fresh manager that uses the password grant, whatever grant the
        // provider's own client token uses.
        TokenManager userTokenManager = new TokenManager(this.client, this.serverUrl, this.realm, "password",
            username, password, this.authProvider);
        userTokenManager.getAccessToken(); //ensure authentication
        return new KeycloakToken(userTokenManager);
    }

    /**
     * Returns the public keys of the realm.
     *
     * @return list of the realm's public keys
     */
    public List<JWK> getPublicKeys() {
        JSONWebKeySet keySet = this.certsService.getKeys(this.realm);
        // Each key in the realm's JWKS becomes one JWK, carrying over its id, type, use, algorithm
        // and other claims.
        return Arrays.stream(keySet.getKeys())
            .map(k -> new JWK(
                k.getKeyId(),
                k.getKeyType(),
                k.getPublicKeyUse(),
                k.getAlgorithm(),
                k.getOtherClaims()
            ))
            .collect(Collectors.toList());
    }

    @Override
    public String getRealm() {
        return this.realm;
    }

    /**
     * Closes the client.
     */
    @Override
    public void close() {
        this.client.close();
    }
}
