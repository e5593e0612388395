package com.garnolor.lib.authclient.keycloak;

import com.garnolor.lib.authclient.core.model.IAuthToken;
import com.garnolor.lib.authclient.keycloak.internal.TokenService;
import com.garnolor.lib.authclient.keycloak.internal.TokenServiceAuthProvider;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.Form;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.keycloak.common.util.Time;
import org.keycloak.representations.AccessTokenResponse;

/**
 * Class that handles user impersonation token exchange and its renewal with refresh token.
 */
public class TokenExchangeManager {
    private static final long DEFAULT_MIN_VALIDITY = 30L;
    private static final String PARAM_REQUESTED_SUBJECT = "requested_subject";
    private static final String PARAM_SUBJECT_TOKEN = "subject_token";
    private static final String PARAM_REQ_TOKEN_TYPE = "requested_token_type";
    private static final String PARAM_SCOPE = "scope";
    private static final String SCOPE_OFFLINE_ACCESS = "offline_access";
    private static final String GRANT_TYPE_TOKEN_EXCHANGE = "urn:ietf:params:oauth:grant-type:token-exchange";

    public static final String TOKEN_TYPE_ACCESS = "urn:ietf:params:oauth:token-type:access_token";
    public static final String TOKEN_TYPE_REFRESH = "urn:ietf:params:oauth:token-type:refresh_token";

    private final String realm;

    private final String reqSubject;
    // subject access token for impersonation
    private final IAuthToken subjectToken;
    // if offline token should be issued
    private final boolean offline;

    private final TokenService tokenService;
    private final TokenServiceAuthProvider authProvider;

    private AccessTokenResponse currentToken;
    // token expiration time in seconds since epoch
    private long expirationTime;
    // how long before token expiration time the token should be renewed
    private long minTokenValidity = DEFAULT_MIN_VALIDITY;

    /**
     * @param serverUrl    keycloak server base url
     * @param realm        realm name of the client
     * @param reqSubject   user id (JWT sub) of the impersonated user.
     * @param subjectToken user access token used for token exchange
     * @param offline      if offline token should be issued
     * @param client       http client
     * @param authProvider authorization mechanism for authentication
     */
    public TokenExchangeManager(String serverUrl, String realm, String reqSubject, IAuthToken subjectToken, boolean offline, ResteasyClient client, TokenServiceAuthProvider authProvider) {
        this.realm = realm;
        this.reqSubject = reqSubject;
        this.subjectToken = subjectToken;
        this.offline = offline;
        this.tokenService = client.target(serverUrl).proxy(TokenService.class);
        this.authProvider = authProvider;
    }

    /**
     * Returns the current exchange token. This method also manages renewing of the token with refresh token or
     * exchanging existing subject token.
     *
     * @return the access token
     */
    public AccessTokenResponse getExchangeToken() {
        // With no token yet, an exchange is made. After that, only refresh is attempted, and
        // refresh falls back to a new exchange when needed.
        if (this.currentToken == null) {
            grantExchangeToken();
        } else if (tokenExpired()) {
            refreshToken();
        }

        return this.currentToken;
    }

    /**
     * Minimal validity duration for the current exchange token. After the token's validity is below this threshold
     * then a fresh token is acquired in next update.
     *
     * @param minTokenValidity threshold value
     */
    public synchronized void setMinTokenValidity(long minTokenValidity) {
        this.minTokenValidity = minTokenValidity;
    }

    /**
     * Returns true if the current service token is expired.
     *
     * @return current token is expired
     */
    private synchronized boolean tokenExpired() {
        // Renewal is due minTokenValidity seconds early. For example, at time 1000 with the
        // default of 30, a token expiring at 1029 counts as expired because 1030 >= 1029.
        return Time.currentTime() + this.minTokenValidity >= this.expirationTime;
    }

    /**
     * Exchanges the subject_token for a token representing the desired subject.
     *
     * @return the access token of the impersonated user
     */
    private AccessTokenResponse grantExchangeToken() {
        Form form = new Form().param("grant_type", GRANT_TYPE_TOKEN_EXCHANGE);
        form.param(PARAM_REQUESTED_SUBJECT, reqSubject);

        form.param(PARAM_SUBJECT_TOKEN, subjectToken.getAccessToken());

        if (offline) {
            form.param(PARAM_SCOPE, SCOPE_OFFLINE_ACCESS);
        }

        // Client authentication parameters are added last, after all grant parameters are set.
        this.authProvider.setAuthParams(form);

        // The time is taken before the request is sent, so network delay shortens the computed
        // lifetime and the token is renewed early rather than late.
        int requestTime = Time.currentTime();

        synchronized (this) {
            this.currentToken = tokenService.grantToken(this.realm, form);
            // For offline tokens, -1 makes tokenExpired() true on the next call. That call goes
            // through refreshToken(), which then stores a real expiry time.
            this.expirationTime = this.offline ? -1 : requestTime + this.currentToken.getExpiresIn();
        }

        return this.currentToken;
    }

    /**
     * Refreshes the access token using the refresh token obtained on previous token grant. If this process fails (e.g.
     * when the refresh token has expired) new token is obtained using the subject_token (which will fail if it expired).
     *
     * @return the access token of the impersonated user
     */
    private synchronized AccessTokenResponse refreshToken() {
        Form form = new Form().param("grant_type", "refresh_token")
            .param("refresh_token", this.currentToken.getRefreshToken());

        this.authProvider.setAuthParams(form);

        try {
            int requestTime = Time.currentTime();
            this.currentToken = this.tokenService.refreshToken(this.realm, form);
            this.expirationTime = requestTime + this.currentToken.getExpiresIn();
        } catch (BadRequestException e) {
            return grantExchangeToken();
        }

        return this.currentToken;
    }
}
