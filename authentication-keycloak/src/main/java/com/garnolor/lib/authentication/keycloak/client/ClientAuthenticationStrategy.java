package com.garnolor.lib.authentication.keycloak.client;

import java.util.Map;

/**
 * <p>
 * Interface defining authentication strategy to authenticate <b>client</b> (application) against KeyCloak.
 * Such authentication enabling KeyCloak API usage.
 * </p>
 */
public interface ClientAuthenticationStrategy {

    /**
     * These form fields are merged into every token request. Callers copy the map before adding
     * grant fields.
     */
    Map<String, String> getAuthenticationFields();
}
