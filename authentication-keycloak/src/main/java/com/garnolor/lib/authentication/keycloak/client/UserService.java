/*
 * Calls the users part of the admin REST API for one fixed realm through a Retrofit interface.
 * Each public method builds a call from the realm, its arguments and a freshly built Bearer
 * header, then hands it to CallExecutor.execute and returns its result. The Retrofit instance
 * passed in supplies the base URL that every path is resolved against. The ServiceTokenManager is
 * the only source of credentials and is asked for a token on every request.
 */
package com.garnolor.lib.authentication.keycloak.client;

import com.garnolor.lib.authentication.keycloak.client.model.KeycloakRole;
import com.garnolor.lib.authentication.keycloak.client.model.KeycloakUser;

import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * <p>
 * Service for working with users in Keycloak
 * </p>
 */
public class UserService {

    /**
     * There is no leading slash, so Retrofit appends the path to the base URL's own path, and
     * {realm} is filled from each call's realm argument.
     */
    private static final String BASE_URL = "admin/realms/{realm}/users";

    private final UsersApi api;
    private final String realm;
    private final ServiceTokenManager serviceTokenManager;


    /**
     * The constructor is package-private, so only code in this package can create a service.
     */
    UserService(Retrofit retrofit, String realm, ServiceTokenManager serviceTokenManager) {
        this.api = retrofit.create(UsersApi.class);
        this.realm = realm;
        this.serviceTokenManager = serviceTokenManager;
    }

    public List<KeycloakUser> getUsers() {
        return search(null, null, null, null);
    }

    public KeycloakUser getUser(String id) {
        return CallExecutor.execute(api.get(realm, id, getAuthorizationHeader()));
    }

    public List<KeycloakUser> search(String username) {
        return search(username, null, null, null);
    }

    /**
     * Null arguments drop out of the query string, so only the given fields filter. max is set to
     * Integer.MAX_VALUE so the result is not cut to a server-side default page, and the
     * admin-client test checks that this exact value is sent.
     */
    public List<KeycloakUser> search(String username, String firstName, String lastName, String email) {
        return CallExecutor.execute(api.search(realm, username, firstName, lastName, email, Integer.MAX_VALUE, getAuthorizationHeader()));
    }

    /**
     * The POST is typed Void, so this method does not learn the new user's id.
     */
    public void add(KeycloakUser user) {
        CallExecutor.execute(api.add(realm, user, getAuthorizationHeader()));
    }

    /**
     * This uses the composite endpoint, so roles a user gets through composite roles are listed
     * too, not only the roles mapped to it directly.
     */
    public List<KeycloakRole> listEffectiveRealmRoles(String userId) {
        return CallExecutor.execute(api.listEffectiveRealmRoles(realm, userId, getAuthorizationHeader()));
    }

    /**
     * This posts to the direct realm role-mappings endpoint with the roles in the body. The
     * admin-client test checks that the chosen role ids appear in that body.
     */
    public void addEffectiveRealmRoles(String userId, List<KeycloakRole> roles) {
        CallExecutor.execute(api.addRealmRoles(realm, userId, roles, getAuthorizationHeader()));
    }

    /**
     * The header is built per request instead of being stored, so each call carries whatever token
     * the manager holds at that moment.
     */
    private String getAuthorizationHeader() {
        return "Bearer " + serviceTokenManager.getAccessToken();
    }

    /**
     * API for the calls to server
     */
    private interface UsersApi {

        @GET(BASE_URL)
        Call<List<KeycloakUser>> search(@Path("realm") String realm, @Query("username") String username, @Query("firstName") String firstName,
                @Query("lastName") String lastName, @Query("email") String email, @Query("max") int max, @Header("Authorization") String authHeader);

        @GET(BASE_URL + "/{id}")
        Call<KeycloakUser> get(@Path("realm") String realm, @Path("id") String id, @Header("Authorization") String authHeader);

        @POST(BASE_URL)
        Call<Void> add(@Path("realm") String realm, @Body KeycloakUser user, @Header("Authorization") String authHeader);

        @GET(BASE_URL + "/{id}/role-mappings/realm/composite")
        Call<List<KeycloakRole>> listEffectiveRealmRoles(@Path("realm") String realm, @Path("id") String id, @Header("Authorization") String authHeader);

        @POST(BASE_URL + "/{id}/role-mappings/realm")
        Call<Void> addRealmRoles(@Path("realm") String realm, @Path("id") String id, @Body List<KeycloakRole> roles, @Header("Authorization") String authHeader);
    }
}
