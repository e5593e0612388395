/*
 * Implements token operations purely by delegation. Password login and refresh go to the token
 * client, and the results are converted into API token pairs. Validation goes to the validator,
 * decoding to the parser, and the realm is read from the client. Apart from these three
 * collaborators, which are supplied at package-level construction, it keeps no state.
 */
package com.garnolor.lib.authentication.keycloak;

import com.garnolor.lib.authentication.api.DecodedToken;
import com.garnolor.lib.authentication.api.InvalidTokenFormatException;
import com.garnolor.lib.authentication.api.TokenManager;
import com.garnolor.lib.authentication.api.TokenPair;
import com.garnolor.lib.authentication.api.TokenValidationException;
import com.garnolor.lib.authentication.keycloak.client.KeycloakTokenClient;
import com.garnolor.lib.authentication.keycloak.mapper.TokenPairMapper;
import com.garnolor.lib.authentication.keycloak.parser.TokenParser;
import com.garnolor.lib.authentication.keycloak.validator.TokenValidator;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class KeycloakTokenManager implements TokenManager {

    private static final TokenPairMapper MAPPER = TokenPairMapper.INSTANCE;

    private final KeycloakTokenClient client;
    private final TokenValidator validator;
    private final TokenParser tokenParser;

    @Override
    public TokenPair authenticate(String username, String password) {
        // The client's token response is converted by the shared mapper, the same one used for
        // refresh.
        return MAPPER.map(client.tokens().authenticate(username, password));
    }

    @Override
    public TokenPair refresh(String refreshToken) {
        return MAPPER.map(client.tokens().refresh(refreshToken));
    }

    @Override
    public void validate(String accessToken) throws TokenValidationException, InvalidTokenFormatException {
        // Returns nothing on success. A rejected or malformed token is reported by the validator
        // throwing, which passes straight to the caller.
        validator.validate(accessToken);
    }

    @Override
    public DecodedToken decode(String token) {
        return tokenParser.decode(token);
    }

    @Override
    public String getRealm() {
        return client.getRealm();
    }
}
