package com.garnolor.lib.authclient.core;

import com.garnolor.lib.authclient.core.model.TokenUser;

/**
 * Decoder to decode a given access token into a associated {@link TokenUser} object.
 */
public interface ITokenDecoder {

    /**
     * Decode the given access token into a {@link TokenUser}. The given access token is not verified, it is assumed
     * that it was received from a trusted authentication service.
     *
     * @param accessToken access token, not verified
     * @return valid token user object, never null
     */
    TokenUser decode(String accessToken);
}
