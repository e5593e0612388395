/*
 * Decorates a KeycloakTokenProvider so that token retrieval, impersonation, authentication, key
 * fetching and close all run through KeycloakExceptionMapper.execute. Callers therefore see the
 * library's AuthException types instead of errors specific to the client. getRealm goes straight
 * to the delegate because it only reads a stored field.
 */
package com.garnolor.lib.authclient.keycloak;

import com.garnolor.lib.authclient.core.ITokenProvider;
import com.garnolor.lib.authclient.core.exceptions.AuthException;
import com.garnolor.lib.authclient.core.model.IAuthToken;
import com.garnolor.lib.authclient.core.model.JWK;

import java.util.List;

/**
 * Maps exceptions of {@link KeycloakTokenProvider} to model exceptions of the auth library (instances of {@link AuthException})
 */
public class KeycloakTokenProviderExceptionWrapper implements ITokenProvider {
    private final KeycloakTokenProvider delegate;

    @Override
    public IAuthToken getToken() throws AuthException {
        return KeycloakExceptionMapper.execute(delegate::getToken);
    }

    @Override
    public IAuthToken impersonate(String username) throws AuthException {
        // The lambda defers the delegate call, so the mapper can catch whatever the call throws.
        return KeycloakExceptionMapper.execute(() -> delegate.impersonate(username));
    }

    @Override
    public IAuthToken authenticate(String username, String password) throws AuthException {
        return KeycloakExceptionMapper.execute(() -> delegate.authenticate(username, password));
    }

    @Override
    public String getRealm() {
        return delegate.getRealm();
    }

    @Override
    public List<JWK> getPublicKeys() throws AuthException {
        return KeycloakExceptionMapper.execute(delegate::getPublicKeys);
    }

    @Override
    public void close() throws AuthException {
        KeycloakExceptionMapper.execute(delegate::close);
    }

    public KeycloakTokenProviderExceptionWrapper(KeycloakTokenProvider delegate) {
        this.delegate = delegate;
    }
}
