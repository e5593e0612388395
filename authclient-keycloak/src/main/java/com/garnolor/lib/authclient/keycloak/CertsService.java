/*
 * Declares a JAX-RS client interface that fetches a realm's public signing keys as a JSON Web Key
 * Set from the OpenID Connect certs endpoint.
 */
package com.garnolor.lib.authclient.keycloak;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.keycloak.jose.jwk.JSONWebKeySet;

@Produces(MediaType.APPLICATION_JSON)
public interface CertsService {

   /**
    * The realm argument fills the {realm} path segment.
    */
   @Path("/realms/{realm}/protocol/openid-connect/certs")
   @GET
   JSONWebKeySet getKeys(@PathParam("realm")String realm);

}
