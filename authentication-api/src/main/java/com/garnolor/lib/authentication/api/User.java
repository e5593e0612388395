/*
 * Immutable, builder-built user record; enabled is boxed, so it can be null when unset.
 */
package com.garnolor.lib.authentication.api;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class User {

    String id;
    String username;
    String firstName;
    String lastName;
    String email;
    Boolean enabled;
    Map<String, Set<String>> attributes;
}
