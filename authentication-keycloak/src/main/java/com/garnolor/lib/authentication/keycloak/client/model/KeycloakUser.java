/*
 * User representation exchanged with the admin API. Null fields are omitted when sent, so a create
 * request carries only what was set. attributes starts as an empty map holding a list of values
 * per name.
 */
package com.garnolor.lib.authentication.keycloak.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeycloakUser {

    private String id;
    private String username;
    private String firstName;
    private String lastName;
    private String email;
    private Boolean enabled;
    private Boolean emailVerified;
    private Long createdTimestamp;
    private Map<String, List<String>> attributes = new HashMap<>();
}
