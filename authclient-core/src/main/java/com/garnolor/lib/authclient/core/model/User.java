/*
 * Mutable user bean built with Lombok @Data, where attributes maps each name to a list of values
 * and enabled stays false unless set.
 */
package com.garnolor.lib.authclient.core.model;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class User {
    private String id;
    private String username;
    private Instant createdTimestamp;
    private String firstName;
    private String lastName;
    private String email;
    private boolean enabled;
    private boolean emailVerified;
    private Map<String, List<String>> attributes;
}
