/*
 * Reads groups of the configured realm through the Keycloak admin REST API. Each public method
 * builds a Retrofit call with a fresh Bearer header from the shared ServiceTokenManager and hands
 * it to CallExecutor. CallExecutor returns the decoded body or throws a typed exception for an
 * error status.
 */
package com.garnolor.lib.authentication.keycloak.client;

import com.garnolor.lib.authentication.keycloak.client.model.Group;
import com.garnolor.lib.authentication.keycloak.client.model.KeycloakRole;
import com.garnolor.lib.authentication.keycloak.client.model.KeycloakUser;

import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * <p>
 * Service for working with groups in Keycloak
 * </p>
 */
public class GroupService {

    private static final String BASE_URL = "admin/realms/{realm}/groups";
    
    private final GroupsApi api;
    private final String realm;
    private final ServiceTokenManager serviceTokenManager;


    GroupService(Retrofit retrofit, String realm, ServiceTokenManager serviceTokenManager) {
        this.api = retrofit.create(GroupsApi.class);
        this.realm = realm;
        this.serviceTokenManager = serviceTokenManager;
    }

    public List<Group> getGroups() {
        return CallExecutor.execute(api.list(realm, getAuthorizationHeader()));
    }
    
    public List<KeycloakRole> getEffectiveRealmRoles(String groupId) {
        return CallExecutor.execute(api.listEffectiveRealmRoles(realm, groupId, getAuthorizationHeader()));
    }
    
    public List<KeycloakUser> getMembers(String id) {
        // Integer.MAX_VALUE is passed as the max query parameter so the result is not cut off by a
        // page limit the server may apply.
        return CallExecutor.execute(api.getMembers(realm, id, Integer.MAX_VALUE, getAuthorizationHeader()));
    }
    
    private String getAuthorizationHeader() {
        // The token is fetched on every call, so the manager can grant or refresh it before the
        // request is built.
        return "Bearer " + serviceTokenManager.getAccessToken();
    }
    
    /**
     * API for the calls to server
     */
    private interface GroupsApi {

        @GET(BASE_URL)
        Call<List<Group>> list(@Path("realm") String realm, @Header("Authorization") String authHeader);
        
        /**
         * The composite path returns the realm roles the group holds both directly and through
         * composite roles.
         */
        @GET(BASE_URL + "/{id}/role-mappings/realm/composite")
        Call<List<KeycloakRole>> listEffectiveRealmRoles(@Path("realm") String realm, @Path("id") String id, @Header("Authorization") String authHeader);
        
        @GET(BASE_URL + "/{id}/members")
        Call<List<KeycloakUser>> getMembers(@Path("realm") String realm, @Path("id") String id, @Query("max") int max, @Header("Authorization") String authHeader);
    }
}
