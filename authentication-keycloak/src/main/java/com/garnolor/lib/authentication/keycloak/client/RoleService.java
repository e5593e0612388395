/*
 * Manages realm-level roles of the configured realm through the Keycloak admin REST API: list,
 * read, create, delete, list members and list composite realm roles. Each method asks the shared
 * ServiceTokenManager for a current access token and builds the Authorization header. It then runs
 * the Retrofit call synchronously through CallExecutor, which maps error statuses to typed
 * exceptions such as NotFoundException or AlreadyExistsException.
 */
package com.garnolor.lib.authentication.keycloak.client;

import com.garnolor.lib.authentication.keycloak.client.model.KeycloakRole;
import com.garnolor.lib.authentication.keycloak.client.model.KeycloakUser;

import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * <p>
 * Service for working with roles from and to Keycloak
 * </p>
 */
public class RoleService {

    private static final String BASE_URL = "admin/realms/{realm}/roles";
    
    private final RolesApi api;
    private final String realm;
    private final ServiceTokenManager serviceTokenManager;


    RoleService(Retrofit retrofit, String realm, ServiceTokenManager serviceTokenManager) {
        this.api = retrofit.create(RolesApi.class);
        this.realm = realm;
        this.serviceTokenManager = serviceTokenManager;
    }

    public List<KeycloakRole> getRoles() {
        return CallExecutor.execute(api.list(realm, getAuthorizationHeader()));
    }

    public KeycloakRole getRole(String role) {
        return CallExecutor.execute(api.get(realm, role, getAuthorizationHeader()));
    }

    public void add(KeycloakRole role) {
        // The Void body is discarded, and success is signalled by CallExecutor returning without
        // throwing. An existing role name surfaces as AlreadyExistsException through the 409
        // mapping.
        CallExecutor.execute(api.add(realm, role, getAuthorizationHeader()));
    }

    public void delete(String roleName) {
        // A role that does not exist surfaces as NotFoundException through CallExecutor's 404
        // mapping.
        CallExecutor.execute(api.delete(realm, roleName, getAuthorizationHeader()));
    }
    
    public List<KeycloakUser> getMembers(String roleName) {
        // Integer.MAX_VALUE as max asks for every user holding the role in one response.
        return CallExecutor.execute(api.listUsersWithRole(realm, roleName, Integer.MAX_VALUE, getAuthorizationHeader()));
    }

    public List<KeycloakRole> getRealmComposites(String roleName) {
        return CallExecutor.execute(api.listRealmComposites(realm, roleName, getAuthorizationHeader()));
    }

    /**
     * Built per request so the token manager can grant or refresh the token just before it is
     * sent.
     */
    private String getAuthorizationHeader() {
        return "Bearer " + serviceTokenManager.getAccessToken();
    }
    
    /**
     * API for the calls to server
     */
    private interface RolesApi {

        @GET(BASE_URL)
        Call<List<KeycloakRole>> list(@Path("realm") String realm, @Header("Authorization") String authHeader);

        /**
         * Retrofit places the role name into the path segment and URL-encodes it.
         */
        @GET(BASE_URL + "/{role}")
        Call<KeycloakRole> get(@Path("realm") String realm, @Path("role") String role, @Header("Authorization") String authHeader);
        
        @POST(BASE_URL)
        Call<Void> add(@Path("realm") String realm, @Body KeycloakRole role, @Header("Authorization") String authHeader);

        @DELETE(BASE_URL + "/{role}")
        Call<Void> delete(@Path("realm") String realm, @Path("role") String role, @Header("Authorization") String authHeader);

        @GET(BASE_URL + "/{role}/composites/realm")
        Call<List<KeycloakRole>> listRealmComposites(@Path("realm") String realm, @Path("role") String role, @Header("Authorization") String authHeader);

        @GET(BASE_URL + "/{role}/users")
        Call<List<KeycloakUser>> listUsersWithRole(@Path("realm") String realm, @Path("role") String role, @Query("max") int max, @Header("Authorization") String authHeader);
    }
}
