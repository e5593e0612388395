package com.garnolor.lib.authentication.server.token;

import com.garnolor.lib.authentication.server.AuthenticationResult;
import com.garnolor.lib.authentication.server.AuthenticationScheme;

/**
 * Representation of a token based authentication methods.
 */
public interface TokenAuthenticator {

    /**
     * Authenticate the provided token
     *
     * @param token token to be authenticated
     * @return {@link AuthenticationResult.Success}, {@link AuthenticationResult.NotAttempted}
     * or a failure
     */
    AuthenticationResult authenticate(String token);

    /**
     * Read once when a provider is built, to form its challenge.
     */
    String getRealm();

    /**
     * Also selects which header value the provider passes in.
     */
    AuthenticationScheme getScheme();

}
