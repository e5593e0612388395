/*
 * Adds client credentials to token endpoint forms: client_id always, and client_secret only when a
 * secret was given.
 */
package com.garnolor.lib.authclient.keycloak.internal;

import javax.ws.rs.core.Form;

import org.keycloak.OAuth2Constants;

public class ClientIdAndSecretAuthProvider implements TokenServiceAuthProvider {
    private final String clientId;
    private final String secret;

    public ClientIdAndSecretAuthProvider(String clientId, String secret) {
        this.clientId = clientId;
        this.secret = secret;
    }

    @Override
    public void setAuthParams(Form form) {
        form.param(OAuth2Constants.CLIENT_ID, clientId);
        // With a null secret the form carries only client_id.
        if (secret != null) {
            form.param(OAuth2Constants.CLIENT_SECRET, secret);
        }
    }
}
