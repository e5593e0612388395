package com.garnolor.lib.authentication.keycloak.client;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Client for working with KeyCloak access token endpoint.
 */
public class KeycloakTokenClient {

    private final String realm;

    private final TokenService tokenService;

    /**
     *
     * @param client HttpClient for the communication
     * @param authenticationStrategy {@link ClientAuthenticationStrategy}
     *                               to specify, how resource client should authenticate against KeyCloak
     * @param serverUrl base URL of the KeyCloak server
     * @param realm KeyCloak realm
     */
    public KeycloakTokenClient(OkHttpClient client, ClientAuthenticationStrategy authenticationStrategy,
			String serverUrl, String realm) {
    	this.realm = realm;

    	// The same base URL rule applies. There is no service token manager here; each
    	// TokenService call authenticates only with the strategy fields.
    	Retrofit retrofit = new Retrofit.Builder() //
    		.baseUrl(serverUrl) //
    		.client(client) //
    		.addConverterFactory(JacksonConverterFactory.create()) //
    		.build();

    	this.tokenService = new TokenService(retrofit, realm, authenticationStrategy);
    }

    /**
     * @return API service for work with tokens
     */
    public TokenService tokens() {
        return tokenService;
    }
    
    /**
     * The realm is stored only to expose it; requests get it through TokenService.
     */
    public String getRealm() {
		return realm;
	}
}
