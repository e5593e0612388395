/*
 * Mutable realm role bean; Lombok's @Data generates accessors, equals, hashCode and toString.
 */
package com.garnolor.lib.authclient.core.model;

import lombok.Data;

@Data
public class Role {
    private String id;
    private String name;
    private String description;
}
