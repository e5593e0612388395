/*
 * RESTEasy proxy for a realm's OpenID Connect token endpoint. Both methods POST a form to the same
 * path and read the JSON AccessTokenResponse; they differ only in name, since the grant type
 * travels in the form.
 */
package com.garnolor.lib.authclient.keycloak.internal;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;

import org.keycloak.representations.AccessTokenResponse;

@Produces(MediaType.APPLICATION_JSON)
public interface TokenService {

    @POST
    @Path("/realms/{realm}/protocol/openid-connect/token")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    AccessTokenResponse grantToken(@PathParam("realm") String realm, Form form);

    @POST
    @Path("/realms/{realm}/protocol/openid-connect/token")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    AccessTokenResponse refreshToken(@PathParam("realm") String realm, Form form);
}
