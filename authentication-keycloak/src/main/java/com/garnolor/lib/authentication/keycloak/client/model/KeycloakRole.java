/*
 * Role as read from and written to the admin API. Null fields are left out when written and
 * unknown ones are ignored on read. composite is a primitive, so it is always written and defaults
 * to false.
 */
package com.garnolor.lib.authentication.keycloak.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeycloakRole {

    private String id;
    private String name;
    private String description;
    private boolean composite;
}
