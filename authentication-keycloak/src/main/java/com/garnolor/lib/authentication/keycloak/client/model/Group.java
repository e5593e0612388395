/*
 * JSON shape of a group whose subGroups nest to form a tree. Unknown fields are ignored.
 */
package com.garnolor.lib.authentication.keycloak.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Group {

    private String id;
    private String name;
    private List<Group> subGroups;
}
