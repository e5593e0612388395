package com.garnolor.lib.authclient.keycloak.internal;

import javax.ws.rs.core.Form;

/**
 * Adds the client authentication parameters to a token endpoint request.
 */
public interface TokenServiceAuthProvider {

    /**
     * Adds parameters to the given form in place; called before every grant and refresh request.
     */
    void setAuthParams(Form form);
}
