package com.garnolor.lib.authentication.keycloak.client;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Client for communication with KeyCloak client management API.
 * 
 * <p>
 * All requests are authenticated with service account granted access token, which is automatically fetched on the first request. 
 * Special HTTP header "Authorization: Bearer $accessToken" is added to all requests. Service account access token is automatically
 * refreshed as necessary. Requests are authorized based on privileges of the service account user. 
 */
public class KeycloakManagementClient {

    private final UserService userService;
    private final RoleService roleService;
    private final GroupService groupService;

    /**
     * @deprecated The client gets the service token automatically and injects it to the requests.
     */
    @Deprecated
    private final ServiceTokenManager serviceTokenManager;
    
    /**
     * @deprecated 
     * Token service wraps scope of resource server, not client - the client automatically gets token and injects it to the requests, 
     * but it still should not have manual access to the token layer.
     */
    @Deprecated
    private final TokenService tokenService;

    /**
     *
     * @param client HttpClient for the communication
     * @param authenticationStrategy {@link ClientAuthenticationStrategy}
     *                               to specify, how resource client should authenticate against KeyCloak
     * @param serverUrl base URL of the KeyCloak server
     * @param realm KeyCloak realm
     */
    public KeycloakManagementClient(OkHttpClient client, ClientAuthenticationStrategy authenticationStrategy,
			String serverUrl, String realm) {

    	// Retrofit requires baseUrl to end with "/". Relative paths such as "realms/..." and
    	// "admin/realms/..." resolve under it.
    	Retrofit retrofit = new Retrofit.Builder() //
    		.baseUrl(serverUrl) //
    		.client(client) //
    		.addConverterFactory(JacksonConverterFactory.create()) //
    		.build();

    	// One TokenService and one ServiceTokenManager are shared by all services, so they reuse a
    	// single cached service token and lock.
    	TokenService tokenService = new TokenService(retrofit, realm, authenticationStrategy); 

    	ServiceTokenManager serviceTokenManager = new ServiceTokenManager(tokenService); 

    	// The manager must exist before the services are created, because each service holds it.
    	this.userService = new UserService(retrofit, realm, serviceTokenManager);
    	this.roleService = new RoleService(retrofit, realm, serviceTokenManager);
        this.groupService = new GroupService(retrofit, realm, serviceTokenManager);
    	// These fields are kept only for the deprecated accessors below.
    	this.serviceTokenManager = serviceTokenManager;
    	this.tokenService = tokenService;
    }

    /**
     * @return API service for manipulation with users
     */
    public UserService users() {
        return userService;
    }

    /**
     * @return API service for manipulation with roles
     */
    public RoleService roles() {
        return roleService;
    }
    
    /**
     * @return API service for manipulation with groups
     */
    public GroupService groups() {
        return groupService;
    }

    /**
     * @deprecated Implementation and data model related.
     */
    @Deprecated
    public TokenService tokens() {
    	return this.tokenService;
    }

    /**
     * Returns service account token used for the communication with Keycloak API.
     * @deprecated Returned token is used by the client automatically on all the calls.
     * 
     * @return Keycloak access token of service account utilised by this client
     */
    @Deprecated
    public String getServiceAccessToken() {
        // May perform a network grant or refresh if the cached token is near expiry.
        return serviceTokenManager.getAccessToken();
    }

}
