package com.garnolor.lib.authentication.keycloak.client;

import com.garnolor.lib.authentication.keycloak.client.model.JWKSet;
import com.garnolor.lib.authentication.keycloak.client.model.KeycloakToken;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * <p>
 * Service for working with the OpenID Connect token endpoint of Keycloak
 * </p>
 *
 * @see KeycloakManagementClient
 */
public class TokenService {

    private final OpenidConnectAPI api;
    private final String realm;
    private final ClientAuthenticationStrategy authenticationStrategy; 

    TokenService(Retrofit retrofit, String realm, ClientAuthenticationStrategy authenticationStrategy) {
        this.api = retrofit.create(OpenidConnectAPI.class);
        this.realm = realm;
        this.authenticationStrategy = authenticationStrategy;
    }

    /**
     * Package-private, because only ServiceTokenManager uses the client credentials grant.
     */
    KeycloakToken grantServiceToken() {
        // The strategy's map may be immutable (Map.of in the JWT strategy), so it is copied before
        // grant fields are added. A key added here overrides any same-named strategy field.
        HashMap<String, String> params = new HashMap<>(authenticationStrategy.getAuthenticationFields());
        params.put("grant_type", "client_credentials");
        
        return grantToken(params);
    }
    
	/**
     * <p>Gets a KeyCloak token using the Resource Owner Password Credentials flow.</p>
     *
     * @param username username
     * @param password password
     * @throws UnauthorizedException    if authentication failed
     * @throws NetworkException         if a problem occurred communicating with KeyCloak service
     * @throws UnknownAuthException     if unknown error occurs
     */
    public KeycloakToken authenticate(String username, String password) {
        // The same copy-then-add rule applies; the client is authenticated alongside the user
        // credentials.
        Map<String, String> requestParams = new HashMap<>(authenticationStrategy.getAuthenticationFields());
        requestParams.put("grant_type", "password");
        requestParams.put("username", username);
        requestParams.put("password", password);
        
        return grantToken(requestParams);
    }

    /**
     * <p>Exchanges given subject token for Keycloak token for subject specified by <code>requestedSubject</code>
     * using OAuth Token Exchange.
     *
     * @param subjectToken token to exchange
     * @param requestedSubject subject whose token to request
     * @throws UnauthorizedException    if authentication failed
     * @throws BadRequestException      if the request is rejected
     * @throws NetworkException         if a problem occurred communicating with KeyCloak service
     * @throws UnknownAuthException     if unknown error occurs
     */
    public KeycloakToken exchange(String subjectToken, String requestedSubject) {
        Map<String, String> requestParams = new HashMap<>(authenticationStrategy.getAuthenticationFields());
        // Per RFC 8693, subject_token_type is omitted, and requested_subject is passed as a
        // Keycloak extension.
        requestParams.put("grant_type", "urn:ietf:params:oauth:grant-type:token-exchange");
        requestParams.put("subject_token", subjectToken);
        requestParams.put("requested_subject", requestedSubject);
        
        return grantToken(requestParams);
    }

    /**
     * Gets refreshed KeyCloak token
     */
    public KeycloakToken refresh(String refreshToken) {
        // The refresh request also sends the client authentication fields.
        Map<String, String> requestParams = new HashMap<>(authenticationStrategy.getAuthenticationFields());
        requestParams.put("grant_type", "refresh_token");
        requestParams.put("refresh_token", refreshToken);
        
        return grantToken(requestParams);
    }

	private KeycloakToken grantToken(Map<String, String> params) {
        // All grant types go to the same token endpoint; only the form fields differ.
        return CallExecutor.execute(api.grantToken(realm, params));
	}

	public JWKSet getKeySet() {
		// The certs request sends no Authorization header and no client fields.
		return CallExecutor.execute(api.getCerts(realm));
	}
    
    /**
     * Keycloak endpoint definition using retrofit framework
     */
    private interface OpenidConnectAPI {  	
    
        /**
         * Parameters are sent as an application/x-www-form-urlencoded body. Retrofit rejects a
         * null value in the field map when building the request, so arguments such as username
         * must be non-null.
         */
        @FormUrlEncoded
        @POST("realms/{realm}/protocol/openid-connect/token")
    	public Call<KeycloakToken> grantToken(@Path("realm") String realm, @FieldMap Map<String, String> loginRequest);
        
        @GET("realms/{realm}/protocol/openid-connect/certs")
    	public Call<JWKSet> getCerts(@Path("realm") String realm);
    }
}
